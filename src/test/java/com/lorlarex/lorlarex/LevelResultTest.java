/*
 * Plays all of level 1, answering only the first question right, and checks the score that is
 * saved and shown on the menu.
 */
package com.lorlarex.lorlarex;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LevelResultTest extends GameTestBase {
    @Test
    public void scoreIsSavedAndShownAfterTheLastQuestion() throws Exception {
        startToMenu();
        tap(MENU_X[0], MENU_Y);
        int questions = Game.GameAPI.levels_quns[0].length;
        for (int n = 0; n < questions; n++) {
            final int question = n;
            waitFor("the answers to question " + n, 60000,
                    () -> ScriptManager.tmp_int[1] == question && ScriptManager.ip == 35 && formUp(UI.game_form));
            // only the first question is answered right
            int right = ScriptManager.tmp_int[3];
            // A wrong answer is the slot after the right one, wrapping: if the right answer is in
            // slot 3, the tap goes to slot 0.
            tap(ANSWER_X[n == 0 ? right : (right + 1) % 4], ANSWER_Y);
        }
        waitFor("the main menu", 60000, () -> ScriptManager.script_mode == 1 && formUp(UI.menu_form));
        assertEquals(1, Game.SaveState.main_stat[1]);
        // Sound still on, level 1 scored 1, levels 2 and 3 untouched.
        assertEquals("1,1,0,0", MainActivity.settings.getString("SAVE_STATE", null));
        assertArrayEquals(new String[]{"УРОВЕНЬ 1", "1 из " + questions}, label(UI.menu_form, 0));
    }
}
