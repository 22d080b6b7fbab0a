/*
 * Leaves level 1 with Back while a question is being asked, checks that everything started for the
 * level is cleared, then plays the level again from its first question.
 */
package com.lorlarex.lorlarex;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class LeaveLevelTest extends GameTestBase {
    @Test
    public void backStopsTheLevelAndItPlaysAgain() throws Exception {
        startToQuestion();
        // Back inside a level does not finish the activity; it returns to the menu.
        assertFalse(Play.back(controller.get()));
        waitFor("the main menu", 20000, () -> ScriptManager.script_mode == 1 && formUp(UI.menu_form));
        assertNull(Game.GameAPI.mans[0]);
        assertEquals(0, Clouds.col_clds);
        assertEquals(0, PicMan.col_aanms);
        assertFalse(Game.miscActionTask.runing());

        tap(MENU_X[0], MENU_Y);
        waitFor("the answers", 60000, () -> ScriptManager.ip == 35 && formUp(UI.game_form));
        // Replaying starts again at question 0.
        assertEquals(0, ScriptManager.tmp_int[1]);
    }
}
