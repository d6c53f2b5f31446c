/*
 * Runs a whole role-playing game on one full-screen canvas: a thread started in the constructor
 * repaints about every 139 ms, and each paint dispatches on screenState (splash, title, world map,
 * battle) and then on subState inside that screen. Key events only store a code in pendingKey; the
 * draw methods read it during paint and set it back to the no-key value 8888 once used, so input
 * and drawing share that field and scratch fields such as loopIndex. Maps and battle backgrounds
 * are read from resource files that use one run-length cell format, images come from packed
 * archives, and progress goes to a record store. Party, item and enemy data live in parallel short
 * arrays indexed by fixed slot numbers.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Points at the most recently built canvas; the constructor sets it before starting the frame
     * thread.
     */
    public static GameCanvas instance = null;

    /**
     * Fixed in the constructor at 176 by 208 pixels; dividing by the 16-pixel tile size gives 11
     * view columns and 13 view rows.
     */
    public static int screenWidth, screenHeight, viewCols, viewRows;

    /**
     * Tiles the player stays from the view edge: loadMap places the camera marginX + 1 columns and
     * marginY + 1 rows before the player, and getScrollState compares against the same numbers.
     */
    public static int marginX, marginY;

    /**
     * Keeps the frame loop in run going; the title menu's exit entry clears it, after which run
     * destroys the midlet.
     */
    public static boolean running;

    /**
     * Shared loop counter reused by most methods, so its value is not kept across calls;
     * findItemIndex and countItemsInRange count with loopIndex2, so the list drawing loops can
     * call them without losing loopIndex.
     */
    int loopIndex;

    int loopIndex2;

    int tmpInt;

    /**
     * Scratch value; during a battle round stepBattleTurn stores the acting unit here each frame,
     * and drawDeathEffect reads it back.
     */
    int tmpValue;

    int tmpIndex;

    int tmpCount;

    /**
     * Sheets drawn through clips: tiles and map objects are grids of 16-pixel cells, headImage is
     * a strip of 30-pixel faces and roleImage holds the walking player. enemyImage is picked per
     * map by loadMap.
     */
    Image tilesImage, enemyImage, memberImage, roleImage, npcImage;

    Image logoImage, titleImage, titleImage2, titleImage3,

    headImage, swordImage, bloodImage, backImage,

    effectImage1, effectImage2;

    /**
     * screenState selects one of the MODE_ screens in renderScreen; subState is the step inside
     * that screen and means something different in each.
     */
    int screenState = 0, subState = 0;

    /**
     * eventActive makes renderScreen run mapEvents[activeEventIndex] every frame; textActive
     * overlays the dialog box and routes keys to it.
     */
    boolean eventActive = false, textActive = false;

    /**
     * Last key code from keyPressed, or 8888 for none; handlers read it during paint and reset it
     * to 8888 once used, so one press acts once.
     */
    int pendingKey = 0;

    /**
     * Negative codes are the direction and soft keys; keyPressed turns the digit keys 2, 4, 6 and
     * 8 into the same codes.
     */
    public static final byte KEY_UP = -1;

    public static final byte KEY_DOWN = -2;

    public static final byte KEY_LEFT = -3;

    public static final byte KEY_RIGHT = -4;

    public static final byte KEY_SOFT_LEFT = -6;

    public static final byte KEY_SOFT_RIGHT = -7;

    /**
     * keyPressed stores KEY_ACTION in place of this select code.
     */
    public static final byte KEY_CENTER = -5;

    public static final byte KEY_NUM_UP = -1;

    /**
     * 53 is the key code of the '5' digit key, the confirm key in this game.
     */
    public static final byte KEY_ACTION = 53;

    public static final byte ANCHOR_TOP = 4;

    public static final byte ANCHOR_LEFT = 4;

    /**
     * 20 is Graphics.TOP | Graphics.LEFT, used by the draw calls.
     */
    public static final byte ANCHOR_TOP_LEFT = 20;

    /**
     * Graphics.BOTTOM | Graphics.LEFT, used to stand the blood image on a point.
     */
    public static final byte ANCHOR_BOTTOM_LEFT = 36;

    /**
     * Graphics.TOP | Graphics.RIGHT, used to right-align numbers.
     */
    public static final byte ANCHOR_TOP_RIGHT = 24;

    /**
     * Values of screenState.
     */
    static final int MODE_SPLASH = 0;

    static final int MODE_TITLE = 1;

    static final int MODE_WORLD = 2;

    static final int MODE_BATTLE = 3;

    /**
     * The texts use '\n' for a new line and '&' as a marker that is not drawn and restarts the
     * column count; drawTextPage pages them 9 lines of 10 characters.
     */
    String introText =

    "游戏简介\n本故事讲述了少年张君宝原是少林寺打什僧人，后因偷学少林寺神功故被逐出师门，在经历了血腥江湖的种种磨练后，独创了威震武林的太极，并成立了屹立千年不倒的武当，给后世人留下了一段传奇佳话"
        + "\n规则介绍\n本作中加入了具有附加属性的装备和任务物品，和各具特色的武术特技，大大增加了游戏可玩性" +

        "\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定\n数字键2  上\n数字键8  下\n数字键4  左\n数字键6  右" +

        "\n主角说明\n张君宝:游戏初&始人物\n朱元璋:在蒙古人兵营被张君宝救下" +

        "\n郭襄:在京城加入队伍与张朱二人一起去救岳珂";

    /**
     * Shown from the title menu's fourth entry through drawTextPage.
     */
    String creditsText =

    "示例工作室\n客服电话：\n000-0000&0000  \n客服邮箱：\nservice@&studio.example\n"
        + "公司网址：\nwww.stu&dio.example\n";

    /**
     * Shown before a new game; drawTextPage compares against this field by reference to give the
     * right button the skip label.
     */
    String plotText =

    "剧情介绍：\n元末，朝廷腐败，民不聊生，张君宝从小父母双亡，入少林寺出家，拜觉远和尚为师， 15年来师徒俩留守藏经阁。觉远和尚无意间发现几本经书里所隐藏的九阳神功，这一天&...";

    /**
     * 1-based number of the loaded map; it names the map file and indexes mapNames at mapLevel -
     * 1.
     */
    public int mapLevel;

    /**
     * Battle background size in cells, set by loadCombatTiles.
     */
    byte cellCols = 0;

    byte cellRows = 0;

    /**
     * Battle background indexed [column][row]: cellData holds tiles from tilesImage, cellOverlay
     * objects from npcImage or a negative value for none.
     */
    byte[][] cellData, cellOverlay;

    /**
     * Map size in tiles, read as unsigned bytes, so up to 255.
     */
    short mapWidth = 0;

    short mapHeight = 0;

    /**
     * Per-tile arrays indexed [x][y], all filled by loadMap. mapTiles picks a cell of tilesImage;
     * a negative value draws black.
     */
    byte[][] mapTiles = null;

    /**
     * 1 blocks walking in isWalkable; 2 draws the tile's object above the player instead of below.
     */
    byte[][] mapFlags = null;

    /**
     * Cell of npcImage drawn on the tile, or negative for none.
     */
    byte[][] mapObjects = null;

    /**
     * Enemy ids random encounters pick from; ids under 3 are party ids and are not counted in
     * encounterCount.
     */
    byte[] encounterEnemies = new byte[5];

    byte encounterCount;

    /**
     * Per-mille chance, tested after each finished step, that an encounter starts; loadMap stores
     * the file byte times 10.
     */
    short encounterChance = 0;

    /**
     * Only encounterEnemies[0] to [encounterRange - 1] can spawn.
     */
    byte encounterRange;

    /**
     * Cells per row of tilesImage, used to split a tile index into a row and a column.
     */
    int tilesPerRow;

    MapEvent[] mapEvents = null;

    /**
     * Index of the event found by findEventAt, -1 for none.
     */
    byte activeEventIndex = -1;

    byte eventCount = 0;

    /**
     * Sprite width and height per enemy id; the width sizes the shadow and highlight ring and
     * centres the blood image. Ids 0 to 2 are party members and have empty rows.
     */
    byte[][] spriteSizes = { new byte[0], new byte[0], new byte[0], { 19, 7 }, { 33, 7 }, { 34, 11 },
        { 32, 11 }, { 24, 7 }, { 34, 7 }, { 35, 7 }, { 24, 7 }, { 35, 7 }, { 32, 6 }, { 28, 6 }, { 32, 11 },
        { 32, 11 }, { 51, 9 }, { 28, 6 }, { 28, 6 }, { 24, 6 }, { 24, 6 }, { 29, 8 }, { 23, 8 }, { 33, 8 },
        { 70, 7 } };

    /**
     * Per enemy id, six ints per body part: image offset x and y, then clip x, y, width and
     * height, all relative to the unit's anchor. drawSpriteParts draws each group; these parts do
     * not bob.
     */
    int[][] enemyParts = { new int[0], new int[0], new int[0], { 0, -25, 0, -8, 19, 30 },
        { -18, -23, 0, -1, 34, 7 }, { 0, -25, 0, -9, 30, 15 }, { 0, -58, 0, -11, 30, 17 },
        { 0, -30, 0, -10, 29, 16 }, { 0, -28, 0, -17, 34, 23 }, { -34, -29, 0, -11, 35, 16 },
        { 0, -30, 0, -5, 29, 11 }, { -30, -30, 0, -15, 51, 21 }, { -82, -30, 0, -16, 44, 22 }, new int[0],
        { -41, -8, 2, -8, 30, 15 }, { -41, -8, 2, -8, 30, 15 },
        { -7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8 }, { -37, -23, 0, -7, 28, 10 },
        { -37, -23, 0, -7, 28, 10 }, { -39, -41, -2, -14, 27, 18 }, { -39, -41, -2, -14, 27, 18 },
        { -7, -35, 3, -9, 26, 13 }, new int[0], { -6, -47, 4, -8, 26, 13 },
        { -23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50, -20, -24,
            10, 26, -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26 } };

    /**
     * Same six-int layout as enemyParts, but drawSpriteParts moves these parts down by animTick /
     * 3, a bob of 0 or 1 pixel.
     */
    int[][] enemyBobParts = { new int[0], new int[0], new int[0], { 0, -25, 0, -25, 19, 17 },
        { -18, -23, 0, -23, 34, 22 }, { 0, -25, 0, -25, 30, 16 }, { 0, -58, 0, -27, 30, 16 },
        { 0, -30, 0, -30, 29, 20 }, { 0, -28, 0, -28, 21, 12 }, { -34, -29, 0, -29, 35, 18 },
        { 0, -30, 0, -30, 29, 25 }, { -30, -30, 0, -30, 51, 15 }, { -82, -30, 0, -30, 44, 14 },
        { -25, -62, -2, -29, 33, 13, 3, -49, 3, -16, 23, 13 }, { 10, -41, 10, -24, 18, 16 },
        { -11, -41, 7, -24, 24, 16 }, { 12, -20, 12, -20, 43, 17, -59, -38, -2, -10, 14, 7 },
        { -8, -52, 13, -28, 16, 21 }, { 13, -52, 13, -33, 21, 26 }, { 1, -33, 1, -33, 37, 19 },
        { -36, -30, 1, -30, 27, 16 }, { -18, -46, 18, -20, 6, 11, -12, -56, 24, -19, 6, 10 },
        { -8, -31, 10, -31, 12, 26, 0, -57, 0, -31, 10, 26 }, { 8, -34, 8, -34, 18, 26 },
        { 20, -41, 38, -41, 12, 26, 28, -67, 28, -41, 10, 26, -5, -28, 25, -28, 12, 26, 15, -54, 15, -28, 10,
            26 } };

    /**
     * Member sprite width and height for poses 0 idle, 1 attacking and 2 casting; drawUnit uses
     * them for the shadow and ring.
     */
    byte[][] poseSizes = { { 27, 6 }, { 26, 7 }, { 29, 6 }, { 0, 0 } };

    /**
     * Indexed by pose * 3 + member. Entry 9 is the knocked-out pose.
     */
    int[][] memberParts = { { 4, -31, 4, -9, 17, 15 }, { -54, -29, 4, -12, 23, 17 },
        { -131, -32, -4, -18, 36, 22 }, { -18, -31, 0, -23, 25, 29 }, { -88, -31, 0, -31, 39, 37 },
        { -162, -33, 0, -33, 40, 37 }, { 4, -31, 4, -31, 17, 37 }, { -58, -31, 0, -31, 30, 37 },
        { -128, -31, 0, -33, 34, 37 }, { -38, -31, 5, -11, 15, 27 } };

    /**
     * Bobbing parts exist for the idle pose only; the empty rows of other poses draw nothing.
     */
    int[][] memberBobParts = { { 4, -31, 4, -31, 17, 22 }, { -54, -29, 4, -29, 30, 17 },
        { -131, -32, -4, -32, 36, 15 }, new int[0], new int[0], new int[0], new int[0], new int[0],
        new int[0] };

    /**
     * Player position in map tiles.
     */
    short playerX = 0, playerY = 0;

    /**
     * moveState 1 stands and 2 walks; facing is 1 down, 2 up, 3 right, 4 left; moveFrame counts
     * the four frames of a step and offsetX/offsetY hold its pixel shift, 4 per frame.
     */
    byte offsetX = 0, offsetY = 0, moveState = 1, facing = 4, moveFrame = 0;

    /**
     * Cumulative experience needed to leave each level: a member at level n moves up once partyExp
     * reaches expTable[n - 1].
     */
    int[] expTable = new int[50];

    /**
     * Story flags, saved and loaded byte for byte and cleared by initPartyStats.
     */
    public byte[] saveFlags = new byte[200];

    /**
     * Per member: 0 presence (0 absent, 1 in party, 2 revived this round), 1 level, 2 and 3 hit
     * points and energy, 4 and 5 their maximums, 6 attack, 7 defense, 8 agility, 9 martial power,
     * 10 to 15 per-level gains added to 4 to 9, 20 to 22 items in the body, hand and foot slots,
     * 23 to 25 skills learned, 26 to 28 skill energy costs, 29 to 31 skill power.
     */
    short[][] partyStats = new short[3][32];

    int[] partyExp = new int[3];

    /**
     * Member names, indexed like partyStats.
     */
    String[] partyNames = new String[3];

    /**
     * Per member, name and description of each skill level: entry 2k names skill k and 2k + 1
     * describes it.
     */
    String[][] partySkillInfo = new String[3][6];

    /**
     * [id][0] is the owned count and [id][1] the item's effect amount. Ids 46 to 52 instead hold
     * growth records for items 28 to 34 (at id + 18): [0] gathered experience and [1] level.
     */
    short[][] itemCounts = new short[70][2];

    /**
     * [id][0] name and [id][1] description shown in the lists.
     */
    String[][] itemNames = new String[46][2];

    /**
     * Per enemy id: 0 hit points, 1 attack, 2 defense, 3 agility, 4 experience given, 5 and 6
     * first drop item and its per-mille chance, 7 and 8 second drop and chance, 9 least damage per
     * hit, 10 per-mille chance to attack again in the same round.
     */
    short[][] enemyStats = new short[26][11];

    /**
     * lastFrameTime is taken after each sleep; frameDelay is what is left of the 139 ms frame.
     */
    long lastFrameTime;

    long frameDelay = 0L;

    /**
     * When set, run sleeps a fixed 80 ms whatever the frame took.
     */
    boolean slowFrame = false;

    /**
     * Holds a key that arrived while a dialog was open, so the screen underneath sees 8888 and the
     * dialog gets the key afterwards.
     */
    int savedKey;

    /**
     * Time the current splash logo appeared; each logo stays at least 1.5 s.
     */
    long splashStart;

    byte menuCursor = 0;

    String[] mainMenuItems = { "开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏" };

    /**
     * Page shown by drawTextPage; reset to 0 when the text is closed.
     */
    int dialogPage = 0;

    /**
     * Sub-screen of the party menu drawn by drawMenuState: 0 party list, 1 status, 2 equipment, 3
     * or 4 inventory, 5 skills.
     */
    byte menuMode;

    /**
     * Step 0 to 10 of the opening curtain after a map change.
     */
    byte fadeStep = 0;

    String[] mapNames = { "少林寺", "后山", "密道", "山下", "蒙古人生活区", "蒙古人兵营", "金陵石头城外", "金陵城内", "野外1",
        "京城", "野外2", "大船甲板", "大船船内1", "大船船内2", "少林寺" };

    /**
     * Pause menu entry, 0 to 4, wrapping both ways.
     */
    byte pauseCursor = 0;

    /**
     * After a successful save the banner shows while saveMessageTimer counts three frames.
     */
    boolean saveMessageShown = false;

    byte saveMessageTimer = 0;

    String[] pauseMenuItems = { "返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单" };

    /**
     * Tile of the column and row just outside the view at the left and top; the view draws
     * viewCols + 2 columns from here, so cameraX can be -1 at a map edge.
     */
    int cameraX = 0, cameraY = 0;

    /**
     * Tile being drawn by the map loops; stepBattleTurn also reuses them as the per-frame step of
     * member 0's skill effect.
     */
    short drawCol, drawRow;

    short drawX = 0, drawY = 0;

    int tileColIndex, tileRowIndex;

    /**
     * View bounds in tiles, set by drawMapLayer and read by drawMapTiles and drawPlayerSprite.
     */
    short viewLeftCol, viewTopRow;

    short viewRightCol, viewBottomRow;

    /**
     * Pixel position of the first drawn tile; drawMapTiles replaces it with -16 on an axis where
     * the camera does not scroll.
     */
    short startDrawX, startDrawY;

    byte anchor = 0;

    /**
     * Member shown in menus and the status panel; in battle, the member whose command is being
     * chosen or who is being hit.
     */
    short selectedIndex = 0;

    /**
     * Tab under the status screen: 0 equipment, 1 items, 2 skills.
     */
    short statusCursor = 0;

    /**
     * Equipment screen state: itemSlotCursor picks body, hand or foot; equipMode 0 chooses a slot
     * and 1 an item; listOffset plus listSubCursor is the position in the list of owned equipment.
     */
    byte itemSlotCursor = 0, selectSlot = 0, equipMode = 0, listOffset = 0, listSubCursor = 0;

    String[] equipSlotNames = { "身", "手", "足" };

    /**
     * Party stat slot that applyEquipBonus or addGrowthItemExp raises, -1 for none.
     */
    int statIndex;

    /**
     * Inventory scroll position and cursor row 0 to 3.
     */
    byte listTop = 0, listCursor = 0;

    /**
     * Item id chosen in the list, or 23 plus the skill index for a skill; drawTargetSelect passes
     * it on as the action.
     */
    byte pendingItemId = 0;

    byte skillCursor = 0;

    /**
     * Acting order for a round: 0 to 2 are members, 10 to 12 enemy slots; the first turnOrderCount
     * entries are used.
     */
    byte[] turnOrder = new byte[6];

    /**
     * Per member command: [0] target (0 to 2 a member, 10 to 12 an enemy slot) and [1] action (-1
     * attack, 0 to 19 item, 23 and up skill).
     */
    byte[][] unitAction = new byte[3][2];

    byte turnOrderCount = 0, turnIndex = 0;

    byte hitFlag = 0;

    /**
     * Enemy slots: [0] enemy id (below 3 means free), [1] hit points, [2] attack, [3] defense, [4]
     * agility.
     */
    short[][] enemyFighters = new short[3][6];

    /**
     * Pixel anchors: rows 0 to 2 for members, 3 to 5 for enemy slots 0 to 2.
     */
    short[][] battlePositions = { { 121, 73 }, { 141, 102 }, { 130, 140 }, { 15, 71 }, { 30, 100 },
        { 16, 135 } };

    /**
     * battleResult 0 running, 1 won, 2 lost; introFrame counts the slide-in; cursorTarget uses the
     * codes of unitAction[.][0]; targetMode 0 attack, 1 item, 2 skill.
     */
    byte battleResult = 0, introFrame, cursorTarget = 0, targetMode = 0;

    /**
     * Frame of the current action's animation, counted from 1 and reset to 0 when the action ends.
     */
    byte attackStep;

    /**
     * Damage or healing of the action playing, fixed on its first frame.
     */
    short damageValue;

    /**
     * Member hit by the acting enemy, or -1; drawDeathEffect uses it when an enemy's hit downs a
     * member.
     */
    byte activeUnit = -1;

    /**
     * 0 plays actions; 1 plays the death effect of a unit just downed.
     */
    byte battlePhase = 0;

    /**
     * One generator shared by encounters, enemy targeting and rollChance.
     */
    public static Random random = new Random();

    /**
     * Cycles 0 to 5, one step per battle frame.
     */
    int animTick = 0;

    /**
     * Loop index of drawSpriteParts; showBattleResult also counts enemy slots in it.
     */
    int tmpIndex2;

    byte battleMenuCursor = 0;

    String[] battleMenuItems = { "攻击", "物品", "武功", "重置" };

    /**
     * Top-left pixel of the player sprite.
     */
    int screenPixelX;

    int screenPixelY;

    int spriteOffset;

    byte reservedFlag, reservedState;

    /**
     * 0 means the next loadMap call only starts the fade; 1 means it reads the map.
     */
    short mapLoadStage = 0;

    /**
     * Last decoded cell (tile, flag, object), kept so a run code can repeat it.
     */
    byte[] cellBuffer = new byte[3];

    /**
     * Dialog text still to show; showMessage appends to it and drawDialogText clears it once the
     * last page is passed.
     */
    String dialogText = "";

    /**
     * dialogProgress is the dialog page; dialogFace the face cell in headImage, or negative for
     * none.
     */
    int dialogProgress, dialogFace;

    /**
     * Characters per dialog row, 7 with a face and 9 without, set each frame by drawDialogText.
     */
    public int charsPerRow = 7;

    /**
     * Fills the fixed tables: member names and skill texts, item names with effect amounts, enemy
     * stats and the experience table. run calls it once before the first screen.
     */
    void initGameData() {
        int tmp;

        partyNames[tmp = 0] = "张君宝";
        partySkillInfo[tmp][0] = "九阳初级";
        partySkillInfo[tmp][1] = "具有一定的杀伤力";
        partySkillInfo[tmp][2] = "九阳中级";
        partySkillInfo[tmp][3] = "能给敌人造成重创";
        partySkillInfo[tmp][4] = "九阳高级";
        partySkillInfo[tmp][5] = "很耗精力";

        partyNames[tmp = 1] = "朱元璋";
        partySkillInfo[tmp][0] = "行王拳初级";
        partySkillInfo[tmp][1] = "将相帝王入门之拳";
        partySkillInfo[tmp][2] = "行王拳中级";
        partySkillInfo[tmp][3] = "能给敌人造成重创";
        partySkillInfo[tmp][4] = "行王拳高级";
        partySkillInfo[tmp][5] = "很耗精力";

        partyNames[tmp = 2] = "郭襄";
        partySkillInfo[tmp][0] = "指禅功初级";
        partySkillInfo[tmp][1] = "以指之威力制敌";
        partySkillInfo[tmp][2] = "指禅功中级";
        partySkillInfo[tmp][3] = "能给敌人造成重创";
        partySkillInfo[tmp][4] = "指禅功高级";
        partySkillInfo[tmp][5] = "很耗精力";

        // For usable items the effect amount in itemCounts[id][1] is the number in the
        // description; applyHealItem and applyEquipBonus read it.
        itemNames[tmp = 0][0] = "活络丸";
        itemNames[tmp][1] = "体力+10";
        itemCounts[tmp][1] = 10;

        itemNames[tmp = 1][0] = "素饼";
        itemNames[tmp][1] = "体力+40";
        itemCounts[tmp][1] = 40;

        itemNames[tmp = 2][0] = "行军散";
        itemNames[tmp][1] = "体力+99";
        itemCounts[tmp][1] = 99;

        itemNames[tmp = 3][0] = "珍玉散";
        itemNames[tmp][1] = "精力+20";
        itemCounts[tmp][1] = 20;

        itemNames[tmp = 4][0] = "观音膏";
        itemNames[tmp][1] = "精力+50";
        itemCounts[tmp][1] = 50;

        // Ids 6 to 11 raise partyStats slot id - 2: 6 maximum hit points, 7 maximum energy, 8
        // attack, 9 defense, 10 agility, 11 martial power.
        itemNames[tmp = 6][0] = "龙骨";
        itemNames[tmp][1] = "体力上限+4";
        itemCounts[tmp][1] = 4;

        itemNames[tmp = 7][0] = "万年青";
        itemNames[tmp][1] = "精力上限+4";
        itemCounts[tmp][1] = 4;

        itemNames[tmp = 8][0] = "蛇舌草";
        itemNames[tmp][1] = "攻击力+2";
        itemCounts[tmp][1] = 2;

        itemNames[tmp = 9][0] = "龙胆草";
        itemNames[tmp][1] = "防御力+2";
        itemCounts[tmp][1] = 2;

        itemNames[tmp = 10][0] = "七星草";
        itemNames[tmp][1] = "敏捷+2";
        itemCounts[tmp][1] = 2;

        itemNames[tmp = 11][0] = "五灵脂";
        itemNames[tmp][1] = "道术+2";
        itemCounts[tmp][1] = 2;

        // Hand items 12 to 18 add their amount to attack.
        itemNames[tmp = 12][0] = "少林棍";
        itemNames[tmp][1] = "攻击力1";
        itemCounts[tmp][1] = 1;

        itemNames[tmp = 13][0] = "铁剑";
        itemNames[tmp][1] = "攻击力1";
        itemCounts[tmp][1] = 1;

        itemNames[tmp = 14][0] = "宝剑";
        itemNames[tmp][1] = "攻击力15";
        itemCounts[tmp][1] = 15;

        itemNames[tmp = 15][0] = "倚天剑";
        itemNames[tmp][1] = "攻击力40";
        itemCounts[tmp][1] = 40;

        itemNames[tmp = 16][0] = "霸王枪";
        itemNames[tmp][1] = "攻击力1";
        itemCounts[tmp][1] = 1;

        itemNames[tmp = 17][0] = "屠龙刀";
        itemNames[tmp][1] = "攻击力20";
        itemCounts[tmp][1] = 20;

        itemNames[tmp = 18][0] = "无形剑";
        itemNames[tmp][1] = "攻击力50";
        itemCounts[tmp][1] = 50;

        // Body items 19 to 23 add their amount to defense.
        itemNames[tmp = 19][0] = "布衣";
        itemNames[tmp][1] = "防御1";
        itemCounts[tmp][1] = 1;

        itemNames[tmp = 20][0] = "蒙古衣";
        itemNames[tmp][1] = "防御5";
        itemCounts[tmp][1] = 5;

        itemNames[tmp = 21][0] = "赤玉衣";
        itemNames[tmp][1] = "防御力14";
        itemCounts[tmp][1] = 14;

        itemNames[tmp = 22][0] = "白龙袍";
        itemNames[tmp][1] = "防御力35";
        itemCounts[tmp][1] = 35;

        itemNames[tmp = 23][0] = "金丝甲";
        itemNames[tmp][1] = "防御力48";
        itemCounts[tmp][1] = 48;

        // Foot items 24 to 27 add their amount to agility.
        itemNames[tmp = 24][0] = "布鞋";
        itemNames[tmp][1] = "敏捷1";
        itemCounts[tmp][1] = 1;

        itemNames[tmp = 25][0] = "虎头靴";
        itemNames[tmp][1] = "敏捷6";
        itemCounts[tmp][1] = 6;

        itemNames[tmp = 26][0] = "鹿皮靴";
        itemNames[tmp][1] = "敏捷16";
        itemCounts[tmp][1] = 16;

        itemNames[tmp = 27][0] = "雪虹鞋";
        itemNames[tmp][1] = "敏捷32";
        itemCounts[tmp][1] = 32;

        // Quest items 35 to 39 have no effect amount; the inventory lists them after the usable
        // items.
        itemNames[tmp = 35][0] = "水桶";
        itemNames[tmp][1] = "给师傅打水用的";

        itemNames[tmp = 36][0] = "井水";
        itemNames[tmp][1] = "替师父打的井水";

        itemNames[tmp = 37][0] = "大力金刚丸";
        itemNames[tmp][1] = "用以修炼九阳神功";

        itemNames[tmp = 38][0] = "钥匙";
        itemNames[tmp][1] = "救下朱元璋所得";

        itemNames[tmp = 39][0] = "信";
        itemNames[tmp][1] = "张君宝带给郭襄的";

        // Listed at the end of the equipment list to empty a slot; initPartyStats gives it a count
        // of 1 so findItemIndex finds it.
        itemNames[tmp = 45][0] = "卸载装备";
        itemNames[tmp][1] = "";

        // Enemy ids start at 3 because drawUnit treats ids 0 to 2 as members. Enemy 3 drops item
        // 11 at 20 per mille, else item 0 at 400 per mille.
        enemyStats[tmp = 3][0] = 3;
        enemyStats[tmp][1] = 3;
        enemyStats[tmp][2] = 1;
        enemyStats[tmp][3] = 2;
        enemyStats[tmp][4] = 1;
        enemyStats[tmp][5] = 11;
        enemyStats[tmp][6] = 20;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 1;
        enemyStats[tmp][10] = 120;

        enemyStats[tmp = 4][0] = 5;
        enemyStats[tmp][1] = 7;
        enemyStats[tmp][2] = 2;
        enemyStats[tmp][3] = 1;
        enemyStats[tmp][4] = 2;
        enemyStats[tmp][5] = 11;
        enemyStats[tmp][6] = 20;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 1;
        enemyStats[tmp][10] = 120;

        enemyStats[tmp = 5][0] = 7;
        enemyStats[tmp][1] = 8;
        enemyStats[tmp][2] = 8;
        enemyStats[tmp][3] = 8;
        enemyStats[tmp][4] = 3;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 250;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 350;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 120;

        // loadMap copies enemy 12's row over this one when map 15 loads.
        enemyStats[tmp = 6][0] = 70;
        enemyStats[tmp][1] = 15;
        enemyStats[tmp][2] = 36;
        enemyStats[tmp][3] = 33;
        enemyStats[tmp][4] = 4;
        enemyStats[tmp][5] = 6;
        enemyStats[tmp][6] = 15;
        enemyStats[tmp][7] = 3;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 124;

        enemyStats[tmp = 7][0] = 7;
        enemyStats[tmp][1] = 8;
        enemyStats[tmp][2] = 8;
        enemyStats[tmp][3] = 8;
        enemyStats[tmp][4] = 3;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 250;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 350;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 120;

        enemyStats[tmp = 8][0] = 7;
        enemyStats[tmp][1] = 9;
        enemyStats[tmp][2] = 8;
        enemyStats[tmp][3] = 8;
        enemyStats[tmp][4] = 3;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 250;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 350;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 120;

        enemyStats[tmp = 9][0] = 8;
        enemyStats[tmp][1] = 9;
        enemyStats[tmp][2] = 8;
        enemyStats[tmp][3] = 8;
        enemyStats[tmp][4] = 3;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 250;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 350;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 120;

        enemyStats[tmp = 10][0] = 60;
        enemyStats[tmp][1] = 10;
        enemyStats[tmp][2] = 8;
        enemyStats[tmp][3] = 8;
        enemyStats[tmp][4] = 3;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 250;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 350;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 120;

        enemyStats[tmp = 11][0] = 90;
        enemyStats[tmp][1] = 20;
        enemyStats[tmp][2] = 40;
        enemyStats[tmp][3] = 15;
        enemyStats[tmp][4] = 10;
        enemyStats[tmp][5] = 6;
        enemyStats[tmp][6] = 15;
        enemyStats[tmp][7] = 3;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 124;

        enemyStats[tmp = 12][0] = 100;
        enemyStats[tmp][1] = 24;
        enemyStats[tmp][2] = 40;
        enemyStats[tmp][3] = 15;
        enemyStats[tmp][4] = 10;
        enemyStats[tmp][5] = 6;
        enemyStats[tmp][6] = 15;
        enemyStats[tmp][7] = 3;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 2;
        enemyStats[tmp][10] = 124;

        enemyStats[tmp = 13][0] = 90;
        enemyStats[tmp][1] = 55;
        enemyStats[tmp][2] = 42;
        enemyStats[tmp][3] = 38;
        enemyStats[tmp][4] = 10;
        enemyStats[tmp][7] = 3;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][5] = 10;
        enemyStats[tmp][6] = 15;
        enemyStats[tmp][9] = 4;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 14][0] = 100;
        enemyStats[tmp][1] = 66;
        enemyStats[tmp][2] = 50;
        enemyStats[tmp][3] = 45;
        enemyStats[tmp][4] = 11;
        enemyStats[tmp][5] = 18;
        enemyStats[tmp][6] = 20;
        enemyStats[tmp][7] = 2;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 5;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 15][0] = 120;
        enemyStats[tmp][1] = 78;
        enemyStats[tmp][2] = 55;
        enemyStats[tmp][3] = 48;
        enemyStats[tmp][4] = 12;
        enemyStats[tmp][5] = 18;
        enemyStats[tmp][7] = 38;
        enemyStats[tmp][8] = 500;
        enemyStats[tmp][5] = 12;
        enemyStats[tmp][6] = 15;
        enemyStats[tmp][9] = 5;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 16][0] = 130;
        enemyStats[tmp][1] = 88;
        enemyStats[tmp][2] = 66;
        enemyStats[tmp][3] = 55;
        enemyStats[tmp][4] = 13;
        enemyStats[tmp][5] = 39;
        enemyStats[tmp][6] = 250;
        enemyStats[tmp][7] = 4;
        enemyStats[tmp][8] = 300;
        enemyStats[tmp][9] = 6;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 17][0] = 150;
        enemyStats[tmp][1] = 98;
        enemyStats[tmp][2] = 72;
        enemyStats[tmp][3] = 58;
        enemyStats[tmp][4] = 14;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 300;
        enemyStats[tmp][7] = 5;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 6;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 18][0] = 180;
        enemyStats[tmp][1] = 106;
        enemyStats[tmp][2] = 76;
        enemyStats[tmp][3] = 62;
        enemyStats[tmp][4] = 15;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 350;
        enemyStats[tmp][7] = 11;
        enemyStats[tmp][8] = 15;
        enemyStats[tmp][9] = 7;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 19][0] = 200;
        enemyStats[tmp][1] = 110;
        enemyStats[tmp][2] = 80;
        enemyStats[tmp][3] = 70;
        enemyStats[tmp][4] = 16;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 400;
        enemyStats[tmp][7] = 4;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 7;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 20][0] = 210;
        enemyStats[tmp][1] = 135;
        enemyStats[tmp][2] = 95;
        enemyStats[tmp][3] = 79;
        enemyStats[tmp][4] = 17;
        enemyStats[tmp][5] = 24;
        enemyStats[tmp][6] = 30;
        enemyStats[tmp][7] = 3;
        enemyStats[tmp][8] = 400;
        enemyStats[tmp][9] = 8;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 21][0] = 220;
        enemyStats[tmp][1] = 155;
        enemyStats[tmp][2] = 108;
        enemyStats[tmp][3] = 89;
        enemyStats[tmp][4] = 18;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 400;
        enemyStats[tmp][7] = 5;
        enemyStats[tmp][8] = 200;
        enemyStats[tmp][9] = 10;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 22][0] = 250;
        enemyStats[tmp][1] = 188;
        enemyStats[tmp][2] = 138;
        enemyStats[tmp][3] = 100;
        enemyStats[tmp][4] = 20;
        enemyStats[tmp][5] = 23;
        enemyStats[tmp][6] = 40;
        enemyStats[tmp][7] = 3;
        enemyStats[tmp][8] = 300;
        enemyStats[tmp][9] = 12;
        enemyStats[tmp][10] = 100;

        enemyStats[tmp = 23][0] = 1500;
        enemyStats[tmp][1] = 220;
        enemyStats[tmp][2] = 150;
        enemyStats[tmp][3] = 120;
        enemyStats[tmp][4] = 30;
        enemyStats[tmp][5] = 3;
        enemyStats[tmp][6] = 100;
        enemyStats[tmp][7] = 5;
        enemyStats[tmp][8] = 800;
        enemyStats[tmp][9] = 10;
        enemyStats[tmp][10] = 100;

        // This enemy gives 1000 experience, has no drops and hits for at least 15.
        enemyStats[tmp = 24][0] = 9999;
        enemyStats[tmp][1] = 350;
        enemyStats[tmp][2] = 200;
        enemyStats[tmp][3] = 130;
        enemyStats[tmp][4] = 1000;
        enemyStats[tmp][5] = 0;
        enemyStats[tmp][6] = 0;
        enemyStats[tmp][7] = 0;
        enemyStats[tmp][8] = 0;
        enemyStats[tmp][9] = 15;
        enemyStats[tmp][10] = 100;

        // Each step the increment grows by a fifth, rounded down, and is added to the previous
        // total: 16 + 3 = 19 gives expTable[1] = 35, then 19 + 3 = 22 gives 57.
        expTable[0] = 16;

        tmpValue = expTable[0];

        for (loopIndex = 1; loopIndex < 50; loopIndex++) {

            tmpValue += tmpValue * 2 / 10;

            expTable[loopIndex] = expTable[loopIndex - 1] + tmpValue;
        }
    }

    /**
     * Resets everything a new game starts with: member stats, experience, item counts and story
     * flags. Only member 0 starts present.
     */
    void initPartyStats() {
        int tmp;

        partyStats[tmp = 0][0] = 1;
        partyStats[tmp][1] = 1;
        partyStats[tmp][2] = 30;
        partyStats[tmp][3] = 4;
        partyStats[tmp][4] = 30;
        partyStats[tmp][5] = 4;
        partyStats[tmp][6] = 8;
        partyStats[tmp][7] = 7;
        partyStats[tmp][8] = 5;
        partyStats[tmp][9] = 4;
        partyStats[tmp][10] = 3;
        partyStats[tmp][11] = 2;
        partyStats[tmp][12] = 3;
        partyStats[tmp][13] = 2;
        partyStats[tmp][14] = 1;
        partyStats[tmp][15] = 1;
        partyStats[tmp][16] = 0;
        partyStats[tmp][17] = 0;
        partyStats[tmp][18] = 0;
        partyStats[tmp][19] = 0;
        partyStats[tmp][20] = 0;
        partyStats[tmp][21] = 0;
        partyStats[tmp][22] = 0;
        partyStats[tmp][23] = 0;
        partyStats[tmp][24] = 0;
        partyStats[tmp][25] = 0;
        partyStats[tmp][26] = 6;
        partyStats[tmp][27] = 10;
        partyStats[tmp][28] = 18;
        partyStats[tmp][29] = 25;
        partyStats[tmp][30] = 40;
        partyStats[tmp][31] = 60;

        // Members 1 and 2 start absent, with slot 0 at 0.
        partyStats[tmp = 1][0] = 0;
        partyStats[tmp][1] = 1;
        partyStats[tmp][2] = 20;
        partyStats[tmp][3] = 6;
        partyStats[tmp][4] = 20;
        partyStats[tmp][5] = 6;
        partyStats[tmp][6] = 8;
        partyStats[tmp][7] = 7;
        partyStats[tmp][8] = 5;
        partyStats[tmp][9] = 4;
        partyStats[tmp][10] = 2;
        partyStats[tmp][11] = 3;
        partyStats[tmp][12] = 1;
        partyStats[tmp][13] = 2;
        partyStats[tmp][14] = 2;
        partyStats[tmp][15] = 2;
        partyStats[tmp][16] = 0;
        partyStats[tmp][17] = 0;
        partyStats[tmp][18] = 0;
        partyStats[tmp][19] = 0;
        partyStats[tmp][20] = 0;
        partyStats[tmp][21] = 0;
        partyStats[tmp][22] = 0;
        partyStats[tmp][23] = 0;
        partyStats[tmp][24] = 0;
        partyStats[tmp][25] = 0;
        partyStats[tmp][26] = 4;
        partyStats[tmp][27] = 8;
        partyStats[tmp][28] = 10;
        partyStats[tmp][29] = 15;
        partyStats[tmp][30] = 18;
        partyStats[tmp][31] = 22;

        partyStats[tmp = 2][0] = 0;
        partyStats[tmp][1] = 1;
        partyStats[tmp][2] = 25;
        partyStats[tmp][3] = 5;
        partyStats[tmp][4] = 25;
        partyStats[tmp][5] = 5;
        partyStats[tmp][6] = 8;
        partyStats[tmp][7] = 7;
        partyStats[tmp][8] = 5;
        partyStats[tmp][9] = 4;
        partyStats[tmp][10] = 2;
        partyStats[tmp][11] = 2;
        partyStats[tmp][12] = 2;
        partyStats[tmp][13] = 2;
        partyStats[tmp][14] = 2;
        partyStats[tmp][15] = 2;
        partyStats[tmp][16] = 0;
        partyStats[tmp][17] = 0;
        partyStats[tmp][18] = 0;
        partyStats[tmp][19] = 0;
        partyStats[tmp][20] = 0;
        partyStats[tmp][21] = 0;
        partyStats[tmp][22] = 0;
        partyStats[tmp][23] = 0;
        partyStats[tmp][24] = 0;
        partyStats[tmp][25] = 0;
        partyStats[tmp][26] = 5;
        partyStats[tmp][27] = 9;
        partyStats[tmp][28] = 16;
        partyStats[tmp][29] = 30;
        partyStats[tmp][30] = 50;
        partyStats[tmp][31] = 75;

        partyExp[0] = 0;
        partyExp[1] = 0;
        partyExp[2] = 0;

        // Clears every count; records above 45 become growth records with experience 0 and level
        // 1.
        for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {

            itemCounts[loopIndex][0] = 0;

            if (loopIndex > 45) {

                itemCounts[loopIndex][0] = 0;

                itemCounts[loopIndex][1] = 1;
            }
        }

        // The unequip entry needs a count above 0 to be listed.
        itemCounts[45][0] = 1;

        for (loopIndex = 0; loopIndex < 200; loopIndex++) {

            saveFlags[loopIndex] = 0;
        }

        // Starting inventory: 10 each of items 0 and 3, one each of 12, 13 and 16, two of 19 and
        // three of 24.
        itemCounts[0][0] = 10;
        itemCounts[3][0] = 10;
        itemCounts[12][0] = 1;
        itemCounts[13][0] = 1;
        itemCounts[16][0] = 1;
        itemCounts[19][0] = 2;
        itemCounts[24][0] = 3;
    }

    /**
     * Sets the screen geometry and the starting walk state, then starts the frame thread; run
     * fills the game data later on that thread.
     */
    public GameCanvas() {

        instance = this;

        running = true;

        // 8888 is the no-key value used throughout.
        pendingKey = 8888;

        mapWidth = 0;

        mapHeight = 0;

        playerX = 3;

        playerY = 3;

        offsetX = 0;

        offsetY = 0;

        moveState = 1;

        facing = 1;

        moveFrame = 0;

        // Hard-coded here rather than read from the canvas size.
        screenHeight = 208;

        screenWidth = 176;

        viewRows = screenHeight / 16;

        viewCols = screenWidth / 16;

        marginX = 5;

        marginY = 6;

        // Started last, after every field above is set.
        Thread thread = new Thread(this);

        thread.start();
    }

    /**
     * All drawing and input handling happens here, on the paint that the frame thread requests.
     */
    protected void paint(Graphics g) {
        renderScreen(g);
    }

    /**
     * Frame loop: request a paint and wait for it, then sleep so a frame takes about 139 ms.
     */
    public void run() {

        initGameData();

        screenState = MODE_SPLASH;

        subState = 0;

        while (running) {

            try {

                repaintFrame();

                // lastFrameTime is set after the sleep, so this subtracts only the time spent
                // painting: 40 ms of painting leaves 99 ms of sleep. A frame over 139 ms still
                // sleeps 20 ms.
                frameDelay = 139L - (System.currentTimeMillis() - lastFrameTime);

                if (frameDelay <= 0L) frameDelay = 20L;

                if (slowFrame) Thread.sleep(80L);

                else Thread.sleep(frameDelay);

                lastFrameTime = System.currentTimeMillis();

            } catch (Exception ex) {

                // An exception in one frame is printed and the loop goes on to the next frame.
                ex.printStackTrace();
            }
        }

        // Reached once running is cleared by the title menu.
        if (GameMidlet.midlet != null) GameMidlet.midlet.destroyApp(true);
    }

    protected void hideNotify() {
    }

    /**
     * serviceRepaints blocks until paint has run, so the thread never requests a second frame
     * before the first is drawn.
     */
    private void repaintFrame() {

        this.repaint();

        this.serviceRepaints();
    }

    /**
     * Dispatches the frame to the current screen, then lets an active event and the dialog box
     * draw on top.
     */
    private void renderScreen(Graphics g) {

        setDefaultFont(g);

        // While a dialog is open the key is held back so the screen below does not react to it.
        if (textActive) {

            savedKey = pendingKey;

            pendingKey = 8888;
        }

        switch (screenState) {
        case MODE_SPLASH:
            drawSplash(g);
            break;
        case MODE_TITLE:
            drawTitleMenu(g);
            break;
        case MODE_WORLD:
            drawWorldScreen(g);
            break;
        case MODE_BATTLE:
            drawBattleScene(g);
            break;
        default:
            break;
        }

        // The active event runs every frame and gets the Graphics so it can draw.
        if (eventActive) mapEvents[activeEventIndex].execute(this, g);

        if (textActive) {

            // Gives the held key back to the dialog, which consumes it in updateDialogInput.
            if (savedKey != 8888) pendingKey = savedKey;

            updateDialogInput();

            drawDialogText(g);

            savedKey = 8888;
        }
    }

    /**
     * Three frames, one per subState value: logo 1; then loading sprite sheets and showing logo 2;
     * then loading the battle images and switching to the title. The loading happens inside paint,
     * and each logo waits out the rest of 1.5 s.
     */
    private void drawSplash(Graphics g) {

        // The increment takes effect before the case runs, so the next frame takes the next case;
        // case 2's assignment of 0 is what remains.
        switch (subState++) {

        case 0:

            try {

                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(0xffffff);

                g.fillRect(0, 0, screenWidth, screenHeight);

                logoImage = Image.createImage("/logo1.png");

                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1,
                    (screenHeight - logoImage.getHeight()) >> 1, ANCHOR_TOP_LEFT);

                splashStart = System.currentTimeMillis();

            } catch (Exception exception) {
            }

            break;

        case 1:

            try {

                logoImage = null;

                roleImage = loadImageFromPack("role.png", "/c.d");

                npcImage = loadImageFromPack("npc.png", "/c.d");

                headImage = loadImageFromPack("head.png", "/c.d");

                swordImage = loadImageFromPack("sword.png", "/c.d");

                try {

                    // Sleeps what is left of 1.5 s since logo 1 appeared: if loading took 400 ms,
                    // it sleeps 1100 ms.
                    if (1500L - (System.currentTimeMillis() - splashStart) > 0L)

                        Thread.sleep(1500L - (System.currentTimeMillis() - splashStart));

                } catch (Exception ex) {
                }

                g.setColor(0xffffff);

                g.fillRect(0, 0, screenWidth, screenHeight);

                logoImage = Image.createImage("/logo2.png");

                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1,
                    (screenHeight - logoImage.getHeight()) >> 1, ANCHOR_TOP_LEFT);

                splashStart = System.currentTimeMillis();

                System.gc();

            } catch (Exception exception) {
            }

            break;

        case 2:

            try {

                logoImage = null;

                System.gc();

                backImage = loadImageFromPack("back.png", "/c.d");

                bloodImage = loadImageFromPack("blood.png", "/c.d");

                memberImage = loadImageFromPack("5.png", "/c.d");

                effectImage1 = Image.createImage("/m2.png");

                effectImage2 = Image.createImage("/m3.png");

                System.gc();

                // Switches to the title screen; the wait below still runs before the first title
                // frame.
                screenState = MODE_TITLE;

                subState = 0;

                menuCursor = 0;

                if (1500L - (System.currentTimeMillis() - splashStart) > 0L)

                    Thread.sleep(1500L - (System.currentTimeMillis() - splashStart));

            } catch (Exception exception) {
            }

            break;

        default:

            break;
        }
    }

    /**
     * subState 0 draws the menu and reads keys; choosing entry n sets subState to n + 1, handled
     * on the next frame: 1 starts a new game through the plot text (6), 2 loads, 3 and 4 show
     * texts, 5 quits.
     */
    private void drawTitleMenu(Graphics g) {
        int top;

        switch (subState) {
        case 0:

            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0xffffff);

            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(0x000000);

            // Loaded on first use and kept, so returning to the title reuses them.
            if (titleImage == null) {

                try {

                    titleImage = loadImageFromPack("title.png", "/b.d");

                    titleImage2 = loadImageFromPack("title2.png", "/b.d");

                    titleImage3 = loadImageFromPack("title3.png", "/b.d");

                } catch (Exception exception) {
                }
            }

            g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);

            g.drawImage(titleImage2, (screenWidth - titleImage2.getWidth()) >> 1, 26, ANCHOR_TOP_LEFT);

            g.drawImage(titleImage3, (screenWidth - titleImage3.getWidth()) >> 1, 91, ANCHOR_TOP_LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);

            top = 100;

            for (loopIndex = 0; loopIndex < 5; loopIndex++) {

                g.setColor(0xffffff);

                if (loopIndex == menuCursor) g.setColor(0xff0000);

                g.drawString(mainMenuItems[loopIndex], screenWidth >> 1, top + loopIndex * 20,
                    Graphics.TOP | Graphics.HCENTER);
            }

            // Up and down wrap between the five entries.
            switch (pendingKey) {
            case KEY_SOFT_LEFT:
            case KEY_ACTION:
                subState = menuCursor + 1;

                pendingKey = 8888;

                return;

            case KEY_DOWN:
                if (menuCursor < 4) menuCursor++;

                else menuCursor = 0;

                pendingKey = 8888;

                return;

            case KEY_UP:
                if (menuCursor > 0) menuCursor--;

                else menuCursor = 4;

                pendingKey = 8888;

                return;

            default:

                return;
            }

        case 1:

            subState = 6;

            break;

        case 2:

            // loadGame returns 0 only when no save exists; it then shows a message and the menu
            // returns. A successful load has already switched to the world screen.
            if (loadGame() == 0) {

                subState = 0;
            }

            break;

        case 3:

            if (drawTextPage(g, introText) != 0) {

                subState = 0;
            }

            break;

        case 4:

            if (drawTextPage(g, creditsText) != 0) {

                subState = 0;
            }

            break;

        case 5:

            running = false;

            break;

        case 6:

            if (drawTextPage(g, plotText) != 0) {

                // Confirming or skipping the plot text starts a new game at tile (9, 3) on map 1;
                // loadMap's first stage switches to the world screen and its fade.
                initPartyStats();

                playerX = 9;

                playerY = 3;

                loadMap(1);

                facing = 1;
            }

            break;

        default:

            break;
        }
    }

    /**
     * Draws page dialogPage of content, 9 lines of up to 10 characters, and handles paging keys.
     * Returns 1 when the right soft key closes it and resets dialogPage, else 0.
     */
    byte drawTextPage(Graphics g, String content) {
        int pos;

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0x103045);

        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(232, 220, 192);

        int linesPerPage = 9;

        int top = 4;

        int left = 7;

        int lines = 0;

        int offset = 0;

        // skip the lines of the pages before the current one
        for (pos = 0; pos < content.length() && lines / linesPerPage < dialogPage; pos++) {

            // '&' restarts the column count as it does in drawWrappedText, so both agree on where
            // lines break.
            if (content.charAt(pos) == '&') offset = 0;

            if (++offset >= 10 || content.charAt(pos) == '\n') {

                lines++;

                offset = 0;
            }
        }

        // Paging past the last page is undone here on the next frame.
        if (pos < content.length()) {

            drawWrappedText(g, content, left, top, pos, linesPerPage, 10);

        } else {

            dialogPage--;
        }

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:
            pendingKey = 8888;

            dialogPage = 0;

            return 1;

        case KEY_SOFT_LEFT:
        case KEY_CENTER:
        case KEY_DOWN:
        case KEY_ACTION:
            // Pages forward only while text remains after this page's start.
            if (pos < content.length()) dialogPage++;

            break;

        case KEY_UP:
            if (dialogPage > 0) dialogPage--;

            break;

        default:

            break;
        }

        pendingKey = 8888;

        // Compared by reference: only the plot text field gets the skip label.
        if (content == plotText) {

            drawPageButtons(g, "翻页", "跳过");

        } else {

            drawPageButtons(g, "翻页", "返回");
        }

        return 0;
    }

    /**
     * Draws the soft key labels in the bottom corners; an empty label gets no panel.
     */
    void drawPageButtons(Graphics g, String left, String right) {
        if (left.length() != 0)

            drawPanel(g, -1, screenHeight - 20, 37, 21, 0x103045, true);

        if (right.length() != 0)

            drawPanel(g, screenWidth - 35, screenHeight - 20, 36, 21, 0x103045, true);

        g.setColor(255, 255, 231);

        g.drawString(left, 3, screenHeight - 17, ANCHOR_TOP_LEFT);

        g.drawString(right, 144, screenHeight - 17, ANCHOR_TOP_LEFT);
    }

    /**
     * subState 0 walks, 1 shows the party menus, 2 the pause menu over the map, 3 and 4 the map
     * change fade, 5 the help text opened from the pause menu.
     */
    private void drawWorldScreen(Graphics g) {

        switch (subState) {

        case 0:

            // Walking and menus are locked while a dialog or event runs.
            if (!textActive && !eventActive) {

                updateMovement();

                // Menus open only between steps, when moveState is 1.
                if (moveState == 1) {

                    switch (pendingKey) {

                    case KEY_SOFT_RIGHT:

                        subState = 1;

                        menuMode = 0;

                        pendingKey = 8888;

                        selectedIndex = 0;

                        break;

                    case KEY_SOFT_LEFT:

                        subState = 2;

                        menuMode = 0;

                        pendingKey = 8888;

                        break;

                    default:

                        break;
                    }
                }
            }

            drawMapLayer(g);

            break;

        case 1:

            drawMenuState(g);

            break;

        case 2:

            drawMapLayer(g);

            drawPauseMenu(g);

            break;

        // One black frame before the map is read.
        case 3:

            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0);

            g.fillRect(0, 0, screenWidth, screenHeight);

            subState = 4;

            fadeStep = 0;

            break;

        case 4:

            // The first fade frame calls loadMap again with mapLoadStage at 1, so the file is read
            // here.
            if (fadeStep == 0) {

                loadMap(mapLevel);
            }

            drawMapLayer(g);

            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0);

            // Two black halves slide apart by screenWidth / 20 = 8 pixels a step; at step 5 the
            // left half covers x 0 to 47 and the right one starts at 128. After 10 steps walking
            // resumes.
            g.fillRect(0 - screenWidth / 20 * fadeStep, 0, screenWidth >> 1, screenHeight);

            g.fillRect((screenWidth >> 1) + screenWidth / 20 * fadeStep, 0, screenWidth >> 1, screenHeight);

            fadeStep++;

            if (fadeStep >= 10) {

                subState = 0;
            }

            break;

        case 5:

            if (drawTextPage(g, introText) != 0) {

                subState = 2;
            }

            break;

        default:

            break;
        }

        // The map name banner shows over both fade states.
        if (subState == 3 || subState == 4) {

            drawPanel(g, (screenWidth >> 1) - 52 - 2, 75, 105, 26, 0x103045, true);

            g.setColor(232, 220, 192);

            g.drawString(mapNames[mapLevel - 1], screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws and handles the pause menu: return, save, load, help and back to the title.
     */
    void drawPauseMenu(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(240, 229, 209);

        drawPanel(g, 47, 28, 73, 92, 0x103045, true);

        for (loopIndex = 0; loopIndex < 5; loopIndex++) {

            g.setColor(0xffffff);

            if (loopIndex == pauseCursor) g.setColor(0xff0000);

            g.drawString(pauseMenuItems[loopIndex], 63, 18 + loopIndex * 17 + 15, ANCHOR_TOP_LEFT);
        }

        // After a save the banner shows for three frames.
        if (saveMessageShown && saveMessageTimer < 3) {

            drawPanel(g, 4, 155, 167, 47, 0x51493d, true);

            drawPanel(g, 7, 158, 161, 41, 0x103045, true);

            g.setColor(0xffffff);

            g.drawString("保存成功", 17, 163, ANCHOR_TOP_LEFT);

            saveMessageTimer++;

        } else {

            saveMessageShown = false;

            saveMessageTimer = 0;
        }

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:
            subState = 0;

            break;

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            switch (pauseCursor) {
            case 0:
                subState = 0;

                break;

            case 1:
                if (saveGame()) {
                    saveMessageShown = true;
                }

                break;

            case 2:
                // A successful load starts the fade to the saved map.
                loadGame();

                break;

            case 3:
                subState = 5;

                break;

            case 4:
                // Drops the map data before the title.
                clearMapData();

                screenState = MODE_TITLE;

                subState = 0;

                break;

            default:

                break;
            }

            break;

        case KEY_DOWN:
            pauseCursor = (byte) ((pauseCursor + 1) % 5);

            break;

        case KEY_UP:
            pauseCursor = pauseCursor == 0 ? (byte) 4 : (byte) (pauseCursor - 1);

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    /**
     * Sets the view to viewCols + 2 by viewRows + 2 tiles from the camera tile, one tile left of
     * and above the screen, shifted against the walk offset, then draws tiles and player. Walking
     * right with offsetX 8 gives drawX -24, the map moved 8 pixels left.
     */
    void drawMapLayer(Graphics g) {

        drawX = (short) (-offsetX - 16);

        drawY = (short) (-offsetY - 16);

        startDrawX = drawX;

        startDrawY = drawY;

        viewLeftCol = (short) cameraX;

        viewTopRow = (short) cameraY;

        viewRightCol = (short) (viewLeftCol + viewCols + 2);

        viewBottomRow = (short) (viewTopRow + viewRows + 2);

        drawMapTiles(g);

        drawPlayerSprite(g);
    }

    /**
     * Draws the party sub-screen chosen by menuMode.
     */
    void drawMenuState(Graphics g) {

        switch (menuMode) {

        case 0:

            drawPartyScreen(g);

            break;

        case 1:

            drawStatusScreen(g);

            break;

        case 2:

            drawEquipScreen(g);

            break;

        case 3:
        case 4:
            drawInventoryScreen(g);

            break;

        case 5:

            drawSkillScreen(g);

            break;

        default:

            break;
        }
    }

    /**
     * Left and right move selectedIndex to the next present member in that direction, wrapping
     * around; member 0 is taken as present without a check.
     */
    void cycleSelectedMember(Graphics g) {

        switch (pendingKey) {

        case KEY_RIGHT:

            switch (selectedIndex) {

            case 0:

                if (partyStats[1][0] == 1) {
                    selectedIndex = 1;

                } else if (partyStats[2][0] == 1) {
                    selectedIndex = 2;
                }

                break;

            case 1:

                if (partyStats[2][0] == 1) {
                    selectedIndex = 2;

                } else selectedIndex = 0;

                break;

            case 2:

                selectedIndex = 0;

                break;

            default:
                break;
            }

            break;

        case KEY_LEFT:

            switch (selectedIndex) {

            case 0:

                if (partyStats[2][0] == 1) {
                    selectedIndex = 2;

                } else if (partyStats[1][0] == 1) {
                    selectedIndex = 1;
                }

                break;

            case 1:
                selectedIndex = 0;

                break;

            case 2:

                if (partyStats[1][0] == 1) {
                    selectedIndex = 1;

                } else selectedIndex = 0;

                break;

            default:
                break;
            }

            break;

        default:

            break;
        }
    }

    /**
     * Lists three member panels 59 pixels apart with face, hit points and energy; up and down move
     * between present members and confirm opens the status screen.
     */
    void drawPartyScreen(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);

        drawPageButtons(g, "确定", "返回");

        int top = 14;

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            // The selected member gets a full light border (framed false); the others get corner
            // marks.
            drawPanel(g, 12, top, 148, 45, 0x51493d, selectedIndex != loopIndex);

            drawPanel(g, 13, top + 1, 146, 43, 0x51493d, selectedIndex != loopIndex);

            drawPanel(g, 15, top + 3, 142, 39, 0x103045, selectedIndex != loopIndex);

            g.setColor(255, 255, 231);

            g.drawRect(19, top + 7, 31, 31);

            if (partyStats[loopIndex][0] == 1) {

                g.setClip(20, top + 8, 30, 30);

                // headImage holds 30-pixel faces; member 0 shows cell 0, member 1 cell 2 (drawn at
                // x -40 for a clip at 20) and member 2 cell 1.
                switch (loopIndex) {
                case 0:
                    g.drawImage(headImage, 20, top + 8, ANCHOR_TOP_LEFT);

                    break;

                case 1:
                    g.drawImage(headImage, -40, top + 8, ANCHOR_TOP_LEFT);

                    break;

                case 2:
                    g.drawImage(headImage, -10, top + 8, ANCHOR_TOP_LEFT);

                    break;

                default:
                    break;
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(232, 220, 192);

                g.drawString("体力     " + String.valueOf(partyStats[loopIndex][2])
                    + "/" + String.valueOf(partyStats[loopIndex][4]), 58, top + 6, ANCHOR_TOP_LEFT);

                g.drawString("精力     " + String.valueOf(partyStats[loopIndex][3])
                    + "/" + String.valueOf(partyStats[loopIndex][5]), 58, top + 24, ANCHOR_TOP_LEFT);

            } else {

                // An absent member's panel is drawn over with a blank one.
                drawPanel(g, 12, top, 148, 45, 0x51493d, true);
            }

            top += 59;
        }

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:
            subState = 0;

            break;

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            menuMode = 1;

            break;

        case KEY_DOWN:
            switch (selectedIndex) {

            case 0:

                if (partyStats[1][0] == 1) {
                    selectedIndex = 1;

                } else if (partyStats[2][0] == 1) {
                    selectedIndex = 2;
                }

                break;

            case 1:

                if (partyStats[2][0] == 1) {
                    selectedIndex = 2;

                } else selectedIndex = 0;

                break;

            case 2:

                selectedIndex = 0;

                break;

            default:
                break;
            }

            break;

        case KEY_UP:
            switch (selectedIndex) {

            case 0:

                if (partyStats[2][0] == 1) {
                    selectedIndex = 2;

                } else if (partyStats[1][0] == 1) {
                    selectedIndex = 1;
                }

                break;

            case 1:
                selectedIndex = 0;

                break;

            case 2:

                if (partyStats[1][0] == 1) {
                    selectedIndex = 1;

                } else selectedIndex = 0;

                break;

            default:
                break;
            }

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    /**
     * Shows the selected member's level, experience and stats with three tabs; confirm opens the
     * equipment, item or skill screen for that member.
     */
    void drawStatusScreen(Graphics g) {
        int top;

        top = 6;

        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);

        drawPageButtons(g, "确定", "返回");

        drawPanel(g, 11, top + 22, 148, 134, 0x51493d, true);

        drawPanel(g, 14, top + 25, 142, 128, 0x103045, true);

        drawPanel(g, 23, top, 94, 37, 0x51493d, true);

        drawPanel(g, 26, top + 3, 88, 31, 0x103045, true);

        // Tabs sit 53 pixels apart; the one under statusCursor gets the full border.
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            drawPanel(g, 11 + 53 * loopIndex, top + 151, 47, 26, 0x51493d, loopIndex != statusCursor);

            drawPanel(g, 12 + 53 * loopIndex, top + 152, 45, 24, 0x51493d, loopIndex != statusCursor);

            drawPanel(g, 14 + 53 * loopIndex, top + 154, 41, 20, 0x103045, loopIndex != statusCursor);
        }

        g.setClip(27, top + 4, 30, 30);

        switch (selectedIndex) {

        case 0:
            g.drawImage(headImage, 27, top + 4, ANCHOR_TOP_LEFT);

            break;

        case 1:
            g.drawImage(headImage, -33, top + 4, ANCHOR_TOP_LEFT);

            break;

        case 2:
            g.drawImage(headImage, -3, top + 4, ANCHOR_TOP_LEFT);

            break;

        default:
            break;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int rowY = top + 42;

        g.setColor(232, 220, 192);

        g.drawString(partyNames[selectedIndex], 62, top + 11, ANCHOR_TOP_LEFT);

        g.drawString("等级", 28, rowY, ANCHOR_TOP_LEFT);

        g.drawString("经验", 28, rowY + 18, ANCHOR_TOP_LEFT);

        g.drawString("攻击", 28, rowY + 36, ANCHOR_TOP_LEFT);

        g.drawString("防御", 28, rowY + 54, ANCHOR_TOP_LEFT);

        g.drawString("敏捷", 28, rowY + 72, ANCHOR_TOP_LEFT);

        g.drawString("武术", 28, rowY + 90, ANCHOR_TOP_LEFT);

        g.drawString(String.valueOf(partyStats[selectedIndex][1]), 139, rowY, ANCHOR_TOP_RIGHT);

        g.drawString(String.valueOf(partyExp[selectedIndex]), 139, rowY + 18, ANCHOR_TOP_RIGHT);

        g.drawString(String.valueOf(partyStats[selectedIndex][6]), 139, rowY + 36, ANCHOR_TOP_RIGHT);

        g.drawString(String.valueOf(partyStats[selectedIndex][7]), 139, rowY + 54, ANCHOR_TOP_RIGHT);

        g.drawString(String.valueOf(partyStats[selectedIndex][8]), 139, rowY + 72, ANCHOR_TOP_RIGHT);

        g.drawString(String.valueOf(partyStats[selectedIndex][9]), 139, rowY + 90, ANCHOR_TOP_RIGHT);

        int tabY = top + 157;

        g.drawString("装备", 20, tabY, ANCHOR_TOP_LEFT);

        g.drawString("物品", 73, tabY, ANCHOR_TOP_LEFT);

        g.drawString("武功", 126, tabY, ANCHOR_TOP_LEFT);

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:
            menuMode = 0;

            break;

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            switch (statusCursor) {

            case 0:

                menuMode = 2;

                break;

            case 1:

                menuMode = 3;

                break;

            case 2:

                menuMode = 5;

                break;

            default:
                break;
            }

            break;

        case KEY_RIGHT:
            switch (statusCursor) {

            case 0:

                statusCursor = 1;

                break;

            case 1:

                statusCursor = 2;

                break;

            case 2:

                statusCursor = 0;

                break;

            default:
                break;
            }

            break;

        case KEY_LEFT:
            switch (statusCursor) {

            case 0:

                statusCursor = 2;

                break;

            case 1:

                statusCursor = 0;

                break;

            case 2:

                statusCursor = 1;

                break;

            default:
                break;
            }

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    /**
     * Draws one 8 by 8 cell of npcImage at (x, y): frame ranges pick a source x of 0, 8, 16 or 24,
     * split into a column (sx % 16) and a row (sx / 16) inside an area 96 pixels right and 32
     * down. Frame 30 gives sx 24, so the image is drawn at (x - 104, y - 40).
     */
    void drawNpcFrame(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 8, 8);

        int sx = 0;

        if (frame >= 12 && frame <= 18) sx = 8;

        if (frame >= 19 && frame <= 23) sx = 0;

        if (frame >= 24 && frame <= 27) sx = 16;

        if (frame >= 28 && frame <= 34) sx = 24;

        g.drawImage(npcImage, x - (sx % 16) - 96, y - 32 - ((sx / 16) << 3), ANCHOR_TOP_LEFT);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows the selected member's three slots and a list of owned equipment; mode 0 picks a slot,
     * mode 1 an item for it, and confirming swaps the item and reports it in a message.
     */
    void drawEquipScreen(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);

        int t = 5;

        drawPageButtons(g, "确定", "返回");

        drawPanel(g, 15, t, 148, 180, 0x51493d, true);

        drawPanel(g, 18, t + 36, 142, 59, 0x103045, true);

        drawPanel(g, 18, t + 100 - 2, 142, 79, 0x103045, true);

        drawPanel(g, 18, t + 3, 142, 30, 0x103045, true);

        g.setClip(18, t + 3, 30, 30);

        switch (selectedIndex) {

        case 0:
            g.drawImage(headImage, 18, t + 3, ANCHOR_TOP_LEFT);

            break;

        case 1:
            g.drawImage(headImage, -42, t + 3, ANCHOR_TOP_LEFT);

            break;

        case 2:
            g.drawImage(headImage, -12, t + 3, ANCHOR_TOP_LEFT);

            break;

        default:
            break;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(232, 220, 192);

        g.drawString(partyNames[selectedIndex], 83, t + 13, ANCHOR_TOP_LEFT);

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            g.setColor(232, 220, 192);

            if (loopIndex == itemSlotCursor) g.setColor(0xff0000);

            g.drawString(equipSlotNames[loopIndex], 26, 48 + t + 18 * loopIndex - 8, ANCHOR_TOP_LEFT);

            // Slots 20 to 22 hold item ids; 0 means empty.
            tmpValue = partyStats[selectedIndex][20 + loopIndex];

            if (tmpValue <= 0) {

                g.drawString("无", 45, 48 + t + 18 * loopIndex - 8, ANCHOR_TOP_LEFT);

            } else {

                g.drawString(itemNames[tmpValue][0], 45, 48 + t + 18 * loopIndex - 8, ANCHOR_TOP_LEFT);

                g.drawString(itemNames[tmpValue][1], 100, 48 + t + 18 * loopIndex - 8, ANCHOR_TOP_LEFT);
            }
        }

        int drawLeft = 24;

        int drawTop = 105 + t - 2;

        for (loopIndex = 0; loopIndex < 4; loopIndex++) {

            g.setColor(232, 220, 192);

            // Lists owned ids 12 to 45; any id above 34, an owned quest item or the unequip id 45,
            // shows as the unequip row and ends the list.
            tmpValue = findItemIndex(listOffset + loopIndex, 12, 45);

            if (tmpValue < 0) break;

            if (tmpValue > 34) tmpValue = 45;

            if (loopIndex == listSubCursor && equipMode == 1) g.setColor(0xff0000);

            g.drawString(itemNames[tmpValue][0], drawLeft, drawTop, ANCHOR_TOP_LEFT);

            g.drawString(itemNames[tmpValue][1], drawLeft + 55, drawTop, ANCHOR_TOP_LEFT);

            if (tmpValue == 45) break;

            g.drawString(String.valueOf(itemCounts[tmpValue][0]), drawLeft + 135, drawTop + 1, ANCHOR_TOP_RIGHT);

            drawTop += 18;
        }

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:

            if (screenState == MODE_WORLD) {
                menuMode = 1;

            } else subState = 1;

            itemSlotCursor = 0;

            selectSlot = 0;

            equipMode = 0;

            listOffset = 0;

            listSubCursor = 0;

            break;

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            switch (equipMode) {

            case 0:

                equipMode = 1;

                break;

            case 1:

                String str = partyNames[selectedIndex];

                tmpValue = partyStats[selectedIndex][20 + itemSlotCursor];

                // Picks from ids 12 to 34 only; a position past the end means the unequip entry
                // 45.
                tmpInt = findItemIndex(listOffset + listSubCursor, 12, 34);

                if (tmpInt < 0) tmpInt = 45;

                // Members 1 and 2 cannot hold item 12 or any growth item 28 and up.
                if (selectedIndex == 1 && tmpInt == 12 || selectedIndex == 2 && tmpInt == 12
                    || (selectedIndex == 1 || selectedIndex == 2) && tmpInt >= 28) {

                    if (tmpInt != 45) {

                        str += "不能装备" + itemNames[tmpInt][0];

                        tmpInt = -1;

                        tmpValue = -1;
                    }

                } else if (((tmpInt < 19 || tmpInt > 23) && tmpInt != 29 && tmpInt != 32 && tmpInt != 33
                    || itemSlotCursor != 0)
                    && ((tmpInt < 12 || tmpInt > 18) && tmpInt != 28 && tmpInt != 31 || itemSlotCursor != 1)
                    && ((tmpInt < 24 || tmpInt > 27) && tmpInt != 30 && tmpInt != 34 || itemSlotCursor != 2)
                    && tmpInt != 45) {

                    // Reached when the item does not fit the chosen slot: the body takes 19 to 23,
                    // 29, 32 and 33; the hand 12 to 18, 28 and 31; the foot 24 to 27, 30 and 34.
                    str = itemNames[tmpInt][0] + "不能装在此位置！";

                    tmpInt = -1;

                    tmpValue = -1;
                }

                // Removes the old item first: its bonus is taken back and it returns to the
                // inventory. A refused choice set tmpValue to -1 and skips this.
                if (tmpValue >= 12) {

                    applyEquipBonus((byte) selectedIndex, (byte) partyStats[selectedIndex][20 + itemSlotCursor],
                        (byte) -1);

                    itemCounts[partyStats[selectedIndex][20 + itemSlotCursor]][0]++;

                    str += "卸下" + itemNames[partyStats[selectedIndex][20 + itemSlotCursor]][0] + "\n";

                    partyStats[selectedIndex][20 + itemSlotCursor] = 0;
                }

                // Then equips the new item and takes one from the inventory.
                if (tmpInt >= 12 && tmpInt != 45) {

                    applyEquipBonus((byte) selectedIndex, (byte) tmpInt, (byte) 1);

                    itemCounts[tmpInt][0]--;

                    partyStats[selectedIndex][20 + itemSlotCursor] = (short) tmpInt;

                    str += "装备上" + itemNames[tmpInt][0];
                }

                // Unequipping an empty slot shows no message.
                if (tmpValue <= 0 && tmpInt == 45) str = "";

                if (str.length() > 2)

                    showMessage(str, -1);

                itemSlotCursor = 0;

                selectSlot = 0;

                equipMode = 0;

                listOffset = 0;

                listSubCursor = 0;

                break;

            default:
                break;
            }

            break;

        case KEY_RIGHT:
        case KEY_LEFT:
            cycleSelectedMember(g);

            break;

        case KEY_DOWN:

            switch (equipMode) {

            case 0:

                if (itemSlotCursor < 2) itemSlotCursor++;

                break;

            case 1:

                // The cursor only covers the first two rows; moving further scrolls listOffset
                // while more items exist.
                if (listSubCursor < 1 && findItemIndex(listOffset + listSubCursor + 1, 12, 34) >= 0) {

                    listSubCursor++;

                } else if (findItemIndex(listOffset + listSubCursor, 12, 34) >= 0) {

                    listOffset++;
                }

                break;

            default:

                break;
            }

            break;

        case KEY_UP:

            switch (equipMode) {

            case 0:

                if (itemSlotCursor > 0) itemSlotCursor--;

                break;

            case 1:

                if (listSubCursor > 0) {

                    listSubCursor--;

                } else if (findItemIndex(listOffset - 1, 12, 34) >= 0) {

                    listOffset--;
                }

                break;

            default:

                break;
            }

            break;

        default:
            break;
        }

        pendingKey = 8888;
    }

    /**
     * Adds (sign 1) or removes (sign -1) an item's bonuses, so unequipping undoes equipping. The
     * id range adds the amount to attack, defense or agility; some items add a second stat of
     * amount / 2 + 1, and growth items scale by their level.
     */
    void applyEquipBonus(byte i, byte itemIndex, byte sign) {

        if (itemIndex >= 12 && itemIndex <= 18) {

            partyStats[i][6] += itemCounts[itemIndex][1] * sign;
        }

        if (itemIndex >= 19 && itemIndex <= 23) {

            partyStats[i][7] += itemCounts[itemIndex][1] * sign;
        }

        if (itemIndex >= 24 && itemIndex <= 27) {

            partyStats[i][8] += itemCounts[itemIndex][1] * sign;
        }

        statIndex = -1;

        // Example: item 14, amount 15, adds 15 attack and 15 / 2 + 1 = 8 martial power.
        switch (itemIndex) {

        case 13:
        case 14:
        case 15:
        case 22:
        case 26:

            statIndex = 9;

            break;

        case 16:
        case 17:
        case 18:
        case 23:

            statIndex = 8;

            break;

        case 25:

            statIndex = 7;

            break;

        case 28:
        case 29:
        case 30:
        case 31:

            // Growth items 28 to 31 add amount times level (record at id + 18) to slot 6 + id -
            // 28: attack, defense, agility or martial power.
            partyStats[i][6 + itemIndex - 28] += itemCounts[itemIndex][1]
                * itemCounts[46 + itemIndex - 28][1] * sign;

            break;

        case 32:

            // Item 32 adds amount times level to maximum hit points.
            partyStats[i][4] += itemCounts[itemIndex][1] * itemCounts[46 + itemIndex - 28][1] * sign;

            break;

        default:

            break;
        }

        if (statIndex >= 0) {

            partyStats[i][statIndex] += (itemCounts[itemIndex][1] / 2 + 1) * sign;
        }
    }

    /**
     * Lists owned usable items 0 to 11 followed by owned quest items 35 to 39, four rows at a
     * time. In the world a usable item is used on the selected member at once; in battle choosing
     * one opens target selection.
     */
    void drawInventoryScreen(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);

        drawPageButtons(g, "确定", "返回");

        int t = 4;

        drawPanel(g, 15, t, 148, 178, 0x51493d, true);

        drawPanel(g, 18, t + 36, 142, 77, 0x103045, true);

        drawPanel(g, 18, 118 + t - 2, 142, 59, 0x103045, true);

        drawPanel(g, 18, t + 3, 142, 30, 0x103045, true);

        g.setClip(18, t + 3, 30, 30);

        switch (selectedIndex) {

        case 0:
            g.drawImage(headImage, 18, t + 3, ANCHOR_TOP_LEFT);

            break;

        case 1:
            g.drawImage(headImage, -42, t + 3, ANCHOR_TOP_LEFT);

            break;

        case 2:
            g.drawImage(headImage, -12, t + 3, ANCHOR_TOP_LEFT);

            break;

        default:
            break;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(232, 220, 192);

        g.drawString(partyNames[selectedIndex], 83, t + 13, ANCHOR_TOP_LEFT);

        int y = 40 + t;

        int x = 21;

        for (loopIndex = 0; loopIndex < 4; loopIndex++) {

            tmpValue = findItemIndex(listTop + loopIndex, 0, 11);

            if (tmpValue < 0) {

                // quest items follow the usable ones in the list
                tmpValue = listTop + loopIndex - countItemsInRange(0, 11);

                // Example: with three usable items owned, list position 4 maps to position 1 among
                // quest items, the second one owned.
                tmpValue = findItemIndex(tmpValue, 35, 39);

                if (tmpValue < 0) break;
            }

            g.setColor(232, 220, 192);

            if (loopIndex == listCursor) {

                if (tmpValue >= 35) {

                    drawWrappedText(g, "<任务物品>\n" + itemNames[tmpValue][1], 25, t + 121 - 2, 0, 3, 8);

                } else {

                    drawWrappedText(g, itemNames[tmpValue][1], 25, t + 121 - 2, 0, 3, 8);
                }

                g.setColor(0xff0000);
            }

            g.drawString(itemNames[tmpValue][0], x, y, ANCHOR_TOP_LEFT);

            g.drawString(String.valueOf(itemCounts[tmpValue][0]), x + 130, y, ANCHOR_TOP_RIGHT);

            y += 18;
        }

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:

            if (screenState == MODE_WORLD) {
                menuMode = 1;

            } else subState = 1;

            listTop = 0;

            listCursor = 0;

            break;

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            // Quest items cannot be used: a position past the usable items finds nothing and
            // returns.
            pendingItemId = (byte) findItemIndex(listTop + listCursor, 0, 11);

            if (pendingItemId < 0) {
                return;
            }

            if (screenState == MODE_WORLD) {

                applyHealItem(pendingItemId, (byte) selectedIndex);

                itemCounts[pendingItemId][0]--;

                showMessage(partyNames[selectedIndex] + "使用了一个" + itemNames[pendingItemId][0], -1);

            } else {

                // In battle the item is only chosen here; nextBattleUnit takes it from the
                // inventory when the target is confirmed.
                subState = 4;

                // If the last one is about to be used the list goes back to the top.
                if (itemCounts[pendingItemId][0] - 1 <= 0) {

                    listTop = 0;

                    listCursor = 0;
                }
            }

            if (itemCounts[pendingItemId][0] <= 0) {

                listTop = 0;

                listCursor = 0;
            }

            break;

        case KEY_RIGHT:
        case KEY_LEFT:
            cycleSelectedMember(g);

            break;

        case KEY_DOWN:

            // Scrolls instead of moving the cursor from row 3, or when no usable item follows, as
            // long as a quest item fills the next position.
            if (listCursor < 3 && findItemIndex(listTop + listCursor + 1, 0, 11) >= 0) {

                listCursor++;

            } else {

                if (findItemIndex(listTop + listCursor + 1, 0, 11) < 0) {

                    tmpValue = listTop + listCursor + 1 - countItemsInRange(0, 11);

                    tmpValue = findItemIndex(tmpValue, 35, 39);

                    if (tmpValue < 0) break;
                }

                listTop++;
            }

            break;

        case KEY_UP:

            if (listCursor > 0) {

                listCursor--;

            } else {

                if (findItemIndex(listTop - 1, 0, 11) < 0) {

                    tmpValue = listTop - 1 - countItemsInRange(0, 11);

                    tmpValue = findItemIndex(tmpValue, 35, 39);

                    if (tmpValue < 0) break;
                }

                listTop--;
            }

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    /**
     * Items 0 to 2 add hit points and 3 to 5 energy, clamped to the maximum; 6 to 11 raise slot id
     * - 2. Example: item 1 (40) on a member at 10 of 30 gives 30.
     */
    void applyHealItem(byte itemIndex, byte targetMember) {

        if (itemIndex >= 0 && itemIndex <= 2) {

            partyStats[targetMember][2] += itemCounts[itemIndex][1];
        }

        if (itemIndex >= 3 && itemIndex <= 5) {

            partyStats[targetMember][3] += itemCounts[itemIndex][1];
        }

        if (partyStats[targetMember][2] > partyStats[targetMember][4]) {

            partyStats[targetMember][2] = partyStats[targetMember][4];
        }

        if (partyStats[targetMember][3] > partyStats[targetMember][5]) {

            partyStats[targetMember][3] = partyStats[targetMember][5];
        }

        // Raised after the clamp, so item 6 lifts maximum hit points without filling them.
        if (itemIndex >= 6 && itemIndex <= 11) {

            partyStats[targetMember][itemIndex - 2] += itemCounts[itemIndex][1];
        }
    }

    /**
     * Lists the selected member's learned skills with the description of the one under the cursor.
     * In the world it only shows them; in battle confirming a usable skill goes to target
     * selection with pendingItemId = 23 + skill index.
     */
    void drawSkillScreen(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);

        if (screenState == MODE_WORLD) {

            drawPageButtons(g, "", "返回");

        } else if (screenState == MODE_BATTLE) {

            drawPageButtons(g, "确定", "返回");
        }

        int t = 15;

        drawPanel(g, 15, t + 23, 148, 146, 0x51493d, true);

        drawPanel(g, 18, t + 26, 142, 74, 0x103045, true);

        drawPanel(g, 18, t + 103, 142, 63, 0x103045, true);

        drawPanel(g, 44, t, 94, 37, 0x51493d, true);

        drawPanel(g, 47, t + 3, 88, 31, 0x103045, true);

        g.setClip(48, t + 4, 30, 30);

        // Member 1 shows face cell 2 (x -12 for a clip at 48), member 2 cell 1.
        switch (selectedIndex) {

        case 0:
            g.drawImage(headImage, 48, t + 4, ANCHOR_TOP_LEFT);

            break;

        case 1:
            g.drawImage(headImage, -12, t + 4, ANCHOR_TOP_LEFT);

            break;

        case 2:
            g.drawImage(headImage, 18, t + 4, ANCHOR_TOP_LEFT);

            break;

        default:
            break;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(232, 220, 192);

        g.drawString(partyNames[selectedIndex], 83, t + 11, ANCHOR_TOP_LEFT);

        int y = t + 43;

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            g.setColor(232, 220, 192);

            // Slots 23 to 25 mark learned skills; names are at partySkillInfo entries 0, 2 and 4.
            if (partyStats[selectedIndex][23 + loopIndex] > 0) {

                if (skillCursor == loopIndex) {

                    drawWrappedText(g, partySkillInfo[selectedIndex][(skillCursor << 1) + 1], 26, t + 109, 0, 3, 8);

                    g.setColor(0xff0000);
                }

                g.drawString(partySkillInfo[selectedIndex][loopIndex << 1], 26, y, ANCHOR_TOP_LEFT);

                y += 18;
            }
        }

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:
            skillCursor = 0;

            if (screenState == MODE_WORLD) {

                menuMode = 1;

                break;
            }

            subState = 1;

            break;

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            pendingItemId = (byte) (23 + skillCursor);

            if (screenState != MODE_WORLD && partyStats[selectedIndex][pendingItemId] > 0) {

                // Energy must reach the cost in slot 26 to 28: member 0's first skill costs 6.
                if (partyStats[selectedIndex][3] < partyStats[selectedIndex][pendingItemId + 3]) {

                    showMessage("精力不足", -1);

                    pendingKey = 8888;

                    return;
                }

                subState = 4;

                skillCursor = 0;

                break;
            }

            return;

        case KEY_RIGHT:
        case KEY_LEFT:
            cycleSelectedMember(g);

            break;

        case KEY_DOWN:
            // Down only moves onto a learned skill.
            if (skillCursor < 2 && partyStats[selectedIndex][23 + skillCursor + 1] > 0) {

                skillCursor++;
            }

            break;

        case KEY_UP:
            if (skillCursor > 0) {

                skillCursor--;
            }

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    /**
     * Returns the id of the index-th owned item (count above 0) among ids from to to, or -1 if
     * there are fewer or index is negative. Example: owning 0 and 3, index 1 over 0 to 11 gives 3.
     */
    int findItemIndex(int index, int from, int to) {
        int count = 0;

        if (index < 0) {
            return -1;
        }

        for (loopIndex2 = from; loopIndex2 <= to; loopIndex2++) {

            if (count == index && itemCounts[loopIndex2][0] > 0) {
                return loopIndex2;
            }

            if (itemCounts[loopIndex2][0] > 0) {
                count++;
            }
        }

        return -1;
    }

    /**
     * Counts owned ids from to to; the inventory uses it to find where quest items start in the
     * list.
     */
    int countItemsInRange(int from, int to) {
        int count = 0;

        for (loopIndex2 = from; loopIndex2 <= to; loopIndex2++) {

            if (itemCounts[loopIndex2][0] > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Fills a rectangle; framed draws a dim border with light 4-pixel corner marks, otherwise a
     * full light border. Resets the clip first.
     */
    void drawPanel(Graphics g, int x, int y, int w, int h, int color, boolean framed) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(color);

        g.fillRect(x, y, w, h);

        if (framed) {

            g.setColor(184, 174, 149);

            g.drawRect(x, y, w, h);

            g.setColor(255, 255, 231);

            g.drawLine(x, y, x + 4, y);

            g.drawLine(x, y, x, y + 4);

            g.drawLine(x, y + h, x + 4, y + h);

            g.drawLine(x, y + h, x, y + h - 4);

            g.drawLine(x + w, y, x + w - 4, y);

            g.drawLine(x + w, y, x + w, y + 4);

            g.drawLine(x + w, y + h, x + w - 4, y + h);

            g.drawLine(x + w, y + h, x + w, y + h - 4);

        } else {

            g.setColor(255, 255, 231);

            g.drawRect(x, y, w, h);
        }
    }

    // 1/0: the view scrolls horizontally or not, 3/2: vertically or not
    int getScrollState() {

        // A direction that does not scroll keeps the camera still: drawMapTiles then draws the map
        // without the walk offset and drawPlayerSprite moves the sprite by it instead, while
        // updateMovement only moves the camera when this allows it.
        switch (facing) {

        case 1:

            if (viewBottomRow <= mapHeight && (cameraY >= 0 || playerY - cameraY >= marginY + 1)) {
                return 3;
            }

            return 2;

        case 2:

            if (cameraY >= 0 && playerY - cameraY <= marginY + 1) {
                return 3;
            }

            return 2;

        case 3:

            if (cameraX < 0 && playerX - cameraX < marginX + 1 || viewRightCol > mapWidth) {
                return 0;
            }

            return 1;

        case 4:

            if (cameraX >= 0 && playerX - cameraX <= marginX + 1) {
                return 1;
            }

            return 0;

        default:

            return -1;
        }
    }

    /**
     * Draws each view tile through a 16 by 16 clip: the base tile from tilesImage, then its object
     * from npcImage unless the tile is flagged 2.
     */
    void drawMapTiles(Graphics g) {

        // On an axis that does not scroll the map is drawn without the walk offset.
        if (getScrollState() == 0) startDrawX = -16;

        if (getScrollState() == 2) startDrawY = -16;

        drawX = startDrawX;

        drawY = startDrawY;

        for (drawRow = viewTopRow; drawRow < viewBottomRow; drawRow++) {

            for (drawCol = viewLeftCol; drawCol < viewRightCol; drawCol++) {

                g.setClip(drawX, drawY, 16, 16);

                // Tiles outside the map are black.
                if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {

                    g.setColor(0);

                    g.fillRect(drawX, drawY, 16, 16);

                    drawX += 16;

                    continue;
                }

                // Example: with 8 cells per row, tile 19 is row 2, column 3, so the sheet is drawn
                // at (drawX - 48, drawY - 32) and the clip shows that cell.
                tileRowIndex = mapTiles[drawCol][drawRow] / tilesPerRow;

                tileColIndex = mapTiles[drawCol][drawRow] - tileRowIndex * tilesPerRow;

                if (mapTiles[drawCol][drawRow] >= 0) {

                    g.drawImage(tilesImage, drawX - (tileColIndex << 4), drawY - (tileRowIndex << 4), ANCHOR_TOP_LEFT);

                } else {

                    g.setColor(0);

                    g.fillRect(drawX, drawY, 16, 16);
                }

                if (mapObjects[drawCol][drawRow] >= 0 && mapFlags[drawCol][drawRow] != 2) {

                    tileRowIndex = mapObjects[drawCol][drawRow] / tilesPerRow;

                    tileColIndex = mapObjects[drawCol][drawRow] - tileRowIndex * tilesPerRow;

                    g.drawImage(npcImage, drawX - (tileColIndex << 4), drawY - (tileRowIndex << 4), ANCHOR_TOP_LEFT);
                }

                drawX += 16;
            }

            drawX = startDrawX;

            drawY += 16;
        }
    }

    /**
     * Advances a step in progress and at its end commits the tile, moves the camera, and runs a
     * step event or rolls an encounter. Between steps it reads direction keys, starting a step
     * when the target tile is walkable, and the action key, which triggers an event on the faced
     * tile.
     */
    void updateMovement() {

        if (moveState == 2) {

            moveFrame++;

            switch (facing) {

            // 4 pixels a frame, so four frames make one 16-pixel tile.
            case 1:

                offsetY += 4;

                break;

            case 2:

                offsetY -= 4;

                break;

            case 3:

                offsetX += 4;

                break;

            case 4:

                offsetX -= 4;

                break;

            default:

                break;
            }

            if (moveFrame >= 4) {

                moveFrame = 0;

                moveState = 1;

                offsetX = 0;

                switch (facing) {

                case 1:

                    // Tested before the position changes, with the same rule that decided how the
                    // step was drawn.
                    if (getScrollState() == 3) cameraY++;

                    playerY++;

                    offsetY = 0;

                    break;

                case 2:

                    if (getScrollState() == 3) cameraY--;

                    playerY--;

                    offsetY = 0;

                    break;

                case 3:

                    if (getScrollState() == 1) cameraX++;

                    playerX++;

                    offsetX = 0;

                    break;

                case 4:

                    if (getScrollState() == 1) cameraX--;

                    playerX--;

                    offsetX = 0;

                    break;

                default:

                    break;
                }

                // Step events use trigger type 1; a found event takes the place of an encounter.
                activeEventIndex = findEventAt(playerX, playerY, 1);

                if (activeEventIndex != -1) {

                    mapEvents[activeEventIndex].execute(this, null);

                } else if (rollChance(encounterChance)) {

                    // One to three enemies, one or two on maps 2 and 3.
                    tmpInt = Math.abs(random.nextInt()) % (mapLevel != 2 && mapLevel != 3 ? 3 : 2) + 1;

                    resetBattleFlags();

                    for (loopIndex = 0; loopIndex < tmpInt; loopIndex++) {

                        tmpValue = Math.abs(random.nextInt()) % encounterRange;

                        spawnEnemy(encounterEnemies[tmpValue]);
                    }

                    startBattle();

                    return;
                }
            }
        }

        // A step that just ended leaves moveFrame 0, so a held direction key starts the next step
        // in the same frame; keyReleased clears the key to stop.
        if (moveFrame == 0) {

            switch (pendingKey) {

            case KEY_RIGHT:
                if (isWalkable(playerX + 1, playerY)) {

                    offsetX = 0;

                    moveState = 2;
                }

                // Facing changes even when the tile is blocked.
                facing = 3;

                break;

            case KEY_LEFT:
                if (isWalkable(playerX - 1, playerY)) {

                    offsetX = 0;

                    moveState = 2;
                }

                facing = 4;

                break;

            case KEY_DOWN:
                if (isWalkable(playerX, playerY + 1)) {

                    offsetY = 0;

                    moveState = 2;
                }

                facing = 1;

                break;

            case KEY_UP:
                if (isWalkable(playerX, playerY - 1)) {

                    offsetY = 0;

                    moveState = 2;
                }

                facing = 2;

                break;

            // Trigger type 0 events fire on the faced tile when the action key is pressed.
            case KEY_ACTION: {
                short checkX = playerX, checkY = playerY;

                switch (facing) {

                case 1:
                    checkY++;

                    break;

                case 2:
                    checkY--;

                    break;

                case 3:
                    checkX++;

                    break;

                case 4:
                    checkX--;

                    break;

                default:

                    break;
                }

                activeEventIndex = findEventAt(checkX, checkY, 0);

                if (activeEventIndex != -1)

                    mapEvents[activeEventIndex].execute(this, null);

                pendingKey = 8888;

                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Clears the turn order, commands and enemy slots; an enemy id of 0 marks a slot free for
     * spawnEnemy.
     */
    void resetBattleFlags() {

        for (loopIndex = 0; loopIndex < 6; loopIndex++) {

            turnOrder[loopIndex] = 0;
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {

                unitAction[loopIndex][loopIndex2] = 0;
            }
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            for (loopIndex2 = 0; loopIndex2 < 6; loopIndex2++) {

                enemyFighters[loopIndex][loopIndex2] = 0;
            }
        }
    }

    /**
     * Fills the first free slot (id below 3) with the enemy id and its hit points, attack, defense
     * and agility. With all three slots taken it does nothing.
     */
    void spawnEnemy(int enemyId) {

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (enemyFighters[loopIndex][0] < 3) {

                enemyFighters[loopIndex][0] = (short) enemyId;

                for (loopIndex2 = 1; loopIndex2 < 5; loopIndex2++) {

                    enemyFighters[loopIndex][loopIndex2] = enemyStats[enemyId][loopIndex2 - 1];
                }

                return;
            }
        }
    }

    /**
     * With start 0 it rebuilds the list from present members and enemies with hit points. It then
     * sorts from start by agility, highest first; applyDamage calls it with turnIndex + 1 to
     * reorder only units that have not acted. Example: agilities [5, 9] become [9, 5] when the
     * pair i = 1, j = 0 swaps.
     */
    void sortTurnOrder(int start) {

        short tmp, tmp2;

        if (start == 0) {

            for (loopIndex = 0, loopIndex2 = 0; loopIndex < 3; loopIndex++) {

                if (partyStats[loopIndex][0] > 0) {

                    turnOrder[loopIndex2++] = (byte) loopIndex;
                }
            }

            for (loopIndex = 0; loopIndex < 3; loopIndex++) {

                if (enemyFighters[loopIndex][1] > 0) {

                    turnOrder[loopIndex2++] = (byte) (loopIndex + 10);
                }
            }

            turnOrderCount = (byte) loopIndex2;
        }

        // order by agility, fastest first
        for (loopIndex = start; loopIndex < turnOrderCount; loopIndex++) {

            for (loopIndex2 = start; loopIndex2 < turnOrderCount; loopIndex2++) {

                // Entries below 3 are members (agility in slot 8); the others are enemy slot + 10
                // (agility at [4]).
                if (turnOrder[loopIndex] < 3) {

                    tmp = partyStats[turnOrder[loopIndex]][8];

                } else {

                    tmp = enemyFighters[turnOrder[loopIndex] - 10][4];
                }

                if (turnOrder[loopIndex2] < 3) {

                    tmp2 = partyStats[turnOrder[loopIndex2]][8];

                } else {

                    tmp2 = enemyFighters[turnOrder[loopIndex2] - 10][4];
                }

                if (tmp2 < tmp) {

                    // tmp2 is reused to hold the entry being swapped.
                    tmp2 = turnOrder[loopIndex];

                    turnOrder[loopIndex] = turnOrder[loopIndex2];

                    turnOrder[loopIndex2] = (byte) tmp2;
                }
            }
        }
    }

    /**
     * Builds the turn order and enters the battle screen, where subState 0 plays the slide-in.
     */
    void startBattle() {

        sortTurnOrder(0);

        selectedIndex = 0;

        screenState = MODE_BATTLE;

        subState = 0;

        introFrame = 0;
    }

    /**
     * Battle dispatcher: 0 slide-in, then choosing the first member; 1 command menu; 2 item list;
     * 3 skill list; 4 target selection; 5 playing the round; 6 result; 7 fade out; 8 equipment.
     */
    private void drawBattleScene(Graphics g) {

        // animTick / 3 gives the 0 or 1 pixel bob of sprite parts.
        animTick = (animTick + 1) % 6;

        switch (subState) {

        case 0:

            // Nine frames: the scene starts 128 pixels low and rises 16 a frame, and keys are
            // dropped meanwhile. When a round ends subState is 0 again with introFrame past 8, so
            // it goes straight to choosing commands.
            if (introFrame <= 8) {

                pendingKey = 8888;

                g.setColor(0);

                g.setClip(0, 0, screenWidth, screenHeight);

                g.fillRect(0, 0, screenWidth, screenHeight);

                g.translate(0, (8 - introFrame) * 16);

                drawBattleMap(g);

                introFrame++;

                break;
            }

            nextBattleUnit((byte) -1, (byte) -1, (byte) 0);

            subState = 1;

            break;

        case 1:

            drawBattleMap(g);

            break;

        case 2:

            drawInventoryState(g);

            break;

        case 3:

            drawSkillState(g);

            break;

        case 4:

            drawTargetSelect(g);

            break;

        case 5:

            stepBattleTurn(g);

            break;

        case 6:

            showBattleResult(g);

            break;

        case 7:

            drawBattleFade(g);

            break;

        case 8:

            drawEquipScreen(g);

            break;

        default:

            break;
        }
    }

    /**
     * Command menu for selectedIndex: attack opens enemy target selection, items and skills open
     * their lists, and the fourth entry steps back to the previous able member.
     */
    void drawBattleMap(Graphics g) {

        drawMapBackground(g);

        drawPartyStatus(g);

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (partyStats[loopIndex][0] > 0) {

                drawUnit(g, battlePositions[loopIndex][0], battlePositions[loopIndex][1],
                    loopIndex, 0, 0, loopIndex == selectedIndex ? 1 : 0);
            }
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (enemyFighters[loopIndex][1] > 0) {

                drawUnit(g, battlePositions[loopIndex + 3][0], battlePositions[loopIndex + 3][1],
                    enemyFighters[loopIndex][0], 0, 0, 0);
            }
        }

        drawBattleMenu(g);

        switch (pendingKey) {

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            switch (battleMenuCursor) {

            case 0:

                subState = 4;

                targetMode = 0;

                // The cursor starts on the first living enemy slot, coded 10 to 12.
                cursorTarget = 10;

                for (loopIndex = 0; loopIndex < 3; loopIndex++) {

                    if (enemyFighters[loopIndex][1] > 0) {

                        cursorTarget = (byte) (loopIndex + 10);

                        break;
                    }
                }

                break;

            case 1:

                subState = 2;

                targetMode = 1;

                cursorTarget = 0;

                for (loopIndex = 0; loopIndex < 3; loopIndex++) {

                    if (partyStats[loopIndex][0] > 0) {

                        cursorTarget = (byte) loopIndex;

                        break;
                    }
                }

                break;

            case 2:

                subState = 3;

                targetMode = 2;

                cursorTarget = 10;

                for (loopIndex = 0; loopIndex < 3; loopIndex++) {

                    if (enemyFighters[loopIndex][1] > 0) {

                        cursorTarget = (byte) (loopIndex + 10);

                        break;
                    }
                }

                break;

            case 3:
                // tmpValue keeps the old member so nothing is given back when no earlier able
                // member exists.
                tmpValue = selectedIndex;

                switch (selectedIndex) {

                case 1:

                    if (partyStats[0][0] > 0 && partyStats[0][2] > 0) {

                        selectedIndex--;
                    }

                    break;

                case 2:

                    if (partyStats[1][0] > 0 && partyStats[1][2] > 0) {

                        selectedIndex--;

                    } else if (partyStats[0][0] > 0 && partyStats[0][2] > 0) {

                        selectedIndex -= 2;
                    }

                    break;

                default:

                    break;
                }

                // give back the item the previous member had picked
                if (tmpValue != selectedIndex && unitAction[selectedIndex][1] >= 0
                    && unitAction[selectedIndex][1] < 20) {

                    itemCounts[unitAction[selectedIndex][1]][0]++;
                }

                break;

            default:

                break;
            }

            break;

        case KEY_DOWN:

            battleMenuCursor++;

            if (battleMenuCursor > 3) {

                battleMenuCursor = 0;
            }

            break;

        case KEY_UP:

            battleMenuCursor--;

            if (battleMenuCursor < 0) {

                battleMenuCursor = 3;
            }

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    void drawInventoryState(Graphics g) {

        drawInventoryScreen(g);
    }

    void drawSkillState(Graphics g) {

        drawSkillScreen(g);
    }

    /**
     * Draws the field with a ring on the cursor target, orange on an enemy for attacks and skills,
     * blue on a member for items, and on confirm stores the command through nextBattleUnit. Up and
     * down move to the next present member or living enemy without wrapping.
     */
    void drawTargetSelect(Graphics g) {

        drawMapBackground(g);

        drawPartyStatus(g);

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (partyStats[loopIndex][0] > 0) {

                switch (targetMode) {

                case 0:
                case 2:

                    drawUnit(g, battlePositions[loopIndex][0], battlePositions[loopIndex][1],
                        loopIndex, 0, 0, loopIndex == selectedIndex ? 1 : 0);

                    break;

                case 1:

                    drawUnit(g, battlePositions[loopIndex][0], battlePositions[loopIndex][1],
                        loopIndex, 0, 0, loopIndex == cursorTarget ? 3 : 0);

                    break;

                default:

                    break;
                }
            }
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (enemyFighters[loopIndex][0] > 0 && enemyFighters[loopIndex][1] > 0) {

                switch (targetMode) {

                case 0:
                case 2:

                    drawUnit(g, battlePositions[loopIndex + 3][0], battlePositions[loopIndex + 3][1],
                        enemyFighters[loopIndex][0], 0, 0, loopIndex == cursorTarget - 10 ? 2 : 0);

                    break;

                case 1:

                    drawUnit(g, battlePositions[loopIndex + 3][0], battlePositions[loopIndex + 3][1],
                        enemyFighters[loopIndex][0], 0, 0, 0);

                    break;

                default:

                    break;
                }
            }
        }

        switch (pendingKey) {

        case KEY_SOFT_RIGHT:

            subState = 1;

            break;

        case KEY_SOFT_LEFT:
        case KEY_ACTION:
            switch (targetMode) {

            case 0:

                // Attacks use action -1; items and skills pass the id chosen on their list.
                tmpValue = -1;

                break;

            case 1:
            case 2:

                tmpValue = pendingItemId;

                break;

            default:
                break;
            }

            nextBattleUnit((byte) selectedIndex, (byte) tmpValue, cursorTarget);

            break;

        case KEY_DOWN:
            switch (cursorTarget) {

            case 0:
                if (partyStats[1][0] > 0) {

                    cursorTarget++;

                } else if (partyStats[2][0] > 0) {

                    cursorTarget += 2;
                }

                break;

            case 1:

                if (partyStats[2][0] > 0) {

                    cursorTarget++;
                }

                break;

            case 10:
                if (enemyFighters[1][1] > 0) {

                    cursorTarget++;

                } else if (enemyFighters[2][1] > 0) {

                    cursorTarget += 2;
                }

                break;

            case 11:

                if (enemyFighters[2][1] > 0) {

                    cursorTarget++;
                }

                break;

            default:
                break;
            }

            break;

        case KEY_UP:
            switch (cursorTarget) {

            case 1:
                if (partyStats[0][0] > 0) {

                    cursorTarget--;
                }

                break;

            case 2:
                if (partyStats[1][0] > 0) {

                    cursorTarget--;

                } else if (partyStats[0][0] > 0) {

                    cursorTarget -= 2;
                }

                break;

            case 11:

                if (enemyFighters[0][1] > 0) {

                    cursorTarget--;
                }

                break;

            case 12:
                if (enemyFighters[1][1] > 0) {

                    cursorTarget--;

                } else if (enemyFighters[0][1] > 0) {

                    cursorTarget -= 2;
                }

                break;

            default:
                break;
            }

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    /**
     * Plays one frame of the current unit's action per call. turnIndex moves on only when an
     * action finishes, in applyDamage or drawDeathEffect; once it passes the last unit the round
     * ends and commands are asked for again.
     */
    void stepBattleTurn(Graphics g) {
        int target;

        if (turnIndex >= turnOrderCount) {

            pendingKey = 8888;

            turnIndex = 0;

            subState = 0;

            selectedIndex = 0;

            // A win or loss goes to the result screen; otherwise the round just ends, with the
            // regeneration of item 33.
            battleResult = checkBattleOutcome();

            if (battleResult != 1 && battleResult != 2) {

                // Member 0 wearing item 33 in the body slot heals amount times level (record 51)
                // each round, up to the maximum.
                if (partyStats[0][20] == 33) {

                    partyStats[0][2] += itemCounts[33][1] * itemCounts[51][1];

                    if (partyStats[0][2] > partyStats[0][4]) {

                        partyStats[0][2] = partyStats[0][4];
                    }
                }

            } else {

                subState = 6;
            }

            return;
        }

        tmpValue = turnOrder[turnIndex];

        if (tmpValue < 3) {

            // Enemy targets are coded 10 to 12, so this gives the slot; an item's target, a
            // member, comes out negative.
            target = unitAction[tmpValue][0] - 10;

            // Downed members skip their turn; a member revived this round also skips and is set
            // back to 1.
            if (partyStats[tmpValue][2] <= 0 || partyStats[tmpValue][0] == 2) {

                partyStats[tmpValue][0] = 1;

                turnIndex++;

                return;
            }

            // On the action's first frame a dead target is replaced by the first living enemy;
            // with none left the turn ends.
            if (battlePhase == 0 && target >= 0) {

                if (enemyFighters[target][1] <= 0) {

                    target = -1;

                    for (loopIndex = 0; loopIndex < 3; loopIndex++) {

                        if (enemyFighters[loopIndex][1] > 0) {

                            target = loopIndex;

                            unitAction[tmpValue][0] = (byte) (target + 10);

                            break;
                        }
                    }
                }

                if (target == -1) {

                    attackStep = 0;

                    turnIndex++;

                    return;
                }
            }

        } else {

            target = -1;

            if (battlePhase == 0 && enemyFighters[tmpValue - 10][1] <= 0) {

                turnIndex++;

                return;
            }
        }

        // Everyone except the actor and its target is drawn here; the action frames draw those
        // two.
        drawMapBackground(g);

        drawPartyStatus(g);

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (partyStats[loopIndex][0] > 0 && tmpValue != loopIndex && activeUnit != loopIndex) {

                drawUnit(g, battlePositions[loopIndex][0], battlePositions[loopIndex][1], loopIndex, 0, 0, 0);
            }
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (enemyFighters[loopIndex][1] > 0 && loopIndex != target && tmpValue - 10 != loopIndex) {

                drawUnit(g, battlePositions[loopIndex + 3][0], battlePositions[loopIndex + 3][1],
                    enemyFighters[loopIndex][0], 0, 0, 0);
            }
        }

        // battlePhase 1 plays the death effect of the unit just killed. drawDeathEffect ends that
        // phase and moves turnIndex on.
        if (battlePhase == 1) {

            drawDeathEffect(tmpValue, target == -1 ? activeUnit : target, g);

            return;
        }

        if (tmpValue < 3) {

            attackStep++;

            // Plain attack, four frames: the member steps in, the enemy is pushed 7 pixels with
            // the number shown, the number rises, then applyDamage.
            if (unitAction[tmpValue][1] == -1) {

                switch (attackStep) {

                case 1:

                    // Attack minus enemy defense, at least 1: attack 8 against defense 2 deals 6.
                    damageValue = (short) (partyStats[tmpValue][6] - enemyFighters[target][3]);

                    if (damageValue <= 0) {

                        damageValue = 1;
                    }

                    selectedIndex = (short) tmpValue;

                    drawUnit(g, battlePositions[target + 3][0], battlePositions[target + 3][1],
                        enemyFighters[target][0], 0, 0, 0);

                    drawUnit(g, battlePositions[target + 3][0] + 20, battlePositions[target + 3][1], tmpValue, 1, 0, 0);

                    break;

                case 2:

                    drawUnit(g, battlePositions[target + 3][0] - 7, battlePositions[target + 3][1],
                        enemyFighters[target][0], 0, 0, 0);

                    drawUnit(g, battlePositions[target + 3][0] + 20, battlePositions[target + 3][1], tmpValue, 1, 0, 0);

                    g.setColor(0xff0000);

                    g.drawString(String.valueOf(damageValue), battlePositions[target + 3][0] + 8,
                        battlePositions[target + 3][1] - 28, ANCHOR_TOP_LEFT);

                    break;

                case 3:

                    drawUnit(g, battlePositions[target + 3][0], battlePositions[target + 3][1],
                        enemyFighters[target][0], 0, 0, 0);

                    drawUnit(g, battlePositions[tmpValue][0], battlePositions[tmpValue][1], tmpValue, 0, 0, 0);

                    g.setColor(0xff0000);

                    g.drawString(String.valueOf(damageValue), battlePositions[target + 3][0] + 8,
                        battlePositions[target + 3][1] - 32, ANCHOR_TOP_LEFT);

                    break;

                case 4:

                    drawUnit(g, battlePositions[target + 3][0], battlePositions[target + 3][1],
                        enemyFighters[target][0], 0, 0, 0);

                    drawUnit(g, battlePositions[tmpValue][0], battlePositions[tmpValue][1], tmpValue, 0, 0, 0);

                    g.setColor(0xff0000);

                    g.drawString(String.valueOf(damageValue), battlePositions[target + 3][0] + 8,
                        battlePositions[target + 3][1] - 36, ANCHOR_TOP_LEFT);

                    applyDamage(tmpValue, target, -1);

                    break;

                default:

                    break;
                }
            }

            // Item use, seven frames: the member casts while rings pass down; from frame 5 the
            // amount rises in magenta, and frame 7 applies it.
            if (unitAction[tmpValue][1] >= 0 && unitAction[tmpValue][1] <= 19) {

                drawUnit(g, battlePositions[tmpValue][0], battlePositions[tmpValue][1], tmpValue, 2, 0, 0);

                if (attackStep % 2 == 0) {

                    g.setColor(0xffffff);

                    g.fillArc(battlePositions[tmpValue][0] - 8, battlePositions[tmpValue][1] - 20, 8, 8, 0, 360);
                }

                switch (attackStep) {

                case 1:

                    // For an item the value shown is the healing amount.
                    damageValue = itemCounts[unitAction[tmpValue][1]][1];

                    selectedIndex = unitAction[tmpValue][0];

                    drawEffect(g, 1, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    break;

                case 2:

                    drawEffect(g, 1, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 2, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    break;

                case 3:

                    drawEffect(g, 1, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 2, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 3, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    break;

                case 4:

                    drawEffect(g, 2, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 3, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 4, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    break;

                case 5:

                    drawEffect(g, 3, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 4, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 5, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    break;

                case 6:

                    drawEffect(g, 4, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    drawEffect(g, 5, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    break;

                case 7:

                    drawEffect(g, 5, battlePositions[tmpValue][0] - 7 + 4, battlePositions[tmpValue][1] + 8, 0);

                    break;

                default:
                    break;
                }

                if (attackStep > 4) {

                    g.setColor(0xff00ff);

                    g.drawString(String.valueOf(damageValue), battlePositions[tmpValue][0] + 8,
                        battlePositions[tmpValue][1] - 34 - ((attackStep - 4) << 1), ANCHOR_TOP_LEFT);

                    if (attackStep >= 7) {

                        // Item effects are applied on frame 7 to selectedIndex, which frame 1 set
                        // to the chosen member.
                        applyDamage(tmpValue, selectedIndex, unitAction[tmpValue][1]);
                    }
                }
            }

            if (unitAction[tmpValue][1] >= 23) {

                if (attackStep == 1) {

                    // Skill damage: power (slot 29 to 31) times martial power / 20, minus half the
                    // enemy's defense, at least 4. Member 0's first skill, power 25 and martial
                    // power 4, against defense 1 gives 25 * 4 / 20 - 0 = 5.
                    damageValue = (short) (partyStats[tmpValue][unitAction[tmpValue][1] + 6]
                        * partyStats[tmpValue][9] / 20);

                    damageValue -= enemyFighters[target][3] >> 1;

                    if (damageValue < 4) {

                        damageValue = 4;
                    }
                }

                drawUnit(g, battlePositions[tmpValue][0], battlePositions[tmpValue][1], tmpValue, 2, 0, 0);

                if ((tmpValue == 0 || tmpValue == 1 || tmpValue == 2) && attackStep % 2 == 1) {

                    g.setColor(0xffffff);

                    g.fillArc(battlePositions[tmpValue][0] - 8, battlePositions[tmpValue][1] - 20, 8, 8, 0, 360);
                }

                // animation length of the skill
                switch (tmpValue) {

                // Member 0's skills last 4 frames; members 1 and 2 take 5, 8 or 11 frames for
                // skills 1 to 3. The hit lands at length + 2.
                case 0:

                    loopIndex = 4;

                    break;

                case 1:

                    if (unitAction[tmpValue][1] - 23 + 1 == 1) {

                        loopIndex = 5;

                    } else if (unitAction[tmpValue][1] - 23 + 1 == 2) {

                        loopIndex = 8;

                    } else if (unitAction[tmpValue][1] - 23 + 1 == 3) {

                        loopIndex = 11;
                    }

                    break;

                case 2:

                    if (unitAction[tmpValue][1] - 23 + 1 == 1) {

                        loopIndex = 5;

                    } else if (unitAction[tmpValue][1] - 23 + 1 == 2) {

                        loopIndex = 8;

                    } else if (unitAction[tmpValue][1] - 23 + 1 == 3) {

                        loopIndex = 11;
                    }

                    break;

                default:

                    break;
                }

                // The target flinches every fourth frame while the effect plays.
                if (attackStep <= loopIndex && attackStep % 4 == 0) {

                    drawUnit(g, battlePositions[target + 3][0] - 7, battlePositions[target + 3][1],
                        enemyFighters[target][0], 0, 0, 0);

                } else {

                    drawUnit(g, battlePositions[target + 3][0], battlePositions[target + 3][1],
                        enemyFighters[target][0], 0, 0, 0);
                }

                if (attackStep >= loopIndex) {

                    g.setColor(0xff0000);

                    g.drawString(String.valueOf(damageValue), battlePositions[target + 3][0] + 10,
                        battlePositions[target + 3][1] - 32 - ((attackStep - (loopIndex - 1)) << 1), ANCHOR_TOP_LEFT);
                }

                if (attackStep <= loopIndex) {

                    // Member 0's effect travels from 25 pixels left of the caster toward the
                    // target in equal steps of at least 1 pixel per axis; drawCol and drawRow hold
                    // the per-frame step.
                    if (tmpValue == 0 && attackStep < loopIndex) {

                        drawCol = (short) ((battlePositions[tmpValue][0] - 25 - battlePositions[target + 3][0])
                            / loopIndex);

                        drawRow = (short) ((battlePositions[tmpValue][1] - battlePositions[target + 3][1]) / loopIndex);

                        drawCol = drawCol == 0 ? (short) (drawCol + 1) : drawCol;

                        drawRow = drawRow == 0 ? (short) (drawRow + 1) : drawRow;

                        drawEffect(g, unitAction[tmpValue][1] - 23 + 1,
                            battlePositions[tmpValue][0] - attackStep * drawCol - 25,
                            battlePositions[tmpValue][1] - attackStep * drawRow, 1);
                    }

                    if (tmpValue == 1) {

                        drawEffect(g, unitAction[tmpValue][1] - 23 + 1, battlePositions[target + 3][0],
                            battlePositions[target + 3][1], 3);
                    }

                    if (tmpValue == 2) {

                        drawEffect(g, unitAction[tmpValue][1] - 23 + 1, battlePositions[target + 3][0],
                            battlePositions[target + 3][1], 4);
                    }
                }

                if (attackStep >= loopIndex + 2) {

                    applyDamage(tmpValue, target, unitAction[tmpValue][1]);
                }
            }

        } else {

            // Enemy attack, four frames: pick a living member and compute damage, lunge with the
            // member pushed 7 pixels, the number rising, then applyDamage with action -2.
            tmpValue -= 10;

            attackStep++;

            switch (attackStep) {

            case 1:

                for (loopIndex = 0, tmpInt = 0; loopIndex < 3; loopIndex++) {

                    if (partyStats[loopIndex][0] > 0 && partyStats[loopIndex][2] > 0) {

                        tmpInt++;
                    }
                }

                // With no living member the enemy skips its turn.
                if (tmpInt == 0) {

                    activeUnit = -1;

                    attackStep = 0;

                    turnIndex++;

                    break;
                }

                // pick a random living party member as the target
                loopIndex = 0;

                // Finds the n-th living member: with members 0 and 2 alive and n = 1 the loop
                // stops with loopIndex 3, so activeUnit becomes 2.
                tmpInt = Math.abs(random.nextInt()) % tmpInt;

                for (activeUnit = -1; activeUnit < tmpInt; loopIndex++) {

                    if (partyStats[loopIndex][0] > 0 && partyStats[loopIndex][2] > 0) {

                        activeUnit++;
                    }
                }

                activeUnit = (byte) (loopIndex - 1);

                // Attack minus defense, raised to the enemy's least damage (stat 9): attack 3
                // against defense 7 deals 1 for enemy 3.
                damageValue = (short) (enemyFighters[tmpValue][2] - partyStats[activeUnit][7]);

                if (damageValue <= enemyStats[enemyFighters[tmpValue][0]][9]) {

                    damageValue = enemyStats[enemyFighters[tmpValue][0]][9];
                }

                selectedIndex = activeUnit;

                drawUnit(g, battlePositions[activeUnit][0], battlePositions[activeUnit][1], activeUnit, 0, 0, 0);

                drawUnit(g, battlePositions[activeUnit][0] - 30, battlePositions[activeUnit][1],
                    enemyFighters[tmpValue][0], 1, 0, 0);

                break;

            case 2:

                drawUnit(g, battlePositions[activeUnit][0] + 7, battlePositions[activeUnit][1], activeUnit, 0, 0,
                    0);

                drawUnit(g, battlePositions[activeUnit][0] - 30, battlePositions[activeUnit][1],
                    enemyFighters[tmpValue][0], 1, 0, 0);

                g.setColor(0xff0000);

                g.drawString(String.valueOf(damageValue), battlePositions[activeUnit][0] + 9,
                    battlePositions[activeUnit][1] - 30, ANCHOR_TOP_LEFT);

                break;

            case 3:

                drawUnit(g, battlePositions[activeUnit][0], battlePositions[activeUnit][1], activeUnit, 0, 0, 0);

                drawUnit(g, battlePositions[tmpValue + 3][0], battlePositions[tmpValue + 3][1],
                    enemyFighters[tmpValue][0], 0, 0, 0);

                g.setColor(0xff0000);

                g.drawString(String.valueOf(damageValue), battlePositions[activeUnit][0] + 9,
                    battlePositions[activeUnit][1] - 34, ANCHOR_TOP_LEFT);

                break;

            case 4:

                drawUnit(g, battlePositions[activeUnit][0], battlePositions[activeUnit][1], activeUnit, 0, 0, 0);

                drawUnit(g, battlePositions[tmpValue + 3][0], battlePositions[tmpValue + 3][1],
                    enemyFighters[tmpValue][0], 0, 0, 0);

                g.setColor(0xff0000);

                g.drawString(String.valueOf(damageValue), battlePositions[activeUnit][0] + 9,
                    battlePositions[activeUnit][1] - 38, ANCHOR_TOP_LEFT);

                applyDamage(tmpValue, activeUnit, -2);

                break;

            default:
                break;
            }
        }
    }

    // action -1: plain attack, 0..19: item, 23+: martial skill, -2: enemy attack
    void applyDamage(int unit, int target, int action) {

        // An action of -1 or more is a party action on an enemy, or an item on a member. Anything
        // below -1 is an enemy hitting a member.
        if (action >= -1) {

            if (action == -1) {

                enemyFighters[target][1] -= damageValue;
            }

            // Skill effects depend on the member: member 0 deals damage; member 1's skills 1 to 3
            // lower the enemy's agility, defense or attack by the amount, down to 0; member 2
            // deals damage and its higher skills also heal.
            if (action >= 23) {

                switch (unit) {

                case 0:

                    enemyFighters[target][1] -= damageValue;

                    break;

                case 1:

                    switch (action) {

                    case 23:

                        enemyFighters[target][4] -= damageValue;

                        if (enemyFighters[target][4] < 0) {

                            enemyFighters[target][4] = 0;
                        }

                        // After agility falls, only the units after the current one are re-sorted.
                        sortTurnOrder(turnIndex + 1);

                        break;

                    case 24:

                        enemyFighters[target][3] -= damageValue;

                        if (enemyFighters[target][3] < 0) {

                            enemyFighters[target][3] = 0;
                        }

                        break;

                    case 25:

                        enemyFighters[target][2] -= damageValue;

                        if (enemyFighters[target][2] < 0) {

                            enemyFighters[target][2] = 0;
                        }

                        break;

                    default:

                        break;
                    }

                    break;

                case 2:

                    // Heals a quarter of the damage, capped by the hit points the enemy had: 20
                    // damage on an enemy with 12 left heals 3.
                    if (action > 23) {

                        if (enemyFighters[target][1] - damageValue >= 0) {

                            partyStats[unit][2] += damageValue >> 2;

                        } else {

                            partyStats[unit][2] += enemyFighters[target][1] >> 2;
                        }

                        if (partyStats[unit][2] > partyStats[unit][4]) {

                            partyStats[unit][2] = partyStats[unit][4];
                        }
                    }

                    enemyFighters[target][1] -= damageValue;

                    break;

                default:
                    break;
                }

                // Takes energy from slot action + 3, the cost slots 26 to 28.
                partyStats[unit][3] -= partyStats[unit][action + 3];
            }

            if (action >= 0 && action <= 19) {

                // tmpIndex records that the target was down before the item, so bringing it back
                // marks it revived (2), which skips its turn this round.
                tmpIndex = 0;

                if (partyStats[target][2] == 0) {

                    tmpIndex = 1;
                }

                applyHealItem((byte) action, (byte) target);

                if (partyStats[target][2] > 0 && tmpIndex == 1) {

                    partyStats[target][0] = 2;
                }
            }

            // Items are left out here because target is then a party index, not an enemy slot. A
            // kill starts the death animation in place of ending the turn.
            if (enemyFighters[target][1] <= 0 && (action < 0 || action > 19)) {

                enemyFighters[target][1] = 0;

                battlePhase = 1;

            } else if (action == -1) {

                // After a plain attack that did not kill, a per-mille roll may let the member
                // attack again: 250 from foot item 27, plus amount times level of item 34, at most
                // 800. On success turnIndex stays, so the same member acts again.
                loopIndex = 0;

                if (partyStats[unit][22] == 27) {

                    loopIndex = 250;
                }

                if (partyStats[unit][22] == 34) {

                    loopIndex += itemCounts[52][1] * itemCounts[34][1];
                }

                if (loopIndex > 800) {

                    loopIndex = 800;
                }

                if (rollChance(loopIndex)) {

                    hitFlag = 0;

                } else {

                    turnIndex++;
                }

            } else {

                turnIndex++;
            }

        } else {

            partyStats[target][2] -= damageValue;

            if (partyStats[target][2] <= 0) {

                partyStats[target][2] = 0;

                battlePhase = 1;

            } else {

                // The enemy's stat 10 is its per-mille chance to attack again.
                if (rollChance(enemyStats[enemyFighters[unit][0]][10])) {

                    hitFlag = 0;

                } else {

                    turnIndex++;
                }

                // Kept when the member fell, since the death effect needs it.
                activeUnit = -1;
            }
        }

        // The next action, or the repeat, starts from frame 1.
        attackStep = 0;
    }

    /**
     * Adds exp to the growth record of the item in the member's slot (at id + 18). At 20 the item
     * levels up, its record restarts at 0 and the matching stat rises by the amount once more,
     * keeping the equip bonus at amount times level. Returns the level-up text or an empty string.
     */
    String addGrowthItemExp(int unit, int slot, int exp) {
        int growthIndex = partyStats[unit][slot] - 28;

        itemCounts[growthIndex + 46][0] += exp;

        if (itemCounts[growthIndex + 46][0] >= 20) {

            itemCounts[growthIndex + 46][1]++;

            itemCounts[growthIndex + 46][0] = 0;

            statIndex = -1;

            // Items 28 to 31 raise slots 6 to 9 and item 32 maximum hit points; 33 and 34 are read
            // by level where they act.
            switch (growthIndex + 28) {

            case 28:
            case 29:
            case 30:
            case 31:

                statIndex = 6 + growthIndex;

                break;

            case 32:

                statIndex = 4;

                break;

            default:

                break;
            }

            if (statIndex >= 0) {

                partyStats[unit][statIndex] += itemCounts[growthIndex + 28][1];
            }

            return itemNames[growthIndex + 28][0] + "升级！";
        }

        return "";
    }

    /**
     * Three frames of blood rising over the unit just downed, then ends the death phase and the
     * turn. After a member's action the target is an enemy slot, turned into a position index by +
     * 3; after an enemy's action it is the member in activeUnit.
     */
    void drawDeathEffect(int unit, int target, Graphics g) {
        if (unit < 3) {

            drawUnit(g, battlePositions[unit][0], battlePositions[unit][1], tmpValue, 0, 0, 0);

            target += 3;

            if (attackStep == 0) {

                drawUnit(g, battlePositions[target][0], battlePositions[target][1], enemyFighters[target - 3][0], 0, 0,
                    0);
            }

        } else {

            int j = unit - 10 + 3;

            drawUnit(g, battlePositions[j][0], battlePositions[j][1], enemyFighters[j - 3][0], 0, 0, 0);

            if (attackStep == 0) {

                // Highlight mode -1 draws the member standing on the first frame, before the
                // downed pose.
                drawUnit(g, battlePositions[target][0], battlePositions[target][1], target, 0, 0, -1);
            }
        }

        switch (++attackStep) {

        case 1:

            drawEffect(g, 1, battlePositions[target][0] + 7, battlePositions[target][1] + 10, 2);

            break;

        case 2:

            drawEffect(g, 2, battlePositions[target][0] + 7, battlePositions[target][1] - 20, 2);

            break;

        case 3:

            drawEffect(g, 2, battlePositions[target][0] + 7, battlePositions[target][1] - 40, 2);

            battlePhase = 0;

            attackStep = 0;

            turnIndex++;

            activeUnit = -1;

            break;

        default:
            break;
        }
    }

    /**
     * effectSet is 0 for item rings, 1 for member 0's skill, 2 for a death, 3 for
     * member 1's skill (20x35 cells of effectImage1), and 4 for member 2's skill (32x38 cells of
     * effectImage2).
     */
    void drawEffect(Graphics g, int effectType, int x, int y, int effectSet) {
        // Item rings, types 1 to 5 from small and high to wide and low; the item animation draws
        // three neighbouring types a frame so the ring moves down.
        if (effectSet == 0) {

            switch (effectType) {

            case 1:

                g.setColor(216, 255, 0);

                g.drawArc(x + 10, y - 39, 10, 3, 0, 360);

                g.drawArc(x + 11, y - 39, 9, 2, 0, 360);

                break;

            case 2:

                g.setColor(132, 255, 0);

                g.drawArc(x + 5, y - 34, 20, 7, 120, 300);

                g.drawArc(x + 6, y - 34, 18, 6, 120, 300);

                g.drawArc(x + 7, y - 34, 16, 5, 120, 300);

                break;

            case 3:

                g.setColor(2, 240, 2);

                g.drawArc(x + 3, y - 26, 24, 7, 120, 300);

                g.drawArc(x + 4, y - 26, 22, 6, 120, 300);

                g.drawArc(x + 5, y - 26, 20, 5, 120, 300);

                break;

            case 4:

                g.setColor(2, 240, 2);

                g.drawArc(x + 1, y - 17, 29, 8, 120, 300);

                g.drawArc(x + 2, y - 17, 27, 7, 120, 300);

                g.drawArc(x + 3, y - 17, 25, 6, 120, 300);

                break;

            case 5:

                g.setColor(29, 152, 0);

                g.drawArc(x, y - 8, 31, 8, 120, 300);

                g.drawArc(x + 1, y - 8, 29, 7, 120, 300);

                g.drawArc(x + 2, y - 7, 27, 5, 120, 300);

                break;

            default:

                break;
            }
        }

        // Member 0's skill: effectType is the skill level. Levels 1 and 2 move down 8 and 4
        // pixels, then the cases fall through so level n draws n rings 8 pixels apart.
        if (effectSet == 1) {

            switch (effectType) {

            case 1:

                y += 8;

                break;

            case 2:

                y += 4;

                break;

            default:
                break;
            }

            // higher levels draw more rings, each one falls through to the next
            switch (effectType) {

            case 3:

                g.setColor(0, 128, 216);

                g.fillArc(x, y - 6, 27, 6, 0, 290);

                g.setColor(123, 200, 254);

                g.fillArc(x + 2, y - 4, 24, 3, 0, 360);

                g.setColor(0xffffff);

                g.drawLine(x + 3, y - 3, x + 3 + 16, y - 3);

            case 2:

                g.setColor(0, 128, 216);

                g.fillArc(x, y - 6 - 8, 27, 6, 0, 290);

                g.setColor(123, 200, 254);

                g.fillArc(x - 6, y - 4 - 8, 24, 3, 0, 360);

                g.setColor(0xffffff);

                g.drawLine(x + 3, y - 3 - 8, x + 3 + 16, y - 3 - 8);

            case 1:

                g.setColor(0, 128, 216);

                g.fillArc(x, y - 6 - 16, 27, 6, 0, 290);

                g.setColor(123, 200, 254);

                g.fillArc(x + 2, y - 4 - 16, 24, 3, 0, 360);

                g.setColor(0xffffff);

                g.drawLine(x + 3, y - 3 - 16, x + 3 + 16, y - 3 - 16);

                break;

            default:

                break;
            }
        }

        // Death effect: type 1 is a red curve, type 2 a drip; drawDeathEffect raises it 20 pixels
        // a frame.
        if (effectSet == 2) {

            switch (effectType) {

            case 1:

                y -= 4;

                g.setColor(255, 0, 0);

                g.drawArc(x + 1, y - 34, 10, 35, 260, 190);

                g.drawArc(x + 1, y - 35, 9, 35, 260, 190);

                g.drawArc(x, y - 35, 9, 34, 260, 190);

                g.setColor(118, 0, 0);

                g.drawArc(x, y - 34, 8, 32, 240, 190);

                g.drawArc(x, y - 34, 7, 31, 240, 190);

                g.drawArc(x, y - 34, 7, 30, 240, 190);

                g.drawArc(x, y - 34, 7, 29, 240, 190);

                break;

            case 2:

                g.setColor(255, 0, 0);

                g.drawLine(x, y - 21, x, y - 3);

                g.drawLine(x + 1, y - 25, x + 1, y);

                g.drawLine(x + 2, y - 21, x + 2, y - 3);

                g.fillArc(x, y - 24, 3, 24, 0, 360);

                g.setColor(118, 0, 0);

                g.drawLine(x + 1, y - 21, x + 1, y - 4);

                break;

            default:
                break;
            }
        }

        // Member 1's skill: up to three 20 by 35 bursts from effectImage1 cells chosen by frame.
        // Falling through, level 3 adds a burst on frames 6 to 10, level 2 one on frames 3 to 7,
        // and every level one on frames 0 to 4. Frame 4 at level 2 shows cell 4 of the first burst
        // and cell 1 of the second.
        if (effectSet == 3) {
            int y2 = y;

            int x2 = x;

            byte frame = (byte) (attackStep - 1);

            switch (effectType) {

            case 3:

                x = x2 - 10;

                y = y2 + 6;

                g.setClip(x, y - 35, 20, 35);

                if (frame > 5 && frame < 11) {

                    g.drawImage(effectImage1, x - (frame - 6) * 20, y - 35, ANCHOR_TOP_LEFT);
                }

            case 2:

                x = x2 + 3;

                y = y2 + 6;

                g.setClip(x, y - 35, 20, 35);

                if (frame > 2 && frame < 8) {

                    g.drawImage(effectImage1, x - (frame - 3) * 20, y - 35, ANCHOR_TOP_LEFT);
                }

            case 1:

                x = x2 + 18;

                y = y2 + 6;

                g.setClip(x, y - 35, 20, 35);

                if (frame < 5) {

                    g.drawImage(effectImage1, x - frame * 20, y - 35, ANCHOR_TOP_LEFT);
                }

                break;

            default:

                break;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Member 2's skill: the same staggering with 32 by 38 cells; each burst shows cells 0 to 3
        // and its last frame repeats cell 3, as frame 4 of the first burst draws cell 4 - 1 = 3.
        if (effectSet == 4) {
            int y2 = y;

            int x2 = x;

            byte frame = (byte) (attackStep - 1);

            switch (effectType) {

            case 3:

                x = x2 - 10;

                y = y2 + 6;

                g.setClip(x, y - 38, 32, 38);

                if (frame > 5 && frame < 10) {

                    g.drawImage(effectImage2, x - (frame - 6) * 32, y - 38, ANCHOR_TOP_LEFT);

                } else if (frame == 10) {

                    g.drawImage(effectImage2, x - (frame - 7) * 32, y - 38, ANCHOR_TOP_LEFT);
                }

            case 2:

                x = x2 + 3;

                y = y2 + 6;

                g.setClip(x, y - 38, 32, 38);

                if (frame > 2 && frame < 7) {

                    g.drawImage(effectImage2, x - (frame - 3) * 32, y - 38, ANCHOR_TOP_LEFT);

                } else if (frame == 7) {

                    g.drawImage(effectImage2, x - (frame - 4) * 32, y - 38, ANCHOR_TOP_LEFT);
                }

            case 1:

                x = x2 + 18;

                y = y2 + 6;

                g.setClip(x, y - 38, 32, 38);

                if (frame < 4) {

                    g.drawImage(effectImage2, x - frame * 32, y - 38, ANCHOR_TOP_LEFT);

                } else if (frame == 4) {

                    g.drawImage(effectImage2, x - (frame - 1) * 32, y - 38, ANCHOR_TOP_LEFT);
                }

                break;

            default:

                break;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Returns 2 when no present member has hit points, 1 when no enemy slot does, else 0; the loss
     * is tested first.
     */
    byte checkBattleOutcome() {
        int i;

        for (loopIndex = 0, i = -1; loopIndex < 3; loopIndex++) {

            if (partyStats[loopIndex][0] > 0 && partyStats[loopIndex][2] > 0) {

                i = loopIndex;

                break;
            }
        }

        if (i == -1) return 2;

        for (loopIndex = 0, i = -1; loopIndex < 3; loopIndex++) {

            if (enemyFighters[loopIndex][1] > 0) {

                i = loopIndex;

                break;
            }
        }

        if (i == -1) return 1;

        return 0;
    }

    /**
     * nextInt() % 1000 lies in -999 to 999 and Math.abs folds it to 0 to 999, so a perMille of 250
     * is true for about a quarter of calls; 0 is never true and 1000 always.
     */
    public static boolean rollChance(int perMille) {

        if (Math.abs(random.nextInt() % 1000) < perMille) {
            return true;
        }

        return false;
    }

    /**
     * Runs once per battle: on a win it sums experience, rolls drops, levels members and growth
     * items and builds one message; either way it then moves to the fade.
     */
    void showBattleResult(Graphics g) {
        String msg = "";

        switch (battleResult) {

        case 1:

            String drops = msg + "战斗获胜！";

            tmpValue = 0;

            for (loopIndex = 0, tmpIndex2 = 0; loopIndex < 3; loopIndex++) {

                if (enemyFighters[loopIndex][0] > 0) {

                    tmpValue += enemyStats[enemyFighters[loopIndex][0]][4];

                    // Each enemy rolls its first drop and, only if that fails, its second: enemy 5
                    // gives item 3 at 250 per mille, else item 0 at 350.
                    if (rollChance(enemyStats[enemyFighters[loopIndex][0]][6])) {

                        drops += "获得" + itemNames[enemyStats[enemyFighters[loopIndex][0]][5]][0] + "，";

                        itemCounts[enemyStats[enemyFighters[loopIndex][0]][5]][0]++;

                    } else if (rollChance(enemyStats[enemyFighters[loopIndex][0]][8])) {

                        drops += "获得" + itemNames[enemyStats[enemyFighters[loopIndex][0]][7]][0] + "，";

                        itemCounts[enemyStats[enemyFighters[loopIndex][0]][7]][0]++;
                    }
                }

                tmpIndex2++;
            }

            msg = drops + "得到" + tmpValue + "点经验值！";

            for (loopIndex = 0; loopIndex < 3; loopIndex++) {

                // Only standing members gain experience; revived flags go back to 1.
                if (partyStats[loopIndex][0] > 0 && partyStats[loopIndex][2] > 0) {

                    partyStats[loopIndex][0] = 1;

                    partyExp[loopIndex] += tmpValue;

                    // At most one level per battle, even when experience passes several
                    // thresholds.
                    if (partyStats[loopIndex][1] < 50
                        && partyExp[loopIndex] >= expTable[partyStats[loopIndex][1] - 1]) {

                        partyStats[loopIndex][1]++;

                        // Adds the per-level gains in slots 10 to 15 to slots 4 to 9; current hit
                        // points do not change.
                        for (loopIndex2 = 4; loopIndex2 < 10; loopIndex2++) {

                            partyStats[loopIndex][loopIndex2] += partyStats[loopIndex][loopIndex2 + 6];
                        }

                        msg += partyNames[loopIndex] + "等级上升至" + partyStats[loopIndex][1] + "级！";

                        // a new skill is learned at levels 5, 14 and 23
                        if (partyStats[loopIndex][1] % 9 == 5 && partyStats[loopIndex][1] < 24) {

                            // Levels 5, 14 and 23 divided by 9 give 0, 1 and 2, so skill slots 23,
                            // 24 and 25 are set.
                            partyStats[loopIndex][23 + partyStats[loopIndex][1] / 9] = 1;

                            msg += partyNames[loopIndex] + "学会"
                                + partySkillInfo[loopIndex][partyStats[loopIndex][1] / 9 << 1] + "！";
                        }
                    }
                }
            }

            // tmpIndex2 counted all three slots, so each growth item member 0 wears gains 3 per
            // win; 7 wins reach 20.
            for (loopIndex = 20; loopIndex < 23; loopIndex++) {

                if (partyStats[0][loopIndex] >= 28) {

                    msg += addGrowthItemExp(0, loopIndex, tmpIndex2);
                }
            }

            break;

        case 2:

            msg += "一切都结束了。";

            break;

        default:
            break;
        }

        subState = 7;

        showMessage(msg, -1);
    }

    /**
     * Redraws the field under grey lines on every second row, brighter lower down (row 2i gets
     * grey level 2i), until the result message is dismissed; then a win returns to the map and a
     * loss to the title.
     */
    void drawBattleFade(Graphics g) {

        drawMapBackground(g);

        drawPartyStatus(g);

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (partyStats[loopIndex][0] > 0) {

                drawUnit(g, battlePositions[loopIndex][0], battlePositions[loopIndex][1],
                    loopIndex, 0, 0, loopIndex == selectedIndex ? 1 : 0);
            }
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {

            if (enemyFighters[loopIndex][1] > 0) {

                drawUnit(g, battlePositions[loopIndex + 3][0], battlePositions[loopIndex + 3][1],
                    enemyFighters[loopIndex][0], 0, 0, 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        for (loopIndex = 0; loopIndex < screenHeight >> 1; loopIndex++) {

            g.setColor(loopIndex << 1, loopIndex << 1, loopIndex << 1);

            g.drawLine(0, loopIndex << 1, screenWidth, loopIndex << 1);
        }

        if (!textActive) {

            switch (battleResult) {

            case 1:

                screenState = MODE_WORLD;

                subState = 0;

                break;

            case 2:

                clearMapData();

                screenState = MODE_TITLE;

                subState = 0;

                eventActive = false;

                break;

            default:
                break;
            }
        }
    }

    /**
     * Stores the command of member: its target and action (-1 attack, 0..19 item, 23+ skill). It
     * then moves to the next member who is present with hit points above 0. A negative member
     * starts from member 0. Once all members have commands, subState 5 plays the round.
     */
    void nextBattleUnit(byte member, byte action, byte target) {

        if (member >= 0) {

            subState = 1;

            unitAction[member][0] = target;

            unitAction[member][1] = action;

        } else {

            member = -1;
        }

        // Moves past absent or downed members.
        for (member++; member < 3 && (partyStats[member][0] <= 0 || partyStats[member][2] <= 0); member++) {
        }

        selectedIndex = member;

        if (selectedIndex >= 3) {

            selectedIndex = 0;

            subState = 5;

            turnIndex = 0;

            attackStep = 0;

            activeUnit = -1;

            battlePhase = 0;
        }

        // The item is taken when the command is stored, so two members cannot pick the same last
        // item; the command menu's back entry gives it back.
        if (action >= 0 && action < 20) {

            itemCounts[action][0]--;
        }
    }

    /**
     * Bottom panel with the face, hit points and energy of selectedIndex.
     */
    void drawPartyStatus(Graphics g) {

        drawPanel(g, 4, 155, 167, 47, 0x51493d, true);

        drawPanel(g, 7, 158, 161, 41, 0x103045, true);

        g.setClip(0, 0, screenWidth, screenHeight);

        // Member 1 uses face cell 2 and member 2 cell 1, as in the menus.
        g.setClip(15, 164, 30, 30);

        switch (selectedIndex) {

        case 0:
            g.drawImage(headImage, 15, 164, ANCHOR_TOP_LEFT);

            break;

        case 1:
            g.drawImage(headImage, -45, 164, ANCHOR_TOP_LEFT);

            break;

        case 2:
            g.drawImage(headImage, -15, 164, ANCHOR_TOP_LEFT);

            break;

        default:
            break;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(232, 220, 192);

        g.drawString("体力    " + String.valueOf(partyStats[selectedIndex][2]) + "/"
            + String.valueOf(partyStats[selectedIndex][4]), 55, 162, ANCHOR_TOP_LEFT);

        g.drawString("精力    " + String.valueOf(partyStats[selectedIndex][3]) + "/"
            + String.valueOf(partyStats[selectedIndex][5]), 55, 180, ANCHOR_TOP_LEFT);
    }

    /**
     * Draws the battle background grid from the screen corner, tile and then overlay object, with
     * the same index split as the world map.
     */
    void drawMapBackground(Graphics g) {

        drawX = 0;

        drawY = 0;

        for (drawRow = 0; drawRow < cellRows; drawRow++) {

            for (drawCol = 0; drawCol < cellCols; drawCol++) {

                g.setClip(drawX, drawY, 16, 16);

                tileRowIndex = cellData[drawCol][drawRow] / tilesPerRow;

                tileColIndex = cellData[drawCol][drawRow] - tileRowIndex * tilesPerRow;

                g.drawImage(tilesImage, drawX - (tileColIndex << 4), drawY - (tileRowIndex << 4), ANCHOR_TOP_LEFT);

                if (cellOverlay[drawCol][drawRow] >= 0) {

                    tileRowIndex = cellOverlay[drawCol][drawRow] / tilesPerRow;

                    tileColIndex = cellOverlay[drawCol][drawRow] - tileRowIndex * tilesPerRow;

                    g.drawImage(npcImage, drawX - (tileColIndex << 4), drawY - (tileRowIndex << 4), ANCHOR_TOP_LEFT);
                }

                drawX += 16;
            }

            drawX = 0;

            drawY += 16;
        }
    }

    /**
     * pose is 0 idle, 1 attacking, 2 casting. highlightMode picks the ring under the unit:
     * 1 yellow, 2 orange, 3 blue, 4 none. -1 draws a downed member standing.
     */
    void drawUnit(Graphics g, int x, int y, int unitId, int pose, int flags,

            int highlightMode) {

        // Members take their size from poseSizes, with member 2 casting using the attack size;
        // enemies take it from spriteSizes by id.
        byte spriteWidth = 0, spriteHeight = 0;

        if (unitId < 3) {

            spriteWidth = poseSizes[pose][0];

            spriteHeight = poseSizes[pose][1];

            if (unitId == 2 && pose == 2) {

                spriteWidth = poseSizes[1][0];

                spriteHeight = poseSizes[1][1];
            }

        } else {

            spriteWidth = spriteSizes[unitId][0];

            spriteHeight = spriteSizes[unitId][1];
        }

        // Enemy 3's shadow and ring sit 7 pixels lower.
        if (unitId == 3) {

            drawHighlight(g, x, y + 7, unitId, flags, highlightMode, spriteWidth);

        } else {

            drawHighlight(g, x, y, unitId, flags, highlightMode, spriteWidth);
        }

        if (unitId < 3) {

            // A downed member is drawn with entry 9 unless mode -1 asks for it standing.
            if (partyStats[unitId][2] <= 0 && highlightMode != -1) {

                drawSpriteParts(g, memberImage, memberParts[9], null, x, y);

            } else {

                // Member parts are indexed pose * 3 + member, so member 1 attacking uses entry 4.
                drawSpriteParts(g, memberImage, memberParts[pose * 3 + unitId], memberBobParts[pose * 3 + unitId],
                    x, y);
            }

        } else {

            drawSpriteParts(g, enemyImage, enemyParts[unitId], enemyBobParts[unitId], x, y);

            // Enemies in pose 1 also get bloodImage, placed at half their width.
            if (pose > 0) {

                g.setClip(0, 0, screenWidth, screenHeight);

                g.drawImage(bloodImage, x + (spriteWidth >> 1), y + 2, ANCHOR_BOTTOM_LEFT);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * For each six-int group, clips to the part's rectangle and draws the whole image offset so
     * that part shows. Enemy 4's {-18, -23, 0, -1, 34, 7} clips (x, y - 1) at 34 by 7 and shows
     * the image area starting at (18, 22). Bob groups move down by animTick / 3.
     */
    void drawSpriteParts(Graphics g, Image img, int[] frameData,

            int[] bobFrameData, int anchorX, int anchorY) {
        if (frameData != null) {

            for (tmpIndex2 = 0; tmpIndex2 + 6 <= frameData.length; tmpIndex2 += 6) {

                g.setClip(anchorX + frameData[tmpIndex2 + 2], anchorY + frameData[tmpIndex2 + 3],
                    frameData[tmpIndex2 + 4], frameData[tmpIndex2 + 5]);

                g.drawImage(img, anchorX + frameData[tmpIndex2], anchorY + frameData[tmpIndex2 + 1], ANCHOR_TOP_LEFT);
            }
        }

        if (bobFrameData != null) {

            for (tmpIndex2 = 0; tmpIndex2 + 6 <= bobFrameData.length; tmpIndex2 += 6) {

                g.setClip(anchorX + bobFrameData[tmpIndex2 + 2],
                    anchorY + bobFrameData[tmpIndex2 + 3] + animTick / 3, bobFrameData[tmpIndex2 + 4],
                    bobFrameData[tmpIndex2 + 5]);

                g.drawImage(img, anchorX + bobFrameData[tmpIndex2],
                    anchorY + bobFrameData[tmpIndex2 + 1] + animTick / 3, ANCHOR_TOP_LEFT);
            }
        }
    }

    /**
     * Draws an optional coloured ring 10 pixels wider than the sprite, then a black shadow ellipse
     * under it; mode 4 draws neither.
     */
    void drawHighlight(Graphics g, int x, int y, int unitId, int flags, int highlightMode,

            int spriteWidth) {

        g.setClip(0, 0, screenWidth, screenHeight);

        switch (highlightMode) {

        case 1:

            g.setColor(0xffff00);

            break;

        case 2:

            g.setColor(255, 90, 0);

            break;

        case 3:

            g.setColor(100, 180, 255);

            break;

        case 4:

            return;

        default:
            break;
        }

        if (highlightMode > 0)

            g.fillArc(x - 5, y - 4, spriteWidth + 10, 13, 0, 360);

        g.setColor(0);

        if (unitId < 3) {

            g.fillArc(x, y, spriteWidth, 7, 0, 360);

        } else if (unitId <= 10) {

            g.fillArc(x, y, spriteWidth, 7, 0, 360);

        } else {

            g.fillArc(x, y, spriteWidth, 7, 0, 360);
        }
    }

    /**
     * The sword image marks the cursor row.
     */
    void drawBattleMenu(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(titleImage3, (screenWidth - titleImage3.getWidth()) >> 1, 45, ANCHOR_TOP_LEFT);

        for (loopIndex = 0; loopIndex < battleMenuItems.length; loopIndex++) {

            if (loopIndex == battleMenuCursor) g.drawImage(swordImage, 54, 66 + loopIndex * 20, ANCHOR_TOP_LEFT);

            g.setColor(247, 241, 227);

            g.drawString(battleMenuItems[loopIndex], screenWidth >> 1, 62 + loopIndex * 20,
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Returns the last event at (x, y) with this trigger type that reports itself enabled, or -1,
     * so a later event wins over an earlier one.
     */
    byte findEventAt(int x, int y, int type) {
        byte k;

        for (k = -1, loopIndex = 0; loopIndex < eventCount; loopIndex++) {

            if (mapEvents[loopIndex] != null

                && mapEvents[loopIndex].tileX == x &&

                mapEvents[loopIndex].tileY == y &&

                mapEvents[loopIndex].triggerType == type &&

                mapEvents[loopIndex].isEnabled(this)) {

                k = (byte) loopIndex;
            }
        }

        return k;
    }

    /**
     * Tiles outside the map are never walkable; inside, only flag 1 blocks.
     */
    boolean isWalkable(int x, int y) {

        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {

            return mapFlags[x][y] != 1;
        }

        return false;
    }

    /**
     * Places the player sprite, then draws objects flagged 2 over it.
     */
    void drawPlayerSprite(Graphics g) {

        // One less than the tile difference because the camera tile is off screen: player column 9
        // with view column 3 sits at (9 - 3 - 1) * 16 = 80. The 11-pixel lift stands the 30-pixel
        // sprite on its tile.
        screenPixelX = playerX - viewLeftCol - 1 << 4;

        screenPixelY = (playerY - viewTopRow - 1 << 4) - 11;

        // On an axis that does not scroll the sprite moves by the walk offset instead of the map.
        if (getScrollState() == 0) {

            screenPixelX += offsetX;
        }

        if (getScrollState() == 2) {

            screenPixelY += offsetY;
        }

        g.setClip(screenPixelX, screenPixelY, 16, 30);

        // Each facing has three 16-pixel frames in roleImage, 48 pixels per facing: facing 3
        // starts at 96.
        spriteOffset = (facing - 1) * 16 * 3;

        switch (moveState) {

        case 1:

            g.drawImage(roleImage, screenPixelX - spriteOffset, screenPixelY, ANCHOR_TOP_LEFT);

            break;

        case 2:

            // Walk frames cycle standing, one step, standing, the other step.
            switch (moveFrame) {

            case 0:

                g.drawImage(roleImage, screenPixelX - spriteOffset - 0, screenPixelY, ANCHOR_TOP_LEFT);

                break;

            case 1:

                g.drawImage(roleImage, screenPixelX - spriteOffset - 16, screenPixelY, ANCHOR_TOP_LEFT);

                break;

            case 2:

                g.drawImage(roleImage, screenPixelX - spriteOffset - 0, screenPixelY, ANCHOR_TOP_LEFT);

                break;

            case 3:

                g.drawImage(roleImage, screenPixelX - spriteOffset - 32, screenPixelY, ANCHOR_TOP_LEFT);

                break;

            default:
                break;
            }

            break;

        default:

            break;
        }

        drawX = startDrawX;

        drawY = startDrawY;

        // objects flagged 2 are drawn over the player
        for (drawRow = viewTopRow; drawRow < viewBottomRow; drawRow++) {

            for (drawCol = viewLeftCol; drawCol < viewRightCol; drawCol++) {

                if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {

                    drawX += 16;

                    continue;
                }

                g.setClip(drawX, drawY, 16, 16);

                if (mapObjects[drawCol][drawRow] >= 0 && mapFlags[drawCol][drawRow] == 2) {

                    // Object indexes here are split with 8 cells per row: 19 gives row 2, column
                    // 3.
                    tileRowIndex = mapObjects[drawCol][drawRow] >> 3;

                    tileColIndex = mapObjects[drawCol][drawRow] - (tileRowIndex << 3);

                    g.drawImage(npcImage, drawX - (tileColIndex << 4), drawY - (tileRowIndex << 4), ANCHOR_TOP_LEFT);
                }

                drawX += 16;
            }

            drawX = startDrawX;

            drawY += 16;
        }
    }

    /**
     * Drops the map arrays, events and enemy sheet before a new map or the title; tilesImage is
     * kept.
     */
    void clearMapData() {

        mapTiles = null;

        mapFlags = null;

        mapObjects = null;

        drawX = 0;

        drawY = 0;

        enemyImage = null;

        mapEvents = null;

        System.gc();
    }

    /**
     * Loads map file mapNumber in two calls. With mapLoadStage at 0 it only clears the old map,
     * records mapLevel and starts the fade in drawWorldScreen. The fade's state 4 calls back with
     * mapLoadStage at 1, and that second call reads the file. Any caller that wants a fresh load
     * must first leave mapLoadStage at 0.
     */
    void loadMap(int mapNumber) {

        String filename;

        // Numbers above 15 go back to the title.
        if (mapNumber > 15) {

            screenState = MODE_TITLE;

            subState = 0;

            return;
        }

        // the first call only starts the fade, the map is read on the second one
        if (mapLoadStage == 0) {

            clearMapData();

            mapLevel = mapNumber;

            screenState = MODE_WORLD;

            subState = 3;

            mapLoadStage = 1;

            return;
        }

        // On map 15 enemy 6 takes enemy 12's stats, and keeps them for the rest of the session.
        if (mapNumber == 15) {

            for (int i = 0; i < enemyStats[0].length; i++) {

                enemyStats[6][i] = enemyStats[12][i];

                System.out.println(enemyStats[6][i]);
            }
        }

        // The tile sheet is loaded once and reused by every map.
        if (tilesImage == null) {

            try {

                tilesImage = loadImageFromPack("picmap.png", "/b.d");

            } catch (Exception exception) {
            }

            tilesPerRow = tilesImage.getWidth() / 16;
        }

        InputStream is = null;

        DataInputStream dis = null;

        try {

            // Two-digit names: map 7 reads "map07.dat", map 12 "map12.dat".
            if (mapNumber < 10)

                filename = "map0" + mapNumber + ".dat";

            else filename = "map" + mapNumber + ".dat";

            is = GameMidlet.midlet.getClass().getResourceAsStream(filename);

            dis = new DataInputStream(is);

            // Sizes are unsigned: a byte of -56 is 200.
            mapWidth = dis.readByte();

            if (mapWidth < 0) {

                mapWidth = (short) (256 + mapWidth);
            }

            mapHeight = dis.readByte();

            if (mapHeight < 0) {

                mapHeight = (short) (256 + mapHeight);
            }

            mapTiles = new byte[mapWidth][mapHeight];

            mapFlags = new byte[mapWidth][mapHeight];

            mapObjects = new byte[mapWidth][mapHeight];

            byte value;

            short skipCount = 0;

            // run-length coded cells: -2 repeats the previous cell
            for (loopIndex = 0; loopIndex < mapWidth; loopIndex++) {

                for (loopIndex2 = 0; loopIndex2 < mapHeight; loopIndex2++) {

                    // Cells come column by column, three bytes each: tile, flag, object. A -2 with
                    // count 4 writes the buffered cell here and in the next 3 cells.
                    if (skipCount > 0) {

                        skipCount--;

                    } else {

                        value = dis.readByte();

                        if (value == -2) {

                            skipCount = (short) (dis.readShort() - 1);

                        } else {

                            cellBuffer[0] = value;

                            cellBuffer[1] = dis.readByte();

                            cellBuffer[2] = dis.readByte();
                        }
                    }

                    mapTiles[loopIndex][loopIndex2] = cellBuffer[0];

                    mapFlags[loopIndex][loopIndex2] = cellBuffer[1];

                    mapObjects[loopIndex][loopIndex2] = cellBuffer[2];
                }
            }

            // Only the first encounterRange entries of encounterEnemies can spawn, because
            // updateMovement picks the index as a random value modulo this range.
            encounterRange = dis.readByte();

            // A byte of 5 gives 50 per mille, a 5% chance per step.
            encounterChance = (short) (dis.readByte() * 10);

            for (loopIndex = 0, encounterCount = 0; loopIndex < 5; loopIndex++) {

                encounterEnemies[loopIndex] = dis.readByte();

                if (encounterEnemies[loopIndex] >= 3) {

                    encounterCount++;
                }
            }

            // Each event record holds: a trigger type byte; id, x, y ints; count-prefixed lists of
            // conditions (2 ints), effects (2 ints), messages (int length, UTF-8 bytes, int face),
            // items (2 ints) and actions (5 ints); a 3-int target; a warp byte followed by 3 ints
            // when it is 1; a flag int. Arrays are sized before the add calls fill them.
            eventCount = dis.readByte();

            mapEvents = new MapEvent[eventCount];

            for (loopIndex = 0; loopIndex < eventCount; loopIndex++) {

                MapEvent ev = new MapEvent();

                ev.triggerType = dis.readByte();

                ev.eventId = dis.readInt();

                ev.tileX = dis.readInt();

                ev.tileY = dis.readInt();

                tmpInt = dis.readByte();

                ev.conditions = new short[tmpInt][2];

                for (loopIndex2 = 0; loopIndex2 < tmpInt; loopIndex2++) {

                    ev.addCondition(dis.readInt(), dis.readInt());
                }

                tmpInt = dis.readByte();

                ev.effects = new short[tmpInt][2];

                for (loopIndex2 = 0; loopIndex2 < tmpInt; loopIndex2++) {

                    ev.addEffect(dis.readInt(), dis.readInt());
                }

                tmpInt = dis.readByte();

                ev.messages = new String[tmpInt];

                ev.messageFaces = new byte[tmpInt];

                byte[] messageBytes = null;

                for (loopIndex2 = 0; loopIndex2 < tmpInt; loopIndex2++) {

                    tmpIndex = dis.readInt();

                    messageBytes = new byte[tmpIndex];

                    dis.readFully(messageBytes, 0, tmpIndex);

                    // Arguments evaluate left to right, so the text is built before the face int
                    // is read.
                    ev.addMessage(new String(messageBytes, "UTF-8"), dis.readInt());

                    messageBytes = null;
                }

                tmpInt = dis.readByte();

                ev.itemIds = new short[tmpInt];

                ev.itemAmounts = new short[tmpInt];

                for (loopIndex2 = 0; loopIndex2 < tmpInt; loopIndex2++) {

                    ev.addItem(dis.readInt(), dis.readInt());
                }

                tmpInt = dis.readByte();

                ev.actions = new byte[tmpInt][5];

                for (loopIndex2 = 0; loopIndex2 < tmpInt; loopIndex2++) {

                    ev.addAction(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
                }

                ev.setTarget(dis.readInt(), dis.readInt(), dis.readInt());

                tmpInt = dis.readByte();

                if (tmpInt == 1) {

                    ev.setWarp(dis.readInt(), dis.readInt(), dis.readInt());
                }

                ev.setFlag(dis.readInt());

                ev.prepare(this);

                mapEvents[loopIndex] = ev;

                ev = null;
            }

            dis.close();

            dis = null;

            is = null;

        } catch (Exception ex) {
        }

        // The enemy sheet from the "/e.d" pack follows the first encounter id: below 5 reads
        // 0.png, 5 and 6 read 1.png, 7 reads 2.png, 8 and 9 read 3.png, 10 to 12 read 4.png.
        if (encounterCount > 0) {

            if (encounterEnemies[0] < 5) loopIndex = 0;

            else if (encounterEnemies[0] < 7) loopIndex = 1;

            else if (encounterEnemies[0] < 8) loopIndex = 2;

            else if (encounterEnemies[0] < 10) loopIndex = 3;

            else if (encounterEnemies[0] < 13) loopIndex = 4;

            enemyImage = loadImageFromPack(loopIndex + ".png", "/e.d");
        }

        // Map 3 fights on background 2, the other listed maps on background 1.
        switch (mapNumber) {

        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:

            loadCombatTiles(1);

            break;

        case 3:

            loadCombatTiles(2);

            break;

        default:

            break;
        }

        offsetX = 0;

        offsetY = 0;

        moveState = 1;

        moveFrame = 0;

        pendingKey = 8888;

        // Puts the player marginX + 1 columns in from the camera, clamped to -1 at the left. If
        // the view then overruns the right edge, a map that also hit -1 is centred, else the right
        // edge is aligned. Example: width 30 with the player at 28 gives 22, which overruns, so
        // cameraX becomes 30 - 12 = 18.
        cameraX = playerX - marginX - 1;

        cameraY = playerY - marginY - 1;

        loopIndex = 0;

        if (cameraX <= -1) {

            cameraX = -1;

            loopIndex = 1;
        }

        if (cameraX + viewCols + 2 > mapWidth - 1) {

            if (loopIndex == 1)

                cameraX -= (viewCols + 2 - mapWidth) / 2;

            else cameraX = mapWidth - (viewCols + 1);
        }

        loopIndex = 0;

        // Same for rows. Example: height 8 with the player on row 2 gives -5, clamped to -1, then
        // centred to -1 - (15 - 8) / 2 = -4.
        if (cameraY <= -1) {

            cameraY = -1;

            loopIndex = 1;
        }

        if (cameraY + viewRows + 2 >= mapHeight - 1) {

            if (loopIndex == 1)

                cameraY -= (viewRows + 2 - mapHeight) / 2;

            else cameraY = mapHeight - (viewRows + 1);
        }

        System.gc();

        // Ready for the next fresh load.
        mapLoadStage = 0;
    }

    /**
     * Reads battle background backgroundId from the pack "/c1.d". The pack layout is 4 skipped
     * bytes and a one-byte entry count, then for each entry a name length byte, an ISO-8859-1
     * name, an int size and the data. The grid uses the same run coding as map files.
     */
    void loadCombatTiles(int backgroundId) {
        String entryName;

        byte nameLen;

        InputStream is = null;

        DataInputStream dis = null;

        cellData = null;

        try {

            // Entries are named by number: background 1 is "1.cb".
            entryName = backgroundId + ".cb";

            is = GameMidlet.midlet.getClass().getResourceAsStream("/c1.d");

            dis = new DataInputStream(is);

            dis.skipBytes(4);

            byte fileCount = dis.readByte();

            int entryIndex, entrySize;

            for (entryIndex = 0; entryIndex < fileCount; entryIndex++) {

                System.gc();

                nameLen = dis.readByte();

                byte[] nameBytes = null;

                nameBytes = new byte[nameLen];

                dis.readFully(nameBytes, 0, nameLen);

                String s = new String(nameBytes, "ISO8859_1");

                nameBytes = null;

                entrySize = dis.readInt();

                // On a match the stream stands at the entry's data; otherwise its bytes are
                // skipped.
                if (s.equals(entryName)) break;

                dis.skipBytes(entrySize);
            }

            cellCols = dis.readByte();

            cellRows = dis.readByte();

            System.gc();

            cellData = new byte[cellCols][cellRows];

            cellOverlay = new byte[cellCols][cellRows];

            byte tileId;

            short skipRun = 0;

            for (loopIndex = 0; loopIndex < cellCols; loopIndex++) {

                // Same run coding as map files; the flag byte is read and dropped.
                for (loopIndex2 = 0; loopIndex2 < cellRows; loopIndex2++) {

                    if (skipRun > 0) {

                        skipRun--;

                    } else {

                        tileId = dis.readByte();

                        if (tileId == -2) {

                            skipRun = (short) (dis.readShort() - 1);

                        } else {

                            cellBuffer[0] = tileId;

                            cellBuffer[1] = dis.readByte();

                            cellBuffer[2] = dis.readByte();
                        }
                    }

                    cellData[loopIndex][loopIndex2] = cellBuffer[0];

                    cellOverlay[loopIndex][loopIndex2] = cellBuffer[2];
                }
            }

            dis.close();

            dis = null;

            is = null;

        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Appends to any text not yet shown so messages queue in one box, restarts at its first page
     * and sets the face, -1 for none.
     */
    public void showMessage(String text, int imageId) {

        dialogText += text;

        dialogFace = imageId;

        textActive = true;

        dialogProgress = 0;
    }

    /**
     * Confirm and down turn to the next page, up goes back one.
     */
    void updateDialogInput() {

        switch (pendingKey) {

        case KEY_SOFT_LEFT:
        case KEY_DOWN:
        case KEY_ACTION:

            dialogProgress++;

            break;

        case KEY_UP:

            if (dialogProgress > 0) {

                dialogProgress--;
            }

            break;

        default:

            break;
        }

        pendingKey = 8888;
    }

    /**
     * Draws page dialogProgress of dialogText, two rows, in the bottom box; past the last page it
     * clears the text and closes the box.
     */
    void drawDialogText(Graphics g) {
        int linesPerBox = 2;

        g.setClip(0, 0, screenWidth, screenHeight);

        drawPanel(g, 4, 155, 167, 47, 0x51493d, true);

        drawPanel(g, 7, 158, 161, 41, 0x103045, true);

        if (dialogFace >= 0 && dialogFace <= 11) {

            g.setClip(15, 164, 30, 30);

            // Face n starts 30 * n pixels into the strip: face 2 draws it at x 15 - 60.
            g.drawImage(headImage, 15 - dialogFace * 30, 164, ANCHOR_TOP_LEFT);

            charsPerRow = 7;

        } else {

            charsPerRow = 9;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int row = 0;

        int col = 0;

        int index;

        // Finds the page start: 20 characters at 9 per row end rows at index 8 and 17, so page 1
        // starts at index 18.
        for (index = 0; index < dialogText.length() && row / linesPerBox < dialogProgress; index++) {

            col++;

            if (col >= charsPerRow || dialogText.charAt(index) == '\n') {

                row++;

                col = 0;
            }
        }

        // x 50 leaves room for the face.
        if (index < dialogText.length()) {

            if (dialogFace >= 0) {

                drawWrappedText(g, dialogText, 50, 163, index, linesPerBox, charsPerRow);

            } else {

                drawWrappedText(g, dialogText, 17, 163, index, linesPerBox, charsPerRow);
            }

        } else {

            dialogProgress = 0;

            dialogText = "";

            textActive = false;
        }
    }

    void setDefaultFont(Graphics g) {

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    // '&' breaks nothing but restarts the column count
    void drawWrappedText(Graphics g, String text, int x, int y, int index,

            int rows, int maxCharsPerRow) {

        String line = "";

        int row = 0;

        int col = 0;

        for (; index < text.length() && row < rows; index++) {

            if (text.charAt(index) != '\n' && text.charAt(index) != '&') {

                line += text.charAt(index);
            }

            if (++col >= maxCharsPerRow || text.charAt(index) == '\n' || index >= text.length() - 1) {

                g.drawString(line, x, y + row * 18, 0);

                row++;

                col = 0;

                line = "";
            }

            if (text.charAt(index) == '&') col = 0;
        }
    }

    /**
     * Writes map, position, member stats with experience, item counts (plus growth levels for ids
     * over 45) and flags into record 1, adding it on the first save. Returns false on any error. 3
     * + 3 * 68 + 70 * 2 + 24 * 2 + 200 = 595 bytes.
     */
    public boolean saveGame() {
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(baos);

            // loadGame reads these fields back in exactly this order, so the two must change
            // together.
            dos.writeByte(mapLevel);

            dos.writeByte(playerX);

            dos.writeByte(playerY);

            for (loopIndex = 0; loopIndex < partyStats.length; loopIndex++) {

                for (loopIndex2 = 0; loopIndex2 < partyStats[0].length; loopIndex2++) {

                    dos.writeShort(partyStats[loopIndex][loopIndex2]);
                }

                dos.writeInt(partyExp[loopIndex]);
            }

            for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {

                dos.writeShort(itemCounts[loopIndex][0]);

                if (loopIndex > 45) dos.writeShort(itemCounts[loopIndex][1]);
            }

            for (loopIndex = 0; loopIndex < saveFlags.length; loopIndex++) {

                dos.writeByte(saveFlags[loopIndex]);
            }

            byte[] data = baos.toByteArray();

            dos.close();

            dos = null;

            baos.close();

            baos = null;

            RecordStore rs = RecordStore.openRecordStore("sunx_zsf", true);

            try {

                // The record store is closed in finally even when writing fails.
                if (rs.getNumRecords() <= 0) {

                    rs.addRecord(data, 0, data.length);

                } else {

                    rs.setRecord(1, data, 0, data.length);
                }

            } finally {

                rs.closeRecordStore();
            }

            rs = null;

            data = null;

            System.gc();

            return true;

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Reads record 1 in saveGame's order and starts loading the saved map. Returns 0 when the
     * store has no record, after showing a message, and 1 otherwise; the catch path also returns
     * 1.
     */
    public byte loadGame() {
        try {

            RecordStore r = RecordStore.openRecordStore("sunx_zsf", true);

            if (r.getNumRecords() > 0) {

                byte[] data = r.getRecord(1);

                r.closeRecordStore();

                ByteArrayInputStream bais = new ByteArrayInputStream(data);

                DataInputStream dis = new DataInputStream(bais);

                mapLevel = dis.readByte();

                playerX = dis.readByte();

                playerY = dis.readByte();

                for (loopIndex = 0; loopIndex < partyStats.length; loopIndex++) {

                    for (loopIndex2 = 0; loopIndex2 < partyStats[0].length; loopIndex2++) {

                        partyStats[loopIndex][loopIndex2] = dis.readShort();
                    }

                    partyExp[loopIndex] = dis.readInt();
                }

                for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {

                    itemCounts[loopIndex][0] = dis.readShort();

                    if (loopIndex > 45) itemCounts[loopIndex][1] = dis.readShort();
                }

                for (loopIndex = 0; loopIndex < saveFlags.length; loopIndex++) {

                    saveFlags[loopIndex] = dis.readByte();
                }

                dis.close();

                dis = null;

                bais.close();

                bais = null;

                data = null;

                System.gc();

                // Forces loadMap's first stage so the fade plays and the map is read after it.
                mapLoadStage = 0;

                loadMap(mapLevel);

                return 1;
            }

            r.closeRecordStore();

            r = null;

            // Clears pending text so the message stands alone.
            dialogText = "";

            showMessage("没有进度", -1);

            return 0;

        } catch (Exception e) {

            return 1;
        }
    }

    /**
     * Scans the pack: 4 skipped bytes, an entry count byte, then per entry a length byte, an
     * ISO-8859-1 name, an int size and the data. Returns the image of the first name match, or
     * null when none matches or reading fails.
     */
    public Image loadImageFromPack(String filename, String packPath) {

        InputStream is = null;

        DataInputStream dis = null;

        try {

            is = GameMidlet.midlet.getClass().getResourceAsStream(packPath);

            dis = new DataInputStream(is);

            dis.skipBytes(4);

            byte fileCount = dis.readByte();

            byte nameLen;

            byte[] fileData;

            int i, entrySize;

            for (i = 0; i < fileCount; i++) {

                nameLen = dis.readByte();

                byte[] nameBytes = new byte[nameLen];

                dis.readFully(nameBytes, 0, nameLen);

                String str = new String(nameBytes, "ISO8859_1");

                nameBytes = null;

                entrySize = dis.readInt();

                if (str.equals(filename)) {

                    fileData = new byte[entrySize];

                    dis.readFully(fileData, 0, entrySize);

                    Image img = Image.createImage(fileData, 0, fileData.length);

                    fileData = null;

                    dis.close();

                    dis = null;

                    is = null;

                    return img;
                }

                dis.skipBytes(entrySize);
            }

            return null;

        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Maps digit keys 2, 4, 6 and 8 to direction codes and select to KEY_ACTION, then stores the
     * key; a newer press replaces one not yet handled.
     */
    public void keyPressed(int keyCode) {

        switch (keyCode) {

        case Canvas.KEY_NUM2:

            keyCode = KEY_UP;

            break;

        case Canvas.KEY_NUM4:

            keyCode = KEY_LEFT;

            break;

        case Canvas.KEY_NUM6:

            keyCode = KEY_RIGHT;

            break;

        case Canvas.KEY_NUM8:

            keyCode = KEY_DOWN;

            break;

        default:

            break;
        }

        pendingKey = keyCode;

        if (keyCode == KEY_CENTER) {

            pendingKey = KEY_ACTION;
        }
    }

    public void keyReleased(int keyCode) {

        // Maps the digits as keyPressed does so the test below matches; other released keys stay
        // pending until handled.
        switch (keyCode) {

        case Canvas.KEY_NUM2:

            keyCode = KEY_UP;

            break;

        case Canvas.KEY_NUM4:

            keyCode = KEY_LEFT;

            break;

        case Canvas.KEY_NUM6:

            keyCode = KEY_RIGHT;

            break;

        case Canvas.KEY_NUM8:

            keyCode = KEY_DOWN;

            break;

        default:

            break;
        }

        // stop walking as soon as a direction key is let go
        if (screenState == MODE_WORLD && subState == 0 && !textActive) {

            switch (keyCode) {

            case KEY_RIGHT:
            case KEY_LEFT:
            case KEY_DOWN:
            case KEY_UP:

                pendingKey = 8888;

                break;

            default:

                break;
            }
        }
    }
}
