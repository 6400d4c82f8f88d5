// Stand-in for the host camera app: the camera it hands to a capture mode, with the members the mode calls.
package com.oppo.camera.capmode;

import android.hardware.Camera;

public interface CameraInterface {
    String getProjectName();

    boolean isMtkPlatform();

    boolean isQualPlatform();

    boolean isFromMainMenuApp();

    int getCameraCaptureType();

    int getCurrentOrientation();

    long getAvailableStorage();

    void captureProcess(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postView, Camera.PictureCallback jpeg);

    void startPreview();

    void stopPreview();

    void playShutterSound();

    void animateTakePicture();

    void startFaceDetection();

    void stopFaceDetection();

    void startVoiceRec();

    void setBurstCaptureEnable(boolean enable);

    void startRotateCamera();
}
