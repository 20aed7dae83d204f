// Stand-in for org.opencv.android.BaseLoaderCallback of OpenCV's Android SDK (not in
// org.openpnp:opencv): the callers override onManagerConnected and hand other answers to it.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    public void onManagerConnected(int status) {
        // A failure is only logged here; OpenCV's class shows an error dialog that finishes the
        // activity.
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed, status " + status);
        }
    }
}
