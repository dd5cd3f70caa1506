/*
 * Map panel view. On each draw it rereads the current location and the FlightPlan singleton and
 * recomputes speed, bearing, distance and ETA into fields. It draws those values as a column at
 * the panel's left, with a divider at 240 px. To the right it draws the departure-to-destination
 * route, scaled and centered. It also places an aircraft marker back from the destination by the
 * remaining distance. The nav fields hold scratch state for one draw, and routePaint is restyled
 * between the solid divider and the dashed route.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;

import com.jalnenor.airport.Airport;
import com.jalnenor.geo.Geodesy;

import java.text.NumberFormat;

public class MapView extends BaseGlassView {

    /**
     * Shared by the divider, the route line and the icon bitmaps; each line sets its stroke and
     * dash before use.
     */
    private Paint routePaint = new Paint();
    private Paint markerPaint;
    private DashPathEffect dashEffect;
    private TextPaint valuePaint;
    private TextPaint labelPaint;
    private TextPaint routeLabelPaint;

    /**
     * Rewritten by updateNavData on every draw; zero means no value.
     */
    private float speed;
    private float bearing;
    private float bearingToTarget;
    private float distance;
    private float eta;

    private final NumberFormat oneDecimalFormat;
    private final NumberFormat speedFormat;

    private Path markerPath;

    public MapView(Context context) {
        this(context, null, 0);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        routePaint.setAntiAlias(true);
        routePaint.setColor(Color.WHITE);

        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.RED);

        valuePaint = new TextPaint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextSize(44);
        valuePaint.setTypeface(lightTypeface);

        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(20);
        labelPaint.setTypeface(lightTypeface);

        routeLabelPaint = new TextPaint();
        routeLabelPaint.setAntiAlias(true);
        routeLabelPaint.setColor(Color.WHITE);
        routeLabelPaint.setTextSize(28);
        routeLabelPaint.setTypeface(lightTypeface);

        markerPath = new Path();
        dashEffect = new DashPathEffect(new float[]{4, 8}, 0);
        routePaint.setPathEffect(dashEffect);

        // Distance always shows one decimal (12.0), and speed shows up to one (120 or 120.5), both
        // in the default locale.
        oneDecimalFormat = NumberFormat.getNumberInstance();
        oneDecimalFormat.setMinimumFractionDigits(1);
        oneDecimalFormat.setMaximumFractionDigits(1);
        speedFormat = NumberFormat.getNumberInstance();
        speedFormat.setMinimumFractionDigits(0);
        speedFormat.setMaximumFractionDigits(1);
    }

    private void updateNavData() {
        // All values are zeroed first, so a missing location or destination leaves zeros. The
        // panel shows those as n/a for distance and ETA.
        eta = 0f;
        distance = 0f;
        bearingToTarget = 0f;
        bearing = 0f;
        speed = 0f;
        Location location = orientationManager.getLocation();
        if (location != null) {
            FlightPlan flightPlan = FlightPlan.getInstance();
            // The same factor, m/s to knots, scales speed here and in the ETA divisor below, so
            // both use one unit.
            speed = location.getSpeed() * Geodesy.KNOTS_PER_MS;
            bearing = location.getBearing();
            Airport destination = flightPlan.getDestination();
            if (destination != null) {
                bearingToTarget = Geodesy.initialBearing(
                        location.getLatitude(), location.getLongitude(),
                        destination.getLatitude(), destination.getLongitude());
                distance = Geodesy.haversineDistance(
                        location.getLatitude(), location.getLongitude(),
                        destination.getLatitude(), destination.getLongitude());
                // Distance over speed in knots gives hours, and times 3600 gives seconds; for
                // example, 60 at 120 knots is 1800 s. Zero speed gives 0, shown as n/a.
                eta = location.getSpeed() == 0 ? 0 : distance / (location.getSpeed() * Geodesy.KNOTS_PER_MS) * 3600f;
                // Distances over 9999 are capped and lose their ETA, as does any ETA over 86400 s.
                if (distance > 9999) {
                    distance = 9999;
                    eta = 0;
                }
                if (eta > 86400) {
                    eta = 0;
                }
            }
        }
    }

    /**
     * Four rows 80 px apart. Each value is right-aligned to x 150 by subtracting its measured
     * width, and its unit label starts at x 160.
     */
    private void drawDataPanel(Canvas canvas) {
        int left = getGlassLeft();
        int top = getGlassTop();
        canvas.drawText("kts", left + 160, top + 80, labelPaint);
        canvas.drawText("nm", left + 160, top + 160, labelPaint);
        canvas.drawText("eta", left + 160, top + 240, labelPaint);
        canvas.drawText("true", left + 160, top + 320, labelPaint);

        String speedStr = speedFormat.format(speed);
        String distStr = distance == 0f ? "n/a" : oneDecimalFormat.format(distance);
        String bearStr = Integer.toString(Math.round(bearing));
        // The ETA shows as the UTC clock time of arrival, that is, now plus eta seconds; an 1800 s
        // ETA at 14:10 shows 14:40.
        Time time = new Time("gmt");
        time.setToNow();
        time.set(System.currentTimeMillis() + ((int) eta) * 1000);
        String etaStr = eta == 0f ? "n/a" : time.format("%H:%M");

        canvas.drawText(speedStr, left + 150 - valuePaint.measureText(speedStr), top + 80, valuePaint);
        canvas.drawText(distStr, left + 150 - valuePaint.measureText(distStr), top + 160, valuePaint);
        canvas.drawText(etaStr, left + 150 - valuePaint.measureText(etaStr), top + 240, valuePaint);
        canvas.drawText(bearStr, left + 150 - valuePaint.measureText(bearStr), top + 320, valuePaint);

        // drawRoute leaves routePaint dashed at width 2, so the divider resets it to a solid 1 px
        // line.
        routePaint.setStrokeWidth(1);
        routePaint.setPathEffect(null);
        canvas.drawLine(left + 240, top, left + 240, top + getGlassHeight(), routePaint);
    }

    /**
     * Places the aircraft marker lengthPx pixels from the origin, the destination point, opposite
     * bearingToTarget with north up. Bearing 90 gives heading 0, which puts the marker lengthPx
     * left of the destination; bearing 0 gives 270, which puts it below.
     */
    private void drawBearingArrow(Canvas canvas, double distPerPixel, Rect canvasRect, int originX, int originY) {
        // Remaining distance converted to screen pixels with the route's scale.
        double lengthPx = distance / distPerPixel;
        double arrowHeading = Math.toRadians((bearingToTarget + 270) % 360);

        int width = 12;
        int height = 16;
        int pointHeight = 3;

        int xTarget = (int) (originX - lengthPx * Math.cos(arrowHeading));
        int yTarget = (int) (originY - lengthPx * Math.sin(arrowHeading));

        // Nothing is drawn when the marker falls outside the route area.
        if (canvasRect.contains(xTarget, yTarget)) {
            markerPath.reset();
            // An arrowhead pointing up: tip 16 px above the point, base corners 12 px to each side
            // and 16 px below, with the base notched 3 px in at the middle.
            markerPath.moveTo(xTarget, yTarget - height);
            markerPath.lineTo(xTarget - width, yTarget + height);
            markerPath.lineTo(xTarget, yTarget + height - pointHeight);
            markerPath.lineTo(xTarget + width, yTarget + height);
            markerPath.lineTo(xTarget, yTarget - height);
            markerPath.close();

            Location location = orientationManager.getLocation();
            if (location != null) {
                // point the marker along the current bearing
                canvas.save();
                // Rotates the up-pointing arrow about its point by the GPS bearing, so it shows
                // the current course.
                canvas.rotate(location.getBearing(), xTarget, yTarget);
                canvas.drawPath(markerPath, markerPaint);
                canvas.restore();
            }
        }
    }

    private void drawRoute(Canvas canvas) {
        int left = getGlassLeft();
        int top = getGlassTop();
        FlightPlan flightPlan = FlightPlan.getInstance();
        Airport departure = flightPlan.getDeparture();
        Airport destination = flightPlan.getDestination();

        if (departure != null && destination != null) {
            double route = Geodesy.initialBearing(
                    departure.getLatitude(), departure.getLongitude(),
                    destination.getLatitude(), destination.getLongitude());

            // The route area is the panel to the right of the 240 px column, inset 70 px on every
            // side. A 640×360 panel gives a 260×220 area starting at left+310, top+70.
            Rect canvasRect = new Rect(0, 0, getGlassWidth() - 240 - 140, getGlassHeight() - 140);
            canvasRect.offset(left + 240 + 70, top + 70);

            int xOrigin = canvasRect.centerX();
            int yOrigin = canvasRect.centerY();

            int maxLength = canvasRect.width() / 2;
            int maxHeight = canvasRect.height() / 2;

            int xDest = 0;
            int yDest = 0;

            // Exact bearings of 90, 180, 270 and 360 put the destination at the midpoint of that
            // edge.
            if (route == 90) {
                xDest = canvasRect.right;
                yDest = yOrigin;
            } else if (route == 180) {
                xDest = xOrigin;
                yDest = canvasRect.bottom;
            } else if (route == 270) {
                xDest = canvasRect.left;
                yDest = yOrigin;
            } else if (route == 360) {
                xDest = xOrigin;
                yDest = canvasRect.top;
            }

            // Other bearings place the destination out from the center and clamp it to the area
            // edges. In the 260×220 area, route 45 has tan 1, so x is min(right, center+110) =
            // center+110. Y is max(top, center-130) = top, which is center-110.
            if (route > 0 && route < 90) {
                double tanval = Math.tan(Math.toRadians(route));
                xDest = (int) Math.min(canvasRect.right, xOrigin + (maxHeight * tanval));
                yDest = (int) Math.max(canvasRect.top, yOrigin - (maxLength / tanval));
            } else if (route > 90 && route < 180) {
                double tanval = Math.tan(Math.toRadians(route - 90));
                xDest = (int) Math.min(canvasRect.right, xOrigin + (maxHeight / tanval));
                yDest = (int) Math.min(canvasRect.bottom, yOrigin + (maxLength * tanval));
            } else if (route > 180 && route < 270) {
                double tanval = Math.tan(Math.toRadians(270 - route));
                xDest = (int) Math.max(canvasRect.left, xOrigin - (maxHeight / tanval));
                yDest = (int) Math.min(canvasRect.bottom, yOrigin + (maxLength * tanval));
            } else if (route > 270 && route < 360) {
                double tanval = Math.tan(Math.toRadians(360 - route));
                xDest = (int) Math.max(canvasRect.left, xOrigin - (maxHeight * tanval));
                yDest = (int) Math.max(canvasRect.top, yOrigin - (maxLength / tanval));
            }

            // Departure is the destination mirrored through the center, so the route line is
            // centered; the 45° example puts it at center-110, center+110.
            int xSrc = xOrigin + (xOrigin - xDest);
            int ySrc = yOrigin + (yOrigin - yDest);

            double distLength = Geodesy.haversineDistance(
                    departure.getLatitude(), departure.getLongitude(),
                    destination.getLatitude(), destination.getLongitude());
            // Great-circle route length over its on-screen length; for example, 100 over a 311 px
            // line is about 0.32 per pixel.
            double distPerPixel = distLength / Math.sqrt(Math.pow((xSrc - xDest), 2) + Math.pow((ySrc - yDest), 2));

            // Icons are centered on the two points, with ICAO labels centered 40 px above them.
            canvas.drawBitmap(selectedAirportIcon, xSrc - (selectedAirportIcon.getWidth() / 2), ySrc - (selectedAirportIcon.getHeight() / 2), routePaint);
            canvas.drawBitmap(selectedAirportIcon, xDest - (selectedAirportIcon.getWidth() / 2), yDest - (selectedAirportIcon.getHeight() / 2), routePaint);
            float srcLabelWidth = routeLabelPaint.measureText(departure.getIcao());
            float destLabelWidth = routeLabelPaint.measureText(destination.getIcao());
            canvas.drawText(departure.getIcao(), xSrc - (srcLabelWidth / 2), ySrc - 40, routeLabelPaint);
            canvas.drawText(destination.getIcao(), xDest - (destLabelWidth / 2), yDest - 40, routeLabelPaint);

            routePaint.setStrokeWidth(2);
            routePaint.setPathEffect(dashEffect);
            canvas.drawLine(xSrc, ySrc, xDest, yDest, routePaint);

            // The destination point is passed as origin because the marker is measured back from
            // it.
            drawBearingArrow(canvas, distPerPixel, canvasRect, xDest, yDest);
        } else {
            float textLength = routeLabelPaint.measureText("No route set.");
            // The message is centered in the space right of the column, with its baseline 10 px
            // below the panel's middle.
            canvas.drawText("No route set.", left + 240 + (getGlassWidth() - 240 - textLength) / 2, top + getGlassHeight() / 2.0F + 10.0F, routeLabelPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nav data is refreshed before either drawing step, since the data column and the marker
        // both read it.
        updateNavData();
        drawDataPanel(canvas);
        drawRoute(canvas);
    }

}
