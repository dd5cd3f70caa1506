/*
 * Turns fling gestures into view changes on the handler's owner. onFling decides whether a fling
 * is horizontal or vertical, and the swipe methods then pick a view or page from the owner's
 * current mode; a mode with no case ignores the swipe.
 */
package com.jalnenor;

import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
    final GestureHandler owner;

    FlingGestureListener(final GestureHandler owner) {
        this.owner = owner;
    }

    /**
     * Right swipes act only in modes 0 to 2 and left swipes only in modes 1 to 3; a left swipe
     * from mode 2 opens the same view as a right swipe from mode 0.
     */
    private void swipeRight() {
        switch (owner.owner.getMode()) {
            case 0:
                owner.owner.showCompassView();
                break;
            case 1:
                owner.owner.showAirportInfo();
                break;
            case 2:
                owner.owner.showAirportRoute();
                break;
        }
    }

    private void swipeLeft() {
        switch (owner.owner.getMode()) {
            case 1:
                owner.owner.showMapView();
                break;
            case 2:
                owner.owner.showCompassView();
                break;
            case 3:
                owner.owner.showAirportInfo();
                break;
        }
    }

    /**
     * Vertical swipes only page the airport view, and only in mode 3.
     */
    private void swipeUp() {
        switch (owner.owner.getMode()) {
            case 3:
                owner.owner.getAirportView().previousPage();
                break;
        }
    }

    private void swipeDown() {
        switch (owner.owner.getMode()) {
            case 3:
                owner.owner.getAirportView().nextPage();
                break;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        int deltaX = (int) (e2.getX() - e1.getX());
        int deltaY = (int) (e2.getY() - e1.getY());
        // A horizontal fling needs more than 120 pixels of travel and a faster horizontal than
        // vertical speed; for example, deltaX 150 with velocityX 800 and velocityY 300 is a right
        // swipe.
        if (Math.abs(deltaX) > 120 && Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX > 0) {
                swipeRight();
            } else {
                swipeLeft();
            }
            result = true;
        } else if (Math.abs(deltaY) > 90 && Math.abs(velocityY) > Math.abs(velocityX)) {
            if (velocityY > 0) {
                swipeUp();
            } else {
                swipeDown();
            }
            result = true;
        }
        // Flings that pass neither test return false, so they are left unhandled.
        return result;
    }
}
