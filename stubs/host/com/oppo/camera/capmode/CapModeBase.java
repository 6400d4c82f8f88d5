// Stand-in for the host camera app: the base of its capture modes, with the fields, hooks and
// template methods that CommonCapMode uses. The host sets the fields and calls the hooks.
package com.oppo.camera.capmode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.widget.RelativeLayout;

import com.oppo.camera.ui.CameraUIInterface;

public abstract class CapModeBase {
    protected final String mModeName;
    protected Activity mActivity;
    protected CameraInterface mCameraInterface;
    protected CameraUIInterface mCameraUIInterface;
    protected Context mPackageContext;
    protected RelativeLayout mCameraRootView;
    protected int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    protected ParameterManager mParameterManager;
    protected SharedPreferences mPreferences;
    protected boolean mIsInBurstCapture = false;
    protected boolean mIsInCapturIng = false;
    protected int mOrientation = 0;

    public CapModeBase(String modeName, Activity activity, CameraInterface cameraInterface,
            CameraUIInterface cameraUIInterface) {
        mModeName = modeName;
        mActivity = activity;
        mPackageContext = activity;
        mCameraInterface = cameraInterface;
        mCameraUIInterface = cameraUIInterface;
    }

    protected abstract void onInitCameraMode();

    protected abstract void onDeInitCameraMode();

    public abstract void onUpdateCameraSettingMenu();

    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void onStop();

    protected abstract void onDestory();

    protected abstract void onZoomValueChanged(int zoomValue);

    protected abstract void onBeforePreview();

    protected abstract void onAfterStartPreview();

    protected abstract boolean onBeforeSnapping();

    protected abstract boolean onAfterSnapping();

    protected abstract void onBeforeRecording();

    protected abstract void onAfterRecording();

    protected abstract boolean onBackPressed();

    protected abstract boolean onNeedCaptureAnimation();

    public abstract boolean onCameraMetaData(byte[] data, Camera camera);

    protected abstract boolean onStopTakePicture();

    protected abstract void onBurstShotCapture();

    protected abstract boolean onNeedChangeRotateCamera();

    protected abstract boolean onStartRotateCamera();

    protected abstract void onBeforeShutterCallbackProcess();

    protected abstract void onShutterCallbackProcessBase();

    protected abstract void onBeforePictureCallbackProcess(byte[] jpegData, Camera camera);

    protected abstract void onAfterPictureCallbackProcess(byte[] jpegData, Camera camera);

    protected abstract void ondisableBurstShot();

    public abstract boolean getSupportBurstShot();

    public abstract boolean getSupportObjectTrack();

    protected abstract Camera.ShutterCallback getShutterCallback();

    protected abstract Camera.PictureCallback getRawCallback();

    protected abstract Camera.PictureCallback getPostViewCallback();

    protected abstract Camera.PictureCallback getJpegCallback();

    /** Takes a picture with the mode's callbacks. */
    protected void capture() {
        mIsInCapturIng = true;
        mCameraInterface.captureProcess(getShutterCallback(), getRawCallback(),
                getPostViewCallback(), getJpegCallback());
    }

    /** Ends a burst shot, as the host does when the shutter button is released. */
    public void disableBurstShot() {
        ondisableBurstShot();
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    protected void beforeShutterCallbackProcessBase() {
        onBeforeShutterCallbackProcess();
    }

    protected void shutterCallbackProcessBase() {
        onShutterCallbackProcessBase();
    }

    protected void afterShutterCallbackProcessBase() {
        // the host's own work after a shutter; no hook of the mode runs here
    }

    protected void beforePictureCallbackProcessBase(byte[] jpegData, Camera camera) {
        onBeforePictureCallbackProcess(jpegData, camera);
    }

    protected void pictureCallbackProcessBase(byte[] jpegData, Camera camera) {
        // the host saves the picture here; no hook of the mode runs here
    }

    protected void afterPictureCallbackProcessBase(byte[] jpegData, Camera camera) {
        onAfterPictureCallbackProcess(jpegData, camera);
    }
}
