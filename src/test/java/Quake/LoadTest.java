/*
 * Plants a save record holding playerX 3 in the levelDoom store, starts the game through the menu
 * button at 105, 100, and checks that the level begins at x 3 and that the first step moves from
 * there.
 */
package Quake;

import static Quake.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoadTest {

    @Test
    public void loadRightAfterTheStartPlaysOnFromTheSavedX() throws Exception {
        GameView view = start();
        // A save from an earlier run: playerX 3.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(3);
        RecordStore store = RecordStore.openRecordStore("levelDoom", true);
        // The record is one 4-byte int; each test class runs in a fresh JVM with an in-memory
        // store, so this is the store's only record.
        store.addRecord(bytes.toByteArray(), 0, 4);
        store.closeRecordStore();
        playFromTitle(view, 105, 100);
        assertNotNull(get(view, "world"));
        assertEquals(3.0F, getFloat(view, "playerX"), 0.0F);
        // The first step starts at the saved x.
        holdUntil(RIGHT, () -> getFloat(view, "playerX") != 3.0F);
        // The 1.6 tolerance bounds how far the first change of x may land from the saved 3.
        assertEquals(3.0F, getFloat(view, "playerX"), 1.6F);
    }
}
