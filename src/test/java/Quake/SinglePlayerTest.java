/*
 * Plays one single-player game in method-name order on one shared view: walking, turning and
 * strafing against the door band and the wall, taking the weapon and emptying it, shooting the
 * monster for the key, going through to level 1, then level 2 and back, and saving from the save
 * menu. Each test starts where the one before left the player, so none can run alone or out of
 * order.
 */
package Quake;

import static Quake.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.m3g.Node;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's game from New Game through the three levels to the save menu, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {

    /**
     * Static because JUnit makes a new instance for each test method and the game must carry over.
     */
    private static GameView view;

    private static float x() throws Exception {
        return getFloat(view, "playerX");
    }

    private static float z() throws Exception {
        return getFloat(view, "playerZ");
    }

    @Test
    public void a_newGameLoadsTheScenesAndThePlayerWalksTurnsAndStrafes() throws Exception {
        view = startNewGame();
        // Each of these fields must be set once the scenes have loaded.
        for (String node : new String[] {"world", "door", "secondDoor", "monster", "monsterShot", "pickup", "bullet",
                "key", "spider", "blinkMesh", "alarmLight", "sky"}) {
            assertNotNull(node, get(view, node));
        }
        assertEquals(-7.0F, x(), 0.0F);
        holdUntil(RIGHT, () -> x() > -2);
        assertEquals(-9.0F, z(), 0.5F);
        // Heading 0 makes LEFT and RIGHT move along z and '1' and '3' strafe along x; at heading
        // 650 LEFT and RIGHT move along x.
        turnTo(view, 0);
        float start = x();
        // '3' strafes toward larger x and '1' back past the start.
        holdUntil('3', () -> x() > start + 0.7);
        holdUntil('1', () -> x() < start);
        // The door band between z -5 and -0.99 holds the player back outside the doorway.
        turnTo(view, 650);
        holdUntil(RIGHT, () -> x() > 2);
        turnTo(view, 0);
        // A timed hold, since the band keeps z from reaching any target past it; after 1.5 s z
        // must still be below -4.
        press(LEFT);
        Thread.sleep(1500);
        release(LEFT);
        assertTrue(z() < -4.0F);
        turnTo(view, 650);
        // At x below -2 the way along z is open, so the player walks past 3.
        holdUntil(LEFT, () -> x() < -2);
        turnTo(view, 0);
        holdUntil(LEFT, () -> z() > 3);
        // The wall at z maxZ (15) holds the player in.
        press(LEFT);
        Thread.sleep(1500);
        release(LEFT);
        // Held against the wall for 1.5 s, z stays within one unit of maxZ.
        assertTrue(z() < 16.0F);
        holdUntil(RIGHT, () -> z() < 4);
    }

    @Test
    public void b_theWeaponIsTakenFiresAndReloads() throws Exception {
        turnTo(view, 650);
        // Past x 2.38 the player takes the weapon, which arrives loaded with 10.
        holdUntil(RIGHT, () -> x() > 2.38F);
        waitUntil(() -> getInt(view, "weaponReady") == 1 && getInt(view, "ammo") == 10);
        // Each of ten taps uses one round, from 9 down to 0; the eleventh tap on the empty weapon
        // reloads to 10.
        for (int shot = 9; shot >= 0; shot--) {
            tap(FIRE);
            int left = shot;
            waitUntil(() -> getInt(view, "ammo") == left);
        }
        tap(FIRE);
        waitUntil(() -> getInt(view, "ammo") == 10);
    }

    @Test
    public void c_theShotMonsterDropsTheKeyAndTheSecondDoorLeadsToLevel1() throws Exception {
        holdUntil(LEFT, () -> x() < 2);
        shootMonster(view);
        waitUntil(() -> getInt(view, "keyDropped") == 1);
        turnTo(view, 650);
        // Walking back to x below -6 reaches the dropped key.
        holdUntil(LEFT, () -> x() < -6);
        waitUntil(() -> getInt(view, "keyTaken") == 1);
        holdUntil(RIGHT, () -> x() > -2);
        turnTo(view, 0);
        holdUntil(RIGHT, () -> z() < -9.2F);
        turnTo(view, 650);
        // The second door leads to level 1, which starts at x 6 with z near 7.
        holdUntil(RIGHT, () -> getInt(view, "level") == 1);
        assertEquals(6.0F, x(), 0.0F);
        assertEquals(7.0F, z(), 1.5F);
        // The player starts on level 1's pickup, which hangs in the world until it is taken out;
        // one left in its model's World would make the next New Game's addChild throw.
        waitUntil(() -> getInt(view, "pickupRemoved") == 1);
        // Node's private parent field is read directly; null means the pickup hangs in no group at
        // all.
        Field parent = Node.class.getDeclaredField("parent");
        parent.setAccessible(true);
        assertNull(parent.get(get(view, "pickup")));
    }

    @Test
    public void d_level1LeadsToLevel2AndItsDoorBackToLevel1() throws Exception {
        // On level 1 the weapon is taken without a step, since the player starts on the pickup.
        waitUntil(() -> getInt(view, "weaponTaken") == 1);
        turnTo(view, 650);
        holdUntil(LEFT, () -> x() < 1);
        shootMonster(view);
        waitUntil(() -> getInt(view, "keyDropped") == 1);
        turnTo(view, 650);
        holdUntil(RIGHT, () -> x() > 4.6F);
        turnTo(view, 0);
        holdUntil(RIGHT, () -> getInt(view, "level") == 2);
        // Level 2 puts the player at exactly 0, 0.
        waitUntil(() -> x() == 0.0F && z() == 0.0F);
        // The second door, left open behind the player, closes.
        waitUntil(() -> getFloat(view, "secondDoorZ") == -8.52F);
        // The first step starts from the level's start.
        holdUntil(LEFT, () -> z() != 0.0F);
        // One step from there stays within 2 of the origin.
        assertTrue(Math.abs(x()) < 2 && Math.abs(z()) < 2);
        holdUntil(LEFT, () -> z() > 2.0F);
        turnTo(view, 650);
        holdUntil(RIGHT, () -> getInt(view, "weaponTaken") == 1);
        // Shoots from the doorway, where the monster's shots cannot reach.
        turnTo(view, 650);
        holdUntil(LEFT, () -> x() < -0.5F);
        turnTo(view, 0);
        holdUntil(RIGHT, () -> z() <= -0.5F);
        shootMonster(view);
        waitUntil(() -> getInt(view, "keyDropped") == 1);
        turnTo(view, 0);
        holdUntil(RIGHT, () -> z() < -9);
        turnTo(view, 650);
        holdUntil(RIGHT, () -> getInt(view, "level") == 1);
        // Coming back through level 2's door leaves level 1's z limit at 3.
        assertEquals(3.0F, getFloat(view, "level1MaxZ"), 0.0F);
    }

    @Test
    public void e_theSoftKeyLeavesToTheSaveMenuWhichSavesPlayerX() throws Exception {
        press(SOFT_LEFT);
        release(SOFT_LEFT);
        waitUntil(() -> getInt(view, "saveMenuShown") == 1);
        // The save stores x as an int, so the check uses x truncated toward zero.
        int saved = (int) x();
        moveCursor(view, 100, 120);
        press(FIRE);
        waitUntil(() -> getInt(view, "saveMenuShown") == 0);
        release(FIRE);
        // The pause gives the save time to finish before the store is read.
        Thread.sleep(500);
        // Record 1 is the first record in this JVM's fresh in-memory store.
        RecordStore store = RecordStore.openRecordStore("levelDoom", false);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(saved, input.readInt());
        store.closeRecordStore();
    }
}
