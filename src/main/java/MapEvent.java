/*
 * Holds one event's data in fixed-size arrays that the add methods fill, and runs it as a step
 * machine over GameCanvas state. The field step counts through the messages first and then the
 * actions. Once it passes both, items, effects, the map object change and the flag are all applied
 * in a single frame, eventActive is cleared, and any warp loads its map last. isEnabled and
 * execute loop over the arrays' full lengths rather than the counters, so each array is expected
 * to be sized to exactly the rows that are added.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One event of a map, as loadMap reads it: its messages are shown first, then its actions run,
 * and last its results are applied. GameCanvas starts it with execute(canvas, null) and then
 * calls execute(canvas, g) every frame while eventActive is true.
 */
public class MapEvent {

    /**
     * 0 fires on the faced tile when 5 is pressed, 1 when a step ends on the tile.
     */
    byte triggerType;

    int eventId, tileX, tileY;

    /**
     * Each row is a saveFlags index and a value. The event is enabled only while every
     * condition holds, and every effect is written when it completes.
     */
    short[][] conditions, effects;

    String[] messages;

    /**
     * -1 is no face, and 0..11 a 30-pixel cell of headImage.
     */
    byte[] messageFaces;

    /**
     * A negative amount takes items away.
     */
    short[] itemIds, itemAmounts;

    /**
     * Each row is a type and 4 values. Type 0 is a battle with the enemies a, b and c, and type
     * 1 has member a join the party.
     */
    byte[][] actions;

    /**
     * conditionCount, effectCount, messageCount, itemCount and actionCount are the rows the add
     * methods have filled so far.
     */
    int conditionCount, effectCount, messageCount, itemCount, actionCount;

    /**
     * targetX below 0 means the event changes no map object.
     */
    int targetX = -1, targetY, targetObject;

    /**
     * warpMap below 0 means the event has no warp.
     */
    int warpMap = -1, warpX, warpY;

    /**
     * saveFlags index set to 1 when the event completes, or -1 for none.
     */
    int flag = -1;

    /**
     * The next step: messages come first, then the actions.
     */
    int step;

    void addCondition(int index, int value) {

        conditions[conditionCount][0] = (short) index;

        // The counter advances only on the second write, so the index and the value share one row.
        // A row past the array's length throws ArrayIndexOutOfBoundsException.
        conditions[conditionCount++][1] = (short) value;
    }

    void addEffect(int index, int value) {

        effects[effectCount][0] = (short) index;

        effects[effectCount++][1] = (short) value;
    }

    void addMessage(String text, int face) {

        messages[messageCount] = text;

        messageFaces[messageCount++] = (byte) face;
    }

    void addItem(int id, int amount) {

        itemIds[itemCount] = (short) id;

        itemAmounts[itemCount++] = (short) amount;
    }

    void addAction(int type, int a, int b, int c, int d) {

        // Each value is narrowed to a byte, so a type or an enemy id outside -128..127 wraps
        // around.
        actions[actionCount][0] = (byte) type;

        actions[actionCount][1] = (byte) a;

        actions[actionCount][2] = (byte) b;

        actions[actionCount][3] = (byte) c;

        actions[actionCount++][4] = (byte) d;
    }

    void setTarget(int x, int y, int object) {

        targetX = x;

        targetY = y;

        targetObject = object;
    }

    void setWarp(int map, int x, int y) {

        warpMap = map;

        warpX = x;

        warpY = y;
    }

    void setFlag(int index) {

        flag = index;
    }

    /**
     * Called as the event is read. An event already done keeps its map object change, so a taken
     * chest stays gone when the map is read again.
     */
    void prepare(GameCanvas canvas) {

        // Only the map object change is replayed here; the event's items and effects are not given
        // again.
        if (flag >= 0 && canvas.saveFlags[flag] != 0) applyTarget(canvas);
    }

    boolean isEnabled(GameCanvas canvas) {

        // An event with no conditions is always enabled. For example, a row {10, 0} holds only
        // while saveFlags[10] is still 0.
        for (int i = 0; i < conditions.length; i++) {

            if (canvas.saveFlags[conditions[i][0]] != conditions[i][1]) return false;
        }

        return true;
    }

    void applyTarget(GameCanvas canvas) {

        // mapObjects is indexed [x][y]. A targetObject of -1 empties the tile, which is how a
        // taken chest is left.
        if (targetX >= 0) canvas.mapObjects[targetX][targetY] = (byte) targetObject;
    }

    /**
     * With g null the event starts from its first step. Otherwise the next step runs, one a
     * frame, once the message box is closed and the battle screen is gone.
     */
    void execute(GameCanvas canvas, Graphics g) {

        // Starting does nothing more than mark the event active and rewind step; nothing is shown
        // until the next frame calls with a Graphics.
        if (g == null) {

            canvas.eventActive = true;

            step = 0;

            return;
        }

        // Waiting here keeps one message or battle open at a time; without it, the next message
        // would replace the open box.
        if (canvas.textActive || canvas.screenState == GameCanvas.MODE_BATTLE) return;

        // With 2 messages and 1 action, steps 0 and 1 show the messages, step 2 runs actions[0],
        // and step 3 applies the results.
        if (step < messages.length) {

            // Each message gets a fresh box.
            canvas.dialogText = "";

            canvas.showMessage(messages[step], messageFaces[step]);

            step++;

            return;
        }

        if (step < messages.length + actions.length) {

            byte[] action = actions[step - messages.length];

            // step advances before the action runs, so a battle started here goes on to the next
            // step when it ends instead of starting again.
            step++;

            switch (action[0]) {

            case 0:

                // Enemy ids start at 3, so a smaller value leaves the slot empty.
                canvas.resetBattleFlags();

                for (int i = 1; i < 4; i++) {

                    if (action[i] >= 3) canvas.spawnEnemy(action[i]);
                }

                canvas.startBattle();

                break;

            case 1:

                // Setting partyStats[a][0] to 1 marks member a as present, as the battle tests
                // also do by hand.
                canvas.partyStats[action[1]][0] = 1;

                break;

            // An unknown type still uses up one step.
            default:

                break;
            }

            return;
        }

        for (int i = 0; i < itemIds.length; i++) {

            // A negative amount subtracts, as when the well event takes the bucket.
            canvas.itemCounts[itemIds[i]][0] += itemAmounts[i];
        }

        for (int i = 0; i < effects.length; i++) {

            canvas.saveFlags[effects[i][0]] = (byte) effects[i][1];
        }

        applyTarget(canvas);

        // The flag is written after the effects, so an effect on the same index is overwritten by
        // 1.
        if (flag >= 0) canvas.saveFlags[flag] = 1;

        canvas.eventActive = false;

        // The warp comes last, since loadMap clears the map that holds this event.
        if (warpMap >= 0) {

            canvas.playerX = (short) warpX;

            canvas.playerY = (short) warpY;

            canvas.mapLoadStage = 0;

            canvas.loadMap(warpMap);
        }
    }
}
