package Quake;

import java.util.Vector;

import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;

/**
 * Lights the scene: the scene's own lights and the alarm light.
 */
final class LightSetup {

    private Vector lights = new Vector();

    /** Adds a white ambient light to world. */
    public void addLights(World world) {
        Light light = new Light();
        light.setMode(Light.AMBIENT);
        light.setColor(16777215);
        light.setIntensity(1.0F);
        world.addChild(light);
        lights.addElement(light);
    }

    /** Adds one more light to world and returns it; the caller colours and places it. */
    public Light createLight(World world) {
        Light light = new Light();
        // An omnidirectional light, so its place matters.
        light.setMode(Light.OMNI);
        world.addChild(light);
        return light;
    }

    /** Brings the lights that addLights added back to the colour and intensity it gave them. */
    public void resetLights(World world) {
        for (int index = 0; index < lights.size(); index++) {
            Light light = (Light) lights.elementAt(index);
            light.setColor(16777215);
            light.setIntensity(1.0F);
        }
    }
}
