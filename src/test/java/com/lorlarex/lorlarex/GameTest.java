/*
 * Round-trips the four SaveState.main_stat values through the shared preferences, where they are
 * kept as one comma-separated string under SAVE_STATE.
 */
package com.lorlarex.lorlarex;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Before
    public void preferences() {
        // Points the game at a preferences file of this test's own before each test.
        MainActivity.settings = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsDefaultTurnsSoundOn() {
        Game.SaveState.load_game_settings();
        // With nothing stored, loading gives sound 1 and zero for the rest.
        assertArrayEquals(new int[]{1, 0, 0, 0}, Game.SaveState.main_stat);
    }

    @Test
    public void settingsSaveAndLoadBack() {
        int[] stat = {0, 3, 0, 11};
        System.arraycopy(stat, 0, Game.SaveState.main_stat, 0, 4);
        Game.SaveState.save_game_settings();
        assertEquals("0,3,0,11", MainActivity.settings.getString("SAVE_STATE", null));
        // Filling with 7 first means the assertion passes only if loading overwrote every field.
        java.util.Arrays.fill(Game.SaveState.main_stat, 7);
        Game.SaveState.load_game_settings();
        assertArrayEquals(stat, Game.SaveState.main_stat);
    }

    @Test
    public void fewerStoredFieldsLeaveTheRest() {
        MainActivity.settings.edit().putString("SAVE_STATE", "0,5").commit();
        java.util.Arrays.fill(Game.SaveState.main_stat, 9);
        Game.SaveState.load_game_settings();
        // Only the two stored fields are read; the other two keep the 9s written before loading.
        assertArrayEquals(new int[]{0, 5, 9, 9}, Game.SaveState.main_stat);
    }
}
