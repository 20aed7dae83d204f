package com.fendatra.smarthub.ftpclient;

/**
 * Enumerates upload results: remote directory creation, fresh and resumed upload success or
 * failure, an existing or larger remote file, and a failed remote delete.
 */
public enum UploadStatus {
    Create_Directory_Fail,           //远程服务器相应目录创建失败

    Create_Directory_Success,       //远程服务器闯将目录成功

    Upload_New_File_Success,        //上传新文件成功

    Upload_New_File_Failed,         //上传新文件失败

    File_Exits,                     //文件已经存在

    Remote_Bigger_Local,            //远程文件大于本地文件

    Upload_From_Break_Success,      //断点续传成功

    /**
     * Resumed upload failed; this is the counterpart of Upload_From_Break_Success.
     */
    Upload_From_Break_Failed,

    Delete_Remote_Faild;            //删除远程文件失败
}
