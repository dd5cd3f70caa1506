/*
 * Gesture callbacks for the glass view. A double tap starts the flight simulator through the
 * shared OrientationManager, and a confirmed single tap inside the menu tap area opens the popup
 * menu. Every callback returns false.
 */
package com.jalnenor;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

    final GestureHandler owner;

    DoubleTapListener(GestureHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        OrientationManager orientationManager = BaseGlassView.getOrientationManager();
        orientationManager.startFlightSim();
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (BaseGlassView.getMenuBounds().contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            owner.showMenu();
        }
        return false;
    }
}
