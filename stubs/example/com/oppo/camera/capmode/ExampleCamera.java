// Stand-in for the host camera app's camera, used by the example and the tests: it answers
// captureProcess with the shutter and JPEG callbacks posted on the main looper, and records what it is told.
package com.oppo.camera.capmode;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExampleCamera implements CameraInterface {
    public static final int JPEG_SIZE = 100000;
    public final Map<String, Integer> calls = new LinkedHashMap<String, Integer>();
    public boolean mtk = false;
    public String projectName = "14001";
    public boolean fromMainMenu = true;
    public int captureType = 1;
    public long availableStorage = 8L * 1024 * 1024 * 1024;
    public int orientation = 0;
    private final ParameterManager mParameters;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ExampleCamera(ParameterManager parameters) {
        mParameters = parameters;
    }

    private void record(String call) {
        calls.merge(call, 1, Integer::sum);
    }

    /** Posts the shutter, then one picture, or burst-num pictures in MTK continuous shot. */
    @Override
    public void captureProcess(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postView, final Camera.PictureCallback jpeg) {
        record("captureProcess");
        int pictures = 1;
        if (mtk && "continuousshot".equals(mParameters.get("cap-mode"))) {
            pictures = Integer.parseInt(mParameters.get("burst-num"));
        }
        if (shutter != null) {
            mHandler.post(shutter::onShutter);
        }
        for (int i = 0; i < pictures && jpeg != null; i++) {
            final byte[] picture = new byte[JPEG_SIZE];
            picture[0] = (byte) 0xFF;
            picture[1] = (byte) 0xD8;
            picture[JPEG_SIZE - 2] = (byte) 0xFF;
            picture[JPEG_SIZE - 1] = (byte) 0xD9;
            mHandler.post(() -> jpeg.onPictureTaken(picture, null));
        }
    }

    /** Stopping the preview drops the pictures not yet delivered. */
    @Override
    public void stopPreview() {
        record("stopPreview");
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void startPreview() {
        record("startPreview");
    }

    @Override
    public void setBurstCaptureEnable(boolean enable) {
        record("setBurstCaptureEnable(" + enable + ")");
    }

    @Override
    public void playShutterSound() {
        record("playShutterSound");
    }

    @Override
    public void animateTakePicture() {
        record("animateTakePicture");
    }

    @Override
    public void startFaceDetection() {
        record("startFaceDetection");
    }

    @Override
    public void stopFaceDetection() {
        record("stopFaceDetection");
    }

    @Override
    public void startVoiceRec() {
        record("startVoiceRec");
    }

    @Override
    public void startRotateCamera() {
        record("startRotateCamera");
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public boolean isMtkPlatform() {
        return mtk;
    }

    @Override
    public boolean isQualPlatform() {
        return !mtk;
    }

    @Override
    public boolean isFromMainMenuApp() {
        return fromMainMenu;
    }

    @Override
    public int getCameraCaptureType() {
        return captureType;
    }

    @Override
    public int getCurrentOrientation() {
        return orientation;
    }

    @Override
    public long getAvailableStorage() {
        return availableStorage;
    }
}
