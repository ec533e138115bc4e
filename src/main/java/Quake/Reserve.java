package Quake;

/**
 * Created by GameView and never called.
 */
final class Reserve {
}
