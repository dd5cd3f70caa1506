/*
 * Robolectric shadows play the phone here, so sensor, location and touch input reach the app only
 * when a method below sends it and the main looper is idled, unlike a device, where input arrives
 * by itself.
 */
package com.jalnenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's display, sensors, GPS and touch screen, with Robolectric as the host.
 * It starts JalnenorActivity, plays a 1280 x 720 surface on a Bitmap, and turns typed lines from
 * standard input into sensor, location and touch events, one printed line each:
 * <pre>
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.jalnenor.PhoneStandIn &lt; docs/session.txt
 * </pre>
 * The tests use it as their phone too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStandIn {

    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    /**
     * The display: lockCanvas waits for the next vsync, about 16 ms, and draws on a back buffer
     * that unlockCanvasAndPost shows. Once the surface is destroyed lockCanvas returns null.
     */
    static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        private Bitmap back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        private Bitmap shown = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        private List<String> drawing = new ArrayList<>();
        private List<String> shownTexts = new ArrayList<>();
        volatile boolean valid = true;
        volatile int frames;

        @Override
        public Canvas lockCanvas() {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!valid) {
                return null;
            }
            drawing = new ArrayList<>();
            final List<String> texts = drawing;
            return new Canvas(back) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap posted = back;
            back = shown;
            shown = posted;
            shownTexts = drawing;
            frames++;
        }

        /**
         * The texts of the latest frame.
         */
        synchronized List<String> texts() {
            return shownTexts;
        }

        synchronized void save(String file) throws IOException {
            new File(file).getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                shown.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    ActivityController<JalnenorActivity> activity;
    SurfaceView surfaceView;
    MainController controller;
    Screen screen;
    SensorManager sensorManager;
    LocationManager locationManager;
    Sensor rotationSensor;
    Sensor magneticSensor;

    /**
     * Starts the activity with the phone's sensors in place, and creates its surface.
     */
    PhoneStandIn start() {
        activity = Robolectric.buildActivity(JalnenorActivity.class).setup();
        Context context = activity.get();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        magneticSensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(rotationSensor);
        shadowOf(sensorManager).addSensor(magneticSensor);
        createSurface();
        return this;
    }

    private void createSurface() {
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        surfaceView = (SurfaceView) content.getChildAt(0);
        controller = (MainController) shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().iterator().next();
        screen = new Screen();
        controller.surfaceCreated(screen);
        controller.surfaceChanged(screen, 0, WIDTH, HEIGHT);
        idle();
    }

    /**
     * The surface goes: the app is told, and the device waits for the app's render thread.
     */
    void destroySurface() throws InterruptedException {
        Thread renderThread = ReflectionHelpers.getField(controller, "renderThread");
        // Here the surface stops giving canvases before surfaceDestroyed is called, whereas
        // Android keeps the surface usable until that callback returns.
        screen.valid = false;
        controller.surfaceDestroyed(screen);
        renderThread.join(5000);
    }

    /**
     * Ends the session: the surface goes, a running flight simulation is stopped for the next
     * session, and the activity is destroyed.
     */
    void finish() throws InterruptedException {
        destroySurface();
        OrientationManager orientationManager = BaseGlassView.getOrientationManager();
        Thread flightSim = ReflectionHelpers.getField(orientationManager, "flightSim");
        if (flightSim != null) {
            orientationManager.stopFlightSim();
            flightSim.join(5000);
        }
        activity.pause().stop().destroy();
    }

    void restart() throws InterruptedException {
        destroySurface();
        activity.pause().stop();
        activity.restart().start().resume();
        createSurface();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app has drawn a whole frame after this call.
     */
    void awaitFrame() throws InterruptedException {
        int target = screen.frames + 2;
        long end = System.currentTimeMillis() + 5000;
        while (screen.frames < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /**
     * A GPS fix, 3 s after the last one: the app asks for no more than one fix in 3 s.
     */
    void fix(double lat, double lon, float speedMs, float bearing) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speedMs);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    void knownFix(double lat, double lon, int minutesAgo) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis() - Duration.ofMinutes(minutesAgo).toMillis());
        // Only the provider, position and time are set; a fix from a real passive provider also
        // carries an accuracy and an elapsed-realtime stamp.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
    }

    void rotation(float x, float y, float z) {
        // Only x, y and z are sent, whereas a real rotation vector sensor also reports the scalar
        // part and a heading accuracy; getRotationMatrixFromVector derives the scalar part when it
        // is absent.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotationSensor)
                .setValues(new float[]{x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    void accuracy(int accuracy) {
        // Every registered listener is told, whatever sensor it registered for, whereas Android
        // reports accuracy only to the listeners of that sensor.
        for (SensorEventListener listener : shadowOf(sensorManager).getListeners()) {
            listener.onAccuracyChanged(magneticSensor, accuracy);
        }
    }

    /**
     * A fling of 300 px in 100 ms from the middle of the screen.
     */
    void fling(int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = WIDTH / 2f - dx / 2f;
        float y = HEIGHT / 2f - dy / 2f;
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f);
        touch(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle();
    }

    void tap(float x, float y, int taps) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            touch(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, x, y);
            touch(t + 100 * i, t + 100 * i + 50, MotionEvent.ACTION_UP, x, y);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private void touch(long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        surfaceView.dispatchTouchEvent(event);
        event.recycle();
    }

    static PopupMenu shownMenu() {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu != null && shadowOf(menu).isShowing() ? menu : null;
    }

    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Clicks a menu item as the user would; a disabled one does nothing.
     */
    boolean clickMenu(String title) {
        PopupMenu menu = shownMenu();
        for (int i = 0; menu != null && i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(title) && item.isEnabled()) {
                menu.dismiss();
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhoneStandIn.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        start();
        System.out.println("started JalnenorActivity on a " + WIDTH + " x " + HEIGHT + " surface");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                String[] words = line.split("\\s+");
                System.out.println(play(words[0], words));
            } catch (RuntimeException e) {
                System.out.println("skipped \"" + line + "\": " + e);
            }
        }
        finish();
        System.out.println("surface destroyed, activity destroyed");
    }

    private String play(String command, String[] a) throws Exception {
        switch (command + " " + a.length) {
            case "fix 5":
                fix(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4]));
                return "GPS fix at " + a[1] + ", " + a[2] + ", " + a[3] + " m/s, bearing " + a[4];
            case "known 4":
                knownFix(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Integer.parseInt(a[3]));
                return "passive provider's last fix set at " + a[1] + ", " + a[2] + ", " + a[3] + " minutes ago";
            case "rotation 4":
                rotation(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                return "rotation vector " + a[1] + " " + a[2] + " " + a[3] + " sent";
            case "accuracy 2":
                accuracy(Integer.parseInt(a[1]));
                return "magnetometer accuracy " + a[1] + " reported";
            case "fling 2":
                int direction = List.of("left", "right", "up", "down").indexOf(a[1]);
                if (direction < 0) {
                    return "skipped: fling takes left, right, up or down";
                }
                int distance = direction % 2 == 0 ? -300 : 300;
                fling(direction < 2 ? distance : 0, direction < 2 ? 0 : distance);
                return "fling " + a[1] + ": 300 px in 100 ms";
            case "tap 3":
            case "doubletap 3":
                tap(Float.parseFloat(a[1]), Float.parseFloat(a[2]), command.equals("tap") ? 1 : 2);
                return command + " at " + a[1] + ", " + a[2];
            case "menu 1":
                PopupMenu menu = shownMenu();
                if (menu == null) {
                    return "no menu is showing";
                }
                StringBuilder items = new StringBuilder("menu:");
                for (int i = 0; i < menu.getMenu().size(); i++) {
                    MenuItem item = menu.getMenu().getItem(i);
                    items.append(" [").append(item.getTitle()).append(item.isEnabled() ? "]" : " (disabled)]");
                }
                return items.toString();
            case "dialog 1":
                AlertDialog dialog = shownDialog();
                return dialog == null ? "no dialog is showing" : "dialog: " + shadowOf(dialog).getMessage();
            case "ok 1":
                if (shownDialog() == null) {
                    return "no dialog is showing";
                }
                shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                return "pressed OK";
            case "restart 1":
                restart();
                return "left the app and came back: surface destroyed, activity stopped, started, surface created";
            case "wait 2":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(a[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                return "waited " + a[1] + " s";
            case "screen 2":
                awaitFrame();
                screen.save(a[1]);
                return "saved " + a[1];
        }
        if (command.equals("menu")) {
            String title = String.join(" ", List.of(a).subList(1, a.length));
            return clickMenu(title) ? "clicked " + title : "no enabled item \"" + title + "\" in a showing menu";
        }
        return "skipped \"" + String.join(" ", a) + "\": unknown command or wrong number of values";
    }
}
