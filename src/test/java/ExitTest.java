/*
 * Checks the title menu's exit entry: choosing entry 4 must end GameCanvas's loop and leave
 * MicroEmulator with no context for the MIDlet.
 */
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
        long end = System.currentTimeMillis() + 30000;
        // The MIDlet is destroyed on the event thread, so the test polls for up to 30 seconds
        // before it asserts.
        while (MIDletBridge.getMIDletContext(GameMidlet.midlet) != null && System.currentTimeMillis() < end) {
            Phone.sleep(10);
        }
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
        assertFalse(GameCanvas.running);
    }
}
