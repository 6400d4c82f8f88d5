// Stand-in for the host camera app: its UI as a capture mode sees it, with the members the mode calls.
package com.oppo.camera.ui;

import com.oppo.camera.ui.menu.CameraSharedPreferenceListener;

public interface CameraUIInterface {
    void registerCameraSharedPreferenceListener(CameraSharedPreferenceListener listener);

    void unRegisterCameraSharedPreferenceListener(CameraSharedPreferenceListener listener);

    void enableCameraSettingMenuOption(String key, String value);

    void disableCameraSettingMenuOption(String key, String value);

    void reloadSingleCameraSettingMenu(String key);

    void showBurstPicNum(int num);

    void hideBurstPicNum();

    void enableAllCameraView(boolean enable, boolean animation);
}
