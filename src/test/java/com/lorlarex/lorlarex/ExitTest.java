package com.lorlarex.lorlarex;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ExitTest extends GameTestBase {
    @Test
    public void backInTheMainMenuFinishesTheGame() throws Exception {
        startToMenu();
        // destroying it would end the test's process (onDestroy calls System.exit)
        assertTrue(Play.back(controller.get()));
    }
}
