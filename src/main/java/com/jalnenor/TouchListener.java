/*
 * Passes every touch event on the glass view to the owner's GestureDetector and reports whether
 * the detector consumed it.
 */
package com.jalnenor;

import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener {

    final GestureHandler owner;

    TouchListener(GestureHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return owner.gestureDetector.onTouchEvent(motionEvent);
    }

}
