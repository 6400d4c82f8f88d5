package com.oppo.camera.common;

import android.content.Context;
import android.widget.ImageView;

/**
 * M: an image view that turns its image to the device orientation.
 */
public class RotateImageView extends ImageView {

    public RotateImageView(Context context) {
        super(context);
    }

    /**
     * M: turn the image so that it stands upright when the device is at the given orientation.
     */
    public void setOrientation(int degrees, boolean animation) {
        float target = -(degrees % 360);
        if (animation) {
            animate().rotation(target);
        } else {
            setRotation(target);
        }
    }
}
