package Quake;

/**
 * The user's status text in the Multiplayer menu.
 */
class NetStatus {

    /** Never null: the menu draws it every frame. */
    static String message = "";
}
