package com.adamrocker.android.rotation3d;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Stand-in for the outside Rotate3dAnimation, which no registry serves: turns a view in 3D about
 * the horizontal axis through (centerX, centerY), from fromDegrees to toDegrees, while it moves
 * back by up to depthZ; reverse moves it away as it turns, otherwise it comes forward.
 */
public class Rotate3dAnimation extends Animation {

    private final float _fromDegrees;
    private final float _toDegrees;
    private final float _centerX;
    private final float _centerY;
    private final float _depthZ;
    private final boolean _reverse;
    private final Camera _camera = new Camera();

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        _fromDegrees = fromDegrees;
        _toDegrees = toDegrees;
        _centerX = centerX;
        _centerY = centerY;
        _depthZ = depthZ;
        _reverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = _fromDegrees + (_toDegrees - _fromDegrees) * interpolatedTime;
        _camera.save();
        _camera.translate(0, 0, _depthZ * (_reverse ? interpolatedTime : 1 - interpolatedTime));
        rotate(_camera, degrees);
        Matrix matrix = t.getMatrix();
        _camera.getMatrix(matrix);
        _camera.restore();
        matrix.preTranslate(-_centerX, -_centerY);
        matrix.postTranslate(_centerX, _centerY);
    }

    /** Turns the camera about this animation's axis. */
    protected void rotate(Camera camera, float degrees) {
        camera.rotateX(degrees);
    }
}
