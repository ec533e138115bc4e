/*
 * Walks a new game to the weapon, then stands the player where the monster's shots reach and waits
 * for the ninth hit, which must not open the save menu at once; the menu appears only later, with
 * deathTimer at 50.
 */
package Quake;

import static Quake.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {

    @Test
    public void nineHitsEndTheGameIntoTheSaveMenu() throws Exception {
        GameView view = startNewGame();
        holdUntil(RIGHT, () -> getFloat(view, "playerX") > -2);
        turnTo(view, 0);
        holdUntil(LEFT, () -> getFloat(view, "playerZ") > 3);
        turnTo(view, 650);
        holdUntil(RIGHT, () -> getInt(view, "weaponTaken") == 1);
        // Where the monster's shots reach: x below 0.5 with z above -1.74.
        holdUntil(LEFT, () -> getFloat(view, "playerX") < -1);
        waitUntil(() -> getInt(view, "damage") == 9);
        // At the moment damage reaches 9 the death pause has only begun.
        assertEquals(0, getInt(view, "saveMenuShown"));
        waitUntil(() -> getInt(view, "saveMenuShown") == 1);
        assertEquals(50, getInt(view, "deathTimer"));
    }
}
