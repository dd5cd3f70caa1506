/*
 * Connects the glass view to gestures. Touches go through TouchListener to a GestureDetector whose
 * fling and double-tap listeners act on them. It also builds the popup menu and the instructions
 * dialog that those listeners ask for.
 */
package com.jalnenor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.View;
import android.widget.PopupMenu;

public class GestureHandler {

    final MainController owner;
    private final Context context;
    final GestureDetector gestureDetector;
    private final View.OnTouchListener touchListener;
    private final View.OnClickListener clickListener;

    public GestureHandler(Context context, final View glassView, MainController owner) {
        this.context = context;
        this.owner = owner;

        gestureDetector = new GestureDetector(context, new FlingGestureListener(this));
        gestureDetector.setOnDoubleTapListener(new DoubleTapListener(this));
        touchListener = new TouchListener(this);
        clickListener = new ClickListener(this);

        // TouchListener sees each event before click handling and passes it to gestureDetector.
        glassView.setClickable(true);
        glassView.setOnClickListener(clickListener);
        glassView.setOnTouchListener(touchListener);
    }

    final void showMenu() {
        // This unattached view serves only as the popup anchor, with its bottom set 10 px below
        // the menu tap area.
        View fakeView = new View(context, null, 0);
        fakeView.setBottom(BaseGlassView.getMenuBounds().bottom + 10);
        PopupMenu popup = new PopupMenu(context, fakeView);
        popup.inflate(R.menu.main);

        // Exactly one of start and stop is enabled, matching whether the simulator is running.
        if (BaseGlassView.getOrientationManager().isFlightSimRunning()) {
            popup.getMenu().findItem(R.id.start_flightsim).setEnabled(false);
        } else {
            popup.getMenu().findItem(R.id.stop_flightsim).setEnabled(false);
        }

        popup.setOnMenuItemClickListener(new FlightMenuListener(this));
        popup.show();
    }

    final void showInstructions() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setMessage(context.getResources().getString(R.string.instructions))
                .setCancelable(false)
                .setPositiveButton("OK", new NoOpDialogListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }

}
