/*
 * Shows the back camera's preview on a SurfaceView and gives each frame, converted to a Bitmap, to
 * the shared ConnectScreen for recognition. The camera opens in onResume and is released in
 * onPause. Preview starts only once both the camera and the surface exist, whichever comes second,
 * which is why mHasSurface is tracked. A main-thread runnable polls the shared static result every
 * 100 ms, updates the tip text and finishes with RESULT_OK once recognition is complete.
 */
package com.fendatra.smarthub.guide.scanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.fendatra.smarthub.BaseActivity;
import com.fendatra.smarthub.R;
import com.fendatra.smarthub.guide.ConnectScreen;
import com.fendatra.smarthub.guide.ScreenFragment;

import java.io.IOException;

/**
 * 扫描连屏：相机预览的每一帧交给 ScreenFragment.mConnectScreen 识别箱体标签，并显示 ConnectScreen.scannerTips。
 * LinkLedThread 等待 gIrRst 为 100；到 100 时以 RESULT_OK 关闭，返回键以 RESULT_CANCELED 和一个 Intent 取消连屏。
 */
public class ScannerActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ScannerActivity";

    private SurfaceView mSvScanner;
    private TextView mTvScannerTips;
    private Camera mCamera = null;
    private Camera.Size mPreviewSize = null;
    /**
     * Set by the surface callbacks, so openCamera can start the preview when the surface came
     * first.
     */
    private boolean mHasSurface = false;
    /**
     * Bound to the main looper so the polling runnable may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // 每 100 ms 查看识别结果并刷新提示
    private final Runnable mCheckResult = new Runnable() {
        @Override
        public void run() {
            // The result and the tips are static fields written on the recognition side; this code
            // only reads them.
            if (ScreenFragment.gIrRst == ScreenFragment.IR_RESULT_OK) {
                Log.i(TAG, "run: 识别完成，关闭扫描");
                setResult(RESULT_OK);
                finish();
                return;
            }
            mTvScannerTips.setText(ConnectScreen.scannerTips);
            // Reschedules itself. onPause removes it, so polling stops while the screen is hidden.
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        mSvScanner = findViewById(R.id.sv_scanner);
        mTvScannerTips = findViewById(R.id.tv_scanner_tips);
        // The surface may be created before or after onResume opens the camera; each side starts
        // the preview if the other is ready.
        mSvScanner.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        // Polling starts with the camera here and stops with it in onPause.
        mHandler.post(mCheckResult);
    }

    @Override
    protected void onPause() {
        // Teardown reverses onResume: polling is removed first, then the camera is released.
        mHandler.removeCallbacks(mCheckResult);
        closeCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed: 取消扫描连屏");
        // An empty intent goes with the cancel, so the caller receives non-null data in that case.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    private void openCamera() {
        try {
            // Opens the first back-facing camera. A failure, such as no camera or a camera in use,
            // leaves mCamera null and shows no preview.
            mCamera = Camera.open();
            // The default preview size is kept, and the frame conversion below depends on these
            // dimensions.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mCamera.setPreviewCallback(this);
            if (mHasSurface) {
                startPreview();
            }
        } catch (Exception e) {
            Log.e(TAG, "openCamera: 打开相机失败", e);
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSvScanner.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview: 预览失败", e);
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is removed before stopping, so no frame arrives for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    // 预览帧(NV21)转成图片交给识别；识别进行中 startDecode 会丢弃该帧，识别完成(100)后不再识别
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped until ConnectScreen exists and the preview size is known.
        if (ScreenFragment.mConnectScreen == null || mPreviewSize == null) {
            return;
        }
        Bitmap bitmap = nv21ToBitmap(data, mPreviewSize.width, mPreviewSize.height);
        if (ScreenFragment.gIrRst != ScreenFragment.IR_RESULT_OK) {
            ScreenFragment.mConnectScreen.startDecode(bitmap);
        }
    }

    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // NV21 holds width*height luma bytes, followed by one interleaved V,U pair for each 2×2
        // block; at 640×480, luma fills 307200 bytes and chroma starts there.
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // Two image rows share one chroma row: rows 4 and 5 both read from frameSize + 2 *
            // width.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                // Luma is lowered by 16 and clipped at 0.
                int y = Math.max((0xff & nv21[j * width + i]) - 16, 0);
                // A new V,U pair is read on even columns and reused for the odd column after it.
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                // The fixed-point sums are clamped to 0..262143, an 18-bit range.
                int r = Math.min(Math.max(y1192 + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y1192 + 2066 * u, 0), 262143);
                // Each channel keeps bits 10 to 17: r shifted left 6, g right 2 and b right 10
                // land in the red, green and blue bytes. A clamped 262143 gives 255, and alpha is
                // always opaque.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
