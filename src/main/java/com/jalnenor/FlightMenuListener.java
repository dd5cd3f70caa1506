/*
 * Handles popup menu choices. The two flight-simulation items start or stop the simulator on the
 * orientation manager returned by BaseGlassView, and the instructions item asks the owning gesture
 * handler to show them.
 */
package com.jalnenor;

import android.view.MenuItem;
import android.widget.PopupMenu;

class FlightMenuListener implements PopupMenu.OnMenuItemClickListener {
    final GestureHandler owner;

    FlightMenuListener(final GestureHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.start_flightsim:
                BaseGlassView.getOrientationManager().startFlightSim();
                break;
            case R.id.stop_flightsim:
                BaseGlassView.getOrientationManager().stopFlightSim();
                break;
            case R.id.instructions:
                owner.showInstructions();
                break;
        }
        // Reports every click as handled, including item ids that match no case above.
        return true;
    }
}
