/*
 * Runs against the shared game from Phone.start without starting a new game. Each test therefore
 * ends back on the title menu at subState 0, ready for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 3 (no save yet) and 4: the title menu and the pages it opens. */
public class TitleTest {

    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    @Test
    public void startReachesTheTitleMenuWhoseCursorWraps() {
        // The order of the entries matches the menuCursor values the other tests use: 0 new game,
        // 1 continue, 4 exit.
        assertEquals("开始游戏,继续游戏,游戏帮助,关于游戏,退出游戏", String.join(",", game.mainMenuItems));
        assertTrue(game.headImage != null && game.effectImage2 != null && game.titleImage3 != null);
        Phone.between(() -> game.menuCursor = 0);
        Phone.press(GameCanvas.KEY_UP);
        // Pressing up from entry 0 wraps round to entry 4.
        assertEquals(4, game.menuCursor);
        Phone.press(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN);
        // Two downs from entry 4 go to 0 and then 1.
        assertEquals(1, game.menuCursor);
    }

    @Test
    public void helpAndAboutPageAndClose() {
        Phone.between(() -> game.menuCursor = 2);
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.await(() -> game.subState == 3);
        Phone.press(GameCanvas.KEY_DOWN);
        assertEquals(1, game.dialogPage);
        Phone.press(GameCanvas.KEY_UP);
        assertEquals(0, game.dialogPage);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        Phone.await(() -> game.subState == 0);

        Phone.press(GameCanvas.KEY_DOWN);
        // Down moves from help (2) to about (3), and soft left opens it as subState 4.
        Phone.press(GameCanvas.KEY_SOFT_LEFT);
        Phone.await(() -> game.subState == 4);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        Phone.await(() -> game.subState == 0);
        assertEquals(GameCanvas.MODE_TITLE, game.screenState);
    }

    @Test
    public void continueWithNoSaveSaysSoAndStaysOnTheMenu() {
        Phone.between(() -> game.menuCursor = 1);
        Phone.press(GameCanvas.KEY_ACTION);
        // Expects the memory record store to hold no save made earlier in this run.
        assertEquals("没有进度", Phone.readMessage());
        assertEquals(GameCanvas.MODE_TITLE, game.screenState);
        assertEquals(0, game.subState);
    }
}
