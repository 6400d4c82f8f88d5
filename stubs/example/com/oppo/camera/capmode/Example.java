// The start: does the camera app's part under Robolectric and runs every job of CommonCapMode on each
// platform, printing what came back. Run with: mvn -q test -Dtest=Example
package com.oppo.camera.capmode;

import android.hardware.Camera;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String[] KEYS = {"common-capture-mode", "chroma-flash", "scene-mode",
        "superzoom", "cap-mode", "burst-num", "flash-mode", "focus-mode"};
    private Host mHost;

    @Test
    public void run() {
        runJobs(false);
        runJobs(true);
    }

    private void runJobs(boolean mtk) {
        System.out.println("===== " + (mtk ? "MTK" : "Qcom") + " platform, project 14001 =====");
        mHost = new Host(mtk);
        mHost.setPreference("pref_camera_flashmode_key", "on");
        mHost.setPreference("pref_camera_asd_mode_key", "on");
        CapModeBase mode = mHost.load();
        print("1. load: package context " + mode.mPackageContext.getPackageName());

        mode.onInitCameraMode();
        print("2. init on the back camera");
        mode.mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        mode.onUpdateCameraSettingMenu();
        print("2. switch to the front camera");
        mode.mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        mode.onUpdateCameraSettingMenu();
        print("2. switch back to the back camera");

        mHost.preview();
        print("3. before preview, flash on, ASD on");

        mHost.setPreference("pref_camera_flashmode_key", "auto");
        print("4. flash preference changed to auto");
        mHost.setPreference("pref_camera_asd_mode_key", "off");
        print("4. ASD preference changed to off");
        mHost.setPreference("pref_camera_asd_mode_key", "on");
        print("4. ASD preference changed to on");

        mode.onZoomValueChanged(3);
        print("5. zoom 3");
        mode.onZoomValueChanged(0);
        print("5. zoom 0");

        mHost.shot();
        print("6. single shot");

        mHost.metaData(5, 12);
        print("7. ASD metadata, type 5 (HDR)");
        mHost.metaData(6, 12);
        print("7. ASD metadata, type 6 (night)");
        mHost.metaData(2, 12);
        print("7. ASD metadata, type 2 (portrait)");
        ShadowLog.clear();
        mHost.metaData(5, 8);
        print("7. ASD metadata, 8 bytes: log " + ShadowLog.getLogsForTag("CommonCapMode").get(0).msg);
        mode.setOrientation(90);
        mHost.idle();
        print("7. orientation 90");

        mHost.pressBurst(0);
        mHost.idle();
        print("8/9. burst shot run to its end, shown count " + mHost.ui.burstPicNum);
        mHost.pressBurst(8);
        print("10. during a burst: capture animation " + mode.onNeedCaptureAnimation()
                + ", change rotate camera " + mode.onNeedChangeRotateCamera()
                + ", start rotate camera " + mode.onStartRotateCamera()
                + ", object track " + mode.getSupportObjectTrack()
                + ", shown count " + mHost.ui.burstPicNum);
        mode.disableBurstShot();
        mHost.idle();
        print("8/9. burst shot ended on release");

        mode.onBeforeRecording();
        print("10. recording starts");

        mHost.pressBurst(8);
        mode.onPause();
        mHost.idle();
        print("11. pause during a burst");
        mode.onResume();
        print("11. resume");
        mode.onDeInitCameraMode();
        print("2. de-init");
        mode.onDestory();
        print("11. destroy");
    }

    private void print(String job) {
        TreeMap<String, String> values = new TreeMap<String, String>();
        for (String key : KEYS) {
            if (mHost.parameters.get(key) != null) {
                values.put(key, mHost.parameters.get(key));
            }
        }
        System.out.println(job);
        System.out.println("   params " + values);
        System.out.println("   pushed " + new TreeMap<String, String>(mHost.parameters.getFrameworkParameters()));
        System.out.println("   camera " + mHost.camera.calls);
        System.out.println("   ui     " + mHost.ui.calls + (mHost.ui.listener != null ? " listener registered" : " no listener"));
        System.out.println("   icon   " + mHost.iconState());
        mHost.camera.calls.clear();
        mHost.ui.calls.clear();
    }
}
