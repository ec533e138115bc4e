/*
 * Starts the game in the emulator and checks that the menu stays off until key 5 is pressed. It
 * then checks that a left tap moves the cursor in whole steps, that hovering registers, and that
 * fire leaves the game screen.
 */
package Quake;

import static Quake.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleWaitsForAKeyThenTheMenuMovesHighlightsAndExits() throws Exception {
        GameView view = start();
        Thread.sleep(500);
        assertEquals(0, getInt(view, "menuActive"));
        press('5');
        release('5');
        waitUntil(() -> getInt(view, "menuActive") == 1 && getInt(view, "introDone") == 1);
        // At the phone's frame rate a tap of 100 ms moves the cursor a few frames, 2 px each.
        int x = getInt(view, "cursorX");
        tap(LEFT);
        int moved = x - getInt(view, "cursorX");
        assertTrue(moved > 0 && moved <= 12);
        // Whole frames of 2 px each give an even distance, and the bound of 12 allows up to six
        // frames.
        assertEquals(0, moved % 2);
        moveCursor(view, 123, 100);
        waitUntil(() -> getInt(view, "hovering") == 1);
        moveCursor(view, 23, 150);
        press(FIRE);
        waitUntil(() -> display() == null || !(display().getCurrent() instanceof GameView));
    }
}
