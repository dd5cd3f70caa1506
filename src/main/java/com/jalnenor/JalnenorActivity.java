/*
 * Runs the app as a single full-screen landscape activity. onCreate builds the shared
 * OrientationManager and AirportDatabase and takes a screen-dim wake lock. onStart builds a new
 * MainController, a SurfaceView it listens to and a GestureHandler, then shows that surface. The
 * wake lock is released in onStop, taken again in onStart, and released in onDestroy if it is
 * still held.
 */
package com.jalnenor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.jalnenor.airport.AirportDatabase;

public class JalnenorActivity extends Activity {

    private final String TAG = JalnenorActivity.class.getSimpleName();

    private OrientationManager locationTracker;
    private AirportDatabase airportRepository;

    private MainController surfaceCallback;
    private GestureHandler gestureHandler;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before any content is set, which happens later in
        // onStart.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // If getting the lock fails, the error is logged and the activity carries on. wakeLock may
        // then be null, and every later use checks for that.
        try {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
            wakeLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring wake lock", e);
        }

        // Both objects are created once per activity instance and handed to each MainController
        // that onStart builds.
        locationTracker = new OrientationManager(sensorManager, locationManager);
        airportRepository = new AirportDatabase(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        locationTracker = null;
        airportRepository = null;
        gestureHandler = null;
        // Releases the lock at the end of the activity's life, if it was acquired and onStop has
        // not released it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The screen need not stay on while the activity is in the background; onStart takes the
        // lock again.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Takes the lock again after onStop; a failure is only logged, as in onCreate.
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring wake lock", e);
        }
        // onStart runs again after every stop, so each return to the foreground builds a fresh
        // controller, surface and gesture handler, all sharing the same tracker and database.
        surfaceCallback = new MainController(this, locationTracker, airportRepository);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setKeepScreenOn(true);
        // The controller hears about the surface through the holder callback, and the gesture
        // handler is given both the surface and the controller.
        surfaceView.getHolder().addCallback(surfaceCallback);
        gestureHandler = new GestureHandler(this, surfaceView, surfaceCallback);
        setContentView(surfaceView);
    }

}
