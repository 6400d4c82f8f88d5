// Stand-in for the host camera app's UI, used by the example and the tests: it records what the mode
// tells it and hands preference changes to the registered listener, as the setting menu does.
package com.oppo.camera.capmode;

import android.content.SharedPreferences;

import com.oppo.camera.ui.CameraUIInterface;
import com.oppo.camera.ui.menu.CameraSharedPreferenceListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExampleUI implements CameraUIInterface {
    public final Map<String, Integer> calls = new LinkedHashMap<String, Integer>();
    public CameraSharedPreferenceListener listener = null;
    public int burstPicNum = 0;
    private final SharedPreferences.OnSharedPreferenceChangeListener mMenu =
            (preferences, key) -> {
                if (listener != null) {
                    listener.onSharedPreferenceChanged(preferences, key);
                }
            };

    public ExampleUI(SharedPreferences preferences) {
        preferences.registerOnSharedPreferenceChangeListener(mMenu);
    }

    private void record(String call) {
        calls.merge(call, 1, Integer::sum);
    }

    @Override
    public void registerCameraSharedPreferenceListener(CameraSharedPreferenceListener l) {
        record("registerListener");
        listener = l;
    }

    @Override
    public void unRegisterCameraSharedPreferenceListener(CameraSharedPreferenceListener l) {
        record("unRegisterListener");
        if (listener == l) {
            listener = null;
        }
    }

    @Override
    public void enableCameraSettingMenuOption(String key, String value) {
        record("enableOption(" + key + ")");
    }

    @Override
    public void disableCameraSettingMenuOption(String key, String value) {
        record("disableOption(" + key + "," + value + ")");
    }

    @Override
    public void reloadSingleCameraSettingMenu(String key) {
        record("reloadOption(" + key + ")");
    }

    @Override
    public void showBurstPicNum(int num) {
        record("showBurstPicNum");
        burstPicNum = num;
    }

    @Override
    public void hideBurstPicNum() {
        record("hideBurstPicNum");
        burstPicNum = 0;
    }

    @Override
    public void enableAllCameraView(boolean enable, boolean animation) {
        record("enableAllCameraView(" + enable + ")");
    }
}
