/*
 * On each animation frame, takes the compass rotation animator's value and normalizes it with
 * Geodesy.normalizeAngle against 360. It stores the result as the display angle and invalidates
 * the compass so it redraws with it.
 */
package com.jalnenor;

import android.animation.ValueAnimator;

import com.jalnenor.geo.Geodesy;

/**
 * Listener which updates the display angle of the compass.
 */
class CompassRotationListener implements ValueAnimator.AnimatorUpdateListener {

    final CompassView compassView;

    CompassRotationListener(CompassView compassView) {
        this.compassView = compassView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        compassView.displayAngle = Geodesy.normalizeAngle(
                (float) compassView.rotationAnimator.getAnimatedValue(), 360f);
        compassView.invalidate();
    }

}
