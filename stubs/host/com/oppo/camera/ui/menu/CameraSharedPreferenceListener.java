// Stand-in for the host camera app: what its setting menu calls when a preference changes.
package com.oppo.camera.ui.menu;

import android.content.SharedPreferences;

public interface CameraSharedPreferenceListener {
    boolean onSharedPreferenceChanged(SharedPreferences preferences, String key);
}
