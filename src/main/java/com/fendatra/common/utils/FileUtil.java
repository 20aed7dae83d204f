/*
 * Resolves the app's storage folders and creates each one if it is missing: a root (external
 * storage when mounted, otherwise the app cache), then AiBox inside it, then Log inside that.
 */
package com.fendatra.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {
	private static final String TAG = FileUtil.class.getSimpleName();


	private static File getAppDir(Context context) {
		String path = null;
		File dir = null;
		// Falls back to the internal cache directory when external storage is not mounted, so the
		// log path depends on storage state.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			dir = new File(path);
		} else {
			path = context.getCacheDir().getAbsolutePath();
			dir = new File(path);
		}

		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getBaseDir(Context context) {
		File baseDir = new File(getAppDir(context), FileConstant.APP_BASE_DIR_NAME);
		if(!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return baseDir;
	}


	public static File getLogDir(Context context) {
		File logDir = new File(getBaseDir(context), FileConstant.APP_LOG_DIR_NAME);
		if(!logDir.exists()) {
			logDir.mkdirs();
		}
		return logDir;
	}


	/**
	 * Returns true only for an existing regular file; directories and missing files give false,
	 * and any exception is printed and also gives false.
	 */
	public static boolean deleteLogFile(File file) {
		try {
			if (file.isFile()){
				if(file.exists()) {
					file.delete();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


}
