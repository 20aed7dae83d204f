/*
 * Maps a picker Uri to a filesystem path, choosing by scheme first and then by document authority.
 * File Uris return their own path. Document Uris are decided by splitting their document id. Other
 * content Uris, and the media and download ids that are not raw, are looked up in the single
 * MediaStore data column through getDataColumn. Every branch that cannot produce a path ends in
 * null instead of throwing, except for non-numeric ids handed to parseLong.
 */
package com.fendatra.smarthub.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 文件选择器返回的Uri转换为本地文件路径
 */
public class FileUtils {

    /**
     * file: Uri取其路径；主存储的文档("primary:...")拼接外部存储目录；下载文档见下；媒体文档及其他content: Uri
     * 从MediaStore的_data列读取。无法得到路径时返回null。
     */
    public static String Uri2Path(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // A document id has the form "kind:rest", so "primary:Download/a.txt" splits into
            // ["primary", "Download/a.txt"].
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // The length check guards an id with no colon. Any volume other than primary falls
                // through to the null at the end.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 如 "image:123"
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    // "image:123" becomes the images collection Uri with 123 appended. A part
                    // after the colon that is not a number makes parseLong throw
                    // NumberFormatException.
                    return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // "raw:/storage/.../a.pdf" 即文件路径；数字id从下载内容提供者的_data列读取
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                // A numeric id such as "45" is appended to the public downloads Uri. An id that is
                // neither raw: nor numeric makes parseLong throw.
                return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)));
            }
            // Reached for other authorities, for non-primary storage and for media kinds other
            // than image, video and audio.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri);
        }
        return null;
    }

    /**
     * Same result as Uri2Path.
     */
    public static String getRealPath(Context context, Uri uri) {
        return Uri2Path(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        String path = null;
        // Only the DATA column is requested. A null cursor or an empty result leaves path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks the
                // DATA column.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
