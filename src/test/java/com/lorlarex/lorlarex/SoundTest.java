package com.lorlarex.lorlarex;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SoundTest extends GameTestBase {
    @Test
    public void settingReadAtStartFlippedAndSaved() throws Exception {
        // an earlier run turned the sound off (Activity.getPreferences keeps them under the class name)
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("SAVE_STATE", "0,2,0,0").commit();
        startToMenu();
        assertArrayEquals(new String[]{"звук", "выкл"}, label(UI.menu_form, 3));
        assertEquals(0xFF888888, ((UIForm.UIButton) UI.menu_form.views[3]).enabl_text_color);
        // nothing was played while off, not even the panel sliding up
        assertEquals(0, Game.last_stream_id);

        tap(MENU_X[3], MENU_Y);
        // the button's click is the last thing it does, now with the sound on
        waitFor("the click played", 5000, () -> Game.last_stream_id > 0);
        assertArrayEquals(new String[]{"звук", "вкл"}, label(UI.menu_form, 3));
        assertEquals(0xFF000000, ((UIForm.UIButton) UI.menu_form.views[3]).enabl_text_color);
        assertEquals("1,2,0,0", MainActivity.settings.getString("SAVE_STATE", null));
    }
}
