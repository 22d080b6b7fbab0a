/*
 * Reads the SNDS.bin and IMG.bin packs from the assets and checks the offsets and sizes in a
 * pack's header, and that the two PackIMG modes, chosen by the constructor's third argument, give
 * the same images.
 */
package com.lorlarex.lorlarex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PackIMGTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void offsetsAndSizesComeFromTheHeader() throws Exception {
        String[] names = {"click0.mp3", "click1.mp3", "say.mp3", "none.mp3", null};
        // Gives one {offset, size} pair per name, in the order of the names.
        int[][] found = new PackIMG(assets, "SNDS.bin", false).get_offsets_and_sizes(names);
        int length;
        try (InputStream in = assets.open("SNDS.bin")) {
            // available() on an asset stream is taken as the whole length of the pack.
            length = in.available();
        }
        // the data starts right after the header, back to back, and the last entry runs to the end
        int header = 2 + 8 * 5 + "click0.mp3click1.mp3click2.oggshow_wind.mp3hide_wind.mp3wrong.mp3tada.mp3say.mp3".length();
        assertEquals(header, found[0][0]);
        // click1.mp3 starts right where click0.mp3 ends.
        assertEquals(found[1][0], found[0][0] + found[0][1]);
        // say.mp3 is the last name in the pack, so its data runs to the end of the file.
        assertEquals(length, found[2][0] + found[2][1]);
        // Both a name missing from the pack and a null name give {-1, -1}.
        assertArrayEquals(new int[]{-1, -1}, found[3]);
        assertArrayEquals(new int[]{-1, -1}, found[4]);
    }

    @Test
    public void imagesFromMemoryAndFromFileAgree() {
        String[] names = {"head.png", "none.png", "body.png", "head.png"};
        Bitmap[] memory = new PackIMG(assets, "IMG.bin", true).getImages(names, true);
        Bitmap[] file = new PackIMG(assets, "IMG.bin", false).getImages(names, true);
        for (Bitmap[] got : new Bitmap[][]{memory, file}) {
            assertNull(got[1]);
            // A name asked for twice gives the same Bitmap object, not a second copy.
            assertSame(got[0], got[3]);
            assertTrue(got[0].isMutable());
        }
        assertTrue(memory[0].sameAs(file[0]));
        assertTrue(memory[2].sameAs(file[2]));
        // body.png is 30 pixels wide in the pack.
        assertEquals(30, memory[2].getWidth());
    }
}
