/*
 * Starts the game from nothing and waits for the splash colour, then for the main menu, checking
 * its pixels and the labels of its four buttons.
 */
package com.lorlarex.lorlarex;

import android.graphics.Color;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class StartTest extends GameTestBase {
    @Test
    public void splashThenMainMenu() throws Exception {
        start();
        // The centre pixel takes this colour once the splash is drawn.
        waitFor("the splash", 5000, () -> pixel(400, 240) == 0xFF402080);
        waitFor("the main menu", 20000, () -> formUp(UI.menu_form));
        // the menu background above the panel, the panel's first button white
        waitFor("the menu drawn", 2000, () -> pixel(400, 100) == Game.fon_menu_spr.bmp.getPixel(400, 100)
                && pixel(30, 390) == Color.WHITE);
        // On a fresh start the level buttons have no score line.
        assertArrayEquals(new String[]{"УРОВЕНЬ 1"}, label(UI.menu_form, 0));
        assertArrayEquals(new String[]{"УРОВЕНЬ 2"}, label(UI.menu_form, 1));
        assertArrayEquals(new String[]{"УРОВЕНЬ 3"}, label(UI.menu_form, 2));
        assertArrayEquals(new String[]{"звук", "вкл"}, label(UI.menu_form, 3));
    }
}
