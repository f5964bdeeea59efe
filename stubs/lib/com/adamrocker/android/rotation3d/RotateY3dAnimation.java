package com.adamrocker.android.rotation3d;

import android.graphics.Camera;

/**
 * Stand-in for the outside RotateY3dAnimation, which no registry serves: the same 3D turn as
 * Rotate3dAnimation, about the vertical axis.
 */
public class RotateY3dAnimation extends Rotate3dAnimation {

    public RotateY3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
    }

    @Override
    protected void rotate(Camera camera, float degrees) {
        camera.rotateY(degrees);
    }
}
