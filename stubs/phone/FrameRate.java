/*
 * Stand-in for a phone's frame rate, written for this project: MicroEmulator loads it with its
 * option --impl phone.FrameRate. A phone shows at most so many frames a second, and the game paces
 * itself by the screen; MicroEmulator by default shows them as fast as the game draws. Its own
 * limit, EventDispatcher.maxFps, holds each paint until 40 ms after the last one.
 */
package phone;

import java.util.Map;

import org.microemu.device.ui.EventDispatcher;
import org.microemu.microedition.ImplementationInitialization;

public class FrameRate implements ImplementationInitialization {

    /** Sets the frame limit: 25 frames a second. */
    public void registerImplementation(Map parameters) {
        EventDispatcher.maxFps = 25;
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
