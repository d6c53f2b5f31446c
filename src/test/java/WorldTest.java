/*
 * Starts each test on map 1 through NewGame and drives the world with Phone. It covers walking and
 * the camera, the soft-right party menu for equipment, items and skills, and the soft-left pause
 * menu for saving and loading. Menu positions are reached by key presses and checked through
 * menuMode, the cursors, partyStats and itemCounts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2, 3, 6 and 11 to 16: new game, walking, the party menu and the pause menu. */
public class WorldTest extends NewGame {

    @Test
    public void newGamePagesThePlotThenOpensMapOneWithItsName() {
        Phone.toTitle();
        // newGame leaves menuCursor at 0, so 5 starts a new game again.
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.await(() -> game.subState == 6);
        Phone.press(GameCanvas.KEY_ACTION);
        // 5 turns one plot page, and soft right then skips the rest.
        assertEquals(1, game.dialogPage);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        Phone.await(() -> game.subState == 4);
        assertEquals("少林寺", game.mapNames[game.mapLevel - 1]);
        Phone.awaitMap();
        assertEquals(1, game.mapLevel);
        assertEquals(9, game.playerX);
        assertEquals(3, game.playerY);
        assertEquals(10, game.itemCounts[0][0]);
        // The plot's page counter is reset once the map opens.
        assertEquals(0, game.dialogPage);
    }

    @Test
    public void walkingMovesATileTheCameraFollowsAndAWallBlocks() {
        int cameraX = game.cameraX;
        Phone.step(GameCanvas.KEY_RIGHT);
        assertEquals(10, game.playerX);
        // The camera moves one tile along with the player here.
        assertEquals(cameraX + 1, game.cameraX);
        Phone.step(GameCanvas.KEY_UP);
        Phone.step(GameCanvas.KEY_UP);
        assertEquals(1, game.playerY);
        Phone.step(GameCanvas.KEY_UP);
        assertEquals(1, game.playerY);
        // The third step is blocked: y stays at 1, but the player turns to face up (2).
        assertEquals(2, game.facing);
    }

    @Test
    public void equipmentPutsOnTakesOffAndRefuses() {
        Phone.press(GameCanvas.KEY_SOFT_RIGHT, GameCanvas.KEY_ACTION, GameCanvas.KEY_ACTION);
        // Soft right opens the party menu, and the two 5 presses reach menuMode 2, equipment.
        assertEquals(2, game.menuMode);
        Phone.press(GameCanvas.KEY_DOWN, GameCanvas.KEY_ACTION, GameCanvas.KEY_ACTION);
        assertEquals("张君宝装备上少林棍", Phone.readMessage());
        assertEquals(12, game.partyStats[0][21]);
        assertEquals(9, game.partyStats[0][6]);
        // Equipping item 12 puts it in slot 21, raises stat 6 from 8 to 9, and takes it out of
        // itemCounts.
        assertEquals(0, game.itemCounts[12][0]);

        Phone.press(GameCanvas.KEY_DOWN, GameCanvas.KEY_ACTION);
        Phone.press(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN);
        Phone.press(GameCanvas.KEY_ACTION);
        // The check ignores the message's first three characters and expects it to end with a
        // newline.
        assertEquals("卸下少林棍\n", Phone.readMessage().substring(3));
        assertEquals(0, game.partyStats[0][21]);
        assertEquals(8, game.partyStats[0][6]);
        assertEquals(1, game.itemCounts[12][0]);

        Phone.press(GameCanvas.KEY_ACTION, GameCanvas.KEY_ACTION);
        assertEquals("少林棍不能装在此位置！", Phone.readMessage());
        // The refused slot, index 20, stays empty.
        assertEquals(0, game.partyStats[0][20]);

        Phone.between(() -> game.partyStats[1][0] = 1);
        Phone.press(GameCanvas.KEY_RIGHT);
        assertEquals(1, game.selectedIndex);
        Phone.press(GameCanvas.KEY_DOWN, GameCanvas.KEY_ACTION, GameCanvas.KEY_ACTION);
        assertEquals("朱元璋不能装备少林棍", Phone.readMessage());
        assertEquals(0, game.partyStats[1][21]);
        // A refused equip leaves the item count unchanged at 1.
        assertEquals(1, game.itemCounts[12][0]);
    }

    @Test
    public void itemsHealAMemberAndSkillsListWhatIsLearned() {
        Phone.between(() -> game.partyStats[0][2] = 5);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT, GameCanvas.KEY_ACTION);
        assertEquals(1, game.menuMode);
        Phone.press(GameCanvas.KEY_RIGHT, GameCanvas.KEY_ACTION);
        assertEquals(3, game.menuMode);
        Phone.press(GameCanvas.KEY_ACTION);
        assertEquals("张君宝使用了一个活络丸", Phone.readMessage());
        // 5 HP plus item 0's healing gives 15, and the stock falls from 10 to 9.
        assertEquals(15, game.partyStats[0][2]);
        assertEquals(9, game.itemCounts[0][0]);

        Phone.between(() -> game.partyStats[0][23] = 1);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT, GameCanvas.KEY_RIGHT, GameCanvas.KEY_ACTION);
        assertEquals(5, game.menuMode);
        Phone.press(GameCanvas.KEY_DOWN);
        // With only skill 23 learned, down cannot move the cursor past entry 0.
        assertEquals(0, game.skillCursor);
        Phone.between(() -> game.partyStats[0][24] = 1);
        Phone.press(GameCanvas.KEY_DOWN);
        // Once skill 24 is also learned, down reaches entry 1.
        assertEquals(1, game.skillCursor);
        // Three soft rights back out of every menu to the map.
        Phone.press(GameCanvas.KEY_SOFT_RIGHT, GameCanvas.KEY_SOFT_RIGHT, GameCanvas.KEY_SOFT_RIGHT);
        Phone.awaitMap();
    }

    @Test
    public void pauseSavesAndBothLoadsBringTheSaveBack() {
        // The step right to (10, 3) is the position the save must keep.
        Phone.step(GameCanvas.KEY_RIGHT);
        Phone.between(() -> {
            game.itemCounts[37][0] = 2;
            game.saveFlags[20] = 1;
            game.partyStats[1][0] = 1;
            game.partyExp[0] = 77;
        });
        Phone.press(GameCanvas.KEY_SOFT_LEFT);
        Phone.between(() -> game.pauseCursor = 1);
        Phone.press(GameCanvas.KEY_ACTION);
        // Pause entry 1 saves, and the save message confirms it.
        assertTrue(game.saveMessageShown);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);

        // Moving to map 2 and clearing the values means both loads must restore them.
        Phone.warp(9, 16, GameCanvas.KEY_DOWN);
        Phone.between(() -> {
            game.itemCounts[37][0] = 0;
            game.saveFlags[20] = 0;
            game.partyExp[0] = 0;
        });
        Phone.press(GameCanvas.KEY_SOFT_LEFT);
        // Pause entry 2 loads the save, and the title menu's continue below loads it a second
        // time.
        Phone.between(() -> game.pauseCursor = 2);
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.awaitMap();
        assertSaved();

        Phone.toTitle();
        Phone.between(() -> game.menuCursor = 1);
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.awaitMap();
        assertSaved();
    }

    void assertSaved() {
        assertEquals(1, game.mapLevel);
        assertEquals(10, game.playerX);
        assertEquals(3, game.playerY);
        assertEquals(2, game.itemCounts[37][0]);
        assertEquals(1, game.saveFlags[20]);
        assertEquals(1, game.partyStats[1][0]);
        assertEquals(77, game.partyExp[0]);
        // Flag 20 was set before saving, and after loading, prepare empties tile (4, 3) as map 1
        // is read.
        assertEquals(-1, game.mapObjects[4][3]);
    }
}
