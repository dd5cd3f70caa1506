/*
 * Background loop that draws a frame through MainController.drawFrame. It then waits out the
 * period from setFrameRate in sleeps of up to frameIntervalMillis, and stops waiting early when
 * requestRedraw is called.
 */
package com.jalnenor;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

class RenderThread extends Thread {

    final MainController owner;

    private boolean running = true;
    private long framePeriodMillis;
    private int framesPerCycle = 1;
    private volatile boolean redrawRequested = false;

    public RenderThread(MainController owner) {
        this.owner = owner;
    }

    private synchronized boolean isRunning() {
        return running;
    }

    public synchronized void stopRunning() {
        running = false;
    }

    public void setFrameRate(int framesPerSecond) {
        framesPerCycle = framesPerSecond;
        // The period is 33 ms times the argument: 15 gives 495 ms and 30 gives 990 ms, less the
        // draw time.
        framePeriodMillis = TimeUnit.SECONDS.toMillis(1) / 30 * framesPerCycle;
    }

    public void requestRedraw() {
        redrawRequested = true;
    }

    @Override
    public void run() {
        while (isRunning()) {
            long timeStart = SystemClock.elapsedRealtime();
            // Cleared before drawing, so a request made during drawFrame ends the wait that
            // follows.
            redrawRequested = false;
            owner.drawFrame();
            long elapsed = SystemClock.elapsedRealtime() - timeStart;
            long sleepTime = framePeriodMillis - elapsed;
            int frame = 0;
            // At most framesPerCycle sleeps; for example, a 495 ms period with a 15 ms draw sleeps
            // 15 times, the last for 18 ms.
            while (frame < framesPerCycle && sleepTime > 0 && !redrawRequested) {
                SystemClock.sleep(Math.min(MainController.frameIntervalMillis, sleepTime));
                sleepTime -= MainController.frameIntervalMillis;
                frame++;
            }
        }
    }

}
