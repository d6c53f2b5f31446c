import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: exit ends the game's loop and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        GameCanvas game = Phone.start();
        Phone.between(() -> game.menuCursor = 4);
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.await(() -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
        assertFalse(GameCanvas.running);
    }
}
