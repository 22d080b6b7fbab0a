package com.lorlarex.lorlarex;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launcher: does what the device does and nothing else. Starts MainActivity on a landscape
 * 800x480 screen, fires surfaceCreated, then follows the steps file named by -Dsteps, one step a
 * line: wait MS, tap X Y, back, pause, resume, shot FILE.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowScreen.class)
public class Play {
    private ActivityController<MainActivity> controller;

    @Test
    public void play() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowScreen.of(MainActivity.MSV).create(MainActivity.width, MainActivity.height);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            System.out.println("step: " + line.trim());
            if (!step(line.trim().split("\\s+"))) System.out.println("not a step, skipped: " + line.trim());
        }
    }

    private boolean step(String[] w) throws Exception {
        try {
            if (w[0].equals("wait") && w.length == 2) sleep(Integer.parseInt(w[1]));
            else if (w[0].equals("tap") && w.length == 3) tap(controller.get(), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            else if (w[0].equals("back") && w.length == 1) {
                // as Android does once the activity finishes: the game's onDestroy ends the process
                if (back(controller.get())) controller.pause().stop().destroy();
            } else if (w[0].equals("pause") && w.length == 1) controller.pause();
            else if (w[0].equals("resume") && w.length == 1) controller.resume();
            else if (w[0].equals("shot") && w.length == 2) ShadowScreen.of(MainActivity.MSV).save(w[1]);
            else return false;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void sleep(int ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
        }
    }

    /** A finger down and up at screen pixel x,y, as a touch screen gives them. */
    public static void tap(Activity activity, int x, int y) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The Back key pressed and released; returns whether the activity is finishing. */
    public static boolean back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing();
    }
}
