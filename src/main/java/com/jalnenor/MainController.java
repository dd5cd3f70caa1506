/*
 * Owns the inflated root layout holding the map, compass and airport views, and renders it into a
 * SurfaceHolder. surfaceCreated registers the navigation listener, starts orientation updates,
 * loads airports near any known location and starts a RenderThread. surfaceChanged sizes and lays
 * out the views, and the thread then calls drawFrame repeatedly. The show methods switch the
 * visible view, record the mode and set the thread's frame rate. surfaceDestroyed stops the thread
 * and the updates.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnenor.airport.AirportDatabase;
import com.jalnenor.airport.NearbyAirport;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainController implements SurfaceHolder.Callback {

    private static final String TAG = MainController.class.getSimpleName();
    /**
     * 1000 / 30 is 33 ms in integer division; RenderThread sleeps in slices of this length.
     */
    static final long frameIntervalMillis = TimeUnit.SECONDS.toMillis(1) / 30;

    private final FrameLayout rootView;
    private final OrientationManager orientationManager;
    final AirportDatabase airportFinder;

    boolean tilted;
    boolean poorAccuracy;

    private SurfaceHolder surfaceHolder;
    private RenderThread renderThread;
    /**
     * A single instance, so surfaceDestroyed removes the same listener that surfaceCreated added.
     */
    private final NavigationListener navigationListener = new ControllerNavigationListener(this);

    private final MapView mapView;
    final CompassView compassView;
    private final AirportView airportView;

    /**
     * 0 is map, 1 compass, 2 airport info and 3 airport route, as set by the show methods.
     */
    private int mode;
    private int width;
    private int height;

    public MainController(Context context,
                          OrientationManager orientationManager,
                          AirportDatabase airportFinder) {
        // Inflated with no parent and never attached to a window, so layoutViews measures and lays
        // it out by hand and drawFrame draws it. The will-not-draw flag is cleared so the layout's
        // own drawing is not skipped.
        this.rootView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.main, null);
        this.rootView.setWillNotDraw(false);
        this.mapView = rootView.findViewById(R.id.map);
        this.compassView = rootView.findViewById(R.id.compass);
        this.airportView = rootView.findViewById(R.id.airport);
        this.orientationManager = orientationManager;
        this.airportFinder = airportFinder;
        // Static, so the glass views and gesture listeners reach this manager.
        BaseGlassView.setOrientationManager(orientationManager);
    }

    private void layoutViews() {
        // EXACTLY specs force the root to the surface size, and layoutGlass then derives the panel
        // from the same size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        rootView.measure(widthSpec, heightSpec);
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        BaseGlassView.layoutGlass(width, height);
        if (orientationManager.hasLocation()) {
            orientationManager.getLocation();
        }
        compassView.markPlacesChanged();
    }

    /**
     * Synchronized so only one frame is drawn at a time, and the show methods do not change the
     * views while a frame is drawn. lockCanvas can throw or return null while the surface is going
     * away, and unlock is attempted only for a canvas that was actually locked.
     */
    final synchronized void drawFrame() {
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas();
        } catch (RuntimeException e) {
            Log.d(TAG, "lockCanvas failed", e);
        }
        if (canvas != null) {
            rootView.draw(canvas);
            try {
                surfaceHolder.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                Log.d(TAG, "unlockCanvasAndPost failed", e);
            }
        }
    }

    /**
     * The compass is told accuracy is good only when neither poorAccuracy nor tilted is set.
     */
    final void updateAccuracy() {
        compassView.setAccuracy(!poorAccuracy && !tilted);
    }

    public int getMode() {
        return mode;
    }

    public AirportView getAirportView() {
        return airportView;
    }

    public synchronized void showMapView() {
        compassView.setVisibility(View.INVISIBLE);
        airportView.setVisibility(View.INVISIBLE);
        mapView.setVisibility(View.VISIBLE);
        // A rate of 15 gives RenderThread a 495 ms period.
        mode = 0;
        if (renderThread != null) {
            renderThread.setFrameRate(15);
            renderThread.requestRedraw();
        }
    }

    public synchronized void showCompassView() {
        mapView.setVisibility(View.INVISIBLE);
        airportView.setVisibility(View.INVISIBLE);
        compassView.setVisibility(View.VISIBLE);
        // A rate of 1 gives the shortest period of the four modes, 33 ms.
        mode = 1;
        if (renderThread != null) {
            renderThread.setFrameRate(1);
            renderThread.requestRedraw();
        }
    }

    public synchronized void showAirportInfo() {
        NearbyAirport airport = compassView.getSelectedAirport();
        // Without a selected airport nothing changes, including the mode.
        if (airport != null) {
            airportView.setAirport(airport.getAirport());
            mapView.setVisibility(View.INVISIBLE);
            compassView.setVisibility(View.INVISIBLE);
            airportView.setVisibility(View.VISIBLE);
            airportView.setActiveView(2);
            mode = 2;
            if (renderThread != null) {
                renderThread.setFrameRate(15);
                renderThread.requestRedraw();
            }
        }
    }

    public synchronized void showAirportRoute() {
        NearbyAirport airport = compassView.getSelectedAirport();
        if (airport != null) {
            airportView.setAirport(airport.getAirport());
            // Unlike showAirportInfo, this leaves the map view's visibility as it is; a rate of 30
            // gives a 990 ms period.
            compassView.setVisibility(View.INVISIBLE);
            airportView.setVisibility(View.VISIBLE);
            airportView.setActiveView(3);
            mode = 3;
            if (renderThread != null) {
                renderThread.setFrameRate(30);
                renderThread.requestRedraw();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Stored first because layoutViews reads these fields.
        this.width = width;
        this.height = height;
        layoutViews();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        orientationManager.addListener(navigationListener);
        orientationManager.start();
        // Nearby airports are loaded only here, within 20.0 in findNearby's units, and only when a
        // location is already known.
        if (orientationManager.hasLocation()) {
            Location loc = orientationManager.getLocation();
            List<NearbyAirport> places = airportFinder.findNearby(loc.getLatitude(), loc.getLongitude(), 20.0);
            compassView.setNearbyPlaces(places);
        }
        // A new thread is made for each surface. showCompassView runs after it exists so its frame
        // rate and redraw request reach this thread.
        renderThread = new RenderThread(this);
        renderThread.start();
        showCompassView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only clears the running flag; the loop ends after its current draw and sleep.
        renderThread.stopRunning();
        orientationManager.removeListener(navigationListener);
        orientationManager.stop();
    }

}
