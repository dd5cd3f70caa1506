/*
 * Holds one nearby airport's row in the compass list (the airport, its row rectangle and two text
 * lines) and draws that row with the owning CompassView's paints. The centered row uses the
 * selected icon and the heading paints.
 */
package com.jalnenor;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.jalnenor.airport.NearbyAirport;

class AirportEntry {

    final CompassView compassView;

    private final NearbyAirport nearbyAirport;
    private final Rect bounds;

    private final float textX;
    private final String title;
    private final String subtitle;

    AirportEntry(CompassView compassView, NearbyAirport nearbyAirport,
                 Rect bounds, String title, String subtitle) {
        this.compassView = compassView;
        this.nearbyAirport = nearbyAirport;
        this.bounds = bounds;
        // Text starts 58 px right of the row's left edge, which clears the icon drawn at that
        // edge; for example, bounds.left 100 gives x 158.
        this.textX = bounds.left + 50.0F + 8.0F;
        this.title = title;
        this.subtitle = subtitle;
    }

    public NearbyAirport getAirport() {
        return nearbyAirport;
    }

    /**
     * In both states the icon sits 6 px below the row top, and the text baselines sit 32 and 69 px
     * below it.
     */
    public void drawEntry(Canvas canvas, boolean isCentered) {
        if (isCentered) {
            canvas.drawBitmap(BaseGlassView.selectedAirportIcon,
                    bounds.left, bounds.top + 6, compassView.paint);
            canvas.drawText(title, textX, bounds.top + 32.0F, compassView.headingPaint);
            canvas.drawText(subtitle, textX, bounds.top + 69.0F, compassView.selectedHeadingPaint);
        } else {
            canvas.drawBitmap(BaseGlassView.airportIcon,
                    bounds.left, bounds.top + 6, compassView.paint);
            canvas.drawText(title, textX, bounds.top + 32.0F, compassView.placeLabelPaint);
            canvas.drawText(subtitle, textX, bounds.top + 69.0F, compassView.selectedLabelPaint);
        }
    }

    public Rect getBounds() {
        return bounds;
    }
}
