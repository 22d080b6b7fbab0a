package com.lorlarex.lorlarex;

import android.graphics.Bitmap;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PlayLevelTest extends GameTestBase {
    @Test
    public void questionIsAskedAndAnswered() throws Exception {
        startToMenu();
        tap(MENU_X[0], MENU_Y);
        waitFor("the answers", 60000, () -> ScriptManager.ip == 35 && formUp(UI.game_form));
        int q = ScriptManager.tmp_int[2];
        assertEquals(Game.GameAPI.levels_quns[0][0], q);

        // the presenter walked in to its place and said the whole question
        Game.GamePerson man = Game.GameAPI.mans[0];
        assertSame(Game.GameAPI.man, man);
        assertEquals(MainActivity.width - man.width * Game.picman_scal * 1.1f, man.x1, 0.01f);
        assertEquals(man.cloud.col_s - 1, man.cloud.ip);
        // the question's background, between the cloud, the presenter and the panel
        Bitmap fon = Game.pics.getImages(new String[]{Game.GameAPI.ques_files[q]}, false)[0];
        assertEquals(fon.getPixel(400, 240), pixel(400, 240));
        // the right answer is where the shuffle says
        assertArrayEquals(Game.GameAPI.anrs[q][0], label(UI.game_form, ScriptManager.tmp_int[3]));

        tap(ANSWER_X[ScriptManager.tmp_int[3]], ANSWER_Y);
        waitFor("the next question", 30000, () -> ScriptManager.tmp_int[1] == 1);
        assertEquals(1, ScriptManager.tmp_int[4]);
    }
}
