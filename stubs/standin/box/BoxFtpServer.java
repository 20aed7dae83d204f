/*
 * Stand-in for the LED box's FTP service that file uploads go to (the box names it in its
 * FTP_INFO reply: address, port, user, password). An Apache FtpServer on the box's host serving
 * one folder, one user with write access, passive mode on the same address.
 */
package standin.box;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BoxFtpServer {
    private FtpServer server;

    /** Starts serving root on host:port (0 picks a free port) and returns the bound port. */
    public int start(String host, int port, String user, String password, File root) throws IOException {
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setServerAddress(host);
            listenerFactory.setPort(port);
            DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
            dataFactory.setPassiveAddress(host);
            dataFactory.setPassiveExternalAddress(host);
            listenerFactory.setDataConnectionConfiguration(dataFactory.createDataConnectionConfiguration());
            serverFactory.addListener("default", listenerFactory.createListener());

            BaseUser ftpUser = new BaseUser();
            ftpUser.setName(user);
            ftpUser.setPassword(password);
            ftpUser.setHomeDirectory(root.getAbsolutePath());
            List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new WritePermission());
            ftpUser.setAuthorities(authorities);
            serverFactory.getUserManager().save(ftpUser);

            server = serverFactory.createServer();
            server.start();
            return ((DefaultFtpServer) server).getListener("default").getPort();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
