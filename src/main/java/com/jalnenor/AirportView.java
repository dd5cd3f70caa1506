/*
 * Draws a panel for one airport on the glass area: a left column 240 pixels wide with the ICAO
 * code, distance, time en route and true bearing, and to its right either a compass pointing at
 * the airport or a page of radio frequencies. setAirport must come before the first draw, because
 * every draw reads the airport; it also resets the page and works out how many pages of four
 * frequencies there are. Each onDraw first recomputes distance, eta and bearing from the location
 * held by the orientation manager, and activeView then picks the right-hand panel. previousPage
 * and nextPage move within the page range that setAirport fixed.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.jalnenor.airport.Airport;
import com.jalnenor.airport.Frequency;
import com.jalnenor.geo.Geodesy;

import java.text.NumberFormat;
import java.util.List;

public class AirportView extends BaseGlassView {

    /**
     * The paints are set up once in the initializer block. strokePaint also draws the icon bitmap,
     * and its width is set before each use: 1 for the divider and 3 for the compass ring.
     */
    private Paint strokePaint = new Paint();
    private Paint fillPaint;
    private TextPaint titlePaint;
    private TextPaint valuePaint;
    private TextPaint labelPaint;
    private TextPaint smallPaint;
    // 2 shows the compass, 3 the frequency list
    private int activeView = 2;
    /**
     * Recomputed by updateStats on every draw: distance is shown with the label nm, eta is in
     * seconds and bearing is in degrees. A value of 0 means no value and is shown as n/a.
     */
    private float distance;
    private float eta;
    private float bearing;
    private Path path;
    private Airport airport;
    /**
     * page counts from zero. pageCount holds the index of the last page, not the number of pages,
     * so an airport with five frequencies gives pageCount 1.
     */
    private int page;
    private int pageCount;

    /**
     * Both formats use the default locale. oneDecimalFormat always shows exactly one decimal, and
     * frequencyFormat shows up to three with trailing zeros dropped, so 118.100 reads 118.1.
     */
    private final NumberFormat oneDecimalFormat;
    private final NumberFormat frequencyFormat;

    {
        // This block runs after the BaseGlassView constructor and before the rest of this
        // constructor, so mediumTypeface and lightTypeface are read as the superclass left them.
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(32);
        titlePaint.setTypeface(mediumTypeface);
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
        smallPaint = new TextPaint();
        smallPaint.setAntiAlias(true);
        smallPaint.setColor(Color.WHITE);
        smallPaint.setTextSize(28);
        smallPaint.setTypeface(lightTypeface);
        path = new Path();
    }

    public AirportView(Context context) {
        this(context, null, 0);
    }

    public AirportView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AirportView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        oneDecimalFormat = NumberFormat.getNumberInstance();
        oneDecimalFormat.setMinimumFractionDigits(1);
        oneDecimalFormat.setMaximumFractionDigits(1);
        frequencyFormat = NumberFormat.getNumberInstance();
        frequencyFormat.setMinimumFractionDigits(0);
        frequencyFormat.setMaximumFractionDigits(3);
    }

    /**
     * Lays out the left column. The icon and code are centred in the 240-pixel width. Three rows
     * at y offsets 160, 240 and 320 each have a value that ends at x+150 and a unit label that
     * starts at x+160.
     */
    private void drawRouteInfo(Canvas canvas) {
        int x = getGlassLeft();
        int y = getGlassTop();

        String icao = airport.getIcao();
        float icaoWidth = titlePaint.measureText(icao);
        // Centres icon, 20-pixel gap and text as one group in 240 pixels: a 60-pixel code beside a
        // 40-pixel icon leaves (240-60-40-20)/2 = 60 on each side.
        float xOff = (240 - icaoWidth - airportIcon.getWidth() - 20) / 2;
        canvas.drawBitmap(airportIcon, getGlassLeft() + xOff, y + 20, strokePaint);
        // The baseline lands at y+56, which is the title text size of 32 plus 24.
        canvas.drawText(icao, getGlassLeft() + xOff + airportIcon.getWidth() + 20, y + 32 + 24, titlePaint);

        canvas.drawText("nm", x + 160, y + 160, labelPaint);
        canvas.drawText("ete", x + 160, y + 240, labelPaint);
        canvas.drawText("true", x + 160, y + 320, labelPaint);

        // eta is in seconds. Whole minutes are rounded up, then split into hours and minutes, so
        // 3700 s gives ceil(61.7) = 62, shown as "1:02", and 3590 s gives "1:00".
        int hours = (int) Math.ceil(eta / 60) / 60;
        int minutes = (int) Math.ceil(eta / 60) % 60;
        // Without a location, updateStats leaves all three fields at 0, so each row then reads
        // n/a.
        String distString = distance == 0 ? "n/a" : oneDecimalFormat.format(distance);
        // Minutes are padded to two digits and hours are not, so 180 s reads 0:03.
        String etaString = eta == 0 ? "n/a" : hours + ":" + (minutes < 10 ? "0" : "") + minutes;
        String bearingString = bearing == 0 ? "n/a" : Integer.toString(Math.round(bearing));
        // Subtracting the measured width right-aligns each value at x+150, just left of its label
        // at x+160.
        canvas.drawText(distString, x + 150 - valuePaint.measureText(distString), y + 160, valuePaint);
        canvas.drawText(etaString, x + 150 - valuePaint.measureText(etaString), y + 240, valuePaint);
        canvas.drawText(bearingString, x + 150 - valuePaint.measureText(bearingString), y + 320, valuePaint);

        strokePaint.setStrokeWidth(1);
        // The vertical divider at x+240 separates the column from the right-hand panel.
        canvas.drawLine(x + 240, y, x + 240, y + getGlassHeight(), strokePaint);
    }

    /**
     * Draws a dial whose diameter is the glass height minus 100. The current course sits at the
     * top and the other three quarter headings sit around the rim, so the dial turns with the
     * course. A red dot on the inner ring marks the airport's bearing relative to that course.
     */
    private void drawCompass(Canvas canvas) {
        Rect compassRect = new Rect(0, 0, getGlassHeight() - 100, getGlassHeight() - 100);
        // The square starts 50 below the glass top and 310 right of the glass left, which is the
        // 240 column plus 50 plus 20.
        compassRect.offset(getGlassLeft() + 240 + 50 + 20, getGlassTop() + 50);

        strokePaint.setStrokeWidth(3);
        float r = compassRect.width() / 2f;
        float innerR = r - 20;

        canvas.drawCircle(compassRect.centerX(), compassRect.centerY(), r, strokePaint);
        // Without a location, as after the flight simulation stops, the course reads 0.
        Location location = orientationManager.getLocation();
        int ourBearing = location == null ? 0 : Math.round(location.getBearing());
        // Adding 90 puts a bearing equal to the course straight up. With a difference of 0,
        // radians is pi/2, cos is 0 and sin is 1, so the dot lands at centerY - innerR, the top of
        // the ring. With a difference of 90, cos is -1 and sin is 0, so the dot sits at the right.
        double radians = Math.toRadians(bearing - ourBearing + 90);

        String topString = Integer.toString(ourBearing);
        // The modulo keeps labels below 360. A course of 300 gives 30 on the right, 210 on the
        // left and 120 at the bottom.
        String rightString = Integer.toString((ourBearing + 90) % 360);
        String leftString = Integer.toString((ourBearing + 270) % 360);
        String bottomString = Integer.toString((ourBearing + 180) % 360);
        float topLen = smallPaint.measureText(topString);
        float rightLen = smallPaint.measureText(rightString);
        float leftLen = smallPaint.measureText(leftString);
        float bottomLen = smallPaint.measureText(bottomString);
        // The top and bottom labels are centred on the dial, but their heights are fixed distances
        // from the glass edges, not from the circle.
        canvas.drawText(topString, compassRect.centerX() - topLen / 2, getGlassTop() + 34, smallPaint);
        canvas.drawText(bottomString, compassRect.centerX() - bottomLen / 2, getGlassTop() + getGlassHeight() - 14, smallPaint);

        // Each side label is rotated about its own anchor 16 pixels outside the circle so that it
        // reads along the rim. save and restore keep the rotation away from later drawing.
        canvas.save();
        canvas.rotate(90, compassRect.right + 16, compassRect.centerY());
        canvas.drawText(rightString, compassRect.right + 16 - rightLen / 2, compassRect.centerY(), smallPaint);
        canvas.restore();

        canvas.save();
        canvas.rotate(-90, compassRect.left - 16, compassRect.centerY());
        canvas.drawText(leftString, compassRect.left - 16 - leftLen / 2, compassRect.centerY(), smallPaint);
        canvas.restore();

        fillPaint.setColor(Color.WHITE);
        float centerX = compassRect.centerX();
        float centerY = compassRect.centerY();
        // off equals the radius, so the four dots sit on the ring at its top, bottom, left and
        // right.
        float off = compassRect.centerX() - compassRect.left;
        canvas.drawCircle(centerX, centerY - off, 5, fillPaint);
        canvas.drawCircle(centerX, centerY + off, 5, fillPaint);
        canvas.drawCircle(centerX - off, centerY, 5, fillPaint);
        canvas.drawCircle(centerX + off, centerY, 5, fillPaint);

        // The path is reused on every draw, so it is reset first. It traces a fixed upward
        // arrowhead at the centre for the aircraft, while the dial shows the course.
        path.reset();
        path.moveTo(centerX, centerY - 16);
        path.lineTo(centerX - 12, centerY + 16);
        path.lineTo(centerX, centerY + 16 - 3);
        path.lineTo(centerX + 12, centerY + 16);
        path.lineTo(centerX, centerY - 16);
        path.close();
        canvas.drawPath(path, fillPaint);

        fillPaint.setColor(Color.RED);
        // Within 0.3 of the airport, in the distance unit, the dot moves to the centre. Without a
        // location distance is 0, so the dot is centred then too.
        if (distance < 0.3f) {
            canvas.drawCircle(centerX, centerY, 10, fillPaint);
        } else {
            canvas.drawCircle(centerX - (float) Math.cos(radians) * innerR, centerY - (float) Math.sin(radians) * innerR, 10, fillPaint);
        }
    }

    /**
     * Resetting all three values first means a missing location leaves each at 0.
     */
    private void updateStats() {
        eta = 0;
        distance = 0;
        bearing = 0;
        Location location = orientationManager.getLocation();
        if (location != null) {
            // Both calls take the current position first and the airport second, so the bearing
            // runs from the aircraft to the airport.
            distance = Geodesy.haversineDistance(location.getLatitude(), location.getLongitude(), airport.getLatitude(), airport.getLongitude());
            bearing = Geodesy.initialBearing(location.getLatitude(), location.getLongitude(), airport.getLatitude(), airport.getLongitude());
            // Zero speed leaves eta at 0 instead of dividing by zero. The speed is turned into
            // knots, and 3600 makes the result seconds.
            eta = location.getSpeed() == 0 ? 0 : distance / (location.getSpeed() * Geodesy.KNOTS_PER_MS) * 3600;
            // A distance over 9999 is capped for display and loses its time. A time over 86400 s,
            // one day, is dropped to 0 as well.
            if (distance > 9999) {
                distance = 9999;
                eta = 0;
            }
            if (eta > 86400) {
                eta = 0;
            }
        }
    }

    /**
     * Draws up to four frequencies from the current page: each type ends at x+380 and each value
     * starts at x+400. When the airport has no frequencies, a centred message is drawn instead.
     */
    private void drawFrequencies(Canvas canvas) {
        int x = getGlassLeft();
        int y = getGlassTop();
        List<Frequency> frequencies = airport.getFrequencies();
        if (frequencies.isEmpty()) {
            String noFreqsString = "No frequencies available.";
            float w = smallPaint.measureText(noFreqsString);
            canvas.drawText(noFreqsString, x + 240 + (getGlassWidth() - 240 - w) / 2f, y + (float)getGlassHeight() / 2 + 10, smallPaint);
        } else {
            int valueStartX = x + 400;
            int typeEndX = valueStartX - 20;
            int startAt = page > 0 ? page * 4 : 0;
            // The last page may hold fewer: six frequencies on page 1 give startAt 4 and numFreqs
            // 2. Because page never passes pageCount, startAt stays below the list size and
            // numFreqs is at least 1.
            int numFreqs = Math.min(4, frequencies.size() - startAt);
            // The division is integer division, done before the conversion to float, and rows are
            // never taller than 80.
            float freqHeight = Math.min(80, (getGlassHeight() - 20) / numFreqs);
            // Centres the rows vertically and then lifts them by 25. With a glass height of 360
            // and four rows of 80, yOffset is y+20-25 = y-5, and the first baseline falls at y+75.
            float yOffset = y + ((getGlassHeight() - numFreqs * freqHeight) / 2) - 25;
            for (int i = 0; i < numFreqs; i++) {
                Frequency frequency = frequencies.get(startAt + i);
                float labelWidth = smallPaint.measureText(frequency.getType());
                canvas.drawText(frequency.getType(), typeEndX - labelWidth, yOffset + (i + 1) * freqHeight, smallPaint);
                canvas.drawText(frequencyFormat.format(frequency.getFrequencyMhz()), valueStartX, yOffset + (i + 1) * freqHeight, valuePaint);
            }
            if (pageCount > 0) {
                // Shown only when there is more than one page, as a 1-based page number over
                // pageCount + 1 pages.
                String pageNum = page + 1 + " / " + (pageCount + 1);
                canvas.drawText(pageNum,
                        getGlassBounds().right - labelPaint.measureText(pageNum) - 20,
                        getGlassBounds().bottom - 20,
                        labelPaint);
            }
        }
    }

    /**
     * Stops at the first page. Nothing is redrawn here, so the new page appears on the next
     * onDraw.
     */
    public void previousPage() {
        if (page > 0) {
            page--;
        }
    }

    /**
     * Stops at the last page index that setAirport computed.
     */
    public void nextPage() {
        if (page < pageCount) {
            page++;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has been laid out with a width.
        if (getWidth() == 0) {
            return;
        }
        // Stats are recomputed before either panel reads them.
        updateStats();
        drawRouteInfo(canvas);
        // Any other value of activeView draws only the left column.
        switch (activeView) {
            case 2: {
                drawCompass(canvas);
                break;
            }
            case 3: {
                drawFrequencies(canvas);
                break;
            }
        }
    }

    public void setActiveView(int activeView) {
        this.activeView = activeView;
    }

    public void setAirport(Airport airport) {
        this.airport = airport;
        page = 0;
        // Index of the last page: 1 to 4 frequencies give 0, 5 to 8 give 1, and 9 give 2. Math.max
        // turns the -1 from an empty list into 0.
        this.pageCount = Math.max(0, (int)Math.ceil(this.airport.getFrequencies().size() / 4f) - 1);
    }

}
