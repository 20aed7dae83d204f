/*
 * Defines an AsyncTask whose lifecycle callbacks only log that they were called. doInBackground
 * does no work and returns null, so onPostExecute receives null, and no progress is ever
 * published.
 */
package com.fendatra.smarthub.ftpclient;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

public class FileSendAsyncTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = "FileSendAsyncTask";


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        Log.i(TAG, "onProgressUpdate: " + Arrays.toString(values));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(TAG, "onPreExecute: ");
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i(TAG, "onPostExecute: ");
    }

    /**
     * AsyncTask calls this variant on cancellation, and its default delegates to the no-argument
     * form below, so one cancellation logs "onCancelled:" twice.
     */
    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        Log.i(TAG, "onCancelled: ");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i(TAG, "onCancelled: ");
    }

    public FileSendAsyncTask() {
        Log.i(TAG, "FileSendAsyncTask: ");
    }

    /**
     * Runs on the worker thread; the String arguments are ignored.
     */
    @Override
    protected String doInBackground(String... strings) {
        Log.i(TAG, "doInBackground: ");
        return null;
    }
}
