package Quake;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * Moves the weapon pickup and the bullet from the models' world into the game world.
 */
final class MonsterSetup {

    public void attach(Group pickup, Group bullet, World from, World to) {
        // A node has one parent, so each is removed before it is added.
        from.removeChild(pickup);
        to.addChild(pickup);
        from.removeChild(bullet);
        to.addChild(bullet);
    }
}
