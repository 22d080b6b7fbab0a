package com.lorlarex.lorlarex;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Starts the game on the screen stand-in, as the launcher does, and waits on it. Each test class
 * runs in a JVM of its own (surefire), as the game keeps its state in statics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowScreen.class)
public abstract class GameTestBase {
    // tap points on 800x480, as in the README
    static final int MENU_Y = 420, ANSWER_Y = 424;
    static final int[] MENU_X = {107, 302, 497, 692}, ANSWER_X = {103, 301, 499, 697};

    ActivityController<MainActivity> controller;
    ShadowScreen.Screen screen;

    /** The activity and the game's data, without a surface, so nothing runs on its own. */
    void init() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().Init();
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = ShadowScreen.of(MainActivity.MSV);
        screen.create(MainActivity.width, MainActivity.height);
    }

    void startToMenu() throws InterruptedException {
        start();
        waitFor("the main menu", 20000, () -> formUp(UI.menu_form));
    }

    /** On to level 1 and its first question being said. */
    void startToQuestion() throws InterruptedException {
        startToMenu();
        tap(MENU_X[0], MENU_Y);
        waitFor("the question", 30000, () -> ScriptManager.ip == 30 && Clouds.col_clds > 0);
    }

    @After
    public void stopDrawing() {
        if (screen != null) screen.destroy();
    }

    static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** The form is up and takes touches. */
    static boolean formUp(UIForm form) {
        return form != null && form.runing() && UI.bmp_state == 2;
    }

    static String[] label(UIForm form, int i) {
        return ((UIForm.UIButton) form.views[i]).getText();
    }

    void tap(int x, int y) {
        Play.tap(controller.get(), x, y);
    }

    int pixel(int x, int y) {
        return screen.snapshot().getPixel(x, y);
    }
}
