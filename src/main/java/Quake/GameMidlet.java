package Quake;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: GameView's own thread runs the title, the menu and the game.
 */
public final class GameMidlet extends MIDlet {

    private GameView gameView;

    protected void startApp() {
        if (gameView == null) {
            gameView = new GameView(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(gameView);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
