/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Graphics3D, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Takes a javax.microedition.lcdui.Graphics. */
    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    /** Fills the clip area with the world's background colour (black without one). */
    public void render(World world) {
        int color = world.background == null ? 0 : world.background.color;
        int old = target.getColor();
        target.setColor(color & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(),
                target.getClipHeight());
        target.setColor(old);
    }

    public void releaseTarget() {
        target = null;
    }
}
