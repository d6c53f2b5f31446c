import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, through MicroEmulator's headless launcher, and presses its
 * keys. The game runs its frames in paint on the emulator's event thread, so keys and changes
 * made here go through Display.callSerially and land between two frames.
 */
class Phone {

    static GameCanvas game;

    interface Check {
        boolean holds();
    }

    static GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
            await(() -> GameCanvas.instance != null && GameCanvas.instance.screenState == GameCanvas.MODE_GAME
                && GameCanvas.instance.subState == 0 && GameCanvas.instance.titleImage != null);
            game = GameCanvas.instance;
        }
        return game;
    }

    static void await(Check check) {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs r between two frames and waits for it. */
    static void between(Runnable r) {
        boolean[] done = { false };
        Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        await(() -> done[0]);
    }

    /** Presses and lets go of a key once a frame has taken it. */
    static void press(int key) {
        between(() -> game.keyPressed(key));
        await(() -> game.pendingKey != key);
        between(() -> game.keyReleased(key));
    }

    static void press(int... keys) {
        for (int key : keys) press(key);
    }

    /** Closes every page of the open message box and returns all of its text. */
    static String readMessage() {
        await(() -> game.textActive);
        String text = game.dialogText;
        while (game.textActive) press(GameCanvas.KEY_ACTION);
        return text;
    }

    /** One step in a direction, held until it ends. */
    static void step(int key) {
        between(() -> game.keyPressed(key));
        await(() -> game.moveState == 2 || game.pendingKey != key);
        between(() -> game.keyReleased(key));
        await(() -> game.moveState == 1);
    }

    /** From the title menu, new game: the plot text skipped, map 1 open once its fade ends. */
    static void newGame() {
        between(() -> game.menuCursor = 0);
        press(GameCanvas.KEY_ACTION);
        await(() -> game.subState == 6);
        press(GameCanvas.KEY_SOFT_RIGHT);
        awaitMap();
    }

    static void awaitMap() {
        await(() -> game.screenState == GameCanvas.MODE_MENU && game.subState == 0 && !game.eventActive
            && !game.textActive);
    }

    /** From the map, pause's last entry back to the title menu. */
    static void toTitle() {
        press(GameCanvas.KEY_SOFT_LEFT);
        between(() -> game.pauseCursor = 4);
        press(GameCanvas.KEY_ACTION);
        await(() -> game.screenState == GameCanvas.MODE_GAME && game.subState == 0);
    }
}
