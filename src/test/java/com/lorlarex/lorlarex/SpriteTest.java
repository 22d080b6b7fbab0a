/*
 * Steps a Sprite's movement animation to its end and checks each position on the way and that it
 * stops on the target.
 */
package com.lorlarex.lorlarex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
    @Test
    public void animationEndsExactlyOnItsTarget() {
        Sprite sprite = new Sprite();
        // Three steps to 10, -7: the points on the way are the exact thirds cut toward zero (3, 6
        // and -2, -4), and the last step lands exactly on the target.
        sprite.setAnimation(3, 10, -7, 0);
        int[] xs = new int[3], ys = new int[3];
        for (int i = 0; i < 3; i++) {
            sprite.animIteration();
            xs[i] = sprite.x;
            ys[i] = sprite.y;
        }
        assertArrayEquals(new int[]{3, 6, 10}, xs);
        assertArrayEquals(new int[]{-2, -4, -7}, ys);
        // The animation stops by itself after its last step.
        assertFalse(sprite.anim_run);
    }
}
