/*
 * Checks how Clouds.Cloud.SetPars turns text into characters, rows and clouds, and how the static
 * cloud pool hands out, frees and packs its slots. The pool test sets Clouds.col_clds to 0 before
 * and after, so the pool is empty for whatever runs next.
 */
package com.lorlarex.lorlarex;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CloudsTest extends GameTestBase {
    private Clouds.Cloud cloud;

    @Before
    public void game() {
        init();
        cloud = new Clouds.Cloud();
    }

    /**
     * Reads the private chrs array of the cloud made in game() through reflection.
     */
    private char[] chars() throws Exception {
        Field chrs = Clouds.Cloud.class.getDeclaredField("chrs");
        chrs.setAccessible(true);
        return (char[]) chrs.get(cloud);
    }

    @Test
    public void codesBreakLinesCloudsAndPause() throws Exception {
        // Each two-character code becomes one control character, so six characters give col_s 5;
        // rows count from 1, the break gets row 0 and the text after it row 2.
        cloud.SetPars(null, "ab#ncd", -1, false);
        assertEquals(5, cloud.col_s);
        assertEquals('\2', chars()[2]);
        assertArrayEquals(new int[]{1, 1, 0, 2, 2}, cloud.coords_y);

        // With '\1' at index 2, the rows start over: col_rows has two entries and index 3 is back
        // in row 1.
        cloud.SetPars(null, "ab#ccd", -1, false);
        assertEquals('\1', chars()[2]);
        assertArrayEquals(new int[]{1, 1}, cloud.col_rows);
        assertEquals(1, cloud.coords_y[3]);

        cloud.SetPars(null, "ab#pcd", -1, false);
        assertEquals('\3', chars()[2]);
        assertArrayEquals(new int[]{1, 1, 0, 1, 1}, cloud.coords_y);
    }

    @Test
    public void longLinesWrapAtTheLastSpace() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each word is five letters and a space, so word k has its letters at 6k to 6k+4 and its
        // space at 6k+5.
        for (int i = 0; i < 30; i++) text.append("слово ");
        cloud.SetPars(null, text.toString().trim(), -1, false);
        char[] chrs = chars();
        int breaks = 0;
        for (int i = 0; i < cloud.col_s; i++) {
            if (chrs[i] == '\2') {
                breaks++;
                // a break stands where a space stood, between whole words
                assertEquals(5, i % 6);
            } else if (chrs[i] != ' ') {
                // Each letter has the row of its word's first letter, so no word is split across
                // rows.
                assertEquals(cloud.coords_y[i - i % 6], cloud.coords_y[i]);
            }
        }
        assertTrue(breaks > 0);
        // Rows count from 1, so the last character's row is one more than the number of breaks.
        assertEquals(breaks + 1, cloud.coords_y[cloud.col_s - 1]);
    }

    @Test
    public void freedCloudsKeepThePoolPacked() {
        Clouds.col_clds = 0;
        Clouds.Cloud a = Clouds.getFreeCloud(), b = Clouds.getFreeCloud(), c = Clouds.getFreeCloud();
        // Freeing a moves the last cloud, c, into slot 0, keeping the used slots at the front; a
        // is kept in slot 2 and handed out next.
        Clouds.freeCloud(a);
        assertEquals(2, Clouds.col_clds);
        assertSame(c, Clouds.clds[0]);
        assertSame(b, Clouds.clds[1]);
        assertSame(a, Clouds.getFreeCloud());
        try {
            Clouds.freeCloud(cloud);
            fail("a cloud from outside the pool freed");
        } catch (NullPointerException expected) {
        }
        Clouds.col_clds = 0;
    }
}
