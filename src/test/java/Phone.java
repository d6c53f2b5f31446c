/*
 * start launches the game once and caches the canvas in game, and every other helper is built on
 * between. between queues a Runnable with callSerially and blocks on a latch until the event
 * thread has run it. await polls a Check through between every 10 ms for up to 30 seconds. press,
 * step, readMessage and fight chain these to work through menus, moves and battles, and freshGame
 * and newGame go back to the title menu and open map 1.
 */
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        // The emulator is launched only once per test run, so all test classes share one MIDlet
        // and its state.
        if (game == null) {
            // The system class loader gives the MIDlet the same classes the tests read, so
            // GameCanvas.instance and GameMidlet.midlet are visible here. The memory record store
            // keeps saves only for this run.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
            long end = System.currentTimeMillis() + 30000;
            while (GameCanvas.instance == null || GameMidlet.midlet == null) {
                if (System.currentTimeMillis() > end) fail("the MIDlet did not start");
                sleep(10);
            }
            game = GameCanvas.instance;
            // A non-null titleImage shows that the resources have been loaded, not just that the
            // menu state was set.
            await(() -> game.screenState == GameCanvas.MODE_TITLE && game.subState == 0 && game.titleImage != null);
        }
        return game;
    }

    /** Waits until check holds, looked at between two frames. */
    static void await(Check check) {
        long end = System.currentTimeMillis() + 30000;
        // A one-element array, because the lambda cannot assign to a local variable.
        boolean[] holds = { false };
        while (true) {
            // The check runs on the event thread, so it never sees a frame that is half done.
            between(() -> holds[0] = check.holds());
            if (holds[0]) return;
            if (System.currentTimeMillis() > end) {
                // On timeout, the screen, map, position and flags are dumped to show where the
                // game stopped.
                fail("timed out on screen " + game.screenState + "/" + game.subState + " map " + game.mapLevel
                    + " at " + game.playerX + "," + game.playerY + " event " + game.eventActive + " text "
                    + game.textActive + " key " + game.pendingKey);
            }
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
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
            r.run();
            done.countDown();
        });
        try {
            // Fails if the event thread has not reached the Runnable within 30 seconds.
            if (!done.await(30, TimeUnit.SECONDS)) fail("no frame ends");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and lets go of a key once a frame has taken it. */
    static void press(int key) {
        between(() -> game.keyPressed(key));
        // Releasing only after a frame has consumed the key makes sure every press counts exactly
        // once.
        await(() -> game.pendingKey != key);
        between(() -> game.keyReleased(key));
    }

    static void press(int... keys) {
        for (int key : keys) press(key);
    }

    /** Closes every page of the open message box and returns all of its text. */
    static String readMessage() {
        await(() -> game.textActive);
        // The text is captured when the box opens, before any press pages through it.
        String text = game.dialogText;
        while (game.textActive) press(GameCanvas.KEY_ACTION);
        return text;
    }

    /** Attacks with every member until the battle is over, and returns its result text. */
    static String fight() {
        String result = "";
        while (game.screenState == GameCanvas.MODE_BATTLE) {
            // Each pass handles exactly one of three cases: a message, a command turn, or the
            // battle having ended.
            await(() -> game.subState == 1 || game.textActive || game.screenState != GameCanvas.MODE_BATTLE);
            if (game.textActive) {
                result = readMessage();
            } else if (game.subState == 1) {
                between(() -> game.battleMenuCursor = 0);
                press(GameCanvas.KEY_ACTION);
                // After attack is picked, subState 4 waits for a target, and the second 5 takes
                // the default target.
                await(() -> game.subState == 4);
                press(GameCanvas.KEY_ACTION);
            }
        }
        return result;
    }

    /** Waits until n more frames have been drawn. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A change in lastFrameTime counts as one new frame drawn.
            long t = game.lastFrameTime;
            await(() -> game.lastFrameTime != t);
        }
    }

    /** One step in a direction, or a turn where the way is blocked. */
    static void step(int key) {
        between(() -> game.keyPressed(key));
        // The key is held for two frames so the move starts before it is released, and moveState 1
        // then shows the step is done.
        frames(2);
        between(() -> game.keyReleased(key));
        await(() -> game.moveState == 1);
    }

    /** Puts the player on a tile of the open map, facing 1 down, 2 up, 3 right or 4 left. */
    static void put(int x, int y, int facing) {
        between(() -> {
            game.playerX = (short) x;
            game.playerY = (short) y;
            game.facing = (byte) facing;
        });
    }

    /** From (x, y) facing the way of key, one step onto a step-on warp, and the new map open. */
    static void warp(int x, int y, int key) {
        // Only up and down are mapped: any key other than down faces up.
        put(x, y, key == GameCanvas.KEY_DOWN ? 1 : 2);
        step(key);
        awaitMap();
        quiet();
    }

    /** A new game from wherever the map or title menu stands, with no random encounters. */
    static void freshGame() {
        start();
        if (game.screenState != GameCanvas.MODE_TITLE) {
            // A test that ends in a menu or fails on the way leaves it open: back to walking first.
            between(() -> {
                // The flags are cleared directly, so whatever a failed test left open cannot block
                // the pause menu.
                game.textActive = game.eventActive = false;
                game.dialogText = "";
                game.screenState = GameCanvas.MODE_WORLD;
                game.subState = 0;
            });
            toTitle();
        }
        newGame();
        quiet();
    }

    static void quiet() {
        // A new game and each warp end here, as the tests expect no random battles unless they ask
        // for one.
        between(() -> game.encounterChance = 0);
    }

    /** From the title menu, new game: the plot text skipped, map 1 open once its fade ends. */
    static void newGame() {
        between(() -> game.menuCursor = 0);
        press(GameCanvas.KEY_ACTION);
        // subState 6 shows the plot pages, and soft right skips them all.
        await(() -> game.subState == 6);
        press(GameCanvas.KEY_SOFT_RIGHT);
        awaitMap();
    }

    static void awaitMap() {
        await(() -> game.screenState == GameCanvas.MODE_WORLD && game.subState == 0 && !game.eventActive
            && !game.textActive);
    }

    /** From the map, pause's last entry back to the title menu. */
    static void toTitle() {
        press(GameCanvas.KEY_SOFT_LEFT);
        // Entry 4 is the last one in the pause menu, which goes back to the title.
        between(() -> game.pauseCursor = 4);
        press(GameCanvas.KEY_ACTION);
        await(() -> game.screenState == GameCanvas.MODE_TITLE && game.subState == 0);
    }
}
