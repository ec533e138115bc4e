package Quake;

import javax.microedition.media.Manager;

/**
 * The spider event's alert: a short tone.
 */
final class EventTask implements Runnable {

    public void run() {
        try {
            // MIDI note 69 (A4) for 300 ms at volume 80.
            Manager.playTone(69, 300, 80);
        } catch (Exception ex) {
            System.out.println("Failed to play tone " + ex);
        }
    }
}
