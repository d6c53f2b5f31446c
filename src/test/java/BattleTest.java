/*
 * Drives battles through Phone. Each test seeds GameCanvas.random and raises encounterChance, so
 * the next step on map 1 starts a fight. It then picks commands by setting battleMenuCursor and
 * pressing 5. The tests read partyStats, enemyFighters and itemCounts back to check damage,
 * healing, item use and experience.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Jobs 10, 17 and 18: random encounters, battle commands, and a battle won or lost. */
public class BattleTest extends NewGame {

    /** A step on map 1 that meets one enemy: 3 with seed 2, 4 with seed 3. */
    void meet(long seed) {
        Phone.between(() -> {
            // A fixed seed makes the enemy met and the later rolls repeatable, and a new Random
            // each time keeps the tests independent of one another.
            GameCanvas.random = new Random(seed);
            // Raised from the 0 that Phone.quiet leaves, so that this step can meet enemies.
            game.encounterChance = 1000;
        });
        Phone.step(GameCanvas.KEY_RIGHT);
        Phone.await(() -> game.screenState == GameCanvas.MODE_BATTLE && game.subState == 1);
        // turnOrderCount, less member 1's present flag and 1 for member 0, leaves the number of
        // enemies.
        assertEquals(1, game.turnOrderCount - game.partyStats[1][0] - 1);
    }

    @Test
    public void aRandomEncounterWonGivesExperienceAndALevelThenReturnsToTheMap() {
        // 15 experience plus the 1 this enemy gives makes 16, which the assertions below expect to
        // reach level 2.
        Phone.between(() -> game.partyExp[0] = 15);
        meet(2);
        assertEquals(3, game.enemyFighters[0][0]);
        String result = Phone.fight();
        assertTrue(result, result.startsWith("战斗获胜！"));
        assertTrue(result, result.contains("得到1点经验值！张君宝等级上升至2级！"));
        Phone.awaitMap();
        assertEquals(16, game.partyExp[0]);
        assertEquals(2, game.partyStats[0][1]);
        assertEquals(33, game.partyStats[0][4]);
    }

    @Test
    public void aLostBattleEndsOnTheTitleMenu() {
        Phone.between(() -> {
            game.partyStats[0][2] = 1;
            // With 1 HP and partyStats[0][6] at 0 (the stat that equipping the staff raises from 8
            // to 9), member 0 loses the fight.
            game.partyStats[0][6] = 0;
        });
        meet(3);
        assertEquals("一切都结束了。", Phone.fight());
        Phone.await(() -> game.screenState == GameCanvas.MODE_TITLE && game.subState == 0);
        // A lost battle also leaves no event running.
        assertEquals(false, game.eventActive);
    }

    @Test
    public void itemSkillResetAndAttackEachDoTheirPartOfARound() {
        Phone.between(() -> {
            game.partyStats[1][0] = 1;
            game.partyStats[1][2] = 5;
            // Member 1 joins with 5 HP, and member 0 gains the skill that partyStats[0][23] marks.
            game.partyStats[0][23] = 1;
        });
        meet(3);
        // 100 HP keeps the enemy alive through every round, so each change can be read off
        // directly.
        Phone.between(() -> game.enemyFighters[0][1] = 100);

        // A skill costing 6 is refused with 4 energy.
        command(2);
        Phone.press(GameCanvas.KEY_ACTION);
        assertEquals("精力不足", Phone.readMessage());
        assertEquals(3, game.subState);
        Phone.press(GameCanvas.KEY_SOFT_RIGHT);
        // With 20 energy, the skill's cost of 6 leaves the 14 checked further down.
        Phone.between(() -> game.partyStats[0][3] = 20);

        // Member 0 picks an item, and member 1's reset gives it back.
        command(1);
        Phone.press(GameCanvas.KEY_ACTION, GameCanvas.KEY_ACTION);
        assertEquals(1, game.selectedIndex);
        // The item count drops when the item is picked, before the round is run.
        assertEquals(9, game.itemCounts[0][0]);
        // Reset on member 1's turn undoes member 0's choice: the turn goes back to member 0 and
        // the count returns to 10.
        command(3);
        assertEquals(0, game.selectedIndex);
        assertEquals(10, game.itemCounts[0][0]);

        // Member 0's first skill deals 25 * 4 / 20 less half the defence 2, member 1 heals itself.
        command(2);
        Phone.press(GameCanvas.KEY_ACTION, GameCanvas.KEY_ACTION);
        command(1);
        Phone.press(GameCanvas.KEY_ACTION, GameCanvas.KEY_DOWN, GameCanvas.KEY_ACTION);
        Phone.await(() -> game.subState == 1);
        assertEquals(9, game.itemCounts[0][0]);
        // 100 less the skill's 4 gives 96.
        assertEquals(96, game.enemyFighters[0][1]);
        assertEquals(14, game.partyStats[0][3]);
        // Healing varies, so member 1's 5 HP may end anywhere from 13 to 15.
        assertTrue(game.partyStats[1][2] >= 13 && game.partyStats[1][2] <= 15);

        // Both attack: attack 8 against defence 2.
        command(0);
        Phone.press(GameCanvas.KEY_ACTION);
        command(0);
        Phone.press(GameCanvas.KEY_ACTION);
        Phone.await(() -> game.subState == 1);
        // The two attacks take 12 together, from 96 down to 84.
        assertEquals(84, game.enemyFighters[0][1]);

        // Setting the enemy to 1 HP ends the fight quickly and leaves the game on the map for the
        // next test.
        Phone.between(() -> game.enemyFighters[0][1] = 1);
        Phone.fight();
        Phone.awaitMap();
    }

    @Test
    public void anItemUsedOnAFallenMemberRevivesThatMember() {
        Phone.between(() -> {
            game.partyStats[1][0] = 1;
            game.partyStats[1][2] = 20;
            game.partyStats[0][2] = 0;
        });
        meet(3);
        // Member 0 starts at 0 HP, so member 1 is the first to choose a command.
        assertEquals(1, game.selectedIndex);

        // Member 1 uses item 0 on member 0, the first present member.
        command(1);
        Phone.press(GameCanvas.KEY_ACTION, GameCanvas.KEY_ACTION);
        Phone.await(() -> game.subState == 1);
        assertEquals(9, game.itemCounts[0][0]);
        assertTrue(game.partyStats[0][2] > 0);
        // Once revived, member 0 takes the turn again.
        assertEquals(0, game.selectedIndex);

        Phone.between(() -> game.enemyFighters[0][1] = 1);
        Phone.fight();
        Phone.awaitMap();
    }

    /** Picks a battle menu entry: 0 attack, 1 item, 2 skill, 3 reset. */
    void command(int entry) {
        Phone.await(() -> game.subState == 1);
        // The cursor is set directly rather than moved with keys, so this only works once the menu
        // is open at subState 1.
        Phone.between(() -> game.battleMenuCursor = (byte) entry);
        Phone.press(GameCanvas.KEY_ACTION);
    }
}
