package Quake;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless device, presses keys through it and reads
 * GameView's state. Each test class runs in a JVM of its own (see pom.xml), so each starts the
 * program afresh.
 */
final class Emulator {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Emulator() {
    }

    static GameView start() throws Exception {
        Headless.main(new String[] {"--impl", "phone.FrameRate", "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Quake.GameMidlet"});
        waitUntil(() -> display().getCurrent() instanceof GameView);
        return (GameView) display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int code) {
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
    }

    /** Holds the key until the condition holds. */
    static void holdUntil(int code, Condition condition) throws Exception {
        press(code);
        try {
            waitUntil(condition);
        } finally {
            release(code);
        }
    }

    /** Presses the key for about 100 ms, as a person taps it, then leaves it up as long. */
    static void tap(int code) throws Exception {
        press(code);
        Thread.sleep(100);
        release(code);
        Thread.sleep(100);
    }

    /**
     * Moves the menu cursor (2 px a frame) into x..x+2, y..y+2 with the arrow keys, each held until
     * the cursor moves.
     */
    static void moveCursor(GameView view, int x, int y) throws Exception {
        while (getInt(view, "cursorX") < x || getInt(view, "cursorX") > x + 2
                || getInt(view, "cursorY") < y || getInt(view, "cursorY") > y + 2) {
            int key = getInt(view, "cursorX") < x ? RIGHT : getInt(view, "cursorX") > x + 2 ? LEFT
                    : getInt(view, "cursorY") < y ? DOWN : UP;
            int fromX = getInt(view, "cursorX");
            int fromY = getInt(view, "cursorY");
            holdUntil(key, () -> getInt(view, "cursorX") != fromX || getInt(view, "cursorY") != fromY);
        }
    }

    /** From the title, through the menu's New Game button, into the level-0 loop. */
    static GameView startNewGame() throws Exception {
        GameView view = start();
        playFromTitle(view, 123, 100);
        return view;
    }

    /** Leaves the title with a key and chooses the menu button at x, y, which starts level 0. */
    static void playFromTitle(GameView view, int x, int y) throws Exception {
        press('5');
        release('5');
        waitUntil(() -> getInt(view, "introDone") == 1);
        moveCursor(view, x, y);
        press(FIRE);
        waitUntil(() -> getInt(view, "menuActive") == 0);
        release(FIRE);
        // The first frame leaves the clamped mode that the setup starts in.
        waitUntil(() -> getInt(view, "clampedMove") == 0);
    }

    /** Turns with UP or DOWN until the heading is within 20 units (3 degrees) of heading. */
    static void turnTo(GameView view, int heading) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Math.abs(getInt(view, "heading") - heading) > 20) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            int key = getInt(view, "heading") > heading ? UP : DOWN;
            press(key);
            Thread.sleep(Math.abs(getInt(view, "heading") - heading) > 100 ? 200 : 45);
            release(key);
            Thread.sleep(10);
        }
    }

    /** Turns toward the monster and fires while the crosshair is on it, until it is dying. */
    static void shootMonster(GameView view) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (getInt(view, "monsterDying") == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the monster lives");
            }
            double angle = Math.toDegrees(Math.atan2(getFloat(view, "monsterX") - getFloat(view, "playerX"),
                    getFloat(view, "playerZ") - getFloat(view, "monsterZ")));
            turnTo(view, (int) (angle / 0.1420118));
            if (getInt(view, "aimingAtMonster") == 1) {
                tap(FIRE);
            }
        }
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(1);
        }
    }

    static Object get(Object view, String name) throws Exception {
        return field(name).get(view);
    }

    static int getInt(Object view, String name) throws Exception {
        return field(name).getInt(view);
    }

    static float getFloat(Object view, String name) throws Exception {
        return field(name).getFloat(view);
    }

    static void set(Object view, String name, Object value) throws Exception {
        field(name).set(view, value);
    }

    private static Field field(String name) throws Exception {
        Field field = GameView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
