/*
 * Tests the menu labels, the grid of answer buttons, text and image views drawn without images,
 * and the panel sliding in and out. Each test starts from a fresh init().
 */
package com.lorlarex.lorlarex;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UITest extends GameTestBase {
    @Before
    public void game() {
        init();
    }

    @Test
    public void menuLabelsShowScoresAndSound() {
        // Sound off, level 1 unplayed, 5 right answers on level 2, and every question of level 3
        // answered right.
        int[] stat = {0, 0, 5, Game.GameAPI.levels_quns[2].length};
        System.arraycopy(stat, 0, Game.SaveState.main_stat, 0, 4);
        UI.prepare_main_menu();
        assertArrayEquals(new String[]{"УРОВЕНЬ 1"}, label(UI.menu_form, 0));
        // A partial score shows as "5 из 12", where 12 is level 2's question count.
        assertArrayEquals(new String[]{"УРОВЕНЬ 2", "5 из 12"}, label(UI.menu_form, 1));
        // A score equal to the level's question count shows "завершен" instead of a count.
        assertArrayEquals(new String[]{"УРОВЕНЬ 3", "завершен"}, label(UI.menu_form, 2));
        assertArrayEquals(new String[]{"звук", "выкл"}, label(UI.menu_form, 3));
        // Changes only the sound button's label to match the new setting.
        UI.set_sound_btn(true);
        assertArrayEquals(new String[]{"звук", "вкл"}, label(UI.menu_form, 3));
    }

    @Test
    public void buttonsFillTheGridRowByRow() {
        // Clears the game form before it is filled.
        UI.GF_reset();
        String[][] texts = {{"a"}, null, {"c"}, {"d"}};
        // 800 wide, margin 10, 3 columns: buttons 253 wide and 126 high, 2 rows
        assertEquals(2 * 126 + 3 * 10, UI.GF_generate_btns(0, 0.5f, 3, texts, null, null, 0, 10, 200));
        UIForm.UIView d = UI.game_form.views[3];
        // A null text entry still takes its place in the grid, so button 3 starts the second row
        // at the left margin.
        assertEquals(10, d.x1);
        assertEquals(10 + 126 + 10, d.y1);
        assertEquals(10 + 2 * (253 + 10), UI.game_form.views[2].x1);
        // The button with null text is hidden.
        assertFalse(UI.game_form.views[1].visible);
    }

    @Test
    public void viewsWithoutTextOrImageAreTypedInAndDrawn() {
        // This test passes as long as nothing throws while typing into the views, setting their
        // text or redrawing the form.
        UIForm form = new UIForm(0, 0, 0, 200, 100);
        form.setBmp(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        UIForm.UIEdit edit = new UIForm.UIEdit(0, 0, 100, 50);
        // Clears the edit before typing, so its text is only "ab".
        edit.del();
        edit.add("ab");
        assertArrayEquals(new String[]{"ab"}, edit.getText());
        UIForm.UILabel label = new UIForm.UILabel(0, 50, 100, 50);
        label.text_shodow = true;
        label.setText(new String[]{"a", null});
        form.addView(edit);
        form.addView(label);
        form.addView(new UIForm.UIImage(100, 0, 100, 100));
        form.Redraw();
    }

    @Test
    public void panelSlidesToItsEndAndOffTheScreen() {
        // The panel starts just below the screen and moves up to y 369.
        UI.bmp_y = MainActivity.height + 1;
        UI.bmp_end_y = 369;
        UI.bmp_state = 1;
        int steps = 0;
        while (!UI.iterMoveForm()) steps++;
        assertTrue(steps < 100);
        // The panel stops within one smallest step of its end, at the end or above it by less than
        // bmp_min_dy.
        assertTrue(UI.bmp_y <= UI.bmp_end_y && UI.bmp_y > UI.bmp_end_y - UI.bmp_min_dy);

        // Moving down past the bottom edge sets bmp_state back to 0.
        UI.bmp_end_y = MainActivity.height + 55;
        UI.bmp_state = 3;
        while (!UI.iterMoveForm()) steps++;
        assertEquals(0, UI.bmp_state);
        assertTrue(UI.bmp_y > MainActivity.height);
    }
}
