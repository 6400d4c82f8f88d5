/*
 * Tests CommonCapMode by letting a Host build a Robolectric activity, shared preferences, a
 * ParameterManager and recording camera and UI objects, then calling the mode's hooks in the order
 * the camera app uses. Most tests start from started(), which saves flash and ASD as "on" and runs
 * load, onInitCameraMode and the preview hooks. Results are read from three places: parameter
 * values through get() or getFrameworkParameters(), the call counts that ExampleCamera and
 * ExampleUI keep, and the scene icon that the mode adds to the root view. Work the mode posts on
 * the main looper runs only when a test advances it, through idle(), pressBurst(n) or the shadow
 * looper.
 */
package com.oppo.camera.capmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Runs CommonCapMode joined with the host's stand-ins in stubs/, as the example does. */
@RunWith(RobolectricTestRunner.class)
public class CommonCapModeTest {
    /**
     * The preference keys the mode reads. setPreference commits to the shared preferences, and
     * ExampleUI passes each change on only while the mode's listener is registered.
     */
    private static final String FLASH = "pref_camera_flashmode_key";
    private static final String ASD = "pref_camera_asd_mode_key";

    /** A host with flash "on" and ASD "on" saved, whose mode is loaded, initialised and previewing. */
    private Host started(boolean mtk) {
        Host host = new Host(mtk);
        host.setPreference(FLASH, "on");
        host.setPreference(ASD, "on");
        host.start();
        return host;
    }

    /**
     * getDeclaredField looks only at the runtime class, CommonCapMode, and not at its
     * superclasses. A name that class does not declare throws NoSuchFieldException.
     */
    private static Object field(Object mode, String name) throws Exception {
        Field field = mode.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mode);
    }

    /**
     * A call that was never recorded has no key in the map, so it counts as 0.
     */
    private static int count(java.util.Map<String, Integer> calls, String call) {
        return calls.getOrDefault(call, 0);
    }

    // ---- one test a job ----

    @Test
    public void job1_loadParsesChromaFlashProjectsFromOwnConfig() throws Exception {
        // A plain load with no init. The project list is parsed on an AsyncTask, and the test
        // waits for it with get() before reading the field.
        Host host = new Host(false);
        CapModeBase mode = host.load();
        ((AsyncTask<?, ?, ?>) field(mode, "mParseXmlTask")).get();
        // "14001,14002" includes ExampleCamera's default project 14001, and the other tests rely
        // on that for chroma flash.
        assertEquals("com.oppo.camera.common", mode.mPackageContext.getPackageName());
        assertEquals("14001,14002", field(mode, "mChromaFlashSupportProjects"));
    }

    @Test
    public void job2_initAndDeInit() {
        Host host = new Host(false);
        CapModeBase mode = host.load();
        // After init the test expects a hidden icon with margins 16 and 72, a registered listener,
        // and the ASD option enabled and reloaded once each.
        mode.onInitCameraMode();
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) host.icon().getLayoutParams();
        assertEquals(View.GONE, host.icon().getVisibility());
        assertEquals(16, layout.rightMargin);
        assertEquals(72, layout.topMargin);
        assertTrue(host.ui.listener != null);
        assertEquals(1, count(host.ui.calls, "enableOption(" + ASD + ")"));
        assertEquals(1, count(host.ui.calls, "reloadOption(" + ASD + ")"));
        // On the front camera, a menu update is expected to disable ASD with the value "off".
        mode.mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        mode.onUpdateCameraSettingMenu();
        assertEquals(1, count(host.ui.calls, "disableOption(" + ASD + ",off)"));

        // A preview runs first so de-init has state to reset. superzoom is set to "1" by hand so
        // its reset to "0" can be seen.
        mode.onBeforePreview();
        host.parameters.set("superzoom", "1");
        mode.onDeInitCameraMode();
        assertEquals("0", host.parameters.getFrameworkParameters().get("common-capture-mode"));
        assertEquals("auto", host.parameters.getFrameworkParameters().get("scene-mode"));
        assertEquals("0", host.parameters.getFrameworkParameters().get("superzoom"));
        assertEquals("chroma-flash-off", host.parameters.getFrameworkParameters().get("chroma-flash"));
        assertNull(host.ui.listener);
        assertEquals(2, count(host.ui.calls, "disableOption(" + ASD + ",off)"));
        // icon() finds no ImageView child once de-init has removed the icon from the root.
        assertNull(host.icon());
    }

    @Test
    public void job3_beforePreviewOnEachPlatform() {
        // On Qualcomm the mode is expected to set chroma flash, common-capture-mode and the ASD
        // scene. On MTK it sets cap-mode and burst-num and leaves common-capture-mode unset.
        Host qcom = started(false);
        assertEquals("chroma-flash-on", qcom.parameters.get("chroma-flash"));
        assertEquals("1", qcom.parameters.get("common-capture-mode"));
        assertEquals("asd", qcom.parameters.get("scene-mode"));
        Host mtk = started(true);
        assertEquals("normal", mtk.parameters.get("cap-mode"));
        assertEquals("0", mtk.parameters.get("burst-num"));
        assertNull(mtk.parameters.get("common-capture-mode"));
    }

    @Test
    public void job4_preferenceChangesReachParameters() {
        Host host = started(false);
        host.setPreference(FLASH, "off");
        assertEquals("chroma-flash-off", host.parameters.getFrameworkParameters().get("chroma-flash"));
        // The HDR icon is shown first, so that hiding it when ASD goes off can be seen.
        host.metaData(5, 12);
        host.setPreference(ASD, "off");
        assertEquals("auto", host.parameters.getFrameworkParameters().get("scene-mode"));
        assertEquals(View.GONE, host.icon().getVisibility());
    }

    @Test
    public void job5_zoomSetsSuperzoom() {
        Host host = started(false);
        // Only zoom 3 (superzoom "1") and zoom 0 (superzoom "0") are checked.
        host.mode.onZoomValueChanged(3);
        assertEquals("1", host.parameters.get("superzoom"));
        host.mode.onZoomValueChanged(0);
        assertEquals("0", host.parameters.get("superzoom"));
    }

    @Test
    public void job6_singleShot() {
        // With flash at "auto", chromaFlashOnlyForListedProject shows that the preview leaves
        // chroma flash off. Here the shot is expected to push it on. The calls are cleared so the
        // counts cover only the shot. shot() ends with idle(), so the posted shutter and JPEG
        // callbacks have been delivered.
        Host host = started(false);
        host.setPreference(FLASH, "auto");
        host.camera.calls.clear();
        host.shot();
        assertEquals("chroma-flash-on", host.parameters.getFrameworkParameters().get("chroma-flash"));
        assertEquals(1, count(host.camera.calls, "captureProcess"));
        assertEquals(1, count(host.camera.calls, "playShutterSound"));
        assertEquals(1, count(host.camera.calls, "animateTakePicture"));
        assertEquals(1, count(host.camera.calls, "startPreview"));
        assertEquals(1, count(host.camera.calls, "startFaceDetection"));
        assertEquals(1, count(host.ui.calls, "enableAllCameraView(true)"));
    }

    @Test
    public void job7_asdMetadataShowsSceneIconTurnedToOrientation() {
        Host host = started(false);
        // The mode reads the orientation from getCurrentOrientation. The expected rotation -90 is
        // -(90 % 360), as in RotateImageView.setOrientation.
        host.camera.orientation = 90;
        host.metaData(5, 12);
        host.idle();
        assertEquals("visible asd_scene_hdr rotation -90.0", host.iconState());
        // idle() advances the looper a second before the read, so a rotation that was posted or
        // animated has reached its target.
        host.mode.setOrientation(180);
        host.idle();
        assertEquals(-180f, host.icon().getRotation(), 0f);
    }

    @Test
    public void job8_qcomBurstRunsTo20AndRestores() {
        // pressBurst(0) only starts the burst. The flash, focus and chroma values are checked
        // before any posted task runs. The calls are cleared, so the single startPreview is the
        // restart after the burst.
        Host host = started(false);
        host.camera.calls.clear();
        host.pressBurst(0);
        assertEquals("off", host.parameters.getFrameworkParameters().get("flash-mode"));
        assertEquals("auto", host.parameters.getFrameworkParameters().get("focus-mode"));
        assertEquals("chroma-flash-off", host.parameters.getFrameworkParameters().get("chroma-flash"));
        host.idle();
        assertEquals(20, count(host.ui.calls, "showBurstPicNum"));
        assertEquals(20, count(host.camera.calls, "playShutterSound"));
        assertEquals(1, count(host.camera.calls, "setBurstCaptureEnable(false)"));
        assertEquals("continuous-picture", host.parameters.get("focus-mode"));
        assertEquals(1, count(host.camera.calls, "startPreview"));
        assertEquals(1, count(host.camera.calls, "startVoiceRec"));
        assertEquals(1, count(host.camera.calls, "startRotateCamera"));
        // The count shown is back to 0 because idle() covers a full second, which is past the 500
        // ms hide that restoreAfterZsl times.
        assertEquals(0, host.ui.burstPicNum);
    }

    @Test
    public void job9_mtkBurstRunsTo20AndRestores() {
        // On MTK the burst sets continuousshot and burst-num 20, so one captureProcess in
        // ExampleCamera posts all 20 JPEGs.
        Host host = started(true);
        host.pressBurst(0);
        assertEquals("continuousshot", host.parameters.getFrameworkParameters().get("cap-mode"));
        assertEquals("20", host.parameters.getFrameworkParameters().get("burst-num"));
        assertEquals("off", host.parameters.getFrameworkParameters().get("flash-mode"));
        host.idle();
        assertEquals(20, count(host.ui.calls, "showBurstPicNum"));
        assertEquals(1, count(host.camera.calls, "setBurstCaptureEnable(false)"));
        // The calls were not cleared here, so 2 includes the startPreview from started().
        assertEquals(2, count(host.camera.calls, "startPreview"));
        assertEquals(0, host.ui.burstPicNum);
    }

    @Test
    public void job10_guardsAndRecording() {
        Host host = started(false);
        CapModeBase mode = host.mode;
        // All three guards are true while idle. After two burst tasks they are expected to be
        // false and the ASD scene dropped to "auto".
        assertTrue(mode.onNeedCaptureAnimation() && mode.onStartRotateCamera() && mode.getSupportObjectTrack());
        host.pressBurst(2);
        assertEquals("auto", host.parameters.getFrameworkParameters().get("scene-mode"));
        assertFalse(mode.onNeedCaptureAnimation() || mode.onNeedChangeRotateCamera() || mode.onStartRotateCamera());
        mode.disableBurstShot();
        host.idle();
        // ASD is turned off and on and metadata is sent, so that recording has a shown icon to
        // hide. Metadata that comes during recording must not show it again.
        host.setPreference(ASD, "off");
        host.setPreference(ASD, "on");
        host.metaData(5, 12);
        mode.onBeforeRecording();
        assertEquals("chroma-flash-off", host.parameters.get("chroma-flash"));
        assertEquals(View.GONE, host.icon().getVisibility());
        host.metaData(5, 12);
        assertEquals(View.GONE, host.icon().getVisibility());
    }

    @Test
    public void job11_pauseResumeDestroy() throws Exception {
        Host host = started(false);
        host.metaData(5, 12);
        // Pause is expected to unregister the listener and hide the icon, resume to register it
        // again, and destroy to remove the icon and clear mConfigs.
        host.mode.onPause();
        assertNull(host.ui.listener);
        assertEquals(View.GONE, host.icon().getVisibility());
        host.mode.onResume();
        assertTrue(host.ui.listener != null);
        host.mode.onDestory();
        assertNull(host.icon());
        assertNull(field(host.mode, "mConfigs"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void chromaFlashOnlyForListedProjectAndOnlyOnForFlashOn() {
        // Project 14001 is in the list, but flash "auto" still gives "chroma-flash-off". Project
        // 15001 is not in the list, so chroma-flash is never written and reads null.
        Host listed = new Host(false);
        listed.setPreference(FLASH, "auto");
        listed.start();
        assertEquals("chroma-flash-off", listed.parameters.get("chroma-flash"));
        Host unlisted = new Host(false);
        unlisted.camera.projectName = "15001";
        unlisted.setPreference(FLASH, "on");
        unlisted.start();
        assertNull(unlisted.parameters.get("chroma-flash"));
    }

    @Test
    public void asdSceneOnlyOnBackCameraFromMainMenuWithPreferenceOn() {
        Host front = new Host(false);
        front.setPreference(ASD, "on");
        // The camera id is set on the loaded mode before onBeforePreview, without
        // onInitCameraMode.
        front.load().mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.mode.onBeforePreview();
        assertEquals("auto", front.parameters.get("scene-mode"));

        Host other = new Host(false);
        // Even with ASD on, a launch that is not from the main menu keeps the scene at "auto".
        other.camera.fromMainMenu = false;
        other.setPreference(ASD, "on");
        other.start();
        assertEquals("auto", other.parameters.get("scene-mode"));

        // Night metadata shows the icon first. Turning ASD off must then hide it and keep the
        // scene at "auto".
        Host off = started(false);
        off.metaData(6, 12);
        off.setPreference(ASD, "off");
        off.mode.onBeforePreview();
        assertEquals("auto", off.parameters.get("scene-mode"));
        assertEquals(View.GONE, off.icon().getVisibility());
    }

    @Test
    public void metadataIgnoredOrHiddenOutsideHdrAndNight() {
        Host host = started(false);
        // The first word here is 2 rather than the 1 that metaData() writes, and the icon stays
        // hidden.
        host.mode.onCameraMetaData(new byte[] {2, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0}, null);
        assertEquals(View.GONE, host.icon().getVisibility());
        host.metaData(6, 12);
        assertEquals("visible asd_scene_night rotation 0.0", host.iconState());
        host.metaData(2, 12);
        assertEquals(View.GONE, host.icon().getVisibility());
        // The log is cleared so that get(0) is the mode's error for the 8-byte data, which also
        // returns false.
        ShadowLog.clear();
        assertFalse(host.metaData(5, 8));
        assertEquals("data.length is: 8, error!", ShadowLog.getLogsForTag("CommonCapMode").get(0).msg);
        assertEquals(View.GONE, host.icon().getVisibility());
        host.setPreference(ASD, "off");
        host.metaData(5, 12);
        assertEquals(View.GONE, host.icon().getVisibility());
    }

    @Test
    public void burstEndsOnReleaseAndWhenStorageRunsShort() {
        Host qcom = started(false);
        // Six tasks run before the release, and two counts are expected on screen. The release
        // ends the burst with a single setBurstCaptureEnable(false).
        qcom.pressBurst(6);
        qcom.mode.disableBurstShot();
        qcom.idle();
        assertEquals(2, count(qcom.ui.calls, "showBurstPicNum"));
        assertEquals(1, count(qcom.camera.calls, "setBurstCaptureEnable(false)"));

        Host mtk = started(true);
        // The storage is 50,000,000 + 3 × 100,000 = 50,300,000 bytes, and the burst is expected to
        // stop after three counts with one stopPreview. ExampleCamera.stopPreview removes every
        // callback still pending, so the remaining pictures are dropped.
        mtk.camera.availableStorage = 50000000L + 3 * ExampleCamera.JPEG_SIZE;
        mtk.pressBurst(0);
        mtk.idle();
        assertEquals(3, count(mtk.ui.calls, "showBurstPicNum"));
        assertEquals(1, count(mtk.camera.calls, "stopPreview"));
    }

    @Test
    public void restoreAfterZslBurstAndCountHiddenAfter500ms() {
        Host host = new Host(false);
        // zsl is set before start(). After the burst, the test expects no stopPreview and the
        // flash, chroma flash and ASD scene restored to their saved values.
        host.parameters.set("zsl", "on");
        host.setPreference(FLASH, "on");
        host.setPreference(ASD, "on");
        host.start();
        host.pressBurst(0);
        // idle() with no duration runs only tasks that are already due, so the delayed hide of the
        // count stays pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(host.camera.calls, "stopPreview"));
        assertEquals("on", host.parameters.getFrameworkParameters().get("flash-mode"));
        assertEquals("chroma-flash-on", host.parameters.getFrameworkParameters().get("chroma-flash"));
        assertEquals("asd", host.parameters.getFrameworkParameters().get("scene-mode"));
        assertEquals("continuous-picture", host.parameters.get("focus-mode"));
        // After 499 ms the count still shows 20. 2 ms more passes the 500 ms mark and it drops to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(20, host.ui.burstPicNum);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertEquals(0, host.ui.burstPicNum);
    }

    @Test
    public void pauseDuringBurstEndsIt() {
        Host host = started(false);
        // The pause comes after four burst tasks. The burst is expected to end at once, and voice
        // recognition still restarts once when the looper runs afterwards.
        host.pressBurst(4);
        host.mode.onPause();
        assertFalse(host.mode.mIsInBurstCapture);
        assertEquals(1, count(host.camera.calls, "setBurstCaptureEnable(false)"));
        assertEquals(0, host.ui.burstPicNum);
        assertNull(host.ui.listener);
        host.idle();
        assertEquals(1, count(host.camera.calls, "startVoiceRec"));
    }
}
