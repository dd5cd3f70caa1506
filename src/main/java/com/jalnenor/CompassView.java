/*
 * Draws a horizontal heading tape in which 90 degrees span the glass width and nearby airports are
 * labelled at their bearings. setHeading normalises the heading and animates displayAngle toward
 * it through rotationAnimator, whose listeners receive this view. setNearbyPlaces and
 * markPlacesChanged only set needsRefresh; the next onDraw lays out the labels again and selects
 * the one whose left edge is nearest the heading's position, which getSelectedAirport then
 * returns. A box at the top shows the nearest of eight compass points, framed white or red
 * according to setAccuracy.
 */
package com.jalnenor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.jalnenor.airport.NearbyAirport;
import com.jalnenor.geo.Geodesy;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CompassView extends BaseGlassView {

    /**
     * A heading change under 15 degrees, measured the short way round, is applied at once without
     * animation.
     */
    private final static int SNAP_THRESHOLD = 15;

    final Paint paint = new Paint();
    /**
     * The selected paints share a green colour and condensed typefaces. layoutLabel measures
     * airport names with selectedLabelPaint.
     */
    final TextPaint placeLabelPaint, selectedLabelPaint, headingPaint, selectedHeadingPaint;
    final ValueAnimator rotationAnimator;
    private final NumberFormat numberFormat;
    private final Path path;
    /**
     * drawPlaces rebuilds this list when needsRefresh is set. Each airport can appear up to three
     * times, once for each 360-degree copy of the tape.
     */
    private final List<AirportEntry> labels;
    private NearbyAirport selectedAirport;
    /**
     * heading holds the latest normalised value, and displayAngle is the angle that is drawn,
     * which trails heading during an animation. displayAngle starts as NaN, so the first heading
     * is applied directly.
     */
    float heading, displayAngle;
    private List<NearbyAirport> nearbyPlaces;
    private boolean accurate;
    /**
     * Set by setNearbyPlaces and markPlacesChanged, and cleared only after drawPlaces has rebuilt
     * the labels.
     */
    private boolean needsRefresh;

    {
        // This block runs after the BaseGlassView constructor, so the typefaces are read as the
        // superclass left them.
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        placeLabelPaint = new TextPaint();
        placeLabelPaint.setStyle(Paint.Style.FILL);
        placeLabelPaint.setAntiAlias(true);
        placeLabelPaint.setColor(Color.WHITE);
        placeLabelPaint.setTextSize(32);
        placeLabelPaint.setTypeface(lightTypeface);
        selectedLabelPaint = new TextPaint();
        selectedLabelPaint.setStyle(Paint.Style.FILL);
        selectedLabelPaint.setAntiAlias(true);
        selectedLabelPaint.setColor(Color.rgb(166, 212, 80));
        selectedLabelPaint.setTextSize(32);
        selectedLabelPaint.setTypeface(condensedLightTypeface);
        headingPaint = new TextPaint();
        headingPaint.setStyle(Paint.Style.FILL);
        headingPaint.setAntiAlias(true);
        headingPaint.setColor(Color.WHITE);
        headingPaint.setTextSize(32);
        headingPaint.setTypeface(mediumTypeface);
        selectedHeadingPaint = new TextPaint();
        selectedHeadingPaint.setStyle(Paint.Style.FILL);
        selectedHeadingPaint.setAntiAlias(true);
        selectedHeadingPaint.setColor(Color.rgb(166, 212, 80));
        selectedHeadingPaint.setTextSize(32);
        selectedHeadingPaint.setTypeface(condensedTypeface);
    }

    public CompassView(Context context) {
        this(context, null, 0);
    }

    public CompassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Distances are shown with exactly one decimal in the default locale.
        this.numberFormat = NumberFormat.getNumberInstance();
        this.numberFormat.setMinimumFractionDigits(1);
        this.numberFormat.setMaximumFractionDigits(1);
        this.path = new Path();
        this.labels = new ArrayList<AirportEntry>();
        this.displayAngle = Float.NaN;
        this.rotationAnimator = new ValueAnimator();
        setupAnimator();
    }

    /**
     * The box is the union of the ICAO and distance text with the name text. It is placed at the
     * airport's bearing on the tape plus offset, starting at y+120 and rising 80 on each try. A
     * label is kept only if one of y+40, y-40 or y-120 is free; otherwise the result is null.
     */
    private AirportEntry layoutLabel(NearbyAirport nearbyAirport, int x, int y, float widthPerDegree, float offset) {
        String name = nearbyAirport.getAirport().getName();
        String distStr = getContext().getResources().getString(R.string.place_text_format,
                nearbyAirport.getAirport().getIcao(),
                numberFormat.format(nearbyAirport.getDistance()));
        Rect bounds = new Rect();
        Rect nameBounds = new Rect();
        placeLabelPaint.getTextBounds(distStr, 0, distStr.length(), bounds);
        selectedLabelPaint.getTextBounds(name, 0, name.length(), nameBounds);
        bounds.union(nameBounds);
        // The left edge starts 33 past the bearing's position; after it is widened by 58 it sits
        // 25 before that position.
        bounds.offsetTo((int)(x + offset + nearbyAirport.getBearing() * widthPerDegree + 25 + 8), y + 120);
        bounds.left -= 50 + 8;
        bounds.right += 8;
        // move the label up until it no longer overlaps another one, giving up after three tries
        boolean intersects = true;
        int maxLoops = 0;
        while (intersects && maxLoops <= 3) {
            intersects = false;
            maxLoops++;
            bounds.offset(0, -80);
            for (AirportEntry airportEntry : labels) {
                if (Rect.intersects(airportEntry.getBounds(), bounds)) {
                    intersects = true;
                    break;
                }
            }
        }
        return maxLoops <= 3 ? new AirportEntry(this, nearbyAirport, bounds, distStr, name) : null;
    }

    void animateHeadingTo(float newHeading) {
        // New headings are ignored while an animation is running, so values that arrive during the
        // 250 ms rotation are dropped, not queued.
        if (!rotationAnimator.isRunning()) {
            if (!Float.isNaN(displayAngle)) {
                // diff1 is the direct gap and diff2 the gap the other way round. From 355 to 5,
                // diff1 is 350 and diff2 is 10, so the heading snaps at once.
                float diff1 = Math.abs(newHeading - displayAngle);
                float diff2 = 360 - diff1;
                if (Math.min(diff1, diff2) < SNAP_THRESHOLD) {
                    displayAngle = newHeading;
                    invalidate();
                    return;
                }
                // rotate the short way round
                if (!(diff1 < diff2)) {
                    if (newHeading < displayAngle) {
                        newHeading += 360;
                    } else {
                        newHeading -= 360;
                    }
                }
            } else {
                displayAngle = newHeading;
                invalidate();
                return;
            }
            // For example, from 350 to 10: diff1 is 340 and diff2 is 20, so the target becomes
            // 370. The rotation listener folds each value back, to 10 at the end.
            rotationAnimator.setFloatValues(displayAngle, newHeading);
            rotationAnimator.start();
        }
    }

    /**
     * Draws a 100 by 58 box at the top centre with the compass point text in it. Beneath the box a
     * narrow pointer runs from y+60 to a tip at y+80 on the centre line.
     */
    private void drawHeadingBox(Canvas canvas) {
        int centerX = getGlassBounds().centerX();
        int centerY = getGlassTop();
        path.reset();
        path.moveTo(centerX - 3, centerY + 60);
        path.lineTo(centerX - 3, centerY + 80 - 10);
        path.lineTo(centerX, centerY + 80);
        path.lineTo(centerX + 3, centerY + 80 - 10);
        path.lineTo(centerX + 3, centerY + 60);
        path.close();
        Rect textBounds = new Rect();
        String headingString = getHeadingAsString();
        headingPaint.getTextBounds(headingString, 0, headingString.length(), textBounds);
        Rect boxRect = new Rect(centerX - 50, centerY + 2, centerX + 50, centerY + 60);
        // Subtracting the text bounds' centre puts the text's visual centre at the box's centre x
        // and at y+30, next to the box's middle at y+31.
        canvas.drawText(headingString, centerX - textBounds.centerX(), centerY + 30 - textBounds.centerY(), headingPaint);
        // paint is shared, so its style is switched to stroke for the frame and back to fill for
        // the pointer.
        paint.setColor(accurate ? Color.WHITE : Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawRect(boxRect, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /**
     * Rebuilds the labels when needed, then draws every label and highlights the one whose left
     * edge is closest to the heading's position on the tape.
     */
    private void drawPlaces(Canvas canvas, float widthPerDegree) {
        int x = getGlassLeft();
        int y = getGlassTop();
        if (needsRefresh) {
            // This is the same lock setNearbyPlaces takes, so a new list cannot be assigned while
            // labels are being rebuilt from the old one. Airports earlier in the list claim the
            // lower label heights first.
            synchronized (this) {
                labels.clear();
                if (nearbyPlaces != null) {
                    for (NearbyAirport nearbyPlace : nearbyPlaces) {
                        // Airports closer than 0.3 get no label.
                        if (nearbyPlace.getDistance() < 0.3f) {
                            continue;
                        }
                        // Each airport is laid out at -360, 0 and +360 degrees of tape so that its
                        // label stays in view across north. With a bearing of 10 and a heading of
                        // 350, the +360 copy sits 20 degrees to the right.
                        for (int i = -1; i <= 1; i++) {
                            float deg = i * widthPerDegree * 360;
                            AirportEntry label = layoutLabel(nearbyPlace, x, y, widthPerDegree, deg);
                            if (label != null) {
                                labels.add(label);
                            }
                        }
                    }
                }
                needsRefresh = false;
            }
        }

        AirportEntry selectedEntry = null;
        float headingLine = displayAngle * widthPerDegree;
        if (!labels.isEmpty()) {
            selectedEntry = labels.get(0);
            for (int i = 1; i < labels.size(); i++) {
                // Only a strictly smaller gap replaces the current choice, so on a tie the earlier
                // label stays selected.
                if (Math.abs(headingLine - selectedEntry.getBounds().left) > Math.abs(headingLine - labels.get(i).getBounds().left)) {
                    selectedEntry = labels.get(i);
                }
            }
        }

        for (AirportEntry airportEntry : labels) {
            airportEntry.drawEntry(canvas, airportEntry == selectedEntry);
        }

        // getSelectedAirport returns this value. It is null when no label was laid out, and it
        // changes only when a draw happens.
        selectedAirport = selectedEntry != null ? selectedEntry.getAirport() : null;
    }

    private void setupAnimator() {
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setDuration(250);
        rotationAnimator.addUpdateListener(new CompassRotationListener(this));
        rotationAnimator.addListener(new CompassAnimationEndListener(this));
    }

    private String getHeadingAsString() {
        // The tape angle is shifted by 90 and rounded to one of eight 45-degree steps. The ninth
        // entry, N again, covers values that round up to 8: with displayAngle 80, v is 350, 350/45
        // is about 7.8, and that rounds to 8.
        final float v = Geodesy.normalizeAngle(displayAngle - 90, 360);
        int step = (int)Math.round(v / 45);
        final String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        return names[step];
    }

    public void markPlacesChanged() {
        // Makes the next draw lay out the labels again from the current list.
        needsRefresh = true;
    }

    public NearbyAirport getSelectedAirport() {
        return selectedAirport;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0) {
            return;
        }

        // 90 degrees of heading span the full glass width, so a quarter of the compass is visible
        // at once.
        float widthPerDegree = getGlassWidth() / 90f;
        float rotateX = getGlassBounds().centerX();
        float rotateY = getGlassBounds().centerY();
        drawHeadingBox(canvas);
        // The heading box is drawn even without a location.
        if (orientationManager.hasLocation()) {
            canvas.clipRect(getGlassBounds());
            canvas.save();
            // Shifts the tape so that displayAngle lands at the glass centre: each degree of
            // heading moves the tape widthPerDegree pixels to the left.
            canvas.translate(rotateX - displayAngle * widthPerDegree, rotateY);
            drawPlaces(canvas, widthPerDegree);
            canvas.restore();
        } else {
            drawLabel(canvas, "Waiting for location...");
        }
    }

    public void setAccuracy(boolean accuracy) {
        this.accurate = accuracy;
    }

    public void setHeading(float heading) {
        // heading keeps the normalised value, and the drawn angle follows it through
        // animateHeadingTo.
        this.heading = Geodesy.normalizeAngle(heading, 360);
        animateHeadingTo(this.heading);
    }

    /**
     * Labels are rebuilt on the next draw, not here.
     */
    public void setNearbyPlaces(List<NearbyAirport> nearbyPlaces) {
        synchronized (this) {
            this.nearbyPlaces = nearbyPlaces;
            this.needsRefresh = true;
        }
    }
}
