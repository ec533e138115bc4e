package Quake;

/**
 * Times the objectives at the start of level 0: status is 0 while they type themselves, then 1.
 */
final class IntroTask implements Runnable {

    public int status;

    public void run() {
        status = 0;
        try {
            // The three lines take 54 frames to type; this leaves them time on a slow phone.
            Thread.sleep(8000L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        status = 1;
    }
}
