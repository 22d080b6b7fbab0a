/*
 * Tests the static task scheduler of MainActivity: the loop period taken as the greatest common
 * divisor of the task periods, start and stop rules, and lookup by vid. Each test stops the tasks
 * it started, because the task list is static.
 */
package com.lorlarex.lorlarex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Runnable NOTHING = () -> { };

    /**
     * The task does nothing when run; only its vid and period matter to these tests.
     */
    private static MainActivity.Task task(int vid, int delay) {
        MainActivity.Task task = new MainActivity.Task(delay, NOTHING);
        task.vid = vid;
        return task;
    }

    @Test
    public void loopPeriodIsTheCommonDivisorOfTheTaskPeriods() throws Exception {
        // 100 and 150 give 50, so the loop wakes every 50 ms.
        assertEquals(50, MainActivity.GreatestCommonDivisor(new int[]{100, 150}, 2));
        // all periods zero: 0, which the loop turns into its 500 ms fallback
        assertEquals(0, MainActivity.GreatestCommonDivisor(new int[]{0, 0}, 2));
        MainActivity.Task a = task(0, 100), b = task(0, 150);
        a.Start();
        b.Start();
        // RecalcDelays_ is private and static, so it is invoked through reflection with a null
        // target.
        Method recalc = MainActivity.class.getDeclaredMethod("RecalcDelays_");
        recalc.setAccessible(true);
        recalc.invoke(null);
        Field col_tick = MainActivity.Task.class.getDeclaredField("col_tick");
        col_tick.setAccessible(true);
        // Each task runs every col_tick loop ticks: 100 / 50 = 2 and 150 / 50 = 3.
        assertEquals(2, col_tick.getInt(a));
        assertEquals(3, col_tick.getInt(b));
        a.Stop(false);
        b.Stop(false);
    }

    @Test
    public void stopAndStartRules() {
        MainActivity.Task first = task(0, 100), next = task(0, 100);
        first.nextTask = next;
        first.wait = false;
        first.Start();
        // Starting a running task throws NullPointerException, which is what this test expects.
        try {
            first.Start();
            fail("a running task started again");
        } catch (NullPointerException expected) {
        }
        // a normal stop starts the next task with this task's wait
        first.Stop(false);
        assertFalse(first.runing());
        assertTrue(next.runing());
        // The next task takes this task's wait value, false here.
        assertFalse(next.wait);
        next.Stop(false);
        try {
            next.Stop(false);
            fail("a stopped task stopped again");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void getTasksPacksTheMatchesAtTheFront() {
        MainActivity.Task a = task(3, -1), b = task(5, -1), c = task(3, -1);
        a.Start();
        b.Start();
        c.Start();
        // The array can be longer than the number of matches, so only its first three slots are
        // compared; a and c come first, then null.
        assertArrayEquals(new MainActivity.Task[]{a, c, null}, Arrays.copyOf(MainActivity.getTasks(null, 3), 3));
        // a negative vid matches any
        assertArrayEquals(new MainActivity.Task[]{a, b, c}, Arrays.copyOf(MainActivity.getTasks(null, -1), 3));
        // With no match at all, null comes back instead of an empty array.
        assertNull(MainActivity.getTasks(null, 7));
        // a stopped task leaves its slot empty until the loop packs the array
        a.Stop(false);
        // With a stopped, c is the first task of vid 3.
        assertSame(c, MainActivity.getFirstTasks(3));
        b.Stop(false);
        c.Stop(false);
    }
}
