/*
 * Plays the events of the shipped maps from start to end. The player is placed with Phone.put or
 * moved by walking, and 5 is pressed to trigger an event. Each message box is read in turn, and
 * then itemCounts, saveFlags, mapObjects and partyStats are checked for what MapEvent.execute
 * applied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7, 8 and 9: the events of the shipped maps, run by walking and pressing 5. */
public class EventTest extends NewGame {

    @Test
    public void talkPagesEachMessageInItsOwnBoxGivesItemsAndRunsOnce() {
        Phone.step(GameCanvas.KEY_UP);
        Phone.step(GameCanvas.KEY_UP);
        // The two presses move only one tile from the start at y 3, leaving the talking event on
        // the faced tile.
        assertEquals(2, game.playerY);
        Phone.press(GameCanvas.KEY_ACTION);
        assertTrue(game.eventActive);
        Phone.await(() -> game.textActive);
        // The first message is shown with face cell 3, and the player's own reply further down
        // uses face cell 0.
        assertEquals(3, game.dialogFace);
        assertEquals("觉远：君宝，你来了。", Phone.readMessage());
        assertEquals("觉远：去后山井边打一桶水来，给为师送来。", Phone.readMessage());
        assertEquals("张君宝：是，师父。", Phone.readMessage());
        assertEquals(0, game.dialogFace);
        Phone.awaitMap();
        assertEquals(1, game.itemCounts[35][0]);
        // The talk gives item 35 and sets flag 10, which is the state the well test sets up by
        // hand.
        assertEquals(1, game.saveFlags[10]);

        // Its condition no longer holds, and the monk's next event waits for the well's flag.
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.frames(2);
        // Two frames are enough for an enabled event to open its box, so nothing being open means
        // the talk did not fire.
        assertFalse(game.eventActive || game.textActive);
    }

    @Test
    public void theWellTakesTheBucketAndSetsTheFlagThatTheMonkReads() {
        Phone.between(() -> {
            game.saveFlags[10] = 1;
            game.itemCounts[35][0] = 1;
        });
        // Map 1's step-on warp at (9, 16) leads to map 2, and the one at (5, 1) leads back.
        Phone.warp(9, 16, GameCanvas.KEY_DOWN);
        // Facing down from (3, 4), the player faces the well's tile.
        Phone.put(3, 4, 1);
        Phone.press(GameCanvas.KEY_ACTION);
        assertEquals("打了一桶井水。", Phone.readMessage());
        Phone.awaitMap();
        assertEquals(0, game.itemCounts[35][0]);
        assertEquals(1, game.itemCounts[36][0]);
        assertEquals(1, game.saveFlags[11]);

        Phone.warp(5, 1, GameCanvas.KEY_UP);
        Phone.put(9, 2, 2);
        Phone.press(GameCanvas.KEY_ACTION);
        assertEquals("觉远：好徒儿，这颗大力金刚丸给你。", Phone.readMessage());
        Phone.awaitMap();
        assertEquals(0, game.itemCounts[36][0]);
        assertEquals(1, game.itemCounts[37][0]);
    }

    @Test
    public void aTakenChestStaysGoneAfterTheMapIsReadAgain() {
        Phone.put(5, 3, 4);
        // Facing 4 is left, so the faced tile is (4, 3), the one the mapObjects checks read.
        Phone.press(GameCanvas.KEY_ACTION);
        assertEquals("得到素饼三个。", Phone.readMessage());
        Phone.awaitMap();
        assertEquals(3, game.itemCounts[1][0]);
        assertEquals(-1, game.mapObjects[4][3]);

        Phone.warp(9, 16, GameCanvas.KEY_DOWN);
        // Reading map 1 again runs prepare, which must empty the chest's tile once more because
        // its flag is set.
        Phone.warp(5, 1, GameCanvas.KEY_UP);
        assertEquals(1, game.mapLevel);
        assertEquals(-1, game.mapObjects[4][3]);
        Phone.put(5, 3, 4);
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.frames(2);
        assertFalse(game.textActive);
        // The count stays at 3, so the chest gave nothing the second time.
        assertEquals(3, game.itemCounts[1][0]);
    }

    @Test
    public void stepOnWarpShowsTheNewMapsNameAndPutsThePlayerThere() {
        Phone.put(9, 16, 1);
        Phone.step(GameCanvas.KEY_DOWN);
        // subState 4 is the screen that shows the new map's name before the map opens.
        Phone.await(() -> game.subState == 4);
        assertEquals("后山", game.mapNames[game.mapLevel - 1]);
        Phone.awaitMap();
        assertEquals(2, game.mapLevel);
        assertEquals(5, game.playerX);
        assertEquals(1, game.playerY);
    }

    @Test
    public void anEventBattleWonGoesOnToTheMemberJoining() {
        Phone.warp(9, 16, GameCanvas.KEY_DOWN);
        // Facing right from (7, 5), the faced tile is (8, 5), which the event empties when it
        // ends.
        Phone.put(7, 5, 3);
        Phone.press(GameCanvas.KEY_ACTION);
        assertEquals("朱元璋：救命！", Phone.readMessage());
        assertEquals("兵卒：少管闲事！", Phone.readMessage());
        Phone.await(() -> game.screenState == GameCanvas.MODE_BATTLE);
        assertEquals(3, game.enemyFighters[0][0]);
        assertEquals(4, game.enemyFighters[1][0]);
        // Member 1 is absent until the event's join action runs after the battle.
        assertEquals(0, game.partyStats[1][0]);
        assertTrue(Phone.fight().startsWith("战斗获胜！"));
        Phone.awaitMap();
        assertEquals(1, game.partyStats[1][0]);
        assertEquals(-1, game.mapObjects[8][5]);
        assertEquals(1, game.saveFlags[30]);
    }
}
