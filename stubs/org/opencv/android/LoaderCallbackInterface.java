// Stand-in for org.opencv.android.LoaderCallbackInterface of OpenCV's Android SDK (not in
// org.openpnp:opencv): the answer OpenCVLoader gives when the native library is loaded.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    /**
     * OpenCV's interface also has onPackageInstall.
     */
    void onManagerConnected(int status);
}
