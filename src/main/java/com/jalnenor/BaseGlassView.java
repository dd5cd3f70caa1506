/*
 * Base class for the full-surface glass views. It loads fonts, icons and paints into static fields
 * shared by every subclass, then draws a stretched background image, the menu icon and a faint
 * translucent panel. MainController.layoutViews calls layoutGlass with the surface size after the
 * root layout. That call fixes the panel rectangle and the background scaling that onDraw and the
 * getters read. Subclasses such as MapView call super.onDraw and then draw their content inside
 * the panel.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class BaseGlassView extends View {

    /**
     * These fields are static, so all views and AirportEntry share one copy. Every constructor
     * call reloads them, so the most recently built view's resources are the ones in use.
     */
    protected static Typeface lightTypeface;
    protected static Typeface mediumTypeface;
    protected static Typeface condensedLightTypeface;
    protected static Typeface condensedTypeface;
    protected static Bitmap airportIcon;
    protected static Bitmap selectedAirportIcon;
    protected static Bitmap menuIcon;
    protected static Bitmap backIcon;
    /**
     * Set by MainController's constructor and read by the views and the gesture listeners.
     */
    protected static OrientationManager orientationManager;

    /**
     * Starts empty, so the panel getters return zeros until layoutGlass runs.
     */
    private static Rect glassBounds;
    private static Rect menuBounds;
    private static Rect backSourceRect;
    private static Rect backDestRect;

    private static Paint glassPaint;
    private static Paint backPaint;
    private static Paint menuPaint;
    private static TextPaint textPaint;

    public BaseGlassView(Context context) {
        this(context, null, 0);
    }

    public BaseGlassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseGlassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-medium.ttf");
        condensedLightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-condensed-light.ttf");
        condensedTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-condensed-regular.ttf");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bitmaps keep their stored pixel size instead of being scaled for screen density, so the
        // fixed pixel offsets used with them stay aligned.
        options.inScaled = false;
        airportIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_airport, options);
        selectedAirportIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_airport_selected, options);
        menuIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu, options);
        backIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.back, options);

        glassBounds = new Rect(0, 0, 0, 0);
        // The tap area runs from the origin to 40 px past the icon's size, and onDraw draws the
        // icon at (40, 40). A 48×48 icon gives an 88×88 area that covers it.
        menuBounds = new Rect(0, 0, menuIcon.getWidth() + 40, menuIcon.getHeight() + 40);

        glassPaint = new Paint();
        glassPaint.setColor(Color.BLACK);
        glassPaint.setAlpha(50);
        menuPaint = new Paint();
        menuPaint.setAlpha(150);
        backPaint = new Paint();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);
        textPaint.setTypeface(condensedLightTypeface);
    }

    public static void layoutGlass(int width, int height) {
        // The back image's full source is stretched over the whole surface when drawn.
        backSourceRect = new Rect(0, 0, backIcon.getWidth(), backIcon.getHeight());
        backDestRect = new Rect(0, 0, width, height);
        // The panel is 640 px wide and inset 40 px from the right and top edges. Its bottom is
        // fixed at 400 whatever the height. For example, width 1280 gives left 600, right 1240 and
        // height 360.
        glassBounds = new Rect(
                width - 640 - 40, 40,
                width - 40, 400);
    }

    public static int getGlassBottom() {
        return glassBounds.bottom;
    }

    public static Rect getGlassBounds() {
        return glassBounds;
    }

    public static int getGlassHeight() {
        return glassBounds.height();
    }

    public static int getGlassLeft() {
        return glassBounds.left;
    }

    public static int getGlassRight() {
        return glassBounds.right;
    }

    public static int getGlassTop() {
        return glassBounds.top;
    }

    public static int getGlassWidth() {
        return glassBounds.width();
    }

    public static Rect getMenuBounds() {
        return menuBounds;
    }

    public static OrientationManager getOrientationManager() {
        return orientationManager;
    }

    public static void setOrientationManager(OrientationManager orientationManager) {
        BaseGlassView.orientationManager = orientationManager;
    }

    /**
     * Centers the label in the panel with its baseline 15 px below center. A rounded box behind it
     * reaches 40 px past the text on each side, 55 px above the baseline and 40 px below it.
     */
    protected void drawLabel(Canvas canvas, String label) {
        float labelWidth = textPaint.measureText(label);
        int x0 = glassBounds.centerX() - (int) (labelWidth / 2);
        int y0 = glassBounds.centerY() + 15;
        // glassPaint is shared static state, so its alpha is raised to 100 for the box and then
        // restored; this keeps the panel in onDraw at its own alpha.
        int alpha = glassPaint.getAlpha();
        glassPaint.setAlpha(100);
        canvas.drawRoundRect(
                new RectF(x0 - 40, y0 - 40 - 15,
                        x0 + ((int) labelWidth) + 40, y0 + 40),
                30.0F, 30.0F, glassPaint);
        glassPaint.setAlpha(alpha);
        canvas.drawText(label, x0, y0, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width is zero before the view is laid out, and in that case nothing is drawn.
        if (getWidth() != 0) {
            // When the view width equals the width passed to layoutGlass, this rectangle matches
            // glassBounds, running from y 40 to 40 plus the panel height.
            int left = getWidth() - getGlassWidth() - 40;
            canvas.drawBitmap(backIcon, backSourceRect, backDestRect, backPaint);
            canvas.drawBitmap(menuIcon, 40, 40, menuPaint);
            canvas.drawRect(left, 40, left + getGlassWidth(),
                    getGlassHeight() + 40, glassPaint);
        }
    }
}
