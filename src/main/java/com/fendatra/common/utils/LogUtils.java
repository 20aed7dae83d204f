/*
 * Sends messages to Android's Log under a fixed or caller-given tag, and keeps a file-based log
 * with one file per day in FileUtil's log directory. saveLog2File appends to today's file,
 * getFileNames lists the files in name order, getLogContent reads one back line by line, and
 * deleteOldLog trims the directory once it holds more files than FileConstant.MOST_SAVE_COUNT.
 * Because the names follow yyyy-MM-dd, sorting them by name orders them by date.
 */
package com.fendatra.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 日志工具类
 * <p>
 * 日志文件格式为 年-月-日.log，查看的时候要想到排序
 */
public class LogUtils {
    /**
     * Tag used by the single-argument overloads below.
     */
    public static final String TAG = "LogUtils";

    /**
     * 下面几个是默认tag的函数
     */
    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    /**
     * 下面几个是自定义tag的函数
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {

        Log.w(tag, msg);
    }


    /**
     * 保存日志,以天为单位,每天保存一份日志,命名方式:年-月-日(Y-M-D)
     */
    public static String saveLog2File(Context context, String log) {
        try {
            // Null or empty text writes nothing and returns null, as does any failure opening or
            // writing the file.
            if (TextUtils.isEmpty(log)) {
                return null;
            }

            String logFileName = null;
            // A new formatter is made on each call and uses the device's default time zone, so the
            // day boundary follows local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            logFileName = sdf.format(new Date()) + ".log";

            String logFilePath = FileUtil.getLogDir(context).getAbsoluteFile() + File.separator + logFileName;
            // The file is opened in append mode, so repeated calls on the same day add to one
            // file; no line separator is added, so callers must end each entry with one for
            // getLogContent to split the entries apart.
            try (FileOutputStream fos = new FileOutputStream(logFilePath, true)) {
                Log.e("saveLog2File", logFilePath);
                fos.write(log.getBytes());
            }


            return logFileName;
        } catch (FileNotFoundException e) {
            Log.e("saveLog2File", "an error occurred while find file...", e);
        } catch (IOException e) {
            Log.e("saveLog2File", "an error occurred while writing file...", e);
        }
        return null;
    }

//  -------------------------------日志读取------------------------------

    //日志数量超过上限时删除目录中的第一个日志文件
    public static boolean deleteOldLog(Context context) {
        // At most one file is removed per call: the oldest, as the date names sort. A
        // directory several files over the limit needs repeated calls.
        File logDir = (FileUtil.getLogDir(context));
        // This runs only above the limit: with 31 files in the directory, one is deleted and 30
        // remain; with 30, nothing happens and false is returned. Every file in the directory
        // counts, whatever its name.
        if (logDir.isDirectory() && logDir.listFiles() != null
                && logDir.listFiles().length > FileConstant.MOST_SAVE_COUNT) {
            File[] logs = logDir.listFiles();
            Arrays.sort(logs);
            FileUtil.deleteLogFile(logs[0]);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 返回日志名称数组
     */


    public static List<String> getFileNames(Context context) {
        List<String> list = new ArrayList<>();
        // Names come back oldest first, as the date names sort. If the directory is unavailable,
        // an empty list is returned.
        File logDir = (FileUtil.getLogDir(context));
        if (logDir.isDirectory() && logDir.listFiles() != null) {
            for (File logFile : logDir.listFiles()) {
                list.add(logFile.getName());
            }
            Collections.sort(list);
            return list;
        } else {
            return list;
        }

    }


    /**
     * 返回一行行日志
     *
     * @param name    日志名称
     */


    public static List<String> getLogContent(Context context, String name) {
        List<String> list = new ArrayList<>();

        try {
            // The name is resolved inside the log directory, for example a name returned by
            // getFileNames. On a missing file or a read error, the exception is printed and the
            // lines read so far are returned, which may be none.
            String logFilePath = FileUtil.getLogDir(context).getAbsoluteFile() + File.separator + name;
            FileReader fr = new FileReader(logFilePath);
            // Closing the BufferedReader also closes the wrapped FileReader.
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    list.add(line);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


}
