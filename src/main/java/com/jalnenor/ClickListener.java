/*
 * Click handler for the glass view that does nothing; taps are acted on by the gesture listeners
 * instead.
 */
package com.jalnenor;

import android.view.View;

class ClickListener implements View.OnClickListener {

    final GestureHandler owner;

    ClickListener(GestureHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
    }
}
