package com.jalnenor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener which, on completion of a compass rotation animation,
 * animates the compass towards its current heading.
 */
class CompassAnimationEndListener extends AnimatorListenerAdapter {

    final CompassView compassView;

    CompassAnimationEndListener(CompassView compassView) {
        this.compassView = compassView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Uses the heading as it stands when this animation ends, so a heading change made
        // mid-animation becomes the next target.
        compassView.animateHeadingTo(compassView.heading);
    }

}
