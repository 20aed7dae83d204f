/*
 * Performs log file work off the main thread, one intent at a time as IntentService does. The
 * "logflag" extra selects either deleting old logs or saving the "msg" extra to a file through
 * LogUtils.
 */
package com.fendatra.smarthub.log;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.fendatra.common.utils.FileConstant;
import com.fendatra.common.utils.LogUtils;

public class SaveLogService extends IntentService {
    public SaveLogService() {
        super("save log");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A missing extra gives -1; any value matching neither case does nothing.
        int logFlag = intent.getIntExtra("logflag", -1);
        switch (logFlag) {
            case FileConstant.FLAG_DELETE_LOG:// delete
                LogUtils.deleteOldLog(getApplicationContext());
                break;
            case FileConstant.FLAG_SAVE_LOG:// save
                String msg = intent.getStringExtra("msg");
                LogUtils.saveLog2File(getApplicationContext(), msg);
                break;
        }
    }
}
