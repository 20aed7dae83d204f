// Stand-in for org.opencv.android.OpenCVLoader of OpenCV's Android SDK (not in
// org.openpnp:opencv). Both ways load the OpenCV natives that org.openpnp:opencv's jar carries
// (nu.pattern.OpenCV.loadLocally); there is no OpenCV Manager app to bind to.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "OpenCV natives not loaded", e);
            return false;
        }
    }

    /**
     * Answers before returning and ignores Version and AppContext; OpenCV's answers later, from
     * its Manager service.
     */
    public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        boolean loaded = initDebug();
        Callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
