/*
 * Records the running MIDlet in a static field and shows a fresh GameCanvas as soon as the phone
 * starts the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start: shows a new GameCanvas, which runs its own loop. GameCanvas loads its
 * resources through midlet and destroys it when the title menu's exit ends the loop.
 */
public class GameMidlet extends MIDlet {

    /**
     * Stays null until startApp runs, and Phone polls it to know when the MIDlet has started.
     */
    public static GameMidlet midlet = null;

    protected void startApp() {

        midlet = this;

        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {

        notifyDestroyed();
    }
}
