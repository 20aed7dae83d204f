/*
 * Stand-in for the LED box's Wi-Fi side: the TCP server wifitools/WifiProxyForClient connects to
 * (the box is the DHCP gateway, port 1989). Messages are DataOutputStream.writeUTF /
 * DataInputStream.readUTF strings both ways. On connect the box greets with "hello" (the app
 * answers "hi"); "DEV_NAME?" gets "DEV_NAME=<box name>"; every other message goes to
 * LedBox.handleAll and each reply due is written back as one message.
 */
package standin.box;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class BoxTcpServer {
    private final LedBox box;
    private ServerSocket serverSocket;
    private final List<Socket> clients = new ArrayList<Socket>();

    public BoxTcpServer(LedBox box) {
        this.box = box;
    }

    /** Binds host:port (0 picks a free port) and returns the bound port. */
    public int start(String host, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "LedBox-tcp-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        ServerSocket server = serverSocket;
        while (server != null && !server.isClosed()) {
            try {
                final Socket socket = server.accept();
                synchronized (clients) {
                    clients.add(socket);
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "LedBox-tcp-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;     // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            write(out, "hello");
            while (true) {
                String msg = in.readUTF();
                if (msg.equals("hi")) {
                    continue;
                }
                if (msg.equals("DEV_NAME?")) {
                    write(out, "DEV_NAME=" + box.getName());
                    continue;
                }
                for (String reply : box.handleAll(msg)) {
                    write(out, reply);
                }
            }
        } catch (IOException e) {
            // the app closed the link, or stop()
        } finally {
            synchronized (clients) {
                clients.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void write(DataOutputStream out, String msg) throws IOException {
        synchronized (out) {
            out.writeUTF(msg);
            out.flush();
        }
    }

    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }
}
