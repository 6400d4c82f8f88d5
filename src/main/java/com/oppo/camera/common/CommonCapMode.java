/*
 * Implements the ordinary photo capture mode. It sets camera parameters before preview and before
 * each shot, runs single shots and burst shots through shutter and JPEG callbacks, and shows a
 * scene-detection icon driven by camera metadata. A background task parses a packaged XML config
 * into mConfigs, and onBeforePreview waits for that task or replaces it, so the chroma flash
 * project list is ready before setChromaFlash relies on it. onBurstShotCapture, the picture
 * callbacks and ondisableBurstShot share the burst state (mIsInBurstCapture, mReceivedSnapNum,
 * mBurstSnapNum, mIsBurstTouchOver) to start, count and end a burst. Qualcomm and MTK platforms
 * take separate branches for burst setup, per-frame counting and the stop condition.
 */
package com.oppo.camera.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.oppo.camera.capmode.CameraInterface;
import com.oppo.camera.capmode.CapModeBase;
import com.oppo.camera.ui.CameraUIInterface;
import com.oppo.camera.ui.menu.CameraSharedPreferenceListener;

import java.math.BigInteger;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/// M: add for OPPO feature capture mode.
public class CommonCapMode extends CapModeBase {
    private static final String TAG = "CommonCapMode";
    /**
     * Storage margin in bytes that getLeftStorage subtracts from the available storage; an MTK
     * burst stops once the JPEG bytes it has written reach what remains above this margin.
     */
    private static final long LOW_STORAGE_THRESHOLD = 50000000;
    /// M: MSG ID
    private static final int MSG_CODE_HIDE_PICTURE_NUM = 1;
    /// M: parameter group restored after burst shot in zsl mode.
    private static final int UPDATE_PARAM_PREFERENCE = 4;
    /// M: config xml is parsed in background
    private AsyncTask mParseXmlTask = null;
    /// M: handler to hide burst pic number
    private Handler mMyHandler;
    /**
     * Upper bound on pictures per burst. Every JpegPictureCallback construction overwrites it with
     * DEFAULT_CAPTURE_NUM, so it is 20 once any JPEG callback has been created.
     */
    private int mBurstSnapNum = 1;
    /**
     * Pictures counted in the current burst; onBurstShotCapture resets it to 0, and it is compared
     * against mBurstSnapNum to decide when the burst ends.
     */
    private int mReceivedSnapNum = 0;
    /**
     * Capture type read from the camera interface in onBeforeSnapping; onAfterSnapping acts only
     * on type 1.
     */
    private int mCaptureType = 0;
    /**
     * Per-shot shutter counter. onBeforeSnapping resets it, onAfterSnapping raises it, and
     * onBeforeShutterCallbackProcess plays the sound only while it is still 0; otherwise that
     * method restarts preview instead.
     */
    private int mShutterCount = 0;
    /**
     * Scene icon that initAsdSceneView adds to mCameraRootView. It is null until then and null
     * again after de-init or destroy, so every use checks for null.
     */
    private RotateImageView mAsdImageView = null;
    /**
     * Tracks heap and storage use during an MTK burst; onDestory sets it to null.
     */
    private MemoryManager mMemoryManager = new MemoryManager();
    /// M: add for chroma flash
    private HashMap<String, String> mConfigs = new HashMap<String, String>();
    /**
     * Value of the config entry that lists projects with chroma flash. It stays null or empty
     * until the config XML is parsed, and setChromaFlash does nothing while it is.
     */
    private String mChromaFlashSupportProjects = null;
    /**
     * Project name from the camera interface, matched as a substring of
     * mChromaFlashSupportProjects. The field is static, so every new instance overwrites the same
     * value.
     */
    private static String mPrjVersion  = null;
    /// M:scene mode begin @{
    private String mCameraAsdMode = "off";
    /**
     * Scene mode last applied by this class, either auto or asd; onCameraMetaData reads metadata
     * only while it is asd.
     */
    private String mSceneMode = SCENE_MODE_AUTO;
    /**
     * Focus mode saved before a non-ZSL Qualcomm burst forces auto focus. ondisableBurstShot
     * restores it and then sets it back to null, so it is restored only once.
     */
    private String mFocusModeBeforeBurst = null;
    /// @}
    private boolean mIsBurstTouchOver = false;
    /**
     * Set once preview has been restarted for the current shot, so the shutter path and the
     * picture path do not both call startPreview; onBeforeSnapping clears it.
     */
    private boolean mCapturePreviewStarted = false;

    public CommonCapMode(Activity activity, CameraInterface cameraInterface, CameraUIInterface cameraUIInterface) {
        super(CAPTURE_MODE_COMMON, activity, cameraInterface, cameraUIInterface);
        mPrjVersion = mCameraInterface.getProjectName();
        // If the package is not found, the exception is only printed and mPackageContext keeps its
        // previous value; InflateConfigTask skips parsing when that value is null.
        try {
            mPackageContext = mActivity.createPackageContext(PACKAGE_NAME,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The parse starts at once in the background; onBeforePreview later waits for it or runs
        // the parse itself, so the constructor never blocks on XML.
        mParseXmlTask = new InflateConfigTask().execute();
    }

    /**
     * M: init common mode.
     */
    @Override
    protected void onInitCameraMode() {
        Log.v(TAG, "onInitCameraMode()");
        // The handler is built once and reused across re-inits; its only job is to hide the burst
        // count, which ondisableBurstShot posts with a delay.
        if (mMyHandler == null) {
            // / M: hides burst pic number after burst shot
            mMyHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_CODE_HIDE_PICTURE_NUM:
                        Log.v(TAG, "MSG_CODE_HIDE_PICTURE_NUM");
                        hidePictureNum();
                        break;
                    }
                }
            };
        }
        initAsdSceneView();
        if (mCameraUIInterface != null) {
            mCameraUIInterface.registerCameraSharedPreferenceListener(mSharedPreferenceListener);
            // The ASD setting is offered only on the back camera; any other camera gets it
            // disabled with "off" and the scene mode reset to auto.
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraUIInterface.enableCameraSettingMenuOption(
                        "pref_camera_asd_mode_key", null);
                mCameraUIInterface
                        .reloadSingleCameraSettingMenu("pref_camera_asd_mode_key");
            } else {
                mCameraUIInterface.disableCameraSettingMenuOption(
                        "pref_camera_asd_mode_key", "off");
                mSceneMode = SCENE_MODE_AUTO;
            }
        }
    }

    /**
     * M: de-init common mode.
     */
    @Override
    protected void onDeInitCameraMode() {
        Log.v(TAG, "onDeInitCameraMode()");
        // Undoes what onBeforePreview set: chroma flash off, common capture mode 0, scene auto and
        // superzoom 0, all pushed in one update. The whole block is skipped when no parameter
        // manager exists.
        if (mParameterManager != null) {
            setChromaFlash(FLASH_MODE_OFF);
            mParameterManager.set("common-capture-mode", "0");
            /// M: scene mode auto @{{
            mParameterManager.setSceneMode(SCENE_MODE_AUTO);
            mParameterManager.set("superzoom", "0");
            mSceneMode = SCENE_MODE_AUTO;
            mParameterManager.updateParametersToFrameWork();
        }
        // / @}
        // / M: update setting menu UI @{
        if (mCameraUIInterface != null) {
            mCameraUIInterface.unRegisterCameraSharedPreferenceListener(mSharedPreferenceListener);
            mCameraUIInterface.disableCameraSettingMenuOption(
                        "pref_camera_asd_mode_key", "off");
        }
        // / @}
        // / M: hide asd scene view
        hideAsdImageView();
        // The icon is removed from the root view so that the next initAsdSceneView builds and adds
        // a fresh one.
        if (mAsdImageView != null) {
            mCameraRootView.removeView(mAsdImageView);
            mAsdImageView = null;
        }
    }

    private void initAsdSceneView() {
        Log.v(TAG, "initAsdSceneView(), mPrjVersion: " + mPrjVersion);
        // Creates the icon only when the root view exists and no icon is present, so repeated init
        // calls never add a second view. It sits at the top right with margins from the package
        // resources and stays hidden until metadata reports a scene.
        if (mCameraRootView != null && mAsdImageView == null) {
            mAsdImageView = new RotateImageView(mPackageContext);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.rightMargin = mPackageContext.getResources().getDimensionPixelSize(
                    R.dimen.asd_image_margin_right);
            layoutParams.topMargin = mPackageContext.getResources().getDimensionPixelSize(
                    R.dimen.asd_image_margin_top);
            mCameraRootView.addView(mAsdImageView, layoutParams);
            mAsdImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateCameraSettingMenu() {
        /// M: update asd option of CameraSettingMenu for current camera.
        if (mCameraUIInterface != null) {
            // Applies the same back/front rule as onInitCameraMode; here the icon is also hidden
            // on a non-back camera, because its scene mode is now auto.
            if(mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraUIInterface.enableCameraSettingMenuOption("pref_camera_asd_mode_key", null);
                mCameraUIInterface.reloadSingleCameraSettingMenu("pref_camera_asd_mode_key");
            } else {
                mCameraUIInterface.disableCameraSettingMenuOption("pref_camera_asd_mode_key",
                                                                  "off");
                mSceneMode = SCENE_MODE_AUTO;
                hideAsdImageView();
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-registers the preference listener that onPause unregisters.
        if (mCameraUIInterface != null) {
            mCameraUIInterface.registerCameraSharedPreferenceListener(mSharedPreferenceListener);
        }
    }

    @Override
    protected void onZoomValueChanged(int zoomValue) {
        // Any positive zoom sets superzoom to "1"; zero or below sets "0". The value is only
        // staged and reaches the framework on the next parameter update.
        if (zoomValue > 0) {
            mParameterManager.set("superzoom", "1");
        } else {
            mParameterManager.set("superzoom", "0");
        }
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        // A burst in progress is ended before pausing. mIsInBurstCapture is cleared here as well,
        // so later callbacks treat shots as single ones.
        if (mIsInBurstCapture) {
            disableBurstShot();
            /// M: hide burst pic number when pause
            mCameraUIInterface.hideBurstPicNum();
            mIsInBurstCapture = false;
        }
        if (mCameraUIInterface != null) {
            mCameraUIInterface.unRegisterCameraSharedPreferenceListener(mSharedPreferenceListener);
        }
        /// M: hide asd scene view
        hideAsdImageView();
    }

    @Override
    protected void onDestory() {
        // Cancels the config task only when it has not finished, interrupting it if it is running.
        // The task reference is then nulled, so a later waitParseXmlTask does nothing.
        mMemoryManager = null;
        mSharedPreferenceListener = null;
        mChromaFlashSupportProjects = null;
        if (mParseXmlTask != null && mParseXmlTask.getStatus() != AsyncTask.Status.FINISHED) {
            mParseXmlTask.cancel(true);
        }
        mParseXmlTask = null;
        if (mAsdImageView != null && mCameraRootView != null) {
            mCameraRootView.removeView(mAsdImageView);
            mAsdImageView = null;
        }
        if (mConfigs != null) {
            mConfigs.clear();
            mConfigs = null;
        }
    }

    /**
     * Ensures the config is parsed before preview setup. A PENDING task is cancelled and the parse
     * runs synchronously on the calling thread; a RUNNING task is awaited with get(), which blocks
     * until doInBackground returns. A FINISHED or null task needs nothing. If get() throws, the
     * exception is printed and the task reference is kept.
     */
    private void waitParseXmlTask() {
        if (mParseXmlTask != null) {
            AsyncTask.Status status = mParseXmlTask.getStatus();
            Log.v(TAG, "waitParseXmlTaskFinish(), status: " + status);
            if (status == AsyncTask.Status.PENDING) {
                mParseXmlTask.cancel(true);
                mParseXmlTask = null;
                inflateConfigXml();
            } else if (status == AsyncTask.Status.RUNNING) {
                try {
                    mParseXmlTask.get();
                    mParseXmlTask = null;
                    Log.v(TAG, "waitParseXmlTaskFinish(), wait mParseXmlTask finish.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onBeforePreview() {
        Log.v(TAG, "onBeforePreview()");
        waitParseXmlTask();
        // On MTK this sets the normal capture mode and burst-num 0, so preview starts in
        // single-shot form. On Qualcomm it applies chroma flash from the current flash mode, marks
        // common capture mode, and applies the ASD scene with false, so all of these values are
        // only staged here.
        if (mCameraInterface.isMtkPlatform()) {
            /// M:for MTK capture mode setting @{
            mParameterManager.setCaptureMode(CAPTURE_MODE_NAME);
            mParameterManager.set("burst-num", "0");
        } else { /// qcom
            /// M: for chroma-flash.
            setChromaFlash(mParameterManager.getFlashMode());
            ///M:  @}
            mParameterManager.set("common-capture-mode", "1");
            /// M:scene mode @{
            updateIntelligentSceneMode(false);
            /// @}
        }
    }

    private void setChromaFlash(String flashMode) {
        Log.v(TAG, "setChromaFlash(), flashMode: " + flashMode);
        String chromaFlashMode;
        // Acts only when the project list is loaded and contains the current project name as a
        // substring. Flash mode "on" maps to chroma-flash-on; any other value, including "auto"
        // and "torch", maps to chroma-flash-off. The value is staged, not pushed.
        if (mParameterManager != null && !TextUtils.isEmpty(mChromaFlashSupportProjects)) {
            // / M: just project in the list need set chromaflash.
            if (mChromaFlashSupportProjects.contains(mPrjVersion)) {
                chromaFlashMode = CHROMA_FLASH_OFF;
                if (FLASH_MODE_ON.equals(flashMode)) {
                    chromaFlashMode = CHROMA_FLASH_ON;
                }
                Log.v(TAG, "setChromaFlash(), chromaFlashMode: " + chromaFlashMode);
                mParameterManager.set(CHROMA_FLASH_KEY, chromaFlashMode);
            }
        }
    }

    private void updateIntelligentSceneMode(boolean updateToFramework) {
        if (mParameterManager != null) {
            // mCameraAsdMode defaults to off and takes the stored preference only for the back
            // camera opened from the main menu app. Example: back camera with preference "on"
            // gives scene asd; front camera with preference "on" gives auto and hides the icon.
            mCameraAsdMode = "off";
            /// M: only listen back camera
            if (mCameraInterface.isFromMainMenuApp()
                    && mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraAsdMode = mPreferences.getString("pref_camera_asd_mode_key",
                        "off");
            }
            if ("on".equals(mCameraAsdMode)) {
                mParameterManager.setSceneMode(SCENE_MODE_ASD);
                mSceneMode = SCENE_MODE_ASD;
            } else {
                mParameterManager.setSceneMode(SCENE_MODE_AUTO);
                mSceneMode = SCENE_MODE_AUTO;
                /// M: hide removed ASD scene view
                hideAsdImageView();
            }
            // True from the preference listener pushes the change at once; false from
            // onBeforePreview and ondisableBurstShot leaves it staged for a later push.
            if (updateToFramework) {
                mParameterManager.updateParametersToFrameWork();
            }
        }
    }

    @Override
    protected boolean onBeforeSnapping() {
        Log.v(TAG, "onBeforeSnapping()");
        // Resets per-shot state before each capture: the shutter count and the preview-restart
        // flag for the single-shot path, and the capture type that onAfterSnapping uses. Chroma
        // flash then follows the current flash mode, and all staged parameters are pushed on both
        // platforms.
        mShutterCount = 0;
        mCaptureType = mCameraInterface.getCameraCaptureType();
        mCapturePreviewStarted = false;
        /// M: just for chroma flash @{
        setChromaFlash(mParameterManager.getFlashMode());
        /// M: all MTK and QCOM need flush preview param. @{
        mParameterManager.updateParametersToFrameWork();
        /// @}
        return true;
    }

    @Override
    protected void onAfterRecording() {
    }

    @Override
    protected void onAfterStartPreview() {
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onBeforeRecording() {
        /// M: just for chroma flash
        setChromaFlash(FLASH_MODE_OFF);
        /// M: for ASD & scene mode, ASD effect cannot support video recording,
        /// need switch to auto when video recording. @{
        hideAsdImageView();
        // Only the local mSceneMode becomes auto here, which stops onCameraMetaData from reading
        // metadata and showing the icon while recording.
        mSceneMode = SCENE_MODE_AUTO;
    }

    @Override
    protected boolean onAfterSnapping() {
        Log.v(TAG, "onAfterSnapping(), mCaptureType: " + mCaptureType);
        // Only capture type 1 is handled. For a non-ZSL single shot from the main menu app, the
        // animation and sound play here and mShutterCount rises, so onBeforeShutterCallbackProcess
        // restarts preview instead of playing them again.
        switch (mCaptureType) {
        /// M: photo capture
            case 1:
                if (!mParameterManager.isZslMode() && !mIsInBurstCapture) {
                    if (mCameraInterface.isFromMainMenuApp()) {
                        mShutterCount++;
                        /// M: just animation and sound.
                        mCameraInterface.animateTakePicture();
                        mCameraInterface.playShutterSound();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected boolean onNeedCaptureAnimation() {
        // The capture animation is suppressed while a burst is running.
        return !mIsInBurstCapture;
    }

    private void showAsdImageView(int asdType) {
        // Maps the metadata scene type to an icon: 5 uses mSceneImageResourceId[1] and 6 uses [2].
        // Every other type, including 2, leaves resId at -1 and hides the icon. A shown icon is
        // turned to the current orientation.
        int resId = -1;
        if (mAsdImageView != null) {
            switch (asdType) {
            case 5: // HDR
                resId = mSceneImageResourceId[1];
                break;
            case 6: // night
                resId = mSceneImageResourceId[2];
                break;
            default:
                break;
            }
            if (resId > 0) {
                mAsdImageView.setImageDrawable(mPackageContext.getResources().getDrawable(resId));
                mAsdImageView.setVisibility(View.VISIBLE);
                mAsdImageView.setOrientation(mCameraInterface.getCurrentOrientation(), true);
            } else {
                hideAsdImageView();
            }
        }
    }

    private void hideAsdImageView() {
        if (mAsdImageView != null) {
            mAsdImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Keeps the scene icon rotated with the rest of the UI.
        if (mAsdImageView != null) {
            mAsdImageView.setOrientation(orientation, true);
        }
    }

    @Override
    public boolean onCameraMetaData(byte[] data, Camera camera) {
        // Metadata is read only while ASD is the active scene, and the method returns false in
        // every case. Bytes 0 to 3 form a little-endian int: each byte becomes an 8-bit binary
        // string that is prepended, so byte 3 ends up most significant. Example: bytes 1,0,0,0
        // give a string ending in 1, which is 1.
        if (SCENE_MODE_ASD.equals(mSceneMode)) {
            String data2String = "";
            String data0String = "";
            for (int i = 0; i < 4; i++) {
                // Integer.toBinaryString of a negative byte yields 32 sign-extended bits, so only
                // the last 8 are kept; shorter strings are zero-padded on the left. Example: -1
                // becomes "11111111", and 5 becomes "00000101".
                String data0 = Integer.toBinaryString(data[i]);
                if (data0.length() > 8) {
                    data0 = data0.substring(data0.length() - 8);
                } else if (data0.length() < 8) {
                    while (data0.length() < 8) {
                        data0 = "0" + data0;
                    }
                }
                data0String = data0 + data0String;
            }
            // The scene type is read only when bytes 0 to 3 equal 1. BigInteger.intValue keeps the
            // low 32 bits, so a 32-bit string starting with 1 becomes a negative int.
            if (new BigInteger(data0String, 2).intValue() == 1) {
                /// M: the asd mode type is read from bytes 8 to 11
                if (data == null || data.length >= 12) {
                    for (int i = 0; i < 4; i++) {
                        String data2 = Integer.toBinaryString(data[i + 8]);
                        if (data2.length() > 8) {
                            data2 = data2.substring(data2.length() - 8);
                        } else if (data2.length() < 8) {
                            while (data2.length() < 8) {
                                data2 = "0" + data2;
                            }
                        }
                        data2String = data2 + data2String;
                    }
                    // Example: bytes 8 to 11 set to 6,0,0,0 give type 6, logged as NIGHT, and
                    // showAsdImageView shows the night icon. Type 2 is logged as PORTRAIT, but no
                    // icon is shown for it.
                    int asdModeType = new BigInteger(data2String, 2).intValue();
                    String sceneMode = "NORMAL";
                    switch (asdModeType) {
                    case 5:
                        sceneMode = "HDR";
                        break;
                    case 6:
                        sceneMode = "NIGHT";
                        break;
                    case 2:
                        sceneMode = "PORTRAIT";
                        break;
                    default:
                        sceneMode = "NORMAL";
                        break;
                    }
                    Log.v(TAG, "onCameraMetaData(), asdModeType: " + asdModeType + ", sceneMode: "
                            + sceneMode);
                    showAsdImageView(asdModeType);
                } else {
                    Log.v(TAG, "data.length is: " + data.length + ", error!");
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onStopTakePicture() {
        return false;
    }

    @Override
    protected void onBurstShotCapture() {
        // Starts a burst by resetting the count and the touch-over flag. On Qualcomm it enables
        // long-shot capture, forces flash off unless torch is on, and clears chroma flash. Outside
        // ZSL it also saves the focus mode and switches to auto focus, then pushes everything
        // before the first capture.
        Log.v(TAG, "onBurstShotCapture()");
        mIsInBurstCapture = true;
        mReceivedSnapNum = 0;
        mIsBurstTouchOver = false;
        if (mCameraInterface.isQualPlatform()) {
            /// M: for qcom setBurstCaptureEnable @{
            mCameraInterface.setBurstCaptureEnable(true);
            String flashMode = mParameterManager.getFlashMode();
            if (!FLASH_MODE_TOURCH.equals(flashMode)) {
                mParameterManager.setFlashMode(FLASH_MODE_OFF);
            }
            setChromaFlash(FLASH_MODE_OFF);
            if (!mParameterManager.isZslMode()) {
                mFocusModeBeforeBurst = mParameterManager.getFocusMode();
                mParameterManager.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mParameterManager.updateParametersToFrameWork();
            capture();
        } else { ////MTK
            // On MTK, face detection stops, continuous-shot mode with burst-num 20 is set, and
            // flash is forced off whatever its mode. The memory tracker then starts from the
            // current heap limit and storage budget.
            mCameraInterface.stopFaceDetection();
            mParameterManager.setCaptureMode(CAPTURE_MODE_CONTINUOUS_SHOT);
            mParameterManager.set("burst-num", DEFAULT_CAPTURE_NUM);
            String flashMode = mParameterManager.getFlashMode();
            if (FLASH_MODE_AUTO.equals(flashMode)) {
            } else if (FLASH_MODE_ON.equals(flashMode)) {
            }
            mParameterManager.setFlashMode(FLASH_MODE_OFF);
            mParameterManager.updateParametersToFrameWork();
            mMemoryManager.initMemory();
            capture();
        }
    }

    @Override
    protected boolean onNeedChangeRotateCamera() {
        // Camera switching is refused while a burst is running.
        return !mIsInBurstCapture;
    }

    /**
     * M: add for capturing information.
     */
    @Override
    protected void onBeforeShutterCallbackProcess() {
        // Applies only to single shots. With mShutterCount at 0, the sound plays, the count rises,
        // and the animation runs for main-menu shots. A nonzero count means onAfterSnapping
        // already handled these, so a non-ZSL main-menu shot restarts preview here and sets
        // mCapturePreviewStarted so the picture callback does not restart it again.
        if (!mIsInBurstCapture) {
            Log.v(TAG, "onBeforeShutterCallbackProcess(), mShutterCount: " + mShutterCount);
            if (mShutterCount == 0) {
                mShutterCount++;
                mCameraInterface.playShutterSound();
                if (mCameraInterface.isFromMainMenuApp()) {
                    mCameraInterface.animateTakePicture();
                }
            } else if (!mParameterManager.isZslMode() && mCameraInterface.isFromMainMenuApp()) {
                mCapturePreviewStarted = true;
                /// M: qcom do not enable preview in MainPicture CB, enable it here
                mCameraInterface.startPreview();
            }
        }
    }

    @Override
    protected void onShutterCallbackProcessBase() {
        // When called during a Qualcomm burst, it passes captureProcess a LongshotShutterCallback
        // and a new JpegPictureCallback, which also resets mBurstSnapNum to 20. On MTK only the
        // shutter sound plays.
        Log.v(TAG, "onShutterCallbackProcessBase(), mIsInBurstCapture: " + mIsInBurstCapture);
        if (mIsInBurstCapture) {
            if (mCameraInterface.isQualPlatform()) {
                mCameraInterface.captureProcess(
                        new LongshotShutterCallback(), null,
                        null, getJpegCallback());
            } else {
                mCameraInterface.playShutterSound();
            }
        }

    }

    /**
     * M: add for capturing information.
     */
    @Override
    protected void onBeforePictureCallbackProcess(byte[] jpegData, Camera camera) {
        // In a burst, each JPEG raises the on-screen count until it reaches mBurstSnapNum.
        // Qualcomm also stops counting after touch-over and plays the sound per picture. Example:
        // with mBurstSnapNum at 20, a 21st JPEG leaves the count at 20. For a single non-ZSL
        // main-menu shot, preview restarts here unless the shutter path already did it.
        Log.i(TAG, "onBeforePictureCallbackProcess(), mReceivedSnapNum:" + mReceivedSnapNum
                + ",mBurstSnapNum:" + mBurstSnapNum + ",mIsBurstTouchOver:" + mIsBurstTouchOver);
        if (mIsInBurstCapture) {
            if (mCameraInterface.isQualPlatform()) {
                if (!mIsBurstTouchOver && mReceivedSnapNum < mBurstSnapNum) {
                    ++mReceivedSnapNum;
                    mCameraUIInterface.showBurstPicNum(mReceivedSnapNum);
                    mCameraInterface.playShutterSound();
                }
            } else {
                if (mReceivedSnapNum < mBurstSnapNum) {
                    ++mReceivedSnapNum;
                    mCameraUIInterface.showBurstPicNum(mReceivedSnapNum);
                }
            }
        } else {
            if (!mCapturePreviewStarted && mCameraInterface.isFromMainMenuApp()
                    && !mParameterManager.isZslMode()) {
                mCapturePreviewStarted = true;
                /// M: qcom do not enable preview in MainPicture CB, enable it here
                mCameraInterface.startPreview();
            }
        }
    }

    /**
     * M: add for capturing information.
     */
    @Override
    protected void onAfterPictureCallbackProcess(byte[] jpegData, Camera camera) {
        Log.v(TAG, "onAfterPictureCallbackProcess: mReceivedSnapNum:" + mReceivedSnapNum
                + ",mBurstSnapNum:" + mBurstSnapNum + ",mIsBurstTouchOver:" + mIsBurstTouchOver);
        // Decides after each JPEG whether the burst is over. Qualcomm stops on touch-over or when
        // the count reaches mBurstSnapNum. MTK adds the JPEG size to used storage and stops on the
        // count or on low heap or storage. Example: with 50,000,000 bytes left after the margin
        // and 3,000,000-byte frames, frame 17 brings usage to 51,000,000 and stops the burst.
        if (mIsInBurstCapture) {
            if (mCameraInterface.isQualPlatform()) {
                /// M: after touch over or capture to total number, should stop burst
                /// caputure, take the problem of shutter callback which is so slowly
                /// which cause cannot disable burst shoot.
                if (mIsBurstTouchOver || mReceivedSnapNum == mBurstSnapNum) {
                    disableBurstShot();
                }
            } else {
                mMemoryManager.refresh(jpegData.length);
                if (mReceivedSnapNum == mBurstSnapNum || mMemoryManager.isNeedStopCapture()) {
                    disableBurstShot();
                }
            }
        } else {
            // A single shot from the main menu app resumes face detection and re-enables the
            // camera views.
            if (mCameraInterface.isFromMainMenuApp()) {
                /// M: restart face detection
                mCameraInterface.startFaceDetection();
                /// M: resume all camera views.
                mCameraUIInterface.enableAllCameraView(true, false);
            }
        }
    }

    @Override
    protected boolean onStartRotateCamera() {
        return !mIsInBurstCapture;
    }

    /**
     * M: disable burst shot mode, and finish burst capture.
     */
    @Override
    protected void ondisableBurstShot() {
        // The body runs once per burst because mIsInBurstCapture is cleared first; repeated stop
        // requests from later picture callbacks do nothing. Outside ZSL, the saved focus mode is
        // restored and preview is stopped, to be restarted below.
        Log.v(TAG, "ondisableBurstShot");
        if (mIsInBurstCapture) {
            mIsInBurstCapture = false;
            mIsInCapturIng = false;
            // / M: for camera capture state. @{
            mCameraInterface.setBurstCaptureEnable(false);
            if (!mParameterManager.isZslMode()) {
                /// M: BurstShot focus mode restore
                if (mFocusModeBeforeBurst != null) {
                    mParameterManager.setFocusMode(mFocusModeBeforeBurst);
                    mFocusModeBeforeBurst = null;
                }
                mCameraInterface.stopPreview();
            }
            Log.v(TAG, "CameraTest Continuous Shot End");
            if (mCameraInterface.isQualPlatform()) {
                // On Qualcomm, a burst that ended with fewer than mBurstSnapNum pictures is marked
                // touch-over; onBurstShotCapture clears this flag for the next burst.
                if (mReceivedSnapNum != mBurstSnapNum) {
                    mIsBurstTouchOver = true;
                }
                // Outside ZSL, preview is restarted and mCapturePreviewStarted is set so it is not
                // started a second time. In ZSL, the UPDATE_PARAM_PREFERENCE parameter group is
                // reapplied, and chroma flash and the ASD scene are restored before a single push.
                if (!mParameterManager.isZslMode()) {
                    try {
                        mCapturePreviewStarted = true;
                        mCameraInterface.startPreview();
                    } catch (Exception e) {
                        Log.e(TAG, "restartPreview error!" + e);
                    }
                } else {
                    mParameterManager.setCameraParameters(UPDATE_PARAM_PREFERENCE);
                    /// M: just for chroma flash
                    setChromaFlash(mParameterManager.getFlashMode());
                    /// M: restore intelligent scene mode
                    updateIntelligentSceneMode(false);
                    mParameterManager.updateParametersToFrameWork();
                }
                /// M: hide burst pic number after 500ms.
                mMyHandler.removeMessages(MSG_CODE_HIDE_PICTURE_NUM);
                mMyHandler.sendEmptyMessageDelayed(MSG_CODE_HIDE_PICTURE_NUM, 500L);
                mCameraInterface.startFaceDetection();
                mCameraInterface.startVoiceRec();
                /// M: resume all camera views.
                mCameraUIInterface.enableAllCameraView(true, false);
            } else {
                /// M: hide burst pic number after 500ms.
                mReceivedSnapNum = 0;
                mMyHandler.removeMessages(MSG_CODE_HIDE_PICTURE_NUM);
                mMyHandler.sendEmptyMessageDelayed(MSG_CODE_HIDE_PICTURE_NUM, 500L);
                mCameraInterface.startPreview();
                mCameraInterface.startFaceDetection();
                mCameraInterface.startVoiceRec();
                /// M: resume all camera views.
                mCameraUIInterface.enableAllCameraView(true, false);
            }
            // Camera rotation is allowed again now that the burst is over.
            mCameraInterface.startRotateCamera();
        }
    }

    private void hidePictureNum() {
        mCameraUIInterface.hideBurstPicNum();
    }

    private boolean getIsBurstCapture() {
        // Lets LongshotShutterCallback read the burst state.
        return mIsInBurstCapture;
    }

    /**
     * M: get left storage.
     */
    private long getLeftStorage() {
        // Example: 300,000,000 bytes available gives a 250,000,000-byte burst budget. Below
        // 50,000,000 bytes the result is negative, so isNeedStopCapture stops at the first
        // picture.
        return mCameraInterface.getAvailableStorage() - LOW_STORAGE_THRESHOLD;
    }

    /**
     * M: get if support burst shot mode in current capture mode.
     */
    @Override
    public boolean getSupportBurstShot() {
        // Always returns true, but first drops ASD: when the scene is asd, it is set to auto and
        // pushed and the icon is hidden, so the burst runs with the auto scene.
        if (SCENE_MODE_ASD.equals(mSceneMode) && mParameterManager != null) {
            mParameterManager.setSceneMode(SCENE_MODE_AUTO);
            mParameterManager.updateParametersToFrameWork();
            mSceneMode = SCENE_MODE_AUTO;
            /// M: hide removed ASD scene view
            hideAsdImageView();
        }
        return true;
    }

    /**
     * M: get if support object track in current capture mode.
     */
    @Override
    public boolean getSupportObjectTrack() {
        return true;
    }

    @Override
    protected ShutterCallback getShutterCallback() {
        // A new shutter callback is built on each call.
        return new ShutterCallback();
    }

    @Override
    protected final Camera.PictureCallback getRawCallback() {
        // No raw picture data is requested.
        return null;
    }

    @Override
    protected final Camera.PictureCallback getPostViewCallback() {
        // No postview data is requested.
        return null;
    }

    @Override
    protected final Camera.PictureCallback getJpegCallback() {
        // Each call constructs a JpegPictureCallback, which resets mBurstSnapNum to 20.
        return new JpegPictureCallback(null);
    }

    private void inflateConfigXml() {
        // Looks up the XML resource oppo_camera_config in the package. Each string element adds an
        // entry keyed by its first attribute's value with its text as the value, so a later
        // duplicate name overwrites an earlier one. Any exception is printed and stops the parse,
        // leaving the entries read so far. It runs on the task's background thread or
        // synchronously from waitParseXmlTask.
        Log.v(TAG, "inflateConfigXml()");
        try {
            int xmlId = mPackageContext.getResources().getIdentifier("oppo_camera_config", "xml",
                    PACKAGE_NAME);
            XmlPullParser xmlParser = mPackageContext.getResources().getXml(xmlId);
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Log.v(TAG, "inflate START_DOCUMENT");
                    break;
                case XmlPullParser.START_TAG:
                    Log.v(TAG, "inflate START_TAG name:" + xmlParser.getName());
                    if ("string".equals(xmlParser.getName())) {
                        String name = xmlParser.getAttributeValue(0);
                        // nextText leaves the parser on the element's end tag, so the following
                        // next() continues after it.
                        String value = xmlParser.nextText();
                        mConfigs.put(name, value);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Log.v(TAG, "inflate END_TAG");
                    break;
                }
                eventType = xmlParser.next();
            }
            // Read only after the loop, so chroma flash stays inactive until the whole file has
            // been parsed.
            mChromaFlashSupportProjects = mConfigs.get(CHROMA_FLASH_SUPPORT_PROJECT_KEY);
            Log.v(TAG, "inflateConfigXml(), mChromaFlashSupportProjects: " + mChromaFlashSupportProjects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class InflateConfigTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.v(TAG, "InflateConfigTask, doInBackGround");
            // Skips parsing when the package context could not be created.
            if (mPackageContext != null) {
                inflateConfigXml();
            }
            return null;
        }
    }

    /**
     * Used for Qualcomm burst frames. Unlike ShutterCallback, it skips the before-shutter step
     * that handles single-shot sound and preview, and it ignores shutters that arrive after the
     * burst was disabled.
     */
    private final class LongshotShutterCallback implements Camera.ShutterCallback {

        @Override
        public void onShutter() {
            if (!getIsBurstCapture()) {
                Log.v(TAG, "onshutter,is not burst capture,so return");
                return;
            }
            Log.v(TAG, "onShutter()");
            shutterCallbackProcessBase();
            afterShutterCallbackProcessBase();
        }
    }

    /**
     * Tracks heap headroom and storage consumed during an MTK burst. initMemory must run before
     * refresh and isNeedStopCapture, because it sets the heap limit and storage budget and zeroes
     * the used storage.
     */
    private class MemoryManager {
        private Runtime mRuntime = Runtime.getRuntime();
        private long mMaxMemory;
        private long mLeftStorage;
        private long mUsedStorage;
        /**
         * 10 MiB, that is 10,485,760 bytes, of heap headroom at or below which capture stops;
         * SLOW_DOWN_LEFT_MEMORY is 46 MiB, that is 48,234,496 bytes.
         */
        private static final long MIN_LEFT_MEMEORY = 10 * 1024 * 1024;
        private static final long SLOW_DOWN_LEFT_MEMORY = MIN_LEFT_MEMEORY + 36 * 1024 * 1024;

        public void initMemory() {
            mMaxMemory = mRuntime.maxMemory();
            mLeftStorage = getLeftStorage();
            mUsedStorage = 0;
            Log.v(TAG, "initMemory() mMaxMemory=" + mMaxMemory);
        }

        public void refresh(long currentPictureSize) {
            mUsedStorage = mUsedStorage + currentPictureSize;
        }

        public boolean isNeedSlowDown(long dataSize) {
            boolean slow = dataSize >= SLOW_DOWN_LEFT_MEMORY;
            Log.v(TAG, "isNeedSlowDown(" + dataSize + ") return " + slow);
            return slow;
        }

        public boolean isNeedStopCapture() {
            final long total = mRuntime.totalMemory();
            final long free = mRuntime.freeMemory();
            // Heap headroom is the heap limit minus the heap in use (total minus free). Example: a
            // 256 MiB limit with 250 MiB in use leaves 6 MiB, which is below 10 MiB, so capture
            // stops.
            final long realfree = mMaxMemory - (total - free);
            boolean stop = false;
            if (realfree <= MIN_LEFT_MEMEORY) {
                Log.v(TAG, "realfree <= MIN_LEFT_MEMEORY");
                stop = true;
            }
            // Either condition alone is enough to stop; storage is exhausted once the counted JPEG
            // bytes reach the budget from getLeftStorage.
            if (mUsedStorage >= mLeftStorage) {
                Log.v(TAG, "mLeftStorage <= mUsedStorage");
                stop = true;
            }
            return stop;
        }

        public void logMemory(String title) {
            // Logs dalvik, native, other and total figures for private dirty, PSS and shared dirty
            // memory from Debug.getMemoryInfo, labelled with the given title.
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            String tagtitle = "logMemory() " + title;
            Log.v(TAG, tagtitle + "         PrivateDirty    Pss     SharedDirty");
            Log.v(TAG, tagtitle + " dalvik: " + mi.dalvikPrivateDirty + ", " + mi.dalvikPss + ", "
                    + mi.dalvikSharedDirty + ".");
            Log.v(TAG, tagtitle + " native: " + mi.nativePrivateDirty + ", " + mi.nativePss + ", "
                    + mi.nativeSharedDirty + ".");
            Log.v(TAG, tagtitle + " other: " + mi.otherPrivateDirty + ", " + mi.otherPss + ", "
                    + mi.otherSharedDirty + ".");
            Log.v(TAG, tagtitle + " total: " + mi.getTotalPrivateDirty() + ", " + mi.getTotalPss()
                    + ", " + mi.getTotalSharedDirty() + ".");
        }
    }

    /**
     * Single-shot shutter path that runs the before, main and after shutter steps in that order.
     */
    private final class ShutterCallback implements Camera.ShutterCallback {

        @Override
        public void onShutter() {
            Log.v(TAG, "onShutter()");
            beforeShutterCallbackProcessBase();
            shutterCallbackProcessBase();
            afterShutterCallbackProcessBase();
        }
    }

    private final class JpegPictureCallback implements Camera.PictureCallback {
        public JpegPictureCallback(Location loc) {
            // Parses DEFAULT_CAPTURE_NUM, so "20" sets mBurstSnapNum to 20 each time a callback is
            // built.
            mBurstSnapNum = Integer.parseInt(DEFAULT_CAPTURE_NUM);
        }

        @Override
        public void onPictureTaken(byte[] jpegData, Camera camera) {
            Log.v(TAG, "onPictureTaken()");
            // Runs the before, main and after picture steps in fixed order for every JPEG.
            beforePictureCallbackProcessBase(jpegData, camera);
            pictureCallbackProcessBase(jpegData, camera);
            afterPictureCallbackProcessBase(jpegData, camera);
        }
    }

    /** M: ASD & Scene background */
    private int[] mSceneImageResourceId = {
        R.drawable.asd_scene_portrait,
        R.drawable.asd_scene_hdr,
        R.drawable.asd_scene_night
    };

    /** M: oppo feature added begin@{ */
    /**
     * M: defined that BurstShot pic num.
     */
    private static final String DEFAULT_CAPTURE_NUM = "20";

    private static final String FLASH_MODE_AUTO = "auto";
    private static final String FLASH_MODE_ON = "on";
    private static final String FLASH_MODE_OFF = "off";
    /**
     * Flash value that onBurstShotCapture leaves unchanged on Qualcomm, so torch stays on through
     * a burst.
     */
    private static final String FLASH_MODE_TOURCH = "torch";
    private static final String SCENE_MODE_AUTO = "auto";
    private static final String SCENE_MODE_ASD = "asd";
    private static final String CAPTURE_MODE_COMMON = "common";
    private static final String CAPTURE_MODE_NAME = "normal";
    /**
     * MTK capture mode for a burst; onBeforePreview switches back to CAPTURE_MODE_NAME.
     */
    private static final String CAPTURE_MODE_CONTINUOUS_SHOT = "continuousshot";
    private static final String CHROMA_FLASH_KEY = "chroma-flash";
    private static final String CHROMA_FLASH_OFF = "chroma-flash-off";
    private static final String CHROMA_FLASH_ON  = "chroma-flash-on";
    /**
     * Config key whose value lists the projects that support chroma flash.
     */
    private static final String CHROMA_FLASH_SUPPORT_PROJECT_KEY = "support_chroma_flash_project_name";
    /**
     * Package used both to create mPackageContext and to find the config XML and icon resources.
     */
    private static final String PACKAGE_NAME = "com.oppo.camera.common";
    /** M: @} */
    
    private CameraSharedPreferenceListener mSharedPreferenceListener = new CameraSharedPreferenceListener() {

        // Reacts to two keys. A flash-mode change recomputes chroma flash from the new value (off
        // when unset) and pushes at once; an ASD change reapplies the scene with an immediate
        // push. Returns false for every key.
        @Override
        public boolean onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            String flashMode;
            if ("pref_camera_flashmode_key".equals(key) && mParameterManager != null) {
                flashMode = preferences.getString(key, FLASH_MODE_OFF);
                setChromaFlash(flashMode);
                mParameterManager.updateParametersToFrameWork();
            }
            if ("pref_camera_asd_mode_key".equals(key)) {
                updateIntelligentSceneMode(true);
            }
            return false;
        }
    };
}
