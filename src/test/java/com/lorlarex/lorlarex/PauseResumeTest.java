/*
 * Pauses the activity while the presenter's cloud is printing the question, checks that neither
 * the printed position nor the screen changes, then resumes and waits for printing to go on.
 */
package com.lorlarex.lorlarex;

import android.graphics.Bitmap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseResumeTest extends GameTestBase {
    @Test
    public void pauseHoldsTheGameUntilResume() throws Exception {
        startToQuestion();
        Clouds.Cloud cloud = Game.GameAPI.mans[0].cloud;
        controller.pause();
        // Gives a frame already being drawn time to finish before the screen is sampled.
        Thread.sleep(300);
        int printed = cloud.ip;
        Bitmap shown = screen.snapshot();
        Thread.sleep(1000);
        // cloud.ip is unchanged after another second, so no characters were printed while paused.
        assertEquals(printed, cloud.ip);
        assertTrue(shown.sameAs(screen.snapshot()));

        controller.resume();
        // Printing picks up again from where it stopped.
        waitFor("the cloud printing again", 5000, () -> cloud.ip > printed);
    }
}
