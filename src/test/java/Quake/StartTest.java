package Quake;

import static Quake.Emulator.*;
import static org.junit.Assert.assertEquals;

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
        int x = getInt(view, "cursorX");
        holdUntil(LEFT, () -> getInt(view, "cursorX") < x);
        assertEquals(0, (x - getInt(view, "cursorX")) % 2);
        moveCursor(view, 123, 100);
        waitUntil(() -> getInt(view, "hovering") == 1);
        moveCursor(view, 23, 150);
        press(FIRE);
        waitUntil(() -> display() == null || !(display().getCurrent() instanceof GameView));
    }
}
