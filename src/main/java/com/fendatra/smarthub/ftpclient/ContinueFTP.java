/*
 * Uploads a local file over FTP and resumes a partial one. connect must succeed before upload is
 * called. upload moves into the target directory and lists the remote name. From the remote size
 * it picks a fresh store or an append; if the append fails, it deletes the remote file and retries
 * from zero. uploadFile streams the bytes and updates the static Progress, posting to the handler
 * each time the whole percentage changes.
 */
package com.fendatra.smarthub.ftpclient;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendatra.smarthub.guide.FileFragment;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * FTP client with resumable upload (断点续传): a file the server already holds in part is
 * continued from the remote size. Progress is the percentage (0~100) of the file being sent,
 * and every change is posted to the handler as UPDATE_PROGRESS with the row index as obj.
 */
public class ContinueFTP {
    private static final String TAG = "ContinueFTP";

    /**
     * Static and shared by every instance: the last percentage reported, kept so a message is
     * posted only when the value changes.
     */
    public static int Progress = 0;

    private FTPClient ftpClient = new FTPClient();
    private Handler mHandler;

    public ContinueFTP(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Has to be set before connect for the encoding to apply to the session.
     */
    public void setControlEncoding(String encoding) {
        ftpClient.setControlEncoding(encoding);
    }

    /**
     * 连接并登录FTP服务器
     * @return 登录成功返回true，服务器拒绝连接或登录返回false
     * @throws IOException 服务器不可达
     */
    public boolean connect(String hostname, int port, String username, String password) throws IOException {
        ftpClient.connect(hostname, port);
        // The host answers but with a non-positive greeting, or it rejects the login: either way
        // the code disconnects and returns false.
        if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            if (ftpClient.login(username, password)) {
                return true;
            }
        }
        disconnect();
        return false;
    }

    public void disconnect() throws IOException {
        if (ftpClient.isConnected()) {
            ftpClient.disconnect();
        }
    }

    /**
     * 上传文件到FTP服务器，支持断点续传
     * @param local  本地文件路径
     * @param remote 服务器文件路径，如 /Pictures/a.jpg
     */
    public UploadStatus upload(String local, String remote) throws IOException {
        // 被动模式，二进制传输
        ftpClient.enterLocalPassiveMode();
        // Binary type keeps the bytes unchanged, so the remote size can be compared with the local
        // file length for the resume check.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

        String remoteFileName = remote;
        if (remote.contains("/")) {
            // For /Pictures/a.jpg this gives a.jpg. The directory part becomes the working
            // directory, so every later call uses the bare name.
            remoteFileName = remote.substring(remote.lastIndexOf("/") + 1);
            // 创建服务器远程目录结构，并进入该目录
            if (createDirectory(remote) == UploadStatus.Create_Directory_Fail) {
                return UploadStatus.Create_Directory_Fail;
            }
        }

        File localFile = new File(local);
        UploadStatus result;
        // 检查远程是否存在文件
        FTPFile[] files = ftpClient.listFiles(remoteFileName);
        // Exactly one entry means the file is there; zero or several entries lead to a fresh
        // upload from byte 0.
        if (files.length == 1) {
            long remoteSize = files[0].getSize();
            long localSize = localFile.length();
            // Equal sizes count as already uploaded, and nothing is sent.
            if (remoteSize == localSize) {
                return UploadStatus.File_Exits;
            } else if (remoteSize > localSize) {
                return UploadStatus.Remote_Bigger_Local;
            }
            // 从服务器已有的大小处续传，失败则删除远程文件重新上传
            result = uploadFile(remoteFileName, localFile, remoteSize);
            if (result == UploadStatus.Upload_From_Break_Failed) {
                // If the delete fails, the upload stops with Delete_Remote_Faild and no fresh
                // attempt is made.
                if (!ftpClient.deleteFile(remoteFileName)) {
                    return UploadStatus.Delete_Remote_Faild;
                }
                result = uploadFile(remoteFileName, localFile, 0);
            }
        } else {
            result = uploadFile(remoteFileName, localFile, 0);
        }
        return result;
    }

    /**
     * 进入remote所在目录，目录不存在时逐级创建
     */
    private UploadStatus createDirectory(String remote) throws IOException {
        // Keeps everything up to the last slash: /Pictures/a.jpg gives /Pictures/.
        String directory = remote.substring(0, remote.lastIndexOf("/") + 1);
        // A directory that already exists needs only this one change.
        if (ftpClient.changeWorkingDirectory(directory)) {
            return UploadStatus.Create_Directory_Success;
        }
        // Otherwise the walk starts at the root and goes down one level at a time, so each part is
        // resolved under the one before it.
        ftpClient.changeWorkingDirectory("/");
        for (String subDirectory : directory.split("/")) {
            // The leading slash or doubled slashes yield empty parts, which are skipped:
            // /Pictures/ splits into an empty part and Pictures.
            if (subDirectory.length() == 0) {
                continue;
            }
            if (!ftpClient.changeWorkingDirectory(subDirectory)) {
                // A part that cannot be entered is created and then entered; if either step fails,
                // the walk stops.
                if (!ftpClient.makeDirectory(subDirectory) || !ftpClient.changeWorkingDirectory(subDirectory)) {
                    Log.i(TAG, "createDirectory: 创建目录失败 " + subDirectory);
                    return UploadStatus.Create_Directory_Fail;
                }
            }
        }
        return UploadStatus.Create_Directory_Success;
    }

    /**
     * 从remoteSize处开始上传，remoteSize大于0时以追加方式续传
     */
    private UploadStatus uploadFile(String remoteFile, File localFile, long remoteSize) throws IOException {
        long localSize = localFile.length();
        long localReadBytes = remoteSize;
        // The percentage starts at the part already uploaded: 400 of 1000 bytes remote gives 40.
        // An empty local file gives 0, which avoids dividing by zero.
        Progress = localSize > 0 ? (int) (localReadBytes * 100 / localSize) : 0;

        RandomAccessFile raf = new RandomAccessFile(localFile, "r");
        OutputStream out;
        if (remoteSize > 0) {
            // Skips the bytes the server already holds, so only the rest is appended.
            raf.seek(remoteSize);
            out = ftpClient.appendFileStream(remoteFile);
        } else {
            out = ftpClient.storeFileStream(remoteFile);
        }
        // A null stream means the server refused the transfer; the kind of failure depends on
        // whether this was a resume.
        if (out == null) {
            raf.close();
            return remoteSize > 0 ? UploadStatus.Upload_From_Break_Failed : UploadStatus.Upload_New_File_Failed;
        }

        byte[] bytes = new byte[8192];
        int c;
        while ((c = raf.read(bytes)) != -1) {
            out.write(bytes, 0, c);
            localReadBytes += c;
            // Reading 8192 more bytes of a 20000-byte file that started at 400 gives 8592 * 100 /
            // 20000 = 42, and a message goes out only when this whole number moves.
            int progress = (int) (localReadBytes * 100 / localSize);
            if (progress != Progress) {
                Progress = progress;
                sendProgress();
            }
        }
        // The stream is closed before completePendingCommand, which then reads the server's final
        // reply for the transfer.
        out.flush();
        raf.close();
        out.close();

        // Required after a stream transfer to finish the command; its result alone decides success
        // or failure.
        boolean result = ftpClient.completePendingCommand();
        Log.i(TAG, "uploadFile: " + remoteFile + " " + result);
        if (remoteSize > 0) {
            return result ? UploadStatus.Upload_From_Break_Success : UploadStatus.Upload_From_Break_Failed;
        }
        return result ? UploadStatus.Upload_New_File_Success : UploadStatus.Upload_New_File_Failed;
    }

    private void sendProgress() {
        Message message = Message.obtain();
        message.what = FileFragment.UPDATE_PROGRESS;
        // FileFragment.sendId is read when the message is posted, so it must name the row
        // currently being sent.
        message.obj = FileFragment.sendId;
        mHandler.sendMessage(message);
    }
}
