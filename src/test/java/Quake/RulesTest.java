/*
 * Calls GameView's private methods by reflection on a fresh view built with the no-argument
 * constructor, with fields set directly, to check the wall and door clamps, the nine-hit death and
 * its pause, the reload and fire flash, and the monster's death from any walk frame. The emulated
 * device is started once for the class so that the images and M3G objects below can be made.
 */
package Quake;

import static Quake.Emulator.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the levels rest on, on a GameView of its own (the constructor that starts nothing). */
public class RulesTest {

    private GameView view;
    private Graphics graphics;

    @BeforeClass
    public static void startDevice() throws Exception {
        start();
    }

    @Before
    public void newView() throws Exception {
        // A new view for each test, so no field set by one test carries into the next.
        view = new GameView();
        graphics = Image.createImage(240, 320).getGraphics();
        set(view, "digitsImage", Image.createImage("/men/schet4.png"));
    }

    private void call(String name) throws Exception {
        // Every declared method with this name is invoked; one with parameters gets only the
        // Graphics, so this fits methods that take nothing or a single Graphics.
        for (Method method : GameView.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(view, method.getParameterCount() == 0 ? new Object[0] : new Object[] {graphics});
            }
        }
    }

    /** One strafe step ('1' or '3' held) in the clamped handler, from x, z at heading. */
    private void clampedStep(float x, float z, int heading, String strafe) throws Exception {
        set(view, "playerX", x);
        set(view, "playerZ", z);
        set(view, "walkX", -x);
        set(view, "walkZ", z);
        set(view, "heading", heading);
        set(view, "maxZ", 15.0F);
        set(view, "strafeEnabled", 1);
        // The bounds check must put the view into clamped mode; the door band is checked only for
        // z above -3, which the first and third steps below cover.
        call("clampBounds");
        if (z > -3.0F) {
            call("clampNearDoor");
        }
        // Without clamped mode the strafe handler below would not be the one that moves the
        // player.
        assertEquals(1, getInt(view, "clampedMove"));
        set(view, strafe, 1);
        call("handleClampedInput");
        set(view, strafe, 0);
    }

    @Test
    public void wallsAndDoorBandsPullTheStepBackOntoTheirLimit() throws Exception {
        // Worked case: z 15.5 is past maxZ 15, so one strafe at heading 650 lands on 15 minus a
        // 0.75 step, 14.25.
        clampedStep(0.0F, 15.5F, 650, "strafeLeft");
        assertEquals(15.0F - 0.75F, getFloat(view, "playerZ"), 0.01F);
        // At heading 0 the strafe moves x: from 5, past the wall at 4.783398, to 4.033398.
        clampedStep(5.0F, 0.0F, 0, "strafeLeft");
        assertEquals(4.783398F - 0.75F, getFloat(view, "playerX"), 0.01F);
        // Inside the door band z -2 is pulled back to -0.99 and stepped 0.75 away, to -0.24.
        clampedStep(2.0F, -2.0F, 650, "strafeRight");
        assertEquals(-0.99F + 0.75F, getFloat(view, "playerZ"), 0.01F);
    }

    @Test
    public void theNinthHitKillsAfterTheDeathPauseAndATenthWraps() throws Exception {
        set(view, "damage", 8);
        set(view, "playerHit", 1);
        // Damage 8 plus one hit is the ninth, which sets dead at once.
        call("drawDamage");
        assertEquals(1, getInt(view, "dead"));
        // That first call and these 48 make 49 draws without quitting; the 50th sets quit,
        // matching deathTimer 50 in the death test.
        for (int pause = 1; pause < 49; pause++) {
            call("drawDamage");
        }
        assertEquals(0, getInt(view, "quit"));
        call("drawDamage");
        assertEquals(1, getInt(view, "quit"));
        set(view, "playerHit", 1);
        // A hit after the ninth brings the count back to 0 instead of 10.
        call("drawDamage");
        assertEquals(0, getInt(view, "damage"));
    }

    @Test
    public void anEmptyTriggerReloadsAndTheFlashBlocksFiring() throws Exception {
        // One image serves as all three weapon images, since only the state changes are checked.
        Image weapon = Image.createImage("/avt/weapon_handin110011.png");
        set(view, "weaponImage", weapon);
        set(view, "weaponFireImage", weapon);
        set(view, "weaponFlashImage", weapon);
        set(view, "fireTriggered", 1);
        // The first trigger reloads to 10 and blocks firing instead of sending a bullet.
        call("drawWeapon");
        assertEquals(10, getInt(view, "ammo"));
        assertEquals(1, getInt(view, "fireBlocked"));
        assertEquals(0, getInt(view, "bulletActive"));
        // Four more draws let the flash run out, so the next trigger fires: ammo 9 and a bullet in
        // flight.
        for (int flash = 0; flash < 4; flash++) {
            call("drawWeapon");
        }
        set(view, "fireTriggered", 1);
        call("drawWeapon");
        assertEquals(9, getInt(view, "ammo"));
        assertEquals(1, getInt(view, "bulletActive"));
    }

    @Test
    public void theMonsterDiesFromAnyWalkFrameAndDropsTheKey() throws Exception {
        set(view, "monster", new Group());
        set(view, "monsterShot", new Group());
        set(view, "key", new Mesh(new VertexBuffer(), new TriangleStripArray(new int[] {0, 1, 2}, new int[] {3}),
                new Appearance()));
        set(view, "weaponTaken", 1);
        set(view, "monsterSwapped", 1);
        // Start frames 0, 18 and so on up to 324, 19 in all; from each, 40 updates of a dying
        // monster must drop the key and clear the dying flag.
        for (int frame = 0; frame < 333; frame += 18) {
            set(view, "monsterFrame", frame);
            set(view, "monsterDying", 1);
            set(view, "keyDropped", 0);
            for (int step = 0; step < 40; step++) {
                call("updateMonster");
            }
            assertEquals("from frame " + frame, 1, getInt(view, "keyDropped"));
            assertEquals(0, getInt(view, "monsterDying"));
        }
    }
}
