/*
 * Shows the back camera's live image in a SurfaceView and ties the camera's lifetime to the
 * surface. Surface creation or a size change calls startCameraService, which opens and configures
 * the first back camera, points it at this view's holder, starts the preview and tells the
 * listener whether opening worked. Surface destruction releases the camera, so the next creation
 * opens it again. mCamera and mIsStartPreview are the shared state every method checks, so
 * opening, starting, stopping and releasing are each skipped when already done. updateRect places
 * the view in its parent, centred on a given point.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 *  camera preview view
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Context mContext;
    /**
     * Null until createCamera succeeds, and null again after releaseCamera; startCameraService
     * only opens a camera while this is null.
     */
    private Camera mCamera;
    /**
     * Index of the opened back camera, set by getBackCameraInstance before Camera.open; stays 0
     * when no back camera is found.
     */
    private int mCameraId = 0;
    private Camera mCameraBack = null;
    private static final String TAG = "CameraPreview";
    private CameraListener mCameraListener;
    private boolean mIsWaiting = false;

    /**
     * Set only after Camera.startPreview returns without throwing, and cleared by stopPreview,
     * releaseCamera and the JPEG callback, so startPreview and stopPreview never call the camera
     * twice in a row.
     */
    private boolean mIsStartPreview; // 标记是否startPreview

    public CameraPreview(Context context) {
        super(context);
        mContext = context;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        getHolder().setKeepScreenOn(true);
        // Registering this view as its own callback is what lets surfaceCreated, surfaceChanged
        // and surfaceDestroyed drive the camera.
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Gives the view a starting size and position before the caller supplies real ones; with
        // these values the width becomes 133 and the margins 34 and 50.
        updateRect(100, 100, 100, 100);
    }

    public void setCameraListener(CameraListener listener) {
        this.mCameraListener = listener;
    }

    /**
     * 提供外部获取相机对象
     */
    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Sizes the view from h alone and centres it on (x, y): the width is 960·h/720 rounded, the
     * left margin is x minus half that width, and the top margin is y minus half of h. Example:
     * x=640, y=360, h=360 gives scale 0.5, width 480, left margin 400 and top margin 180. The w
     * argument only seeds the LayoutParams constructor and is then overwritten.
     */
    public void updateRect(final int x, final int y, final int w, final int h) {

        // Posted rather than applied directly, so setLayoutParams runs on the UI thread, including
        // when called from the constructor before the view is attached.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "updateRect:" + x + "," + y + "," + w + "," + h);


                float scale = h / 720f;

                // width keeps the 960x720 preview aspect ratio at the given height
                int width = Math.round(960f * scale);

                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(w, h);
                lParams.leftMargin = x - width / 2;
                lParams.topMargin = y - h / 2;
                lParams.width = width;
                lParams.height = h;
                lParams.gravity = Gravity.LEFT | Gravity.TOP;

                setLayoutParams(lParams);
            }
        }, 0);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, "surfaceCreated ~");
        // surfaceChanged calls this again, but once a camera is open the mCamera check inside
        // makes those calls do nothing.
        startCameraService();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.e(TAG, "surfaceChanged ~");
        startCameraService();
    }

    public void markWaiting() {
        mIsWaiting = true;

    }

    /**
     * Only logs the result; it neither requests permission nor changes any state.
     */
    public void checkCameraPermission() {

        if (PermissionTool.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "camera-no-permission");

        } else {
            Log.e(TAG, "camera-own-permission");
        }

    }

    public boolean cameraIsCanUse() {
        return PermissionTool.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing when a camera is already open or the CAMERA permission is missing, and in those
     * cases the listener hears nothing. Otherwise the order matters: the camera is created and
     * configured, given the holder as its display, and only then started, so the first frames have
     * a surface to draw on.
     */
    public void startCameraService() {
        Log.e(TAG, "startCameraService " + (mCamera == null));

        //相机为空并且有权限时，初始化相机service
        if (mCamera == null && cameraIsCanUse()) {
            createCamera();

            startSurfaceHolder(getHolder());

            //开始显示
            if (mCamera != null) {
                startPreview();
            }

            // A failed open leaves mCamera null, which is reported as onCameraOpenError.
            if (mCameraListener != null) {

                if (mCamera == null) {
                    mCameraListener.onCameraOpenError();
                } else {
                    mCameraListener.onCameraOpenSuccess();
                }
            }
        }
    }

    /**
     * Does nothing without an open camera. The shutter and raw callbacks are empty; only the JPEG
     * bytes are used, and they are Base64-encoded and logged.
     */
    public void takePicture() {
        if (mCamera != null) {
            Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                }
            };
            Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                }
            };

            Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    String base64Str = Base64.encodeToString(data, Base64.DEFAULT);
                    Log.e(TAG, "take photo result:" + base64Str);
                    // Taking a picture stops the preview.
                    mIsStartPreview = false;
                }
            };


            mCamera.takePicture(shutterCallback, rawCallback,
                    jpegCallback);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.e(TAG, "surfaceDestroyed ~");
        // Releasing here and nulling mCamera means the next surfaceCreated opens a fresh camera
        // through startCameraService.
        releaseCamera();

    }

    /**
     * Logs whether a holder exists but passes it on either way. A failure to attach the display is
     * only logged, so the preview may then start without a surface.
     */
    private void startSurfaceHolder(SurfaceHolder holder) {

        if (holder == null) {
            Log.e(TAG, "start surface holder ,not found holder");
        } else {
            Log.e(TAG, "start surface holder ,found holder");
        }

        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * When the camera is missing or already previewing, this falls back to startCameraService if
     * permission is granted. That call opens the camera and calls back into this method, and it
     * returns at once when a camera is already open, so the two methods cannot loop. If
     * Camera.startPreview throws, the flag stays false and a later call retries.
     */
    public void startPreview() {
        if (mCamera != null && !mIsStartPreview) {
            Log.e(TAG, "startPreview start");
            try {
                mCamera.startPreview(); // 进行屏幕的预览
                mIsStartPreview = true;
                Log.e(TAG, "startPreview start over");
            } catch (Throwable ex) {
                Log.e(TAG, "startPreview error ~");
            }
        } else {
            Log.e(TAG, "startPreview abort, try to start service~");
            if (cameraIsCanUse()) {
                startCameraService();
            }
        }
    }

    /**
     * Only acts while a preview is running, so repeated calls leave the flag in step with the
     * camera.
     */
    public void stopPreview() {
        if (mCamera != null && mIsStartPreview) {
            Log.e(TAG, "stopPreview ~");
            mCamera.stopPreview(); // 停止屏幕的预览
            mIsStartPreview = false;
        }
    }

    /**
     * Stops before releasing and resets the preview flag, so startCameraService and startPreview
     * afterwards see a closed camera and start from scratch.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mIsStartPreview = false;
        }
    }

    /**
     * Camera.open can throw when the camera is in use or unavailable; the throw is swallowed and
     * mCamera stays null, which callers treat as failure. On success the camera is configured
     * before the listener sees it, with mCameraId already set to the opened index.
     */
    public void createCamera() {
        // Create an instance of Camera
        if (mCamera == null) {
            try {
                mCamera = getBackCameraInstance();
            } catch (Throwable ex) {
                Log.e(TAG, "create camera failed");
            }

            if (mCamera != null) {
                configCamera(mCamera);
                if (mCameraListener != null) {
                    mCameraListener.onDisplayOrientation(mCameraId, mCamera);
                }

            } else {
                Log.e(TAG, "create camera failed ~");
            }
        }
    }

    /**
     * Parameters are fetched, changed and written back in one setParameters call before the
     * preview and picture sizes are set through CameraUtils. The Camera API counts fps in
     * thousandths, so 1000 * 30 asks for 30 frames per second.
     */
    public void configCamera(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        CameraUtils.chooseFixedPreviewFps(parameters, 1000 * 30);
        parameters.setRecordingHint(true);


        camera.setParameters(parameters);


        CameraUtils.setPreviewSize(camera, 960, 720);
        CameraUtils.setPictureSize(camera, 960, 720);
    }

    /**
     * Opens the first back-facing camera.
     */
    public Camera getBackCameraInstance() {
        if (cameraIsCanUse()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras(); // 获得摄相头个数
            // Returns on the first match, so with several back cameras the lowest index wins, and
            // a device with only front cameras gets null.
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo); // 获得摄像头信息
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraId = camIdx;
                    Log.e(TAG, "open back camera");
                    return Camera.open(camIdx);
                }
            }
        } else {
            Log.e(TAG, "getBackCameraInstance abort as no permission");
        }

        return null; // returns null if no back camera is found or permission is missing
    }

    /**
     * createCamera calls onDisplayOrientation after configuration and before the preview display
     * is set; the other two methods report the outcome of startCameraService.
     */
    public interface CameraListener {
        void onCameraOpenSuccess();

        void onCameraOpenError();

        void onDisplayOrientation(int cameraId, Camera camera);
    }
}
