/*
 * Checks the character data loaded by init(): people, garbs and things, weighted random picks,
 * darker colours, walk animations, arm frames of held things, and figures with missing parts.
 * Tests that change shared data, such as a thing's parameters or a garb's tails, put it back in
 * finally, because init() does not reload it between tests.
 */
package com.lorlarex.lorlarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PicManTest extends GameTestBase {
    @Before
    public void game() {
        init();
    }

    /**
     * Person 1 in a random garb, holding no things.
     */
    private static Game.GamePerson presenter() {
        PicMan.Person person = PicMan.pers[1];
        return new Game.GamePerson(person, person.RandomGarb(), null, null);
    }

    @Test
    public void dataLoads() {
        // Index 77 is the last of the 78 people.
        assertEquals(78, PicMan.col_pers);
        assertNotNull(PicMan.pers[77]);
        assertNotNull(PicMan.garbs[42]);
        assertNotNull(PicMan.things[192]);
        assertEquals("WALK2", PicMan.walk_anim[1].name);
        assertEquals("WALK+HANDS", PicMan.walk_anim[2].name);
    }

    @Test
    public void personIsBuiltAndDrawn() {
        Game.GamePerson man = presenter();
        Game.GameAPI.mans[0] = man;
        man.set_position(100, 300);
        // The game-loop mode lets DrawScene draw the scene with mans[0] in it.
        ScriptManager.script_mode = ScriptManager.SCM_GAME_LOOP;
        Bitmap screen = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);
        Game.DrawScene(new Canvas(screen));
        // garb 26 dresses the torso red and the legs blue, the skin from the person
        int torso = 0, legs = 0, skin = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                int c = screen.getPixel(x, y);
                if (c == Color.rgb(0xC8, 0x28, 0x28)) torso++;
                if (c == Color.rgb(0x3C, 0x3C, 0xA0)) legs++;
                if (c == Color.rgb(0xF0, 0xBE, 0x96)) skin++;
            }
        }
        assertTrue(torso > 0 && legs > 0 && skin > 0);
        // mans[0] is static, so it is cleared for the tests that follow.
        Game.GameAPI.mans[0] = null;
    }

    @Test
    public void weightsAndDarkerColours() {
        // Only index 1 has a weight above zero, so each of the 50 draws must give 1.
        for (int i = 0; i < 50; i++) assertEquals(1, PicMan.rnd2(new int[]{0, 3, 0}, 3));
        // Each channel goes down by 30 and stops at 0: 100 to 70, 20 to 0, 200 to 170.
        assertEquals(Color.rgb(70, 0, 170), PicMan.GetDarkerColor(Color.rgb(100, 20, 200), 30));
    }

    @Test
    public void animationPlaysItsFramesAndRestoresTheDefaults() {
        Game.GamePerson man = presenter();
        // walk_anim[1] plays its four frames once on part 0.
        PicMan.ActiveAnimation walk = (PicMan.ActiveAnimation) Game.GameAPI.SetAnimation(man, PicMan.walk_anim[1], 1, true);
        int[] frames = new int[4], dys = new int[4];
        for (int i = 0; i < 4; i++) {
            walk.run.run();
            frames[i] = man.picman.kadrs[0];
            dys[i] = man.picman.anim_dy[0];
        }
        // Each run of the task takes the next frame: frames 1, 0, 2, 0 with a lift of 0, -2, 0,
        // -2.
        assertArrayEquals(new int[]{1, 0, 2, 0}, frames);
        assertArrayEquals(new int[]{0, -2, 0, -2}, dys);
        // The fifth run ends the animation and puts back frame 0 and lift 0.
        walk.run.run();
        assertFalse(walk.runing());
        assertEquals(0, man.picman.kadrs[0]);
        assertEquals(0, man.picman.anim_dy[0]);
        // The ended animation no longer counts as active.
        assertEquals(0, PicMan.col_aanms);
    }

    @Test
    public void heldThingSetsItsArmFrame() {
        // garb 41 and thing 192 are question 30's too, so the data is put back for the other tests
        byte[] pars = PicMan.things[192].pars[0];
        byte frame = pars[4];
        // Sets the thing's arm-frame byte to 3; the finally block puts the old value back.
        pars[4] = 3;
        try {
            Game.GamePerson man = new Game.GamePerson(PicMan.pers[74], PicMan.garbs[41], new PicMan.ObjThing(PicMan.things[192]), null);
            assertEquals(3, man.picman.getDefKadr(3));
            // The arm that holds nothing keeps frame 1.
            assertEquals(1, man.picman.getDefKadr(5));
        } finally {
            pars[4] = frame;
        }
    }

    @Test
    public void figuresWithoutArm3OrAHeadAreBuilt() {
        // garb 41 without arm 3 and palm 4, so arm 5 and palm 6 stand alone
        PicMan.Garb garb = PicMan.garbs[41];
        PicMan.BodyTail arm = garb.tails6[2], palm = garb.tails6[3];
        garb.tails6[2] = null;
        garb.tails6[3] = null;
        try {
            Game.GamePerson man = new Game.GamePerson(PicMan.pers[1], garb, null, null);
            // With arm 3 gone, only one hand is counted.
            assertEquals(1, man.picman.col_hands);
            // a saved figure with no person parts: the head, eyes, mouth and hair are all empty
            String[] parts = man.picman.toString().split(";");
            // Fields 7 to 10 of the saved string are the head, eyes, mouth and hair; "0,0,-1"
            // marks each of them as empty.
            for (int i = 7; i < 11; i++) parts[i] = "0,0,-1";
            // The string constructor builds a figure from these parts, and it comes out male.
            assertEquals(1, new PicMan(String.join(";", parts), null, null).male);
        } finally {
            garb.tails6[2] = arm;
            garb.tails6[3] = palm;
        }
    }

    @Test
    public void chaptersThingOutlivesItsPerson() {
        Game.Chapter chapter = Game.GameAPI.ques_chapters[30];
        // Frees a person that holds chapter 30's things, then builds another from the same
        // chapter.
        new Game.GamePerson(chapter.pers, chapter.garb, chapter.ot0, chapter.ot1).free();
        Game.GamePerson again = new Game.GamePerson(chapter.pers, chapter.garb, chapter.ot0, chapter.ot1);
        // The new person gets the chapter's own thing object, and its bitmap was not recycled when
        // the first person was freed.
        assertSame(chapter.ot0, again.picman.getThing(0));
        assertFalse(chapter.ot0.getBmp().isRecycled());
    }
}
