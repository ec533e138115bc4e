package Quake;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * Loads the World of an M3G file.
 */
final class SceneLoader {

    /** Returns the World among the file's root objects; a failed load is printed and gives null. */
    public World load(String path) {
        try {
            Object3D[] roots = Loader.load(path);
            for (int index = 0; index < roots.length; index++) {
                if (roots[index] instanceof World) {
                    return (World) roots[index];
                }
            }
            System.out.println("No world in " + path);
        } catch (Exception ex) {
            System.out.println("Failed to load scene " + path + " " + ex);
        }
        return null;
    }
}
