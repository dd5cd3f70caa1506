/*
 * Exercises JalnenorActivity's lifecycle on the PhoneStandIn under Robolectric. One test checks
 * what setup gives: landscape, full screen, a held wake lock, mode 1 and a waiting-for-location
 * frame. It then checks that the wake lock follows stop, restart and finish. The other test checks
 * that finishing ends the render thread and unregisters every sensor and location listener.
 */
package com.jalnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JalnenorActivityTest {

    @Test
    public void startShowsCompassWaitingForLocationAndStopOrDestroyReleasesWakeLock() throws Exception {
        // start() takes the MainController from the SurfaceView that is the content view.
        PhoneStandIn phone = new PhoneStandIn().start();
        JalnenorActivity activity = phone.activity.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The most recently created wake lock is checked, so these assertions hold whether the
        // activity reuses one lock or creates one per start.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, phone.controller.getMode());
        // awaitFrame waits for two more posted frames, so the texts read next come from a frame
        // drawn after start.
        phone.awaitFrame();
        assertTrue(phone.screen.texts().contains("Waiting for location..."));
        phone.activity.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        phone.activity.restart().start().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        phone.finish();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void surfaceDestroyedStopsRenderThreadSensorsAndLocationUpdates() throws Exception {
        PhoneStandIn phone = new PhoneStandIn().start();
        // The Thread object is taken before finish, so the same thread can still be checked once
        // the controller has let it go.
        Thread renderThread = ReflectionHelpers.getField(phone.controller, "renderThread");
        assertTrue(renderThread.isAlive());
        assertFalse(shadowOf(phone.sensorManager).getListeners().isEmpty());
        assertFalse(shadowOf(phone.locationManager).getLocationUpdateListeners().isEmpty());

        phone.finish();
        // finish joins the render thread for at most 5 s, so a thread still alive here did not end
        // within that time.
        assertFalse(renderThread.isAlive());
        assertTrue(shadowOf(phone.sensorManager).getListeners().isEmpty());
        assertTrue(shadowOf(phone.locationManager).getLocationUpdateListeners().isEmpty());
    }
}
