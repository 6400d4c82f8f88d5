// Does the host camera app's part under Robolectric, for the example and the tests: it builds the
// activity, root view, preferences, parameter set and stand-ins, loads CommonCapMode and calls its
// hooks the way the camera app does.
package com.oppo.camera.capmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oppo.camera.common.CommonCapMode;

import java.time.Duration;

import org.robolectric.Robolectric;

public class Host {
    public final Activity activity;
    public final RelativeLayout root;
    public final SharedPreferences preferences;
    public final ParameterManager parameters;
    public final ExampleCamera camera;
    public final ExampleUI ui;
    public CapModeBase mode;

    public Host(boolean mtk) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new RelativeLayout(activity);
        activity.setContentView(root);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        parameters = new ParameterManager(preferences);
        parameters.setFocusMode("continuous-picture");
        camera = new ExampleCamera(parameters);
        camera.mtk = mtk;
        ui = new ExampleUI(preferences);
    }

    /** Loads the mode as the camera app does and hands it the parts it reads. */
    public CapModeBase load() {
        mode = new CommonCapMode(activity, camera, ui);
        mode.mCameraRootView = root;
        mode.mParameterManager = parameters;
        mode.mPreferences = preferences;
        return mode;
    }

    /** Loads the mode on the back camera and starts the preview. */
    public CapModeBase start() {
        load();
        mode.onInitCameraMode();
        preview();
        return mode;
    }

    /** Applies the saved settings and starts the preview with the mode's hooks around it. */
    public void preview() {
        parameters.setCameraParameters(ParameterManager.UPDATE_PARAM_PREFERENCE);
        mode.onBeforePreview();
        camera.startPreview();
        mode.onAfterStartPreview();
    }

    public void setPreference(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /** A tap on the shutter button. */
    public void shot() {
        if (mode.onBeforeSnapping()) {
            mode.capture();
            mode.onAfterSnapping();
        }
        idle();
    }

    /** A long press on the shutter button: the first tasks of the burst run, then the press goes on. */
    public void pressBurst(int tasks) {
        if (mode.getSupportBurstShot()) {
            mode.onBurstShotCapture();
        }
        for (int i = 0; i < tasks; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** ASD metadata whose bytes 0-3 hold 1 and bytes 8-11 the scene type, little-endian. */
    public boolean metaData(int type, int length) {
        byte[] data = new byte[length];
        data[0] = 1;
        if (length >= 12) {
            data[8] = (byte) type;
        }
        return mode.onCameraMetaData(data, null);
    }

    /** Runs what is due on the main looper, and what comes in the next second. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public ImageView icon() {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ImageView) {
                return (ImageView) root.getChildAt(i);
            }
        }
        return null;
    }

    /** The scene icon's visibility, image and rotation. */
    public String iconState() {
        ImageView icon = icon();
        if (icon == null) {
            return "none";
        }
        String image = "none";
        if (icon.getDrawable() != null) {
            int id = shadowOf(icon.getDrawable()).getCreatedFromResId();
            image = activity.getResources().getResourceEntryName(id);
        }
        String visibility = icon.getVisibility() == ImageView.VISIBLE ? "visible" : "gone";
        return visibility + " " + image + " rotation " + icon.getRotation();
    }
}
