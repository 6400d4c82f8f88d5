// Stand-in for the host camera app: the camera parameter set behind a capture mode's mParameterManager.
package com.oppo.camera.capmode;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class ParameterManager {
    public static final int UPDATE_PARAM_PREFERENCE = 4;
    private final Map<String, String> mValues = new HashMap<String, String>();
    private final Map<String, String> mFramework = new HashMap<String, String>();
    private final SharedPreferences mPreferences;

    public ParameterManager(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public void set(String key, String value) {
        mValues.put(key, value);
    }

    public String get(String key) {
        return mValues.get(key);
    }

    public void setSceneMode(String value) {
        set("scene-mode", value);
    }

    public void setCaptureMode(String value) {
        set("cap-mode", value);
    }

    public String getFlashMode() {
        return get("flash-mode");
    }

    public void setFlashMode(String value) {
        set("flash-mode", value);
    }

    public String getFocusMode() {
        return get("focus-mode");
    }

    public void setFocusMode(String value) {
        set("focus-mode", value);
    }

    public boolean isZslMode() {
        return "on".equals(get("zsl"));
    }

    /** Hands the values to the camera device; getFrameworkParameters() shows what it last got. */
    public void updateParametersToFrameWork() {
        mFramework.clear();
        mFramework.putAll(mValues);
    }

    public Map<String, String> getFrameworkParameters() {
        return mFramework;
    }

    /** Sets a group of parameters again from where they come from; the preference group reads the user's settings. */
    public void setCameraParameters(int group) {
        if (group == UPDATE_PARAM_PREFERENCE) {
            setFlashMode(mPreferences.getString("pref_camera_flashmode_key", "off"));
        }
    }
}
