/*
 * Runs a single-screen role-playing game on a MIDP GameCanvas. It covers map walking, dialogue,
 * quizzes, shops, turn-based battles, a party menu and three save slots. A thread started by the
 * constructor drives run(): each frame it advances map movement or battle animation, paints the
 * current state, flushes and sleeps out the rest of 100 ms. Key events arrive separately in
 * keyPressed and keyReleased, which dispatch on `state` to handlers that change `state`,
 * `battleMode`, the per-event `flags` array and party stats. The map is swapped only under the
 * object lock that paintMap and findEvent hold. Saves are fixed-order records in a record store;
 * loadGame reads back exactly what saveGame writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主画布<br>
 * 
 * 包含地图、对话框、战斗、游戏菜单、存档和读档等状态
 */
public class RpgCanvas extends GameCanvas implements Runnable,CommandListener {

    // 地图格子宽度
    private static final int TILE_W = 46;
    // 地图格子高度
    private static final int TILE_H = 23;
    /**
     * Values of `state`. keyPressed, paintFrame and run compare them only with ==, so only their
     * distinctness matters. STATE_GAME_OVER also ends the run loop.
     */
    private static final int STATE_MAP = 2;// 地图状态
    private static final int STATE_BATTLE = 1;// 战斗状态
    private static final int STATE_DIALOG = 4;// 对话框状态
    private static final int STATE_GAME_OVER = 3;// 游戏结束状态
    private static final int STATE_MENU = 5;// 游戏菜单状态
    private static final int STATE_EXTRA = 7;
    private static final int STATE_SAVE = 9;// 存档状态
    private static final int STATE_LOAD = 10;// 读档状态
    /**
     * The intro steps: advanceEvent for kind 16 sets STATE_INTRO_MAP. The next key press moves to
     * STATE_INTRO_HINT and the one after returns to STATE_DIALOG.
     */
    private static final int STATE_INTRO_MAP = 12;
    private static final int STATE_INTRO_HINT = 16;
    private static final int SCREEN_SIZE = 160;
    
    // 退出确认的命令
    private Command okCommand = new Command("\u786e\u8ba4", Command.OK, 0);
    /**
     * Both commands are attached to the quit alert in handleSystemKey. commandAction checks them
     * by identity, so these instances must be the ones added.
     */
    private Command cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 0);
    
    /**
     * Used to reach the Display when switching screens and to call notifyDestroyed when the player
     * confirms quitting.
     */
    private MIDlet midlet;
    private int state = STATE_DIALOG;
    /**
     * Current map number. It indexes the seven-entry battle background table in startBattle, picks
     * the enemy kinds in randomEncounter, turns off random encounters on map 4 and limits item 12
     * to maps 3 and 5.
     */
    private int mapId;
    /**
     * After construction this is replaced only inside synchronized(this) blocks, followed at once
     * by reloadMap. The synchronized paintMap and findEvent therefore never see a new map with the
     * old map's images.
     */
    private MapData map;
    /**
     * Marks an event as finished but still visible. findEvent skips both NONE and INF, but
     * paintMap only skips NONE, so an INF event keeps its picture on the map. It also serves as
     * the unkillable enemy's hp in the kind 28 battle.
     */
    private static final int INF = Integer.MAX_VALUE;// 无穷大
    /**
     * 空事件
     */
    private static final int NONE = -1;// 无

    /*
     * 状态标志
     */
    /**
     * 问答选择
     */
    private static final int FLAG_QUIZ = -2;

    /**
     * 是否选择
     */
    private static final int FLAG_YES_NO = -3;

    /**
     * 商店
     */
    private static final int FLAG_SHOP = -4;
    private static final int STATE_LOCKED = -5;

    /**
     * Indexed by event kind. A value of 0 or more is the dialogue option that event group plays
     * next. handleEventKey sends -2 (FLAG_QUIZ) and -3 (FLAG_YES_NO) to the question box and -4
     * (FLAG_SHOP) to the shop. These values belong to flags[] and are never stored in state;
     * being negative keeps them apart from option indices. Entries 50 to 83 belong to treasure
     * chests and hold the item id each chest gives.
     */
    private int flags[] = new int[100];
    /**
     * Index into map.groups of the event being shown. triggerEvent overwrites it on every check,
     * so it becomes -1 when no event is found; finishBattle and gameOverOrRestart test its range
     * before use.
     */
    private int eventIndex;// 事件索引号
    /**
     * Index into the current option's names, texts and faces vectors. It is reset to 0 whenever an
     * event opens or moves to another option.
     */
    private int dialogLine;// 对话行号
    // 对话滚动
    private int dialogScroll = 0;
    // 对话框内容
    private String[] questionTexts = new String[] {
            "\u5148\u751f\u4f60\u597d\uff01\u662f\u4e0d\u662f\u9700\u8981\u4f4f\u5e97\u4f11\u606f\uff1f",
            "\u4f60\u662f\u5426\u79bb\u5f00\u5e02\u8d38\uff1f",
            "1)\t\u8bf7\u95ee\uff1a\u6811\u4e0a\u201c\u9a91\u201d\u4e2a\u7334\uff0c\u5730\u4e0a\u4e00\u4e2a\u7334\uff0c\u4e00\u5171\u51e0\u4e2a\u7334?",
            "2)\t\u8bf7\u95ee\uff1a\u4ec0\u4e48\u4e1c\u897f\u5929\u6c14\u8d8a\u70ed\uff0c\u5b83\u722c\u7684\u8d8a\u9ad8?",
            "3)\t\u8bf7\u95ee\uff1a\u51b0\u53d8\u6210\u6c34\u6700\u5feb\u7684\u65b9\u6cd5\u662f\u4ec0\u4e48?",
            "4)\t\u8bf7\u95ee\uff1a\u4ec0\u4e48\u6837\u7684\u8f6e\u5b50\u53ea\u8f6c\u4e0d\u8d70?",
            "5)\t\u8bf7\u95ee\uff1a\u592a\u5e73\u6d0b\u7684\u4e2d\u95f4\u662f\u4ec0\u4e48? " };
    // 选择项
    private String choiceTexts[][] = new String[][] { { "\u662f", "\u5426" }, { "\u662f", "\u5426" },
            { "a)\t2\u4e2a", "b)\t3\u4e2a", "c)\t5\u4e2a" },
            { "a)\t\u6e29\u5ea6\u8ba1", "b)\t\u7334\u5b50", "c)\t\u86c7" },
            { "a)\t\u628a\u51b0\u653e\u6c34\u91cc", "b)\t\u53bb\u6389\u51b0\u7684\u4e24\u70b9\u6c34",
                    "c)\t\u653e\u592a\u9633\u5e95\u4e0b\u6652" },
            { "a)\t\u98ce\u8f66\u8f6e\u5b50", "b)\t\u81ea\u884c\u8f66\u8f6e\u5b50\uff1b", "c)\t\u6ed1\u8f6e" },
            { "a)\t\u6d77\u6d0b", "b)\t\u6c34", "c)\t\u5e73\u5b57" } };
    // 选择答案
    private int[] choiceAnswers = new int[] { 0, 0, 0, 0, 1, 0, 2 };
    // 选择
    private int choiceIndex;
    // 首选项
    private boolean showQuestion = true;
    // 选择光标
    private int choiceCursor;
    /**
     * Full-screen picture drawn behind dialogue instead of the map. A new game loads it from
     * /res/s0.png, and the end of the intro dialogue sets it to null, so later dialogues show the
     * map behind the box.
     */
    private Image backgroundImage;
    /**
     * Only used to build the first background's file name, so a value of 0 loads /res/s0.png.
     */
    private int imageIndex = 0;
    /**
     * Map position in thirds of a tile (SUBTILE). Position 60 is tile column 20, and exits
     * multiply a destination tile by SUBTILE.
     */
    private int playerX;
    /**
     * Same sub-tile units as playerX, but playerX picks the tile column and playerY the row:
     * isBlocked reads map.tiles[playerY / 3][playerX / 3]. The new-game value 33 is row 11.
     */
    private int playerY;
    /**
     * Holds at most one GameCanvas *_PRESSED bit. handleMapKey sets it; the matching keyReleased,
     * advanceEvent and resetBattleState clear it. updateMapMove polls it every frame, so holding a
     * key walks one sub-tile per frame.
     */
    private int keyMask;
    /**
     * Drawn at a fixed screen spot. paintMap scrolls the map so that the player's position lands
     * under it.
     */
    private Sprite playerSprite;
    /**
     * Spent in handleStoreKey and raised by awardBattle; it is saved and loaded with the party.
     */
    private int gold = 0;
    // 前四组为按下方向键时的行走帧，后四组为松开后的站立帧
    private static final int[][] MOVE_FRAMES = { { 4, 5 }, { 6, 7 }, { 2, 3 }, { 0, 1 }, { 10 }, { 11 }, { 9 },
            { 8 } };

    // 每个地图格子分为 3 步
    private static final int SUBTILE = 3;
    /**
     * Direction of the charge bar in paintPowerBar. It is not reset between battles, so each
     * battle's bar starts wherever the last one stopped.
     */
    private boolean chargeRising = true;
    
    // 蓄力条高度
    private int chargeHeight = 10;
    /**
     * True when the current attack is evaded. A hero's attack then becomes a miss (mode 16), and
     * an enemy's attack deals no damage. It is rolled at 5% when a hero picks a target and at 10%
     * for enemy attacks.
     */
    private boolean attackEvaded;
    /**
     * True when only enemy targetIndex was hit; it is set once a target is chosen. The all-enemy
     * skill sets it false, and paintEnemyHud then shows the damage over every living enemy.
     */
    private boolean singleTarget;
    /**
     * During the heroes' turn this is the enemy under the sword cursor. During the enemies' turn
     * it is the enemy currently attacking, so the same field serves both roles.
     */
    private int targetIndex = 0;// 选中的敌人
    /**
     * In battle this is the hero whose command is being chosen. In the party menu it is the hero
     * shown on the detail tab; keyPressed sets it to 0 when the menu opens.
     */
    private int activeHero = 0;// 活动人员
    /**
     * Number of enemies in the current battle. It bounds the loops over enemyHp and enemySprites,
     * and awardBattle multiplies the experience reward by it.
     */
    private int enemyCount;// 敌人数量
    /**
     * 当前施放的特技编号
     */
    int activeSkill;
    /**
     * 人物战斗动画帧序列
     */
    private int[][] spriteFrames = { { 0, 1, 2, 3, 0 }, { 0, 1, 2, 3, 0 },
            { 0, 1, 0 }, { 0, 1, 2, 3, 0 } };

    /**
     * Frame sequence of effectSprite, the attack effect of hero slot 2. updateBattle acts when the
     * frame index equals length minus animStep. With seven entries and animStep 2, that happens at
     * indices 5 and then 6.
     */
    private int EFFECT_FRAMES[] = new int[] { 0, 1, 2, 3, 0, 0, 0 };

    /**
     * 怪物攻击动画帧序列
     */
    private int[][] attackFrames = {
            { 0, 1, 2, 3, 4, 4, 4 },
            { 0, 1, 2, 3, 3, 3 },
            { 0, 1, 2, 3, 4, 4, 4 },
            { 0, 1, 2, 2, 2 },
            { 0, 1, 2, 3, 4, 4, 4 }, };

    /**
     * Countdown that times the end of an attack animation. Each time the sprite's frame index
     * equals the sequence length minus animStep, a nudge is applied and the counter drops; at 0
     * the phase ends and callers put it back to 2. For a five-frame sequence the nudges come at
     * indices 3 and 4.
     */
    private int animStep = 2;

    /**
     * The same countdown for skill 0, starting at 3. With that skill's five-frame sequence it
     * matches at indices 2, 3 and 4, moving the hero -30, -30 each time.
     */
    private int hitStep = 3;

    // 菜单选项
    private int menuCursor;

    // 战斗阶段
    private final int MODE_SELECT_TARGET = 2;
    /**
     * Battle phases held in battleMode. handleBattleKey moves between the interactive ones
     * (target, charge, command, skill and item menus, result), and updateBattle animates the rest
     * frame by frame until they hand over.
     */
    private final int MODE_CHARGE = 3;
    private final int MODE_COMMAND = 4;
    private final int MODE_ENEMY_DAMAGE = 5;
    private final int MODE_HERO_DAMAGE = 6;
    private final int MODE_HERO_ATTACK = 7;
    private final int MODE_ENEMY_ATTACK = 8;
    private final int MODE_SKILL = 9;
    private final int MODE_SKILL_MENU = 11;
    private final int MODE_ITEM_MENU = 12;
    private final int MODE_ITEM_USE = 13;
    private final int MODE_FLEE = 14;
    private final int MODE_RESULT = 15;
    /**
     * Set by updateHeroRetreat after a dodged attack. A floating text then rises for five frames
     * before the turn passes.
     */
    private final int MODE_MISS = 16;
    /**
     * Rows visible in the shop list.
     */
    private final int MAX_ITEMS = 8;

    /**
     * 各角色当前血量
     */
    private int[] hp = new int[] { 100, 100, 100, 100 };

    /**
     * Starting hp per enemy kind for random battles, and the full width of the enemy hp bar in
     * drawEnemyStatus. The kind 28 event sets entry 0 to INF so that its unkillable enemy shows a
     * full bar.
     */
    private int[] enemyMaxHp = new int[] { 280, 100, 150, 200, 240, };

    /**
     * 各角色当前魔法值
     */
    private int[] mp = new int[] { 100, 100, 100, 100, };

    /**
     * 各角色最大血量
     */
    private int[] maxHp = new int[] { 100, 100, 100, 100, };

    /**
     * 各角色最大魔法值
     */
    private int[] maxMp = new int[] { 100, 100, 100, 100, };

    /**
     * 玩家的攻击力
     */
    private int[] attack = { 30, 28, 28, 26 };

    /**
     * 玩家的级别
     */
    private int[] level = new int[] { 1, 1, 1, 1, };

    /**
     * 经验
     */
    private int[] exp = new int[] { 0, 0, 0, 0, };

    /**
     * 获得的经验值
     */
    private int expGain;

    // 获得的金钱值
    private int goldReward;

    // 武器、防具和特技的熟练度提升值
    private int weaponExpGain;
    /**
     * Armour and skill proficiency gains. awardBattle sets both to 5 after each victory.
     */
    private int armorExpGain;
    private int skillExpGain;

    /**
     * 升级标记
     */
    private boolean[] levelUp = new boolean[4];

    // 防御力
    private int[] defense = new int[] { 0, 0, 0, 0, };

    /**
     * 拥有的各道具数量
     */
    private int[] itemCount = new int[50];
    
    /**
     * Weapon power by [hero][weaponIndex]. It is added to the hero's attack when dealing damage;
     * for example, hero 0 with attack 30 and weapon 0 (power 10) hitting kind 2 (defense 10) deals
     * 30.
     */
    private final int[][] weaponPower = { {10,20,20,20,25},
                                          {8,12,15,18,23},
                                          {5,8,11,14,17},
                                          {9,12,15,18,21} };

    /**
     * Armour power by [hero][armorIndex], with rows as long as the matching armorNames rows (5,
     * then 8, 8, 8). It is subtracted from an enemy's attack when that enemy hits the hero.
     */
    private int[][] armorPower = {{10,13,18,20,23},
                                  {8,12,12,12,20,20,20,23},
                                  {8,12,12,12,20,20,20,23},
                                  {8,12,12,12,20,20,20,23}};
    // 各类敌人的攻击力
    private int[] enemyBaseAttack = { 50, 13, 15, 18, 20, };
    /**
     * Per enemy in the current battle. startBattle gives every enemy the same value, by default
     * enemyBaseAttack of the kind.
     */
    private int[] enemyAttack;
    /**
     * Defense per enemy kind. updateBattle and updateEnemyAttack subtract it from a hero's attack
     * plus weapon power, with a floor of 1.
     */
    private int[] enemyDefense = { 25, 15, 10, 20, 20, };

    /**
     * Base experience per enemy kind. awardBattle multiplies it by enemyCount and divides by the
     * number of living heroes, so kind 0 gives nothing.
     */
    private int[] expReward = { 0, 80, 100, 130, 150, };

    // 敌人血量
    private int[] enemyHp;

    /**
     * 伤害数值
     */
    private int damage;
    /**
     * 上浮步长<br>
     */
    private int floatStep = 0;

    /**
     * Index of each hero's equipped weapon in that hero's weaponNames and weaponPower rows. It
     * starts at 0 and is saved and loaded.
     */
    private int[] weaponIndex = new int[4];
    /**
     * Per hero and per weapon: proficiency level and the experience behind it. awardBattle raises
     * only the entry of the equipped weapon.
     */
    private int[][] weaponLevel = new int[4][5];
    private int weaponExp[][] = new int[4][5];
    /**
     * Index of each hero's equipped armour in that hero's armorNames and armorPower rows.
     */
    private int[] armorIndex = new int[4];
    /**
     * Number of frames across each hero's battle sheet; the frame width is the image width divided
     * by this. spriteFrames[ii] must only use indices below it, as spriteFrames[2] does with 0 and
     * 1.
     */
    private int[] frameCols = { 4, 4, 2, 5 };
    /**
     * The rows are allocated in loadImages with lengths taken from armorNames. The constructor
     * therefore runs loadImages before any loadGame fills them.
     */
    private int[][] armorLevel = new int[4][];
    private int[][] armorExp = new int[4][];

    /**
     * The battle phase, one of the MODE_ constants.
     */
    private int battleMode;

    /**
     * 武器的名称
     */
    private final String weaponNames[][] = {
            { "\u94c1   \u978b", "\u94dc   \u978b", "\u94f6\u9774\u5b50", "\u91d1\u521a\u9774", "\u5408\u91d1\u6218\u9774" },
            { "\u5462\u7ed2\u97ad", "\u76ae   \u97ad", "\u9ad8\u8d28\u97ad", "\u94c1   \u97ad", "\u5f3a\u5316\u97ad" },
            { "\u94c1   \u9556", "\u94dc   \u9556", "\u91d1   \u9556", "\u5408\u91d1\u9556", "\u5915\u6728\u9556" },
            { "\u624b\u91cc\u5251", "\u9aa8   \u5251", "\u6a80\u9999\u5251", "\u72fc\u7259\u5251", "\u65e5\u5149\u5251" } };

    /**
     * 防具名称
     */
    private final String[][] armorNames = {
            { "\u76ae    \u7532", "\u80f8  \u7532", "\u660e\u5149\u7532", "\u9752\u9f99\u7532", "\u7384\u94c1\u94e0" },
            { "\u8f6f    \u7532", "\u91d1\u7ebf\u8863", "\u94c1\u56f4\u88d9", "\u675f\u8eab\u8863", "\u6708\u795e\u888d",
                    "\u98ce\u795e\u888d", "\u5973\u5a32\u8863", "\u91d1\u7f15\u7389\u8863" },
            { "\u94f6 \u7ebf \u8863", "\u91d1\u7ebf\u8863", "\u94c1\u56f4\u88d9", "\u675f\u8eab\u8863", "\u6708\u795e\u888d",
                    "\u98ce\u795e\u888d", "\u5973\u5a32\u8863", "\u8f6f\u732c\u7532" },
            { "\u4e1d\u7ef8\u957f\u888d", "\u91d1\u7ebf\u8863", "\u94c1\u56f4\u88d9", "\u675f\u8eab\u8863",
                    "\u6708\u795e\u888d", "\u98ce\u795e\u888d", "\u5973\u5a32\u8863", "\u51e4\u51f0\u888d" } };

    /**
     * 可以学习的技法
     */
    private final String[] magicNames = { "\u5149\u4e4b\u5251", "\u51e4\u4e4b\u5929\u7fd4", "\u6cbb\u6108\u672f" };

    // 已学会的技法编号
    private Vector learnedSkills = new Vector();

    /**
     * 技法级别
     */
    private int skillLevel[] = new int[10];

    /**
     * 技法熟练度
     */
    private int skillProgress[] = new int[10];

    /**
     * 战斗菜单选项
     */
    private String[] menuLabels = new String[] { "\u653b\u51fb", "\u7279\u6280", "\u9632\u5fa1", "\u9053\u5177",
            "\u9003\u8dd1" };

    // 可以加入队伍的人物
    private final String[] heroNames = new String[] { "\u6b27\u9633", "\u53ef\u5fc3", "\u5c0f\u9759", "\u5e73\u513f" };

    // 各类敌人的名称
    private final String[] enemyNames = { "\u5934\u5934", "\u6821\u9738", "\u5c0f\u86ca\u60d1", "\u6d41\u6c13",
            "\u6b66\u8005" };

    /**
     * 当前队伍，小于 0 表示未加入
     */
    private int[] heroSlot = new int[] { 0, -1, -1, -1, };

    /**
     * Static because the static drawSaveSlots draws it. It is loaded once by the static
     * initializer.
     */
    public static Image recordIcon;// 存档栏背景

    // 当前敌人类型
    private int battleEnemyKind = 2;

    // 受到敌人攻击的队员
    private int heroTarget;

    private static final int DEFAULT_TAB = 2;

    /**
     * First shop row shown, kept within eight rows of shopCursor by handleStoreKey. shopCursor
     * indexes itemIds and itemPrices. Neither is reset between shop visits.
     */
    private int shopTop;
    private int shopCursor;

    /**
     * 道具名称
     */
    private final String[] itemNames = new String[] { "\u7cd6  \u679c", "\u9762  \u5305", "\u7cd5  \u70b9",
            "\u706b  \u817f", "\u5927  \u8089", "\u6c7d  \u6c34", "\u53ef  \u4e50", "\u77ff\u4f53\u6c34",
            "\u7cbe\u4f53\u6c34", "\u9041\u5929\u76d8", "\u706b  \u9e21", "\u5f3a\u5fc3\u5242", "\u77ac\u95f4\u7968",
            "\u5b9d  \u5b9d", "\u5c0f  \u72d7" };
    /**
     * Shop descriptions, read by paintShopPrompt at the shopCursor position. Since shopCursor
     * stops at itemIds.length - 1, only the first 13 entries are reached.
     */
    private final String[] itemDescs = { "\u6062\u590d\u8840\u91cf50", "\u6062\u590d\u8840\u91cf100",
            "\u589e\u52a0HP\u4e0a\u965010", "\u589e\u52a0HP\u4e0a\u965030", "\u589e\u52a0HP\u4e0a\u965050",
            "\u6062\u590dMP30", "\u6062\u590dMP50", "\u589e\u52a0MP\u4e0a\u965030", "\u589e\u52a0MP\u4e0a\u965050",
            "\u968f\u65f6\u5b58\u76d8\uff0c\u9664\u4e86\u5728\u57ce\u9547\u7684\u5ba2\u6808\u5916\u7684\u4eba\u4ee5\u5730\u70b9\u8fdb\u884c\u5b58\u76d8",
            "\u961f\u4f0d\u6240\u6709\u6210\u5458\u653b\u51fb\u529b\u6c38\u4e45\u63d0\u53475\u70b9",
            "\u590d\u6d3b\u9053\u5177", "\u8ff7\u5bab\u8131\u51fa", "", "" };

    /** 道具价格 */
    private final int[] itemPrices = new int[] { 500, 800, 3000, 5500, 9300, 550, 850, 3300, 5800, 600,
            2000, 750, 740, };

    /** 商店出售的道具编号 */
    private final int[] itemIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, };
 
    /**
     * Four tab titles. handleMenuKey wraps mainTab through them with LEFT and RIGHT. Tabs 0, 1 and
     * 3 take keys; tab 2 only paints.
     */
    private final String[] mainTabs = { "\u4eba\u7269", "\u7269\u54c1", "\u7279\u6280", "\u7cfb\u7edf", };

    /** 系统菜单选项 */
    private final String[] systemMenu = { "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355",
            "\u8bfb\u53d6\u5b58\u6863", "\u9000\u51fa\u6e38\u620f", };

    private final int[] stepCounts = {1, 1, 1, 3, 2, 3, 1, };

    /**
     * 战斗中可以使用的道具编号
     */
    private final int[] itemTabIds = { 0, 1, 5, 6, 11, };
    /**
     * Selected tab of the party menu, wrapped modulo 4 by handleMenuKey and read by paintMainMenu.
     */
    private int mainTab;
    // 物品索引
    private int itemCursor;
    /**
     * First item shown in the two-by-two item grid. handleMenuKey keeps it even, so rows always
     * start at an even item.
     */
    private int itemScroll;
    // 系统菜单光标
    private int systemCursor;
    /**
     * Position in learnedSkills for the battle skill menu. It wraps modulo the list size and keeps
     * its value between battles.
     */
    private int skillCursor = 0;
    /**
     * Slots 0 to 2 live in record ids 1 to 3, since record ids start at 1; every access adds 1 to
     * the slot.
     */
    private static final String RECORD_NAME = "record";
    /**
     * 各存档的保存时间
     */
    public static long[] saveTimes = new long[3];
    /**
     * Shared by the save and load screens, so the load screen opens on the slot last used for
     * saving.
     */
    private int saveSlot;
    
    /**
     * Horizontal strip of 46-pixel tiles. paintMap shows tile code n by clipping to one cell and
     * shifting the strip left by n * 46.
     */
    private Image tileImage;
    private Image playerImage;
    private Image dialogBox;
    /**
     * Indexed by the image ids the map lists for objects and events, so those ids must be below
     * 60. loadMapImages clears it and refills it for each map.
     */
    private Image[] tileCache = new Image[60];

    /**
     * Strip of 35-pixel portraits. Portrait n is shown by clipping a 35 by 34 box at x 10 and
     * drawing the strip at 10 - 35 * n.
     */
    private Image portraitImage;

    private Image magic0Icon;
    private Image magic1Icon;
    private Image magic2Icon;

    private Image menuBackground;// 战斗菜单背景
    private Image menuFrame;// 菜单框

    private Image[] heroImages;// 人物战斗贴图
    private Image[] heroDeadImages;// 死亡状态的人物贴图
    private Image[] heroFleeImages;// 逃跑状态的人物贴图
    private Image enemyImage;// 敌人贴图
    
    private Image hpIcon;//血图片
    private Image mpIcon;//魔法图片

    private Image swordIcon;// 选中敌人头上的剑图标
    private Image wingImage;
    private Image battleBackground;
    private Image powerIcon;// 蓄力图标
    private Image fogImage;//雾
    private Image statImage;//战斗结算栏
    private Image spareImage;
    private Image gameOverImage;

    private Sprite[] heroSprites;// 人物精灵
    private Sprite[] enemySprites;// 敌人精灵
    private Sprite[] hpBarSprites;// 血量精灵
    private Sprite[] mpBarSprites;// 魔法精灵
    private Sprite effectSprite;// 战斗效果精灵
    private Sprite magicSprite;// 法术精灵
    private Sprite[] statusSprites;// 逃跑精灵
    private Sprite[] fogSprites;// 雾精灵

    private Random random = new Random();// 随机数
    /**
     * Target frame length in milliseconds. run sleeps only for what is left of it after updating
     * and painting.
     */
    private long frameDelay = 100;

    
    static {
        // The save-slot background is loaded once for the static drawSaveSlots. If it fails the
        // error is printed and recordIcon stays null.
        try {
            recordIcon = Image.createImage("/res/record.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Makes sure the store has at least three records, so the setRecord call in saveGame
        // always has a record to replace. When records already exist, it reads each slot's save
        // time for the save and load screens.
        try {
            RecordStore rs = RecordStore.openRecordStore(
                    RpgCanvas.RECORD_NAME, true);
            if (rs.getNumRecords() < 3) {
                // 没有存档时建立 3 条空记录
                while (rs.getNumRecords() < 3) {
                    // New placeholder records hold one byte. In this branch no times are read, so
                    // saveTimes stays 0, which drawSaveSlots shows as an empty slot.
                    rs.addRecord(new byte[1], 0, 1);
                }
            } else {
                // 读取各存档的保存时间
                for (int ii = 0; ii < 3; ii++) {
                    // Record ii + 1 holds slot ii. A one-byte placeholder makes readLong throw
                    // EOFException, an IOException, which is caught and leaves that slot's time at
                    // 0.
                    byte[] timeBuff = rs.getRecord(ii + 1);
                    if (timeBuff != null) {
                        DataInputStream dis = null;
                        try {
                            dis = new DataInputStream(
                                    new ByteArrayInputStream(timeBuff));
                            // The save time is the first long of each record, matching the first
                            // value saveGame writes.
                            RpgCanvas.saveTimes[ii] = dis.readLong();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } finally {
                            if (dis != null) {
                                try {
                                    dis.close();
                                } catch (IOException ex) {

                                }
                            }
                        }
                    }
                }
            }
            // Closed after the counts and times are read. Every later access opens the store
            // again.
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 构造函数
     * @param m
     * @param slot 存档号，小于 0 时开始新游戏
     */
    public RpgCanvas(MIDlet m, int slot) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which drive every
        // state change; the run loop itself never polls keys.
        super(false);
        midlet = m;
        // 设置屏幕全屏
        setFullScreenMode(true);
        // 初始化
        loadImages();
        // Runs before loadGame, so a loaded save overwrites all 100 starting flags rather than
        // mixing with them.
        initFlags();
        
        // 读取存档
        if (slot >= 0) {
            try {
                // Record store and stream errors are swallowed here, and the game still starts on
                // the map with whatever was read before the failure.
                loadGame(slot);
            } catch (IOException ex) {
            } catch (RecordStoreException ex) {
            }
            state = STATE_MAP;
        } else {
            // New game: map 0 at sub-tile (60, 33), which is tile column 20, row 11. The player
            // sprite stays hidden until advanceEvent ends the intro dialogue.
            mapId = 0;
            playerX = 60;
            playerY = 33;
            playerSprite.setVisible(false);
            state = STATE_DIALOG;
            
            // 读取地图数据
            map = MapData.loadMap(mapId);
            loadMapImages();
            // A new game starts with two of item 0 and one of item 1.
            itemCount[0] = 2; // 糖果两份
            itemCount[1] = 1; // 面包一份
            try {
                // The intro dialogue is drawn over this picture instead of the map, until
                // advanceEvent for kind 16 sets it to null.
                backgroundImage = Image.createImage("/res/s" + imageIndex + ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // 创建线程
        new Thread(this).start();
    }

    /**
     * 构造函数
     * @param m
     */
    public RpgCanvas(MIDlet m) {
        // A negative slot makes the two-argument constructor start a new game.
        this(m, -1);
    }

    private void loadImages() {
        // 读取图片
        try {
            // If any image fails, the error is printed and the images after it stay null.
            tileImage = Image.createImage("/res/01.png");
            playerImage = Image.createImage("/res/10.png");
            dialogBox = Image.createImage("/res/dialog.png");
            portraitImage = Image.createImage("/res/portrait.png");
            swordIcon = Image.createImage("/res/sword.png");
            powerIcon = Image.createImage("/res/power.png");
            magic2Icon = Image.createImage("/res/magic2.png");
            magic0Icon = Image.createImage("/res/magic0.png");
            magic1Icon = Image.createImage("/res/magic1.png");
            menuBackground = Image.createImage("/res/menu.png");
            menuFrame = Image.createImage("/res/menu1.png");
            statImage = Image.createImage("/res/stat.png");
            gameOverImage = Image.createImage("/res/gameover.png");
            hpIcon = Image.createImage("/res/hp.png");
            mpIcon = Image.createImage("/res/mp.png");
            fogImage  = Image.createImage("/res/fog.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // Battle sprite arrays have one entry per party slot, four here; loadActorSprites fills
        // only the slots whose hero has joined.
        heroImages = new Image[heroSlot.length];
        heroSprites = new Sprite[heroSlot.length];
        heroDeadImages = new Image[heroSlot.length];
        hpBarSprites = new Sprite[heroSlot.length];
        mpBarSprites = new Sprite[heroSlot.length];
        heroFleeImages = new Image[heroSlot.length];
        statusSprites = new Sprite[heroSlot.length];
        fogSprites = new Sprite[heroSlot.length];
        // Allocates each hero's armour proficiency rows with the length of that hero's armour
        // list: 5 for hero 0 and 8 for the others.
        for (int ii = 0; ii < armorNames.length; ++ii) {
            armorExp[ii] = new int[armorNames[ii].length];
            armorLevel[ii] = new int[armorNames[ii].length];
        }
        // 地图上的人物精灵
        playerSprite = new Sprite(playerImage, 24, 38);
        // The player is always painted at this fixed screen spot; paintMap moves the map under it.
        playerSprite.setPosition(76, 85);
        // Frame 9 is one of the standing frames in MOVE_FRAMES, so the player starts standing.
        playerSprite.setFrame(9);
    }

    /**
     * Drops the cached images, asks for garbage collection, then loads /res/aNN.png for each image
     * id the current map's objects and events use. Ids are zero-padded to two digits, so id 7
     * loads a07.png, and a repeated id is loaded only once.
     */
    private void loadMapImages() {
        for (int ii = 0; ii < tileCache.length; ++ii) {
            tileCache[ii] = null;
        }
        try {
            // Collecting after the old references are dropped lets the previous map's images be
            // reclaimed before the new ones are loaded.
            System.gc();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        // 地图物件图片
        for (int ii = 0; ii < map.objectImageIds.length; ++ii) {
            int type = map.objectImageIds[ii];
            if (tileCache[type] == null) {
                try {
                    Image img = Image.createImage("/res/a" + (type < 10 ? "0" : "") + type + ".png");
                    tileCache[type] = img;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // 事件图片
        for (int ii = 0; ii < map.groupImageIds.length; ++ii) {
            int type = map.groupImageIds[ii];
            if (tileCache[type] == null) {
                try {
                    Image img = Image.createImage("/res/a" + (type < 10 ? "0" : "") + type + ".png");
                    tileCache[type] = img;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the starting value of each event kind's flag. Values 0 and up pick a dialogue option,
     * negative values hide the event or turn it into a question or shop, and positions 50 to 83
     * receive the treasure chests' item ids.
     */
    private void initFlags() {
        // Value 1 marks the intro dialogue as pending; advanceEvent for kind 16 then reveals the
        // player and plays the map intro.
        flags[16] = 1;
        // Starting at NONE keeps these events hidden from findEvent and paintMap until a later
        // event sets them to 0 or INF.
        flags[4] = flags[42] = NONE;
        flags[1] = flags[6] = flags[23] = FLAG_YES_NO;

        // Either 0 or 1. advanceEvent re-rolls it after each talk, so this event plays one of its
        // first two options at random each time.
        flags[7] = random.nextInt() & 1;
        // Shop events: handleEventKey sends their keys to handleStoreKey, and paintDialog draws
        // the shop list.
        flags[13] = flags[19] = flags[22] = FLAG_SHOP;
        flags[31] = flags[32] = flags[33] = flags[34] = FLAG_SHOP;

        // Hidden from the start; events 27 and 28 reveal some of these later by setting them to 0.
        flags[14] = flags[15] = flags[17] = flags[29] = NONE;
        // 宝箱事件获得的道具编号
        final int treasureItems[] = { 9, 0, 5, 9, 0, 2, 1, 12, 7, 0, 1, 3, 6, 0, 10, 11, 8, 13, 0, 12, 10, 5, 9, 4,
                1, 7, 14, 1, 6, 11, 10, 9, 3, 1 };
        // 注意 这里从50开始
        System.arraycopy(treasureItems, 0, flags, 50, treasureItems.length);
    }

    /**
     * 载入队员的战斗动画数据,包括正常状态，逃跑状态，死亡状态 <br>
     */
    private void loadActorSprites() {
        // For each joined hero, loads three sheets named by slot and heroSlot value; slot 1 with
        // value 1 uses /res/actor1-1.png, /res/d1-1.png and /res/flee1-1.png. It then builds the
        // battle, hp, mp, flee and fog sprites placed around that hero.
        for (int ii = 0; ii < heroSlot.length; ++ii) {
            // Cleared at every battle start, so the result screen lists only the heroes who
            // levelled up in this battle.
            levelUp[ii] = false;
            if (heroSlot[ii] >= 0) {
                try {
                    String imgName = "/res/actor" + ii + "-" + heroSlot[ii] + ".png";
                    String deadImgName = "/res/d" + ii + "-" + heroSlot[ii] + ".png";
                    String fleeImgName = "/res/flee" + ii + "-" + heroSlot[ii] + ".png";

                    heroImages[ii] = Image.createImage(imgName);
                    heroDeadImages[ii] = Image.createImage(deadImgName);
                    heroFleeImages[ii] = Image.createImage(fleeImgName);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Heroes stand 40 pixels apart from the screen centre minus 20. On a
                // 176-pixel-wide screen slots 0 to 3 start at x 68, 108, 148 and 188.
                int heroX = getWidth() / 2 - 20 + ii * 40;
                int heroY = getHeight() / 2 + 10;

                // Frame width comes from the column count; a 160-pixel sheet with 4 columns gives
                // 40-pixel frames.
                int frameWidth = heroImages[ii].getWidth() / frameCols[ii];

                // 还活着
                if (hp[ii] > 0) {
                    // Living heroes get their normal sheet and the frame sequence from
                    // spriteFrames. Downed heroes instead get the three-frame lying sheet, shown
                    // on its last frame.
                    heroSprites[ii] = new Sprite(heroImages[ii], frameWidth,
                            heroImages[ii].getHeight());
                    heroSprites[ii].setFrameSequence(spriteFrames[ii]);
                    
                } else {
                    heroSprites[ii] = new Sprite(heroDeadImages[ii],
                            heroDeadImages[ii].getWidth() / 3, 
                            heroDeadImages[ii].getHeight());
                    // 最后一张图片
                    heroSprites[ii].setFrame(heroSprites[ii].getFrameSequenceLength() - 1);
                }

                heroSprites[ii].setPosition(heroX, heroY);
                // 回血动画
                hpBarSprites[ii] = new Sprite(hpIcon, 13, 11);
                hpBarSprites[ii].setPosition(heroX + (frameWidth-13)/2, heroY - 11);
                
                // 回魔动画
                mpBarSprites[ii] = new Sprite(mpIcon, 13, 11);
                mpBarSprites[ii].setPosition(heroX + (frameWidth-13)/2, heroY - 11);
                
                // 逃跑动画
                statusSprites[ii] = new Sprite(heroFleeImages[ii], heroFleeImages[ii].getWidth()/2, heroFleeImages[ii].getHeight());
                // Five-frame flee sequence; updateBattle decides the escape once the active hero's
                // flee sprite reaches index 4.
                statusSprites[ii].setFrameSequence(new int[] {0,1,0,1,0});
                statusSprites[ii].setPosition(heroSprites[ii].getX(), heroSprites[ii].getY());
                //雾
                fogSprites[ii] = new Sprite(fogImage, fogImage.getWidth()/2, fogImage.getHeight());
                fogSprites[ii].setPosition(heroSprites[ii].getX(), heroSprites[ii].getY()+10);
                // Three-frame fog sequence; paintBattleSprites stops drawing the fog once it
                // reaches its last frame.
                fogSprites[ii].setFrameSequence(new int[] {0,1,1});
                // Only slot 2 gets the wing effect sprite, which replaces its walk-up attack in
                // updateBattle. It is placed 20 pixels left of that hero.
                if (ii == 2 && heroSlot[ii] >= 0) {
                    try {
                        wingImage = Image.createImage("/res/w2.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    effectSprite = new Sprite(wingImage, wingImage.getWidth() / 4,
                            wingImage.getHeight());
                    effectSprite.setPosition(heroSprites[2].getX() - 20,
                            heroSprites[2].getY());
                    effectSprite.setFrameSequence(EFFECT_FRAMES);
                }
            }
        }
        // Sprite for skill 1, cutting magic1Icon into four equal frames. updateBattle deals that
        // skill's damage when it reaches its last frame.
        magicSprite = new Sprite(magic1Icon,magic1Icon.getWidth() / 4,magic1Icon.getHeight());
    }

    /**
     * 开始战斗
     * @param enemyKind 敌人类型<br>
     * @param count 敌人数量<br>
     * @param hp 敌人血量<br>
     * @param attack 敌人攻击<br>
     */
    private void startBattle(int enemyKind, int count, int hp, int attack) {
        // Every enemy in the battle is of the same kind and gets the same hp and attack passed in.
        battleEnemyKind = enemyKind;
        // 敌人数量
        enemyCount = count;
        // A fresh hp array per battle; allEnemiesDead and the turn helpers read it for this battle
        // only.
        enemyHp = new int[count];
        //战斗动画步骤
        animStep = 2;
        //加载敌人图片与背景图片
        try {
            enemyImage = Image.createImage("/res/e" + enemyKind + ".png");
            
            // Background number per mapId, so battles work only on maps 0 to 6; maps 3, 4 and 5
            // load /res/b0.png and the rest /res/b1.png.
            int[] bgIds =  new int[]{1, 1, 1, 0, 0, 0, 1,};
            battleBackground = Image.createImage("/res/b" + bgIds[mapId] + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        //加载精灵
        loadActorSprites();
        // 各类敌人贴图的帧数
        int[] enemyFrame = { 5, 4, 5, 3, 5, };

        enemySprites = new Sprite[count];
        enemyAttack = new int[count];
        for (int ii = 0; ii < count; ++ii) {
            enemyHp[ii] = hp;
            enemyAttack[ii] = attack;
            // Frame width is the sheet width divided by that kind's frame count from enemyFrame,
            // so the two tables must agree for each kind.
            enemySprites[ii] = new Sprite(enemyImage, enemyImage.getWidth()
                    / enemyFrame[enemyKind], enemyImage.getHeight());
            // Enemies stand diagonally: enemy ii at (10 + 25 * ii, 60 - 10 * ii), so 10,60 then
            // 35,50 then 60,40. The animation code returns each enemy to this home spot after it
            // moves.
            enemySprites[ii].setPosition(10 + ii * 25, 60 - ii * 10);
            enemySprites[ii].setFrameSequence(attackFrames[enemyKind]);
        }

        // Battles open on the charge bar. A FIRE press with the bar below 15 gives the heroes the
        // first turn; otherwise an enemy strikes first.
        battleMode = MODE_CHARGE;
        targetIndex = 0;
        menuCursor = 0;
        floatStep = 0;
        // The first living, joined hero acts first; with none alive this is 4, the party length.
        activeHero = firstAliveHero();
        state = STATE_BATTLE;
    }

    /**
     * Uses the kind's base attack from enemyBaseAttack.
     */
    private void startBattle(int enemyKind, int count, int hp) {
        startBattle(enemyKind, count, hp, enemyBaseAttack[enemyKind]);
    }

    /**
     * Uses the kind's base hp from enemyMaxHp as well as its base attack.
     */
    private void startRandomBattle(int enemyKind, int count) {
        startBattle(enemyKind, count, enemyMaxHp[enemyKind]);
    }

    /**
     * 遇敌计算
     */
    private void randomEncounter() {
        // One or two enemies when the party has at most one member, otherwise one to three. The
        // >>> 1 clears the sign bit so the remainder is never negative.
        if (countActiveHeroes() <= 1) {
            enemyCount = ((random.nextInt() >>> 1) % 2) + 1;
        } else {
            enemyCount = ((random.nextInt() >>> 1) % 3) + 1;
        }

        // 随机敌人类型
        int enemyKind = (random.nextInt() >>> 1) % 4 + 1;
        switch (mapId) {
        case 0:
        case 1:
            enemyKind = (random.nextInt() >>> 1) % 2 + 1;
            break;
        case 2:
        case 3:
            enemyKind = (random.nextInt() >>> 1) % 3 + 1;
            break;
        case 5:
        case 6:
            enemyKind = (random.nextInt() >>> 1) % 3 + 2;
            break;
        }

        startRandomBattle(enemyKind, enemyCount);
    }

    /**
     * 计算队伍总人数
     * @return
     */
    private int countActiveHeroes() {
        // Counts joined members whether alive or not; randomEncounter uses it to cap the number of
        // enemies.
        int count = 0;
        for (int ii = 0; ii < heroSlot.length; ++ii) {
            if (heroSlot[ii] >= 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * 计算活人人数
     * @return
     */
    private int countLivingHeroes() {
        // pickRandomAliveHero divides by this count, and awardBattle divides experience by it, so
        // both need at least one living member.
        int count = 0;
        for (int ii = 0; ii < heroSlot.length; ++ii) {
            //检查是否加入队伍且没有挂掉
            if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                ++count;
            }
        }
        return count;
    }

    public void run() {
        // One Graphics is taken from the off-screen buffer and reused for every frame;
        // flushGraphics copies it to the display.
        Graphics g = getGraphics();
        
        // 设置字体大小
        Font font = g.getFont();
        // The wrapped-text helpers measure with this font.
        g.setFont(Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL));
       
        // 游戏正在进行
        while (state != STATE_GAME_OVER) {
            // One frame: update the current state, paint, flush, then sleep for the rest of
            // frameDelay. A Throwable is printed and the loop carries on. Once state is
            // STATE_GAME_OVER the loop ends, and that state is painted once more below.
            long startTime = System.currentTimeMillis();
            try {
                if (state == STATE_MAP) {
                    updateMapMove();
                } else if (state == STATE_BATTLE) {
                    updateBattle();
                }
                
                paintFrame(g);
                
                flushGraphics();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Sleeps only for the rest of the frame; a frame that took 30 ms sleeps 70, and a slow
            // frame does not sleep at all.
            long usedTime = System.currentTimeMillis() - startTime;
            if (usedTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - usedTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // A key can end the game while the loop sleeps, so the game-over screen is painted here.
        paintFrame(g);
        flushGraphics();
    }

    /**
     * 人物移动处理
     */
    private void updateMapMove() {
        // The map is drawn at an angle, so LEFT and RIGHT walk along rows by changing playerY,
        // while DOWN and UP walk along columns by changing playerX. Each step that lands calls
        // tryMove to check exits, touch events and encounters.
        if ((keyMask & GameCanvas.LEFT_PRESSED) != 0) {
            if (playerY > 0) {
                if (!isBlocked(playerX, playerY - 1)) {
                    playerY--;
                    tryMove();
                }
            }
        } else if ((keyMask & GameCanvas.RIGHT_PRESSED) != 0) {
            // Upper bound in sub-tiles: a map 40 rows tall allows playerY up to 119.
            if (playerY < map.tiles.length * SUBTILE - 1) {
                if (!isBlocked(playerX, playerY + 1)) {
                    playerY++;
                    tryMove();
                }
            }
        }

        if ((keyMask & GameCanvas.DOWN_PRESSED) != 0) {
            if (playerX > 0) {
                if (!isBlocked(playerX - 1, playerY)) {
                    playerX--;
                    tryMove();
                }
            }
        } else if ((keyMask & GameCanvas.UP_PRESSED) != 0) {
            // The column count is taken from row 0, so all rows are assumed to be the same length.
            if (playerX < map.tiles[0].length * SUBTILE - 1) {
                if (!isBlocked(playerX + 1, playerY)) {
                    playerX++;
                    tryMove();
                }
            }
        }
        // 有方向键按下时播放行走动画
        if ((keyMask & (UP_PRESSED | LEFT_PRESSED | RIGHT_PRESSED | DOWN_PRESSED)) != 0) {
            playerSprite.nextFrame();
        }
    }

    /**
     * 是否有地图阻碍，0、8~14、16~19 号格子可以通行
     * @param x
     * @param y
     * @return
     */
    private boolean isBlocked(int x, int y) {
        // Converts sub-tiles to tiles by dividing by 3, so x 61 is column 20; the tile code is
        // read as tiles[row][column].
        int ii = x / SUBTILE;
        int jj = y / SUBTILE;
        //取得X,y坐标对应地图数据
        byte mask = map.tiles[jj][ii];
        return !(mask == 0 || 8 <= mask && mask <= 14 || 16 <= mask && mask <= 19);
    }

    /**
     * The area is a half-open rectangle in tiles: left 5 with width 2 covers columns 5 and 6 but
     * not 7.
     */
    private boolean inEventArea(int x, int y, int left, int top, int width, int height) {
        int ii = x / SUBTILE;
        int jj = y / SUBTILE;
        return left <= ii && top <= jj && ii < left + width && jj < top + height;
    }

    /**
     * 取得人物所在位置的事件
     * @param touch 是否为接触触发的事件
     * @return 事件索引，没有时为 -1
     */
    private synchronized int findEvent(boolean touch) {
        // An event counts as touch-triggered when any of its options has touch set; a step looks
        // for those and FIRE for the others. The method is synchronized because the map is
        // replaced from both the key thread and the run thread.
        for (int ii = 0; ii < map.groups.length; ++ii) {
            MapGroup group = map.groups[ii];
            // Events whose flag is NONE or INF are skipped. The first remaining group in array
            // order whose area holds the player and whose trigger type matches wins.
            if (flags[group.kind] != NONE &&
                flags[group.kind] != INF &&
                inEventArea(playerX,
                            playerY,
                            group.left,
                            group.top,
                            group.width,
                            group.height)) {
                boolean touchEvent = false;
                for (int jj = 0; jj < group.options.size(); ++jj) {
                    if (((MapOption) group.options.elementAt(jj)).touch) {
                        touchEvent = true;
                    }
                }
                if (touch == touchEvent) {
                    return ii;
                }
            }
        }
        return NONE;
    }

    /**
     * Walking stops only when the released key matches the held direction bit. Releasing some
     * other key leaves the player moving. The standing frame set here faces the way the player
     * last walked.
     */
    protected void keyReleased(int type) {
        if (state == STATE_MAP) {
            int key = getGameAction(type);
            switch (key) {
            case Canvas.UP:
                if ((keyMask & GameCanvas.UP_PRESSED) != 0) {
                    keyMask = 0;
                    playerSprite.setFrameSequence(MOVE_FRAMES[7]);
                }
                break;
            case Canvas.LEFT:
                if ((keyMask & GameCanvas.LEFT_PRESSED) != 0) {
                    keyMask = 0;
                    playerSprite.setFrameSequence(MOVE_FRAMES[4]);
                }
                break;
            case Canvas.RIGHT:
                if ((keyMask & GameCanvas.RIGHT_PRESSED) != 0) {
                    keyMask = 0;
                    playerSprite.setFrameSequence(MOVE_FRAMES[5]);
                }
                break;
            case Canvas.DOWN:
                if ((keyMask & GameCanvas.DOWN_PRESSED) != 0) {
                    keyMask = 0;
                    playerSprite.setFrameSequence(MOVE_FRAMES[6]);
                }
                break;
            }
        }
    }
    

    /**
     * 按键
     * @param type
     */
    protected void keyPressed(int type) {
        // The first key after the intro map resets the sprite to a plain standing frame before the
        // hint screen.
        if (state == STATE_INTRO_MAP) {
            playerSprite.setTransform(0);
            playerSprite.setFrame(9);
            state = STATE_INTRO_HINT;
        } else if (state == STATE_INTRO_HINT) {
            state = STATE_DIALOG;
        
        // 地图
        } else if (state == STATE_MAP) {
            // 功能键打开游戏菜单
            if (type == -6) {
                activeHero = 0;
                state = STATE_MENU;
            } else {
                handleMapKey(type);
            }
            
        // 对话框
        } else if (state == STATE_DIALOG) {
            handleEventKey(type);
            
        // 战斗
        } else if (state == STATE_BATTLE) {
            handleBattleKey(type);
            
        // 游戏菜单
        } else if (state == STATE_MENU) {
            handleMenuKey(type);
            
        // 游戏结束
        } else if (state == STATE_GAME_OVER) {
            // Any key on the game-over screen returns to the main menu canvas; the run loop has
            // already ended by then.
            Display.getDisplay(midlet).setCurrent(new MenuCanvas(midlet));
        // 存档
        } else if (state == STATE_SAVE) {
            handleSaveKey(type);
            
        // 读档
        } else if (state == STATE_LOAD) {
            // handleLoadKey still runs after -7 and also ends in the map state.
            if (type == -7) {
                state = STATE_MAP;
            }
            handleLoadKey(type);
        }
    }

    /**
     * 对话框状态的按键处理
     * @param type
     */
    private void handleEventKey(int type) {
        // Picks the handler from the event kind and its flag: chests advance on any key, question
        // flags go to handleChoiceKey and shop flags to handleStoreKey. Everything else pages
        // through dialogue.
        MapGroup group = map.groups[eventIndex];
        // 宝箱
        if (group.kind >= 50) {
            advanceEvent();
        } else if (flags[group.kind] == FLAG_QUIZ || flags[group.kind] == FLAG_YES_NO) {
            // 选择框
            handleChoiceKey(type);
        } else if (flags[group.kind] == FLAG_SHOP) {
            // 商店
            handleStoreKey(type);
        } else {
            // Raw code -7 ends the current event at once, before the game-action switch below sees
            // the same code.
            if (type == -7) {
                advanceEvent();
            }

            switch (getGameAction(type)) {
                case UP: // 上滚
                    dialogScroll = Math.max(0, dialogScroll - 1);
                    break;
                case DOWN: // 下滚
                    // Scrolling needs a real option index; the line count is measured at the same
                    // width paintDialog uses for its text.
                    if (0 <= flags[group.kind] && flags[group.kind] < group.options.size()) {
                        String text = (String) ((MapOption) group.options.elementAt(flags[group.kind])).texts
                                .elementAt(dialogLine);
                        Graphics g = getGraphics();
                        int width = (getWidth() - 10) - 48;
                        int lines = measureLines(g.getFont(), text, width);
                        // Four lines fit in the box, so a six-line text scrolls between 0 and 2.
                        if (lines > 4) {
                            dialogScroll = Math.min(lines - 4, dialogScroll + 1);
                        }
                    }
                    break;
                case FIRE: //确定
                    if (0 <= flags[group.kind] && flags[group.kind] < group.options.size()) {
                        MapOption choice = (MapOption) group.options.elementAt(flags[group.kind]);
                        // The line count comes from names, the text from texts and the portrait
                        // from faces, all indexed by dialogLine, so the three vectors must be the
                        // same length.
                        if (dialogLine < choice.names.size() - 1) {
                            dialogLine++;
                            dialogScroll = 0;
                        } else {
                            advanceEvent();
                        }
                    } else {
                        advanceEvent();
                    }
                    break;
            }
        }
    }

    /**
     * 商店的按键处理
     */
    private void handleStoreKey(int type) {
        // Raw code -7 leaves the shop for the map without buying anything.
        if (type == -7) {
            state = STATE_MAP;
            return;
        }
            
        switch (getGameAction(type)) {
            case FIRE:
                // Buys one unit and leaves the shop. With too little gold FIRE does nothing, and
                // paintShopPrompt shows the shortage.
                if (gold >= itemPrices[shopCursor]) {
                    itemCount[itemIds[shopCursor]]++;
                    gold -= itemPrices[shopCursor];
                    state = STATE_MAP;
                }
                break;
                
            case UP:
                // Moving above the window pulls shopTop up to the cursor, keeping the highlighted
                // row visible.
                shopCursor = Math.max(0, shopCursor - 1);
                if (shopCursor < shopTop) {
                    shopTop = shopCursor;
                }
                break;
                
            case DOWN:
                shopCursor = Math.min(itemIds.length - 1, shopCursor + 1);
                // Keeps the window eight rows deep. Cursor 8 with top 0 sets top to 1, and the top
                // never passes 5, so rows 5 to 12 are the last window.
                if (shopCursor - MAX_ITEMS >= shopTop) {
                    shopTop = shopCursor - MAX_ITEMS + 1;
                }
        }
    }

    /**
     * 选择项
     */
    private void handleChoiceKey(int type) {
        MapGroup group = map.groups[eventIndex];
        // The first key only swaps the question text for its options; the options then take UP,
        // DOWN and FIRE.
        if (showQuestion) {
            // 先显示问题，再显示选项
            showQuestion = false;
        } else {
            switch (getGameAction(type)) {
                case UP: 
                case LEFT: {
                    int choiceCount = choiceTexts[choiceIndex].length;
                    // Wraps upward; with three options, cursor 0 goes to 2.
                    choiceCursor = ((choiceCursor + choiceCount) - 1) % choiceCount;
                    }
                    break;
                case DOWN: 
                case RIGHT: 
                    choiceCursor = (choiceCursor + 1) % choiceTexts[choiceIndex].length;
                    break;
                case FIRE:
                    // 问答
                    if (flags[group.kind] == FLAG_QUIZ) {
                        // A right quiz answer moves to the next question. After question index 6,
                        // the last of seven, the flag becomes 2, which plays option 2. A wrong
                        // answer sets flag 1 and plays option 1 instead.
                        if (choiceCursor == choiceAnswers[choiceIndex]) {
                            // 全部答对
                            if (choiceIndex + 1 == questionTexts.length) {
                                dialogLine = 0;
                                flags[map.groups[eventIndex].kind] = 2;
                                state = STATE_DIALOG;
                            } else {
                                choiceIndex++;
                            }
                        } else {// 答错
                            dialogLine = 0;
                            flags[group.kind] = 1;
                            state = STATE_DIALOG;
                        }
                    } else {
                        // Yes/no questions: the right answer is option 0 for both. At choiceIndex
                        // 0 it opens the save screen; at choiceIndex 1 it sets the game-over
                        // state, which ends the run loop. showQuestion is reset before the return,
                        // so the next quiz or question opens on its text.
                        if (choiceCursor == choiceAnswers[choiceIndex]) {
                            showQuestion = true;
                            if (choiceIndex == 0) {
                                // 住店存档
                                state = STATE_SAVE;
                            } else {
                                state = STATE_GAME_OVER;
                            }
                            return;
                        }
                        
                        // A wrong yes/no answer returns to the map with the flag unchanged, so the
                        // same question opens next time.
                        dialogLine = 0;
                        state = STATE_MAP;
                    }
                    // Resets for the next question so it opens on its text with the cursor on the
                    // first option.
                    showQuestion = true;
                    choiceCursor = 0;
            }
        }
    }

    /**
     * 地图上的按键处理
     */
    private void handleMapKey(int type) {
        // Each direction stores its single bit for updateMapMove and starts the matching walk
        // sequence. FIRE looks for an event at the player's tile that is not touch-triggered.
        switch (getGameAction(type)) {
        case Canvas.UP:
            keyMask = GameCanvas.UP_PRESSED;
            playerSprite.setTransform(0);
            playerSprite.setFrameSequence(MOVE_FRAMES[3]);
            break;
        case Canvas.LEFT:
            keyMask = GameCanvas.LEFT_PRESSED;
            playerSprite.setTransform(0);
            playerSprite.setFrameSequence(MOVE_FRAMES[0]);
            break;
        case Canvas.RIGHT:
            keyMask = GameCanvas.RIGHT_PRESSED;
            playerSprite.setTransform(0);
            playerSprite.setFrameSequence(MOVE_FRAMES[1]);
            break;
        case Canvas.DOWN:
            keyMask = GameCanvas.DOWN_PRESSED;
            playerSprite.setTransform(0);
            playerSprite.setFrameSequence(MOVE_FRAMES[2]);
            break;
        case Canvas.FIRE:
            // 查看是否有需要按键触发的事件
            triggerEvent(false);
            break;
        }
    }
    
    /**
     * 游戏菜单的按键处理
     */
    private void handleMenuKey(int type) {
        if (type == -7) {
            state = STATE_MAP;
            return;
        } else if (getGameAction(type) == LEFT) {
            // Tabs wrap, so LEFT from tab 0 goes to tab 3.
            mainTab = (mainTab + mainTabs.length - 1) % mainTabs.length;
        } else if (getGameAction(type) == RIGHT) {
            mainTab = (mainTab + 1) % mainTabs.length;
        } else {
            switch (mainTab) {
            case 0:
                switch (getGameAction(type)) {
                case UP:
                    // Wraps between the first and last living heroes, skipping absent and downed
                    // ones. UP from hero 0 wraps too when hero 0 is downed and not the first living.
                    activeHero = (activeHero <= firstAliveHero()) ? lastAliveHero() : prevAliveHero(activeHero);
                    break;
                case DOWN:
                    activeHero = (activeHero == lastAliveHero()) ? firstAliveHero() : nextAliveHero(activeHero);
                    break;
                }
                break;
            case 1:
                switch (getGameAction(type)) {
                case UP:
                    itemCursor = Math.max(0, itemCursor - 1);
                    if (itemCursor < itemScroll) {
                        // Scrolls up by whole rows of two: cursor 5 below scroll 6 sets the scroll
                        // to 4.
                        itemScroll = itemCursor / 2 * 2;
                    }
                    break;
                case DOWN:
                    // Items run from 0 to 14, the length of itemNames.
                    itemCursor = Math.min(itemNames.length - 1, itemCursor + 1);
                    if (itemCursor >= itemScroll + 4) {
                        // Scrolls down by rows of two: cursor 8 at scroll 4 reaches 4 + 4, so the
                        // scroll becomes 8 / 2 * 2 - 2 = 6, showing items 6 to 9.
                        itemScroll = itemCursor / 2 * 2 - 2;
                    }
                    break;
                case FIRE:
                    // The count drops after useItem runs, whatever the item did; item 9 moves to
                    // the save screen before that happens.
                    if (itemCount[itemCursor] > 0) {
                        useItem(itemCursor);
                        itemCount[itemCursor]--;
                    }
                    break;
                }
                break;
            case 3:
                handleSystemKey(type);
                break;
            }
        }
    }

    /**
     * 使用物品
     * @param index 道具编号
     */
    private void useItem(int index) {
        // Applies an item's effect by item id. Most effects reach every joined member, and healing
        // and max-stat items only reach living ones. The party menu and battle item use both call
        // it.
        switch (index) {
        case 0:
        case 1: // 恢复血量
            for (int heroIndex = 0; heroIndex < heroSlot.length; heroIndex++) {
                if (heroSlot[heroIndex] >= 0 && hp[heroIndex] > 0) {
                    // Heals 50 or 100, capped at max hp; hp 80 of 100 with the 50-point item
                    // becomes 100.
                    int power = (index == 0 ? 50 : 100);
                    hp[heroIndex] = Math.min(hp[heroIndex] + power, maxHp[heroIndex]);
                }
            }
            break;
        case 2:
        case 3:
        case 4: // 提升血量上限
            for (int heroIndex = 0; heroIndex < heroSlot.length; heroIndex++) {
                if (heroSlot[heroIndex] >= 0 && hp[heroIndex] > 0) {
                    // Raises max hp by 5, 10 or 15 for ids 2, 3 and 4 without changing current hp.
                    maxHp[heroIndex] = maxHp[heroIndex] + (index == 2 ? 5 : (index == 3 ? 10 : 15));
                }
            }
            break;
        case 5:
        case 6: // 恢复魔法值
            for (int heroIndex = 0; heroIndex < heroSlot.length; heroIndex++) {
                if (heroSlot[heroIndex] >= 0 && hp[heroIndex] > 0) {
                    // Restores 30 or 50 mp, capped at max mp.
                    int power2 = (index == 5 ? 30 : 50);
                    mp[heroIndex] = Math.min(mp[heroIndex] + power2, maxMp[heroIndex]);
                }
            }
            break;
        case 7:
        case 8: // 增加魔法上限
            for (int heroIndex = 0; heroIndex < heroSlot.length; heroIndex++) {
                if (heroSlot[heroIndex] >= 0 && hp[heroIndex] > 0) {
                    int power = (index == 7 ? 30 : 50);
                    // Raises max mp by 30 or 50 without changing current mp.
                    maxMp[heroIndex] += power;
                }
            }
            break;
        case 9: // 随时存盘
            state = STATE_SAVE;
            break;
        case 10:
            for (int heroIndex = 0; heroIndex < heroSlot.length; heroIndex++) {
                if (heroSlot[heroIndex] >= 0) {
                    // Every joined member gains one attack point, downed ones included.
                    attack[heroIndex]++;
                }
            }
            break;
        case 11: // 复活道具
            for (int heroIndex = 0; heroIndex < heroSlot.length; heroIndex++) {
                if (heroSlot[heroIndex] >= 0 && hp[heroIndex] <= 0) {
                    // Revives each downed member at 10 hp; living members are untouched.
                    hp[heroIndex] = 10;
                }
            }
            break;
        case 12: // 迷宫脱出
            // Works only on maps 3 and 5; elsewhere it has no effect, though the caller still
            // lowers the count.
            if (mapId != 3 && mapId != 5) {
                break;
            }
            // Moves the party to the arrival tile of the map's first exit region and loads that
            // map under the lock, the same way checkAreaTransitions does.
            playerX = map.regionArriveXs[0] * SUBTILE;
            playerY = map.regionArriveYs[0] * SUBTILE;
            mapId = map.regionMapIds[0];
            synchronized (this) {
                map = MapData.loadMap(mapId);
                reloadMap();
                break;
            }
        }
    }

    // 系统菜单按键
    private void handleSystemKey(int type) {
        switch (getGameAction(type)) {
        case UP:
            // The four options wrap in both directions.
            systemCursor = (systemCursor + systemMenu.length - 1) % systemMenu.length;
            break;
        case DOWN:
            systemCursor = (systemCursor + 1) % systemMenu.length;
            break;
        case FIRE:
            switch (systemCursor) {
            case 0: // 继续游戏
                state = STATE_MAP;
                break;
            case 1: // 主菜单
                // Setting the game-over state ends the run loop once the new screen is shown, so
                // this canvas stops painting.
                Display.getDisplay(midlet).setCurrent(new MenuCanvas(midlet));
                state = STATE_GAME_OVER;
                break;
            case 2: // 读存档
                state = STATE_LOAD;
                break;
            case 3: // 退出
                // The alert's OK and cancel commands go to commandAction, which either ends the
                // MIDlet or shows this canvas again.
                Alert alert = new Alert("\u9000\u51fa\u6e38\u620f",
                        "\u611f\u8c22\u4f7f\u7528\u661f\u6cb3\u6e38\u620f\u4ea7\u54c1\uff01", null, AlertType.ALARM);
                alert.addCommand(okCommand);
                alert.addCommand(cancelCommand);
                alert.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(alert);
                break;
            }
        }
    }

    /**
     * 保存游戏
     * @param slot 存档号
     * @throws javax.microedition.rms.RecordStoreException
     */
    private void saveGame(int slot) throws RecordStoreException {
        // Writes one slot in a fixed order that loadGame reads back exactly: the time, position,
        // gold and map, then per hero eleven stats and the weapon and armour proficiency pairs,
        // then 50 item counts, the skill list and all 100 flags. With no skills learned the record
        // is 1196 bytes.
        RecordStore rs = RecordStore.openRecordStore(RpgCanvas.RECORD_NAME, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(baos);
            
            // Taken under the same lock as the map swaps, so the saved map id and position match
            // the loaded map.
            synchronized (this) {
                // 保存当前时间
                saveTimes[slot] = System.currentTimeMillis();

                dos.writeLong(saveTimes[slot]);
                dos.writeInt(playerX);
                dos.writeInt(playerY);
                dos.writeInt(gold);
                dos.writeInt(mapId);

                for (int ii = 0; ii < heroSlot.length; ++ii) {
                    dos.writeInt(heroSlot[ii]);
                    dos.writeInt(level[ii]);
                    dos.writeInt(exp[ii]);
                    dos.writeInt(maxHp[ii]);
                    dos.writeInt(hp[ii]);
                    dos.writeInt(maxMp[ii]);
                    dos.writeInt(mp[ii]);
                    dos.writeInt(attack[ii]);
                    dos.writeInt(defense[ii]);
                    dos.writeInt(weaponIndex[ii]);
                    dos.writeInt(armorIndex[ii]);

                    for (int jj = 0; jj < weaponNames[ii].length; ++jj) {
                        dos.writeInt(weaponExp[ii][jj]);
                        dos.writeInt(weaponLevel[ii][jj]);
                    }
                    for (int jj = 0; jj < armorNames[ii].length; ++jj) {
                        dos.writeInt(armorExp[ii][jj]);
                        dos.writeInt(armorLevel[ii][jj]);
                    }
                }
                // 道具
                for (int ii = 0; ii < itemCount.length; ii++) {
                    dos.writeInt(itemCount[ii]);
                }
                // 技法
                final int len = learnedSkills.size();
                
                dos.writeInt(len);
                
                for (int ii = 0; ii < len; ++ii) {
                    dos.writeInt(((Integer) learnedSkills.elementAt(ii)).intValue());
                    // Skill progress and level are stored by position in learnedSkills, not by
                    // skill id.
                    dos.writeInt((skillProgress[ii]));
                    dos.writeInt((skillLevel[ii]));
                }
                
                // 事件状态
                for (int ii = 0; ii < flags.length; ii++) {
                    dos.writeInt(flags[ii]);
                }

                dos.flush();
                // Replaces record slot + 1, which the static initializer made sure exists.
                rs.setRecord(slot + 1, baos.toByteArray(), 0, baos.size());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            // The store is closed in finally, so it is released even when writing fails.
            rs.closeRecordStore();
        }
    }

    /**
     * 加载游戏
     * @param slot
     * @throws javax.microedition.rms.RecordStoreException
     * @throws java.io.IOException
     */
    private void loadGame(int slot) throws RecordStoreException, IOException {
        // Reads the whole record, then closes the store, since the stream works on the copy in
        // memory.
        RecordStore rs = RecordStore.openRecordStore(RpgCanvas.RECORD_NAME, true);
        byte[] data = rs.getRecord(slot + 1);
        rs.closeRecordStore();

        DataInputStream dis = null;
        dis = new DataInputStream(new ByteArrayInputStream(data));
        // 跳过保存的时间
        dis.readLong();

        playerX = dis.readInt();
        playerY = dis.readInt();

        gold = dis.readInt();

        mapId = dis.readInt();
        // The map is replaced and its images reloaded under the lock right after mapId is read,
        // before any party data.
        synchronized (this) {
            map = MapData.loadMap(mapId);
            reloadMap();
        }

        for (int ii = 0; ii < heroSlot.length; ++ii) {
            heroSlot[ii] = dis.readInt();
            level[ii] = dis.readInt();
            exp[ii] = dis.readInt();

            maxHp[ii] = dis.readInt();
            hp[ii] = dis.readInt();
            maxMp[ii] = dis.readInt();
            mp[ii] = dis.readInt();

            attack[ii] = dis.readInt();
            defense[ii] = dis.readInt();
            weaponIndex[ii] = dis.readInt();
            armorIndex[ii] = dis.readInt();

            for (int jj = 0; jj < weaponNames[ii].length; ++jj) {
                weaponExp[ii][jj] = dis.readInt();
                weaponLevel[ii][jj] = dis.readInt();
            }
            
            for (int jj = 0; jj < armorNames[ii].length; ++jj) {
                armorExp[ii][jj] = dis.readInt();
                armorLevel[ii][jj] = dis.readInt();
            }
        }
        for (int ii = 0; ii < itemCount.length; ++ii) {
            itemCount[ii] = dis.readInt();
        }
        final int len = dis.readInt();
        // Cleared first so the learned list holds exactly the saved skills.
        learnedSkills.removeAllElements();
        for (int ii = 0; ii < len; ++ii) {
            learnedSkills.addElement(new Integer(dis.readInt()));
            skillProgress[ii] = dis.readInt();
            skillLevel[ii] = dis.readInt();
        }
        for (int ii = 0; ii < flags.length; ++ii) {
            flags[ii] = dis.readInt();
        }
    }

    private void tryMove() {
        // 依次检查切换地图、接触事件和遇敌
        if (!checkAreaTransitions() && !triggerEvent(true) && mapId != 4) {
            maybeEncounter();
        }
    }

    /**
     * 随机遇敌
     */
    private void maybeEncounter() {
        // A 2% chance per sub-tile step, so about one battle every 50 steps outside the safe
        // areas.
        if (rollPercent(2)) {
            int ii = playerX / SUBTILE;

            int jj = playerY / SUBTILE;

            // 不会遇敌的区域
            if (mapId == 0) {
                // On map 0, tile columns 13 to 24 and rows 8 to 21 are safe; on map 2, columns 41
                // to 53 and rows 47 to 66.
                if (13 <= ii && ii <= 24 && 8 <= jj && jj <= 21) {
                    return;
                }
            } else if (mapId == 2) {
                if (41 <= ii && ii <= 53 && 47 <= jj && jj <= 66) {
                    return;
                }
            }
            randomEncounter();
        }
    }

    private boolean triggerEvent(boolean touch) {
        // eventIndex is overwritten even when nothing is found. A random battle after a failed
        // touch check therefore starts with eventIndex -1, which finishBattle relies on.
        eventIndex = findEvent(touch);
        //存在事件
        if (eventIndex >= 0) {
            runEvent();
            return true;
        }
        return false;
    }

    private boolean checkAreaTransitions() {
        // The region arrays are parallel, one entry per exit. Arrival tile (10, 4) puts the player
        // at sub-tile (30, 12).
        for (int ii = 0; ii < map.regionMapIds.length; ++ii) {
            // 进入出口区域时切换地图
            if (inEventArea(playerX,
                            playerY,
                            map.regionLefts[ii],
                            map.regionTops[ii],
                            map.regionWidths[ii],
                            map.regionHeights[ii])) {
                mapId = map.regionMapIds[ii];
                playerX = map.regionArriveXs[ii] * SUBTILE;
                playerY = map.regionArriveYs[ii] * SUBTILE;
                synchronized (this) {
                    map = MapData.loadMap(mapId);
                    reloadMap();
                }
                return true;
            }
        }
        return false;
    }

    private void reloadMap() {
        loadMapImages();
    }

    /**
     * 触发事件
     */
    private void runEvent() {
        // A -2 flag starts the quiz at question 2 and a -3 flag a yes/no question: index 1, the
        // market guard's, for kind 24, index 0, the inn's, for the rest.
        // Other flags mean dialogue, and the special cases below act before it opens.
        dialogScroll = 0;
        int kind = map.groups[eventIndex].kind;
        if (flags[kind] == FLAG_QUIZ) {
            showQuestion = true;
            choiceIndex = 2;
        } else if (flags[kind] == FLAG_YES_NO) {
            showQuestion = true;
            choiceIndex = kind == 24 ? 1 : 0;
        } else {
            switch (kind) {
            // Kind 3 with flag 0 moves the player to tile (49, 54) before its dialogue opens.
            case 3:
                if (flags[3] == 0) {
                    playerX = 49 * SUBTILE;
                    playerY = 54 * SUBTILE;
                }
                break;
            case 27:
                // Kind 27 controls two other events: flag 0 shows event 14, while flag 1 hides 14
                // and shows 15.
                if (flags[27] == 0) {
                    flags[14] = 0;
                } else if (flags[27] == 1) {
                    flags[14] = NONE;
                    flags[15] = 0;
                }
                break;
            case 28:
                if (flags[kind] == 0) {
                    // Kind 28 starts a scripted battle against one kind 0 enemy with INF hp and an
                    // attack of 32767, with the flee option removed. It returns without opening
                    // dialogue; gameOverOrRestart continues the story when the party falls.
                    flags[17] = INF;
                    menuLabels = new String[] { "\u653b\u51fb", "\u7279\u6280", "\u9632\u5fa1", "\u9053\u5177" };
                    startBattle(0, 1, INF, Short.MAX_VALUE);
                    enemyMaxHp[0] = INF;
                }
                return;
            case 43:
                if (flags[kind] == 0) {
                    // Marks event 42 as done but still drawn.
                    flags[42] = INF;
                }
            }
        }
        dialogLine = 0;// 打开相应对话框
        state = STATE_DIALOG;
    }

    /**
     * 对话结束后推进事件
     */
    private void advanceEvent() {
        int kind = map.groups[eventIndex].kind;
        // Chest flags hold the item id given. After one pickup the flag becomes NONE, and
        // findEvent and paintMap then skip the chest for good.
        if (kind >= 50) {
            // 宝箱：获得道具
            itemCount[flags[kind]]++;
            flags[kind] = NONE;
            state = STATE_MAP;
            return;
        }
        switch (kind) {
        // Kind 3 plays three options in a row: flags 0 and 1 step to the next option and stay in
        // dialogue, and flag 2 adds hero 1 and finishes.
        case 3:
            if (flags[3] == 0) {
                dialogLine = 0;
                flags[3] = 1;
                return;
            }
            if (flags[3] == 1) {
                dialogLine = 0;
                flags[3] = 2;
                return;
            }
            if (flags[3] == 2) {
                state = STATE_MAP;
                heroSlot[1] = 0;
                // A joining hero is two levels below hero 0, at least level 1, with exactly the
                // experience that level starts at: level 3 starts at 100 * 4 + 900 * 2 = 2200.
                level[1] = Math.max(1, level[0] - 2);
                exp[1] = 100 * (level[1] - 1) * (level[1] - 1) + 900 * (level[1] - 1);
                hp[1] = maxHp[1];
                flags[3] = NONE;
            }
            break;
        case 4:
            if (flags[kind] == 2) {
                // Option 2 teaches skill 0 and moves on to option 3.
                learnedSkills.addElement(new Integer(0));
                flags[kind] = 3;
            }
            break;
        case 7:
            flags[7] = (random.nextInt()) & 1;
            break;
        case 8:
            // Plays option 1 while chest 76 is unopened; once it is opened, option 2 plays once,
            // then option 3. Kind 10 follows the same pattern with chest 67.
            if (flags[kind] == 0 || flags[kind] == 1) {
                if (flags[76] != NONE) {
                    flags[kind] = 1;
                } else {
                    flags[kind] = 2;
                }
            } else if (flags[kind] == 2) {
                flags[kind] = 3;
            }
            break;
        case 10:
            if (flags[kind] == 0 || flags[kind] == 1) {
                if (flags[67] != NONE) {
                    flags[kind] = 1;
                } else {
                    flags[kind] = 2;
                }
            } else if (flags[kind] == 2) {
                flags[kind] = 3;
            }
            break;
        case 11:
            if (flags[kind] == 0) {
                // The first talk turns kind 11 into the quiz from question 2. The state stays in
                // dialogue, so the next key reaches handleChoiceKey. Quiz flag 1 resets to 0 for
                // another try, and flag 2 teaches skill 1.
                flags[kind] = FLAG_QUIZ;
                choiceIndex = 2;
                return;
            } else if (flags[kind] == 1) {
                flags[kind] = 0;
            } else if (flags[kind] == 2) {
                learnedSkills.addElement(new Integer(1));
                flags[kind] = 3;
            }
            break;
        case 16:
            // Flag 1 is the first dialogue of a new game. It shows the player and goes to
            // STATE_INTRO_MAP; the next two key presses pass through STATE_INTRO_HINT back to
            // dialogue.
            if (flags[kind] == 1) {
                flags[kind] = 0;
                playerSprite.setVisible(true);
                state = STATE_INTRO_MAP;
                backgroundImage = null;
                dialogLine = 0;
                dialogScroll = 0;
                return;
            } else if (flags[kind] == 0) {
                flags[kind] = NONE;
            }
            break;
        case 20:
            if (flags[kind] == 0) {
                // The first end hides event 0 and moves to option 1 without leaving the dialogue;
                // the next end marks the event done but still drawn.
                flags[0] = NONE;
                flags[kind] = 1;
                return;
            } else if (flags[kind] == 1) {
                flags[kind] = INF;
            }
            break;
        case 24:
            // The first talk turns kind 24 into yes/no question 1 while staying in dialogue.
            if (flags[kind] == 0) {
                flags[kind] = FLAG_YES_NO;
                choiceIndex = 1;
                return;
            } else if (flags[kind] == FLAG_YES_NO) {
                playerX = 65 * SUBTILE;
                playerY = 1 * SUBTILE;
                break;
            }
        case 25:
            if (flags[kind] == 0) {
                // Teaches skill 2 once, then removes the event.
                learnedSkills.addElement(new Integer(2));
                flags[kind] = NONE;
            }
            break;
        case 27:
            // Kind 27 flag 0 reveals event 4 and starts a battle against one kind 0 enemy with the
            // flee option removed; finishBattle then sets flag 1 and reopens the dialogue. Flag 1
            // plays option 2, and flag 2 clears events 15 and 27. Every branch returns, skipping
            // the map reset below.
            if (flags[kind] == 0) {
                flags[4] = 0;
                menuLabels = new String[] { "\u653b\u51fb", "\u7279\u6280", "\u9632\u5fa1", "\u9053\u5177" };
                startRandomBattle(0, 1);
            } else if (flags[kind] == 1) {
                flags[4] = NONE;
                dialogLine = 0;
                flags[kind] = 2;
            } else if (flags[kind] == 2) {
                flags[15] = NONE;
                flags[kind] = NONE;
                state = STATE_MAP;
            }
            return;
        case 28:
            if (flags[kind] == 0) {
                // Reveals event 29 and marks kind 28 as done but still drawn.
                flags[29] = 0;
                flags[kind] = INF;
            }
            break;
        case 29:
            if (flags[kind] == 0) {
                flags[kind] = NONE;
                // 加入队伍
                heroSlot[2] = 0;
                level[2] = Math.max(1, level[0] - 2);
                exp[2] = 100 * (level[2] - 1) * (level[2] - 1) + 900 * (level[2] - 1);
                hp[2] = maxHp[2];
            }
            break;
        case 30:
            if (flags[kind] == 0) {
                flags[kind] = INF;
            }
            break;
        case 43:
            if (flags[kind] == 0) {
                flags[42] = NONE;
                flags[43] = INF;
            }
            break;
        }
        // Common exit: back to the map with keyMask cleared, so a key held before the dialogue
        // does not keep the player walking.
        dialogLine = 0;
        keyMask = 0;
        state = STATE_MAP;
    }

    /**
     * 根据当前状态绘制画面
     * @param g
     */
    private void paintFrame(Graphics g) {
        // 清空背景
        g.setColor(0x000000);
        // Clears to black each frame; every state then draws its whole screen over it.
        g.fillRect(0, 0, getWidth(), getHeight());

        if (state == STATE_INTRO_HINT) {
            g.setColor(0xff0000);
            paintMap(g);
            playerSprite.paint(g);
            g.setClip(45, 76, 21, 20);
            g.setClip(114, 76, 21, 20);
            g.setClip(45, 118, 21, 20);
            g.setClip(114, 118, 21, 20);
        } else if (state == STATE_MAP || state == STATE_INTRO_MAP) {
            g.setColor(0xff0000);
            paintMap(g);
            playerSprite.paint(g);
            g.drawString("\u83dc\u5355", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            
        // 战斗状态
        } else if (state == STATE_BATTLE) {
            paintBattle(g);
            
        // 对话框状态
        } else if (state == STATE_DIALOG) {
            // The background picture replaces the map when set, as during the intro.
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else { 
                paintMap(g);
                playerSprite.paint(g);
            }

            paintDialog(g);
            
        // 游戏结束状态
        } else if (state == STATE_GAME_OVER) {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The game-over picture is centred horizontally with its top edge at mid-screen.
            g.drawImage(gameOverImage,
                    getWidth() / 2,
                    getHeight() / 2,
                    Graphics.TOP | Graphics.HCENTER);
            
        // 游戏菜单
        } else if (state == STATE_MENU) {
            paintMainMenu(g);
            
        // 存档和读档
        } else if (state == STATE_SAVE || state == STATE_LOAD) {
            paintMap(g);
            
            // Centres the 144 by 54 slot panel: three 18-pixel rows stacked.
            int x = (getWidth() - 144) / 2;

            int y = (getHeight() - 54) / 2;

            drawSaveSlots(g, saveSlot, x, y);
        }
    }

    /**
     * 以人物为中心绘制斜视角地图、物件和事件
     */
    private synchronized void paintMap(Graphics g) {
        // Draws the map at an angle: tile (c, r) sits at startX + (c + r) * 23 and startY + (r -
        // c) * 11. startX and startY are chosen so that the player's sub-tile position lands near
        // the fixed sprite. On a 176 by 220 screen with the player at (60, 33), startX = 106 - 713
        // = -607 and startY = 124 + 103 = 227.
        int mapRows = playerY / SUBTILE;

        int mapCols = playerX / SUBTILE;

        int startX = (getWidth() / 2 + 18) - ((playerX + playerY) * TILE_W / 2) / SUBTILE;
        int startY = (getHeight() / 2 + 14) - ((playerY - playerX) * TILE_H / 2) / SUBTILE;

        // Only tiles within 8 of the player's tile are visited, clamped to the map edges.
        int colMin = Math.max(0, mapCols - 8);
        int colMax = Math.min(map.tiles[mapRows].length, mapCols + 8);
        int rowMin = Math.max(0, mapRows - 8);
        int rowMax = Math.min(map.tiles.length, mapRows + 8);
        final int clipX2 = getWidth();
        final int clipY2 = getHeight();

        for (int rows = rowMin; rows < rowMax; ++rows) {
            for (int cols = colMin; cols < colMax; ++cols) {
                int x = startX + ((cols + rows) * TILE_W / 2) - TILE_W / 2;
                int y = startY + ((rows - cols) * TILE_H / 2) - TILE_H / 2;
                // Cells fully off-screen are skipped before any clipping or drawing.
                if (-TILE_W < x && x < clipX2 && -TILE_H < y && y < clipY2) {
                    // Clipping to one cell and shifting the strip by code * 46 shows just that
                    // tile's art; code 3 shows strip pixels 138 to 183.
                    g.setClip(x, y, TILE_W, TILE_H);
                    g.drawImage(tileImage, x - TILE_W * map.tiles[rows][cols], y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // 底部居中对齐
        int anchor = Graphics.BOTTOM | Graphics.HCENTER;
        // The clip is reset to a fixed 176 by 220 before objects and events are drawn.
        g.setClip(0, 0, 176, 220);

        // Object and event pictures sit at their tile point without the half-cell offset and are
        // anchored bottom-centre, so tall pictures rise above their tile.
        for (int kk = 0; kk < map.objectImageIds.length; ++kk) {
            int x = startX + ((map.objectXs[kk] + map.objectYs[kk]) * TILE_W / 2);
            int y = startY + ((map.objectYs[kk] - map.objectXs[kk]) * TILE_H / 2);
            int wd = tileCache[map.objectImageIds[kk]].getWidth();
            int hh = tileCache[map.objectImageIds[kk]].getHeight();

            if (-wd / 2 < x && x < clipX2 + wd / 2 && y > 0 && y < clipY2 + hh) {
                g.drawImage(tileCache[map.objectImageIds[kk]], x, y, anchor);
            }
        }
        // Events are drawn unless their flag is NONE, so INF events stay visible after they are
        // done.
        for (int kk = 0; kk < map.groups.length; ++kk) {
            MapGroup group = map.groups[kk];

            // 已结束的事件不再绘制
            if (flags[group.kind] == NONE) {
                continue;
            }
            int x = startX + (group.col + group.row) * TILE_W / 2;
            int y = startY + (group.row - group.col) * TILE_H / 2;
            int wd = tileCache[map.groupImageIds[kk]].getWidth();
            int hh = tileCache[map.groupImageIds[kk]].getHeight();
            
            if (-wd / 2 < x && x < clipX2 + wd / 2 && y > 0 && y < clipY2 + hh) {
                g.drawImage(tileCache[map.groupImageIds[kk]], x, y, anchor);
            }
        }
    }

    /**
     * 自动换行绘制文本
     * @param g       画笔
     * @param text    文本
     * @param x       X坐标      
     * @param y       Y坐标
     * @param width   每行宽度
     * @param offset  跳过的行数
     * @param limit   最多绘制的行数
     * @return 处理过的行数
     */
    public static int drawTextBlock(Graphics g,
                                    String text,
                                    int x,
                                    int y,
                                    int width,
                                    int offset,
                                    int limit) {
        // Line spacing is the font height. drawWrappedChars wraps the text and returns the number
        // of lines it went through, including skipped ones.
        int lineHeight = g.getFont().getHeight();
        return drawWrappedChars(g,
                                text.toCharArray(),
                                0,
                                text.length(),
                                x,
                                y,
                                width,
                                lineHeight,
                                offset,
                                limit);
    }

    public static int drawTextBlockLimited(Graphics g,
                                           String text,
                                           int x,
                                           int y,
                                           int width,
                                           int offset) {
        // Draws at most four lines, the height of the dialogue box, starting from line offset.
        return drawTextBlock(g, text, x, y, width, offset, 4);
    }

    public static int drawTextAt(Graphics g, String text, int x, int y, int width) {
        // Draws from the first line, at most four lines.
        return drawTextBlockLimited(g, text, x, y, width, 0);
    }

    /**
     * 按宽度换行绘制字符
     * @param g
     * @param chars
     * @param start
     * @param count
     * @param x
     * @param y
     * @param width
     * @param lineHeight
     * @param offset
     * @param limit
     * @return 
     */
    private static int drawWrappedChars(Graphics g,
                                        char[] chars,
                                        int start,
                                        int count,
                                        int x,
                                        int y,
                                        int width,
                                        int lineHeight,
                                        int offset,
                                        int limit) {
        Font font = g.getFont();
        char[] text = new char[count];
        System.arraycopy(chars, start, text, 0, count);
        count = 0;
        int counts = 0;
        int lines = 0;
        while (count < text.length) {
            while (count + counts < text.length && 
                   font.charsWidth(text, count, counts + 1) < width) {
                ++counts;
            }
            if (lines >= offset) {
                g.drawChars(text, count, counts, x, y + (lines - offset) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            count += counts;
            counts = 0;
            lines++;
            // Stops once limit lines have been drawn; the count returned then includes the skipped
            // lines.
            if (lines - offset >= limit) {
                break;
            }
        }
        return lines;
    }

    /**
     * 确定文本行数
     * @param font
     * @param s
     * @param width
     * @return
     */
    public static int measureLines(Font font, String s, int width) {
        // Counts lines with the same wrapping rule as drawWrappedChars, without drawing; an empty
        // string gives 0.
        char[] text = s.toCharArray();
        int start = 0;
        int length = 0;
        int count = 0;
        while (start < text.length) {
            while (start + length < text.length && 
                   font.charsWidth(text, start, length + 1) < width) {
                ++length;
            }

            start += length;
            length = 0;
            count++;
        }
        return count;
    }

    private void paintDialog(Graphics g) {
        int anchor = Graphics.BOTTOM | Graphics.LEFT;

        if (mapId == 0 && map.groups[eventIndex].kind == 16 && flags[16] == 1) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        // The dialogue box is anchored to the bottom-left corner.
        g.drawImage(dialogBox, 0, getHeight(), anchor);
        
        MapGroup group = map.groups[eventIndex];
        // 宝箱
        if (group.kind >= 50) {
            // Chests always show their first option, at the line dialogLine points to.
            MapOption item = (MapOption) group.options.elementAt(0);
            g.setColor(0);
            drawTextAt(g, (String) item.texts.elementAt(dialogLine), 48, 142, getWidth() - 10 - 48);
        } else if (flags[group.kind] == FLAG_QUIZ || flags[group.kind] == FLAG_YES_NO) {
            paintChoices(g);
        } else if (flags[group.kind] == FLAG_SHOP) {
            paintShopPrompt(g);
        } else if (0 <= flags[group.kind] && flags[group.kind] < group.options.size()) {
            MapOption option = (MapOption) group.options.elementAt(flags[group.kind]);
            // Each line has its own portrait index: icon 2 draws the strip at x -60 inside the 35
            // by 34 clip.
            int icon = ((Integer) option.faces.elementAt(dialogLine)).intValue();
            
            // 头像
            g.setClip(10, 160, 35, 34);
            g.drawImage(portraitImage, 10 - 35 * icon, 160, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            
            g.setColor(0);
            drawTextBlockLimited(g, 
                    (String) option.texts.elementAt(dialogLine), 
                    48,
                    160,
                    getWidth() - 10 - 48,
                    dialogScroll);
        }
    }

    /**
     * 绘制问题或选项
     * @param g
     */
    private void paintChoices(Graphics g) {
        // The question shows portrait 4 (10 - 35 * 4 = -130) with the wrapped question text; the
        // options then show portrait 0 and the choice list.
        if (showQuestion) {
            int xpos = (getWidth() - 10) - 48;
            
            g.setClip(10, 160, 35, 34);
            g.drawImage(portraitImage, -130, 160, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);

            drawTextAt(g, questionTexts[choiceIndex], 48, 160, xpos);
        } else {
            g.setClip(10, 160, 35, 34);
            g.drawImage(portraitImage, 10, 160, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            drawOptions(g, 48, 160, choiceTexts[choiceIndex], choiceCursor);
        }
    }

    /**
     * 绘制选项列表
     * @param g
     * @param x
     * @param y
     * @param options
     * @param index 选中项
     */
    private void drawOptions(Graphics g, int x, int y, String[] options, int index) {
        // Options stack one font height apart; the chosen one is red and the others blue.
        int lineHeight = g.getFont().getHeight();
        
        for (int ii = 0; ii < options.length; ++ii) {
            g.setColor(ii == index ? 0xff0000 : 0xff);
            g.drawString(options[ii], x, y + ii * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 商店
     * @param g
     */
    private void paintShopPrompt(Graphics g) {
        g.setClip(10, 160, 35, 34);
        g.drawImage(portraitImage, -128, 160, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
        
        int xpos = (getWidth() - 10) - 48;
        g.setColor(0);
    
        // Shows the description of the highlighted item, prefixed by a message when gold is below
        // its price.
        if (gold >= itemPrices[shopCursor]) {
            drawTextAt(g, itemDescs[shopCursor], 48, 160, xpos);
        } else {
            drawTextAt(g, "\u4f60\u7684\u91d1\u94b1\u4e0d\u591f\uff01" + itemDescs[shopCursor], 48, 160, xpos);
        }

        int lineHeight = g.getFont().getHeight();

        // 价钱右对齐
        int priceAnchor = Graphics.TOP | Graphics.RIGHT;
        
        int xoffset = 10;
        int yoffset = 10;
        // Draws eight rows from shopTop with names at the left and prices right-aligned 10 pixels
        // from the right edge; handleStoreKey keeps shopTop + 7 within the list.
        for (int ii = 0; ii < MAX_ITEMS; ++ii) {
            int cur = shopTop + ii;
            g.setColor(cur == shopCursor ? 0xff0000 : 0);
            g.drawString(itemNames[cur], xoffset, yoffset + ii * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString(Integer.toString(itemPrices[cur]),
                    getWidth() - xoffset,
                    yoffset + ii * lineHeight,
                    priceAnchor);
        }
           
        g.setColor(0xff0000);
        g.drawString("\u8fd4\u56de", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制战斗画面
     * @param g
     */
    private void paintBattle(Graphics g) {
        // Draws in layers: hero stats, enemies and their damage, hero sprites and effects, enemy
        // stats, menus, then the mode overlay on top.
        if (battleBackground != null) {
            g.drawImage(battleBackground, 0, 6, Graphics.TOP | Graphics.LEFT);
        }
        
        drawHeroStatus(g);
        
        paintEnemyHud(g);
        
        paintBattleSprites(g);
        
        drawEnemyStatus(g);
        
        // 绘制菜单
        drawMenuOverlay(g);
        
        // These are the modes that raw code -7 backs out of, so the back label is shown only
        // there.
        if (battleMode == MODE_SELECT_TARGET || battleMode == MODE_SKILL_MENU || battleMode == MODE_ITEM_MENU) {
            g.setColor(255, 0, 0);
            g.drawString("\u8fd4\u56de", 
                        getWidth(), 
                        getHeight() - 6, 
                        Graphics.BOTTOM | Graphics.RIGHT);
        }
       
        switch(battleMode){
         case MODE_CHARGE:
            paintPowerBar(g);
            break;
         case MODE_RESULT:  
            // 战斗结算
            g.drawImage(statImage, 0, 140, Graphics.TOP|Graphics.LEFT);
            
            g.drawString(Integer.toString(goldReward), 75, 148, Graphics.LEFT|Graphics.TOP);
            g.drawString(Integer.toString(expGain), 75, 166, Graphics.LEFT|Graphics.TOP);
            
            // 升级提示     
            StringBuffer levelUpOnes = new StringBuffer();
            // Joins the names of heroes who levelled up with spaces, then centres them with the
            // message after them, the names red and the message black.
            boolean toPrint = false;
            for (int ii = 0; ii < heroSlot.length; ii++) {
                if (levelUp[ii]) {
                    levelUpOnes.append(heroNames[ii]).append(' ');
                    toPrint = true;
                }
            }
            if (toPrint) {
                String name = levelUpOnes.toString();
                String tips = "\u5347\u7ea7\u5566\uff01";
                int nameWi = g.getFont().stringWidth(name);
                int wid = nameWi + g.getFont().stringWidth(tips);
                int xpos = (getWidth() - wid) / 2;
                g.setColor(0xff0000);
                g.drawString(name, xpos, 184, Graphics.LEFT|Graphics.TOP);
                xpos += nameWi;
                g.setColor(0);
                g.drawString(tips, xpos, 184, Graphics.LEFT|Graphics.TOP);
            }
            break;
        }
    }
    
    /**
     * 蓄力条
     * @param g
     */
    private void paintPowerBar(Graphics g) {
        g.drawImage(powerIcon, 150, 60, Graphics.TOP | Graphics.LEFT);

        // 蓄力条在 0 到 30 之间往返
        if (chargeRising) {
            if (chargeHeight >= 30) {
                chargeRising = false;
            }
            chargeHeight += 4;
        } else if (!chargeRising) {
            if (chargeHeight <= 0) {
                chargeRising = true;
            }
            chargeHeight -= 4;
        }
        g.setColor(0xff, 0, 0);
        g.fillRect(154, 67, 3, chargeHeight);
    }

    /**
     * 绘制队员精灵及各种战斗效果
     */
    private void paintBattleSprites(Graphics g) {
        int anchor = Graphics.BOTTOM | Graphics.HCENTER;
        for (int ii = 0; ii < heroSlot.length; ++ii) {
            // During fleeing the normal hero sprites are hidden and the flee sprites are drawn in
            // their place.
            if (heroSlot[ii] >= 0 && battleMode != MODE_FLEE) {
                heroSprites[ii].paint(g);
            }
        }

        if (battleMode == MODE_SKILL) {
            if (activeSkill == 1) {
                magicSprite.paint(g);
            } else if (activeSkill == 2) {
                for (int jj = 0; jj < heroSlot.length; jj++) {
                    if (heroSlot[jj] >= 0 && hp[jj] > 0) {
                        if (itemCursor >= 0 && itemCursor <= 2) {
                            hpBarSprites[jj].paint(g);
                        } else if (itemCursor >= 5 && itemCursor <= 6) {
                            mpBarSprites[jj].paint(g);
                        }
                    }
                }
            }
        } else if (battleMode == MODE_FLEE) {
            // 逃跑动画
            for (int mm = 0; mm < heroSlot.length; mm++) {
                if (heroSlot[mm] >= 0 && hp[mm] > 0) {
                    statusSprites[mm].paint(g);
                    // The fog is drawn only until it reaches its last frame.
                    if (fogSprites[mm].getFrame() != fogSprites[mm].getFrameSequenceLength() - 1) {
                        fogSprites[mm].paint(g);
                    }
                }
            }
        } else if (activeHero == 2 && battleMode == MODE_HERO_ATTACK) {
            effectSprite.paint(g);
        } else if (battleMode == MODE_MISS) {
            g.setColor(255, 0, 0);
            // The miss text rises 3 pixels per frame; updateBattle ends the phase when floatStep
            // reaches 5.
            g.drawString("\u4e22\u5931",
                         heroSprites[activeHero].getX(),
                         heroSprites[activeHero].getY() - 3 * floatStep, 
                         anchor);
            ++floatStep;
        }
        
        // 血量为零的人物播放倒地动画
        if (hp[heroTarget] <= 0 && heroSprites[heroTarget].getFrame() != 2) {
            heroSprites[heroTarget].setImage(heroDeadImages[heroTarget], 
                                            heroDeadImages[heroTarget].getWidth()/3, 
                                            heroDeadImages[heroTarget].getHeight());
            heroSprites[heroTarget].nextFrame();
            if (heroSprites[heroTarget].getFrame() == heroSprites[heroTarget].getFrameSequenceLength() - 1) {
                heroSprites[heroTarget].setFrame(2);
            }
        }
        if (battleMode == MODE_SELECT_TARGET) {
            // 选中敌人头上的剑
            int xpos = enemySprites[targetIndex].getX() + 
                       enemySprites[targetIndex].getWidth() / 2;
            int ypos = enemySprites[targetIndex].getY() - 2;	
            g.drawImage(swordIcon, xpos, ypos, anchor);
        // 伤害浮动值
        } else if (battleMode == MODE_HERO_DAMAGE) {
            g.setColor(255, 0, 0);
            int xpos = heroSprites[heroTarget].getX();
            // The damage number rises 3 pixels per frame for five frames, 15 pixels in all, before
            // updateBattle moves on.
            int ypos = heroSprites[heroTarget].getY() - 3 * floatStep;
            g.drawString("-" + damage, xpos, ypos, anchor);
            ++floatStep;
        } else if (battleMode == MODE_ITEM_USE) {
            for (int gg = 0; gg < heroSlot.length; gg++) {
                if (heroSlot[gg] >= 0 && hp[gg] > 0) {
                    if (itemCursor >= 0 && itemCursor <= 2) {
                        hpBarSprites[gg].paint(g);
                    } else if (itemCursor >= 5 && itemCursor <= 6) {
                        mpBarSprites[gg].paint(g);
                    }
                }
            }
            return;
        }
    }

    /**
     * 左上角的队员状态
     * @param g
     */
    private void drawHeroStatus(Graphics g) {
        g.setColor(0);
        int rr;
        // During an enemy attack and its damage float the panel shows the hero being hit;
        // otherwise it shows the acting hero.
        if (battleMode != MODE_ENEMY_ATTACK && battleMode != MODE_HERO_DAMAGE) {
            rr = activeHero;
        } else {
            rr = heroTarget;
        }

        g.setColor(0xff0000);
        //人物名称
        g.drawString(heroNames[rr], 12, 5, Graphics.TOP | Graphics.LEFT);
        	
        g.setColor(0x000000);
        g.fillRect(9, 20, 56, 7);
        g.setColor(0xff, 0, 0);
        //HP 值
        g.fillRect(10, 21, hp[rr] * 54 /maxHp[rr], 5);
        
        g.setColor(0x000000);
        g.fillRect(9, 28, 56, 7);
        
        g.setColor(0, 0, 0xff);
        //MP 值
        g.fillRect(10, 29, mp[rr] * 54 / maxMp[rr], 5);
    }

    /**
     * 右上角的敌人状态
     * @param g
     */
    private void drawEnemyStatus(Graphics g) {
        g.setColor(0);
        g.setColor(0xff0000);
        // Shows the kind's name with the target's number counted from 1.
        g.drawString(enemyNames[battleEnemyKind] + (targetIndex + 1), 110, 5, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0x000000);
        g.fillRect(111, 24, 42, 7);
        g.setColor(0xff, 0, 0);
        // 当前生命值剩余比例
        g.fillRect(112, 25, (int) ((long) enemyHp[targetIndex] * 40 / enemyMaxHp[battleEnemyKind]), 5);
    }

    /**
     * 绘制敌人及敌人受到的伤害
     * @param g
     */
    private void paintEnemyHud(Graphics g) {
        // Only enemies with hp left are painted.
        for (int ii = 0; ii < enemyCount; ++ii) {
            if (enemyHp[ii] > 0) {
                enemySprites[ii].paint(g);
            }
        }
        // With singleTarget false the damage is shown over every living enemy, otherwise only over
        // the target.
        if (battleMode == MODE_ENEMY_DAMAGE) {
            g.setColor(0xff0000);
            if (!singleTarget) {
                for (int ii = 0; ii < enemyCount; ii++) {
                    if (enemyHp[ii] > 0) {
                        g.drawString("-"+damage,
                                enemySprites[ii].getX() + 
                                enemySprites[ii].getWidth()/2, 
                                enemySprites[ii].getY() -
                                3 * floatStep, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                g.drawString("-" + damage,
                        enemySprites[targetIndex].getX() +
                        enemySprites[targetIndex].getWidth()/2, 
                        enemySprites[targetIndex].getY() - 3 * floatStep, Graphics.TOP | Graphics.LEFT);
            }
            // Raising floatStep while painting is what lets updateBattle end the enemy-damage
            // phase after five frames.
            ++floatStep;
        }
    }

    /**
     * 绘制战斗菜单、技法列表和道具列表
     * @param g
     */
    private void drawMenuOverlay(Graphics g) {
        if (battleMode == MODE_SKILL_MENU || battleMode == MODE_ITEM_MENU) {
            // Five panel frames sit behind the skill and item lists.
            for (int ii = 0; ii < 5; ++ii) {
                g.drawImage(menuFrame,
                        45,
                        50 + ii * 16,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (battleMode == MODE_COMMAND || battleMode == MODE_SKILL_MENU|| battleMode == MODE_ITEM_MENU) {
            g.drawImage(menuBackground, 
                    5,
                    50,
                    Graphics.TOP | Graphics.LEFT);

            // The labels follow menuLabels, which has four entries during the scripted battles
            // with no flee option.
            for (int ii = 0; ii < menuLabels.length; ++ii) {
                g.setColor(ii == menuCursor ? 0xff0000 : 0);
                g.drawString(menuLabels[ii],
                             menuBackground.getWidth() / 2 + 5,
                             58 + ii * 16, 
                             Graphics.TOP | Graphics.HCENTER);
            }
        }
        // 技法列表
        if (battleMode == MODE_SKILL_MENU && learnedSkills.size() != 0) {
            // Skills are listed by position in learnedSkills, which is what skillCursor indexes.
            for (int ii = 0; ii < learnedSkills.size(); ++ii) {
                int magicIndex = ((Integer) learnedSkills.elementAt(ii)).intValue();
                g.setColor(ii == skillCursor ? 0xff0000 : 0);
                g.drawString(magicNames[magicIndex], 
                             48,
                             52 + ii * 16, 
                             Graphics.TOP | Graphics.LEFT);
            }
        } else if (battleMode == MODE_ITEM_MENU) {
            // 只列出拥有的道具
            int visualHint = 0;
            StringBuffer sb = new StringBuffer();
            for (int ii = 0; ii < itemTabIds.length; ++ii) {
                if (itemCount[itemTabIds[ii]] > 0) {
                    g.setColor(ii == itemCursor ? 0xff0000 : 0);
                    sb.setLength(0);
                    sb.append(itemNames[itemTabIds[ii]]);
                    sb.append('(').append(itemCount[itemTabIds[ii]]).append(')');
                    g.drawString(sb.toString(), 
                            48,
                            52 + visualHint * 16,
                            Graphics.TOP | Graphics.LEFT);
                    ++visualHint;
                }
            }
        }
    }

    /**
     * 战斗中的按键处理
     * @param type
     */
    private void handleBattleKey(int type) {
        // 返回战斗菜单
        if (type == -7) {
            // Raw code -7 returns from target selection and the skill and item lists to the
            // command menu; the game-action switch below still runs for the same code.
            if (battleMode == MODE_SELECT_TARGET) { 
                battleMode = MODE_COMMAND;
            }
            if (battleMode == MODE_SKILL_MENU || battleMode == MODE_ITEM_MENU) {
                battleMode = MODE_COMMAND;
            }
        }
        
        switch (getGameAction(type)) {
        case UP:
            if (battleMode == MODE_COMMAND) {
                menuCursor = (menuCursor - 1 + menuLabels.length) % menuLabels.length;
            } else if (battleMode == MODE_SKILL_MENU) {
                // The skill menu opens only when learnedSkills is not empty, so the modulo never
                // divides by zero.
                skillCursor = (skillCursor - 1 + learnedSkills.size()) % learnedSkills.size();
            } else if (battleMode == MODE_ITEM_MENU) {
                // The item cursor moves only between owned battle items and wraps from the first
                // to the last.
                itemCursor = (itemCursor == firstUsableItem()) ? lastUsableItem() : prevUsableItem(itemCursor);
            }
            break;
        case LEFT:
            if (battleMode == MODE_SELECT_TARGET) {
                // 选择上一个活着的敌人
                for (int ii = (targetIndex + enemyCount - 1) % enemyCount; 
                         ii != targetIndex; 
                         ii = (ii + enemyCount - 1) % enemyCount) {
                    if (enemyHp[ii] > 0) {
                        targetIndex = ii;
                        break;
                    }
                }
            }
            break;
        case RIGHT:
            if (battleMode == MODE_SELECT_TARGET) {
                for (int ii = (targetIndex + 1) % enemyCount;
                         ii != targetIndex; 
                         ii = (ii + 1) % enemyCount) {
                    if (enemyHp[ii] > 0) {
                        targetIndex = ii;
                        break;
                    }
                }
            }
            break;
        case DOWN:
            if (battleMode == MODE_COMMAND) {
                menuCursor = (menuCursor + 1) % menuLabels.length;
            } else if (battleMode == MODE_SKILL_MENU) {
                skillCursor = (skillCursor + 1) % learnedSkills.size();
            } else if (battleMode == MODE_ITEM_MENU) {
                itemCursor = (itemCursor == lastUsableItem()) ? firstUsableItem() : nextUsableItem(itemCursor);
            }
            break;
        case FIRE:
            switch (battleMode) {
            case MODE_SELECT_TARGET: // 选定目标
                // With menuCursor 1 the target is for skill 0, which plays in MODE_SKILL.
                // Otherwise heroes other than slot 2 jump beside the enemy, and the attack misses
                // 5% of the time.
                if (menuCursor == 1) {
                    battleMode = MODE_SKILL;
                } else {
                    if (activeHero != 2) {
                        heroSprites[activeHero].setPosition(enemySprites[targetIndex].getX() + 15,
                                enemySprites[targetIndex].getY() + 10);
                    }
                    battleMode = MODE_HERO_ATTACK;
                    attackEvaded = rollPercent(5);
                }
                singleTarget = true;
                break;
            case MODE_CHARGE: // 蓄力
                // A bar below 15 gives the heroes the opening turn. Otherwise a random living hero
                // is attacked by enemy targetIndex, which moves onto that hero.
                if (chargeHeight < 15) {
                    battleMode = MODE_COMMAND;
                    break;
                }
                heroTarget = pickRandomAliveHero();
                enemySprites[targetIndex].setPosition(heroSprites[heroTarget].getX(),
                        heroSprites[heroTarget].getY());
                battleMode = MODE_ENEMY_ATTACK;
                break;
            case MODE_COMMAND:
                // Command choices: 0 picks a target; 1 opens skills, only for hero 0 with at least
                // one skill; 2 defends and ends the turn; 3 opens items if any battle item is
                // owned; 4 flees. menuCursor stays at 2 after defending, which later halves enemy
                // damage.
                if (menuCursor == 0) {
                    battleMode = MODE_SELECT_TARGET;
                } else if (menuCursor == 1 && learnedSkills.size() > 0 && activeHero == 0) {
                    battleMode = MODE_SKILL_MENU;
                } else if (menuCursor == 2) {
                    advanceTurn();
                } else if (menuCursor == 3 && lastUsableItem() != -1) {
                    itemCursor = firstUsableItem();
                    battleMode = MODE_ITEM_MENU;
                } else if (menuCursor == 4) {
                    battleMode = MODE_FLEE;
                }
                break;
            case MODE_SKILL_MENU:
                // Each skill checks its own costs. Skill 0 needs hp above 80 and mp of 50, then
                // asks for a target. Skill 1 needs hp above 65 and mp of 75 and hits all enemies.
                // Skill 2 pays 25 mp now. If the costs are not met nothing changes.
                activeSkill = ((Integer) learnedSkills.elementAt(skillCursor)).intValue();
                if (activeSkill == 0 && hp[activeHero] > 80 && mp[activeHero] >= 50) {
                    heroSprites[activeHero].setImage(magic2Icon, 
                                                     magic2Icon.getWidth() / 4,
                                                     magic2Icon.getHeight());
                    heroSprites[activeHero].setFrameSequence(new int[] { 0, 1, 2, 2, 2 });
                    battleMode = MODE_SELECT_TARGET;
                    break;
                }
                if (activeSkill == 1 && hp[activeHero] > 65 && mp[activeHero] >= 75) {
                    heroSprites[activeHero].setImage(magic0Icon,
                                                     magic0Icon.getWidth() / 3,
                                                     magic0Icon.getHeight());
                    heroSprites[activeHero].setFrameSequence(new int[] { 0, 1, 2, 2 });
                    battleMode = MODE_SKILL;
                    break;
                }
                if (activeSkill == 2 && mp[activeHero] >= 25) {
                    battleMode = MODE_SKILL;
                    mp[activeHero] -= 25;
                }
                break;
            case MODE_ITEM_MENU: // 使用道具
                // From here on itemCursor holds the item id, not the list position. The count
                // drops now, and updateBattle applies the effect once the animation ends.
                itemCursor = itemTabIds[itemCursor];
                itemCount[itemCursor]--;
                battleMode = MODE_ITEM_USE;
                break;
            case MODE_RESULT: // 结束战斗，返回地图
                // FIRE on the result panel returns to the map and frees the battle images.
                state = STATE_MAP;
                resetBattleState();
                break;
            }
            break;
        }
    }

    /**
     * 轮到下一个队员，全部行动完则轮到敌人
     */
    private void advanceTurn() {
        // Passes the turn to the next living hero. With none left, nextAliveHero returns 4 and the
        // enemy phase starts with the first living enemy, a 10% dodge roll and a random hero
        // target; with heroes 0 and 2 alive and hero 2 acting, the enemies go next.
        int alive = nextAliveHero(activeHero);
        if (alive == heroSlot.length) {
            targetIndex = firstActiveEnemy();
            battleMode = MODE_ENEMY_ATTACK;
            attackEvaded = rollPercent(10);
            heroTarget = pickRandomAliveHero();
            enemySprites[targetIndex].setPosition(heroSprites[heroTarget].getX(), heroSprites[heroTarget].getY());
        } else {
            activeHero = alive;
            battleMode = MODE_COMMAND;
            targetIndex = firstActiveEnemy();
        }
    }

    /**
     * 轮到下一个敌人，全部行动完则轮到队员
     */
    private void nextEnemyTurn() {
        // Passes the attack to the next living enemy. Once all have acted, the first living hero
        // gets the command menu again.
        int alive = nextActiveEnemy(targetIndex);
        if (alive == enemyCount) {
            activeHero = firstAliveHero();
            battleMode = MODE_COMMAND;
            targetIndex = firstActiveEnemy();
        } else {
            targetIndex = alive;
            heroTarget = pickRandomAliveHero();

            battleMode = MODE_ENEMY_ATTACK;

            attackEvaded = rollPercent(10);
            enemySprites[targetIndex].setPosition(heroSprites[heroTarget].getX(),
                    heroSprites[heroTarget].getY());
        }
    }

    // 游戏菜单
    private void paintMainMenu(Graphics g) {
        // The layout assumes a fixed 176 by 220 screen; the fill uses the black colour set in
        // paintFrame.
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xffffff);
        g.drawLine(0, 31, 176, 31);
        g.drawLine(45, 31, 45, 220);

        int xx = 22;
        // Tab titles are centred at x 22, 66, 110 and 154, the selected one in red.
        for (int ii = 0; ii < mainTabs.length; ++ii, xx += 44) {
            g.setColor(ii == mainTab ? 0xff0000 : 0xffffff);
            g.drawString(mainTabs[ii], xx, 10, Graphics.HCENTER | Graphics.TOP);
        }
        int y = 35;
        for (int ii = 0; ii < heroSlot.length; ++ii) {
            // 已加入队伍的人物
            if (heroSlot[ii] >= 0) {
                g.setColor(ii == activeHero ? 0xff : (hp[ii] > 0 ? 0xffffff : 0x999999));
                g.drawString(heroNames[ii], 5, y + 4, Graphics.TOP | Graphics.LEFT);
                y += 50;
            }
        }

        switch (mainTab) {
        case 0:
            paintHeroDetail(g);
            break;
        case 1:
            paintItemTab(g);
            break;
        case 2:
            paintSkillTab(g);
            break;
        case 3:
            paintSystemTab(g);
            break;
        }
        
        g.setColor(0xff0000);
        g.drawString("\u8fd4\u56de", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** 绘画道具清单 */
    private void paintItemTab(Graphics g) {
        g.setColor(0xff0000);
        g.drawString("\u9053\u5177", 60, 40, Graphics.TOP | Graphics.LEFT);
        // Lays out up to four items in two columns: ii % 2 picks x 60 or 115 and ii / 2 picks y 60
        // or 80; the Math.min keeps the last rows within the list.
        for (int ii = 0; ii < Math.min(4, itemNames.length - itemScroll); ++ii) {
            int cur = itemScroll + ii;
            g.setColor(cur == itemCursor ? 0xff : 0xff0000);
            g.drawString(itemNames[cur] + "(" + itemCount[cur] + ")",
                    60 + ii % 2 * 55,
                    60 + ii / 2 * 20, 
                    Graphics.TOP | Graphics.LEFT);
        }
       
        // 装备
        g.setColor(0xff0000);
        g.drawString("\u88c5\u5907", 60, 100, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        // Shows the weapon name for the hero selected on the hero tab.
        g.drawString(weaponNames[activeHero][weaponIndex[activeHero]], 60, 120, Graphics.TOP | Graphics.LEFT);
        g.drawString(armorNames[activeHero][weaponIndex[activeHero]], 60, 140, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);
        g.drawString("\u91d1\u94b1:" + gold, 60, 160, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘画已学会的技法
     * @param g
     */
    private void paintSkillTab(Graphics g) {
        g.setColor(0xffffff);
        for (int ii = 0; ii < learnedSkills.size(); ++ii) {
            g.drawString(magicNames[((Integer) learnedSkills.elementAt(ii)).intValue()],
                    60,
                    40 + ii * 20,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 人物属性
     * @param g
     */
    private void paintHeroDetail(Graphics g) {
        g.setColor(0xffffff);
        StringBuffer sb = new StringBuffer();
        // 级别
        g.drawString("\u7b49\u7ea7:" + level[activeHero], 60, 40, Graphics.TOP | Graphics.LEFT);
        
        sb.append("\u7ecf\u9a8c\u503c:").append(exp[activeHero]).append('/');
        int heroLevel = level[activeHero];
        // Experience span of the current level: level L starts at 100(L-1)^2 + 900(L-1) and ends
        // at 100L^2 + 900L, so level 1 spans 0 to 1000 and level 2 spans 1000 to 2200.
        int minExp = 100 * (heroLevel - 1) * (heroLevel - 1) + 900 * (heroLevel - 1);
        int maxExp = 100 * heroLevel * heroLevel + 900 * heroLevel;
        sb.append(maxExp);
        g.drawString(sb.toString(), 60, 60, Graphics.TOP | Graphics.LEFT);
        sb.setLength(0);
        sb.append("\u751f\u547d\u503c:").append(Math.max(0, hp[activeHero])).append('/').append(maxHp[activeHero]);
        g.drawString(sb.toString(), 60, 80, Graphics.TOP | Graphics.LEFT);
        sb.setLength(0);
        sb.append("\u9b54\u6cd5\u503c").append(mp[activeHero]).append('/').append(maxMp[activeHero]);
        g.drawString(sb.toString(), 60, 100, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u653b\u51fb\u529b:" + attack[activeHero], 60, 120, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9632\u5fa1\u529b:" + defense[activeHero], 60, 140, Graphics.TOP | Graphics.LEFT);
        // Shows the numeric power of the equipped weapon and armour.
        g.drawString("\u6b66\u5668:" + weaponPower[activeHero][weaponIndex[activeHero]], 60, 160, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9632\u5177:" + armorPower[activeHero][armorIndex[activeHero]], 60, 180, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);
        // 经验条
        int max = 50;
        g.drawRect(104, 48, max, 4);
        // The 50-pixel bar shows progress through the level; 600 experience at level 1 fills 30
        // pixels.
        g.fillRect(104, 48, max * (exp[activeHero] - minExp) / (maxExp - minExp), 4);
    }

    /**
     * 系统菜单
     * @param g
     */
    private void paintSystemTab(Graphics g) {
        for (int ii = 0; ii < systemMenu.length; ++ii) {
            g.setColor(ii == systemCursor ? 0xff : 0xffffff);
            g.drawString(systemMenu[ii], 60, 40 + ii * 20, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * 绘制存档栏及各存档的保存时间
     * @param g
     * @param selectedIndex
     * @param x
     * @param y
     */
    public static void drawSaveSlots(Graphics g, int selectedIndex, int x, int y) {
        // Static so it can be drawn without a game canvas. Each slot gets the background image at
        // x, with its time or an empty marker on top.
        StringBuffer sb = new StringBuffer();
        // Times are centred at x 88 on each 18-pixel row.
        int anchor = Graphics.TOP | Graphics.HCENTER;
        for (int ii = 0; ii < RpgCanvas.saveTimes.length; ++ii, y += 18) {
            g.drawImage(RpgCanvas.recordIcon, x, y,
                        Graphics.LEFT | Graphics.TOP);
            g.setColor(selectedIndex == ii ? 0xff0000 : 0);
            sb.setLength(0);
            // A time of 0 means the slot has never been saved. Calendar months count from 0, hence
            // the + 1, and the fields are not zero-padded.
            if (RpgCanvas.saveTimes[ii] > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(RpgCanvas.saveTimes[ii]));
                sb.append(cal.get(Calendar.YEAR)).append('-');
                sb.append(cal.get(Calendar.MONTH) + 1).append('-');
                sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(' ');
                sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
                sb.append(cal.get(Calendar.MINUTE)).append(':');
                sb.append(cal.get(Calendar.SECOND));
            } else {
                sb.append("\u65e0\u5b58\u50a8");
            }
            g.drawString(sb.toString(), 88, y, anchor);
        }
    }

    /**
     * 存档的按键处理
     * @param type
     */
    private void handleSaveKey(int type) {
        // Raw code -7 leaves without saving.
        if (type == -7) {
            state = STATE_MAP;
            return;
        }

        switch (getGameAction(type)) {
        case UP:
            // Three slots, wrapping in both directions.
            saveSlot = (saveSlot + 3 - 1) % 3;
            break;
        case DOWN:
            saveSlot = (saveSlot + 1) % 3;
            break;
        case FIRE:
            try {
                // A failed save is only printed; the game returns to the map either way.
                saveGame(saveSlot);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            state = STATE_MAP;
            break;
        }
    }

    /**
     * 读档的按键处理
     * @param type
     */
    private void handleLoadKey(int type) {
        switch (getGameAction(type)) {
        case FIRE:
            // 只读取有数据的存档
            if (saveTimes[saveSlot] > 0) {
                try {
                    loadGame(saveSlot);
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                }
                state = STATE_MAP;
            }
            break;

        default:
            // Other keys reuse the save screen's cursor movement and -7 handling; FIRE never gets
            // there, since it is handled above.
            handleSaveKey(type);
        }
    }

    /**
     * 每帧更新战斗动画
     */
    private void updateBattle() {
        // Advances the current battle phase by one frame. Attack phases use the animStep
        // countdown, float phases wait for floatStep to reach 5, and each phase ends by handing
        // over to the next phase or to advanceTurn or nextEnemyTurn.
        if (battleMode == MODE_HERO_ATTACK) {
            // Heroes other than slot 2 play their own sheet and then either dodge-retreat or land
            // the hit.
            if (activeHero != 2) {
                heroSprites[activeHero].nextFrame();
                if (attackEvaded) {
                    updateHeroRetreat();
                } else {
                    updateEnemyAttack();
                }
            } else {
                // Slot 2 holds frame 1 while its wing effect plays; the effect jumps onto the
                // enemy at its second-to-last frame.
                heroSprites[activeHero].setFrame(1);
                effectSprite.nextFrame();
                if (effectSprite.getFrame() == effectSprite.getFrameSequenceLength() - 2) {
                    effectSprite.setPosition(enemySprites[targetIndex].getX(),
                                            enemySprites[targetIndex].getY());
                }
                if (attackEvaded) {
                    // On a dodge the enemy steps to 5 pixels up-left of its home on the last two
                    // effect frames, then returns, and the turn passes with no damage.
                    if (effectSprite.getFrame() == effectSprite.getFrameSequenceLength() - animStep) {
                        enemySprites[targetIndex].setPosition(10 + targetIndex * 25 - 5, 
                                                              60 - targetIndex * 10 - 5);

                        animStep--;
                        if (animStep == 0) {
                            heroSprites[activeHero].setFrame(0);
                            effectSprite.setPosition(heroSprites[2].getX() - 20,
                                                     heroSprites[2].getY());

                            enemySprites[targetIndex].setPosition(10 + targetIndex * 25, 
                                                                  60 - targetIndex * 10);
                            if (allEnemiesDead()) {
                                finishBattle();
                                return;
                            }

                            advanceTurn();
                            animStep = 2;                        
                            floatStep = 0;
                        }
                    }
                } else if (effectSprite.getFrame() == effectSprite.getFrameSequenceLength() - animStep) {
                    if (!singleTarget) {
                        for (int ii = 0; ii < enemyCount; ++ii) {
                            enemySprites[ii].move(-2, -2);
                        }
                    } else {
                        enemySprites[targetIndex].move(-2, -2);
                    }

                    animStep--;
                    if (animStep == 0) {
                        heroSprites[activeHero].setFrame(0);
                        effectSprite.setPosition(heroSprites[2].getX() - 20, 
                                                 heroSprites[2].getY());
                        enemySprites[targetIndex].setPosition(10 + targetIndex * 25, 
                                                              60 - targetIndex * 10);

                        battleMode = MODE_ENEMY_DAMAGE;
                        if (menuCursor != 1) {
                            // Damage is attack plus weapon power minus the kind's defense, at
                            // least 1; hero 0 at level 1 with weapon 0 deals 30 + 10 - 25 = 15 to
                            // kind 0.
                            damage = attack[activeHero]
                                + weaponPower[activeHero][weaponIndex[activeHero]]
                                - enemyDefense[battleEnemyKind];
                            if (damage <= 0) {
                                damage = 1;
                            }
                            enemyHp[targetIndex] -= damage;
                            floatStep = 0;    
                        }
                    }
                }
            }
        // 敌人攻击
        } else if (battleMode == MODE_ENEMY_ATTACK) {
            // Mode 8, an enemy attack. When attackEvaded is set no damage is dealt.
            enemySprites[targetIndex].nextFrame();
            if (attackEvaded) {
                // 队员反击
                if (enemySprites[targetIndex].getFrame() == 
                    enemySprites[targetIndex].getFrameSequenceLength() - animStep) {

                    // On a dodged enemy attack the acting hero shifts 5 pixels and back, then the
                    // next enemy acts.
                    heroSprites[activeHero].setPosition(getWidth()/2 - 20 + activeHero * 40 + 5,
                                                        getHeight()/2 + 15 + 5);
                    animStep--;
                    if (animStep == 0) {
                        enemySprites[targetIndex].setFrame(0);
                        enemySprites[targetIndex].setPosition(10 + targetIndex * 25, 
                                                              60 - targetIndex * 10);
                        heroSprites[activeHero].setPosition(getWidth()/2 - 20 + activeHero * 40, 
                                                            getHeight()/2 + 15);
                        nextEnemyTurn();
                        animStep = 2;
                        floatStep = 0;
                    }
                }
            } else if (enemySprites[targetIndex].getFrame() == 
                       enemySprites[targetIndex].getFrameSequenceLength() - animStep) {
                // The target hero is knocked 2 pixels down-right on each of the last two attack
                // frames.
                heroSprites[heroTarget].move(2, 2);
                animStep--;
                if (animStep == 0) {
                    enemySprites[targetIndex].setPosition(10 + targetIndex * 25,
                                                          60 - targetIndex * 10);
                    enemySprites[targetIndex].setFrame(0);
                    // Enemy damage is its attack minus the hit hero's armour power and defense, at
                    // least 1, and halved when the last command was defend. For example, 13 - 10 -
                    // 0 = 3 becomes 1 when defending. A floor result of 1 is not halved.
                    damage = enemyAttack[targetIndex]
                            - armorPower[heroTarget][armorIndex[heroTarget]]
                            - defense[heroTarget];
                    if (damage <= 0) {
                        damage = 1;
                    } else if (menuCursor == 2) {
                        // 防御时伤害减半
                        damage = damage / 2;
                    }
                    // hp may drop below 0; the hp bar and the detail tab clamp it when drawing.
                    hp[heroTarget] -= damage;

                    // The defeat check runs before the damage float, so the last blow hands over
                    // at once to gameOverOrRestart.
                    if (allHeroesDead()) {
                        gameOverOrRestart();
                        return;
                    }
                    battleMode = MODE_HERO_DAMAGE;
                    // The hit hero goes back to its home spot before the damage text floats up.
                    heroSprites[heroTarget].setPosition(getWidth() / 2 - 20 + heroTarget * 40, 
                                                        getHeight()/2 + 15);
                    floatStep = 0;
                }
            }
        } else if (battleMode == MODE_HERO_DAMAGE) {
            // After five float frames the next enemy attacks.
            if (floatStep == 5) {
                nextEnemyTurn();
                animStep = 2;
                floatStep = 0;
            }
        } else if (battleMode == MODE_ENEMY_DAMAGE) {
            // After five float frames the battle ends if no enemy is left, otherwise the next hero
            // acts.
            if (floatStep == 5) {
                if (allEnemiesDead()) {
                    finishBattle();
                    return;
                }
                advanceTurn();
                animStep = 2;
                floatStep = 0;
            }
        // 特技
        } else if (battleMode == MODE_SKILL) {
            // Skill 0 plays its magic sheet. At each of the last three frames the hero jumps 30
            // pixels up-left, then 300 damage lands on the target. The costs are paid afterwards:
            // with hp above 80 and mp of 50, hp stays at least 1 and mp at least 0.
            if (activeSkill == 0) {
                heroSprites[activeHero].nextFrame();
                if (heroSprites[activeHero].getFrame() == 
                    heroSprites[activeHero].getFrameSequenceLength() - hitStep) {
                    heroSprites[activeHero].move(-30, -30);
                    hitStep--;
                }
                if (hitStep == 0) {
                    hitStep = 3;
                    damage = 300;
                    enemyHp[targetIndex] -= damage;
                    resetHeroSprite();
                    attackEvaded = false;
                    floatStep = 0;
                    hp[activeHero] -= 80;
                    mp[activeHero] -= 50;
                }
            } else if (activeSkill == 1) {
                // Skill 1 first finishes the hero's sheet, then steps the magic sprite to its last
                // frame, then deals 50 damage to every enemy. Its costs of 65 hp and 75 mp are
                // paid afterwards.
                if (heroSprites[activeHero].getFrame() != heroSprites[activeHero].getFrameSequenceLength() - 1) {
                    heroSprites[activeHero].nextFrame();
                } else if (heroSprites[activeHero].getFrame() == 
                           heroSprites[activeHero].getFrameSequenceLength() - 1) {
                    magicSprite.nextFrame();                                  
                    if (magicSprite.getFrame() == magicSprite.getFrameSequenceLength() - 1) {
                        damage = 50;
                        // 攻击所有敌人
                        for (int ii = 0; ii < enemyCount; ++ii) {
                            enemyHp[ii] -= damage;    
                        }    
                        
                        resetHeroSprite();
                        
                        singleTarget = false;
                        floatStep = 0;
                        attackEvaded = false;
                        hp[activeHero] -= 65;
                        mp[activeHero] -= 75;
                        return;
                    }   
                }
            } else if (activeSkill == 2) { 
                // 治愈术
                for (int ii = 0; ii < heroSlot.length; ii++) {
                    if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                        hpBarSprites[ii].nextFrame();
                    }
                }
        
                // 动画结束后恢复
                if (hpBarSprites[0].getFrame() == 0) {
                    for (int ii = 0; ii < heroSlot.length; ii++) {
                        if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                            hp[ii] = hp[ii] + 25;
                            if (hp[ii] > maxHp[ii]) {
                                hp[ii] = maxHp[ii];
                            }
                        }
                    }
                    advanceTurn();
                    return;
                }
                return;
            }
        // 使用道具
        } else if (battleMode == MODE_ITEM_USE) {
            // Items 0, 1, 5 and 6 step the bar sprites and apply their effect through useItem when
            // slot 0's hp sprite wraps back to frame 0, then pass the turn.
            if ((itemCursor >= 0 && itemCursor <= 1) ||
                    (itemCursor >= 5 && itemCursor <= 6)) { 
                for (int ii = 0; ii < heroSlot.length; ii++) {
                    if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                        hpBarSprites[ii].nextFrame();
                        mpBarSprites[ii].nextFrame();
                    }
                }       
                if (hpBarSprites[0].getFrame() == 0) {
                    useItem(itemCursor);
                    advanceTurn();
                }
                return;
            }
            // Item 11 goes ahead only when every downed member's sprite is on its last lying
            // frame. Those sprites step back one frame, get their normal sheet again, and useItem
            // revives them before the turn passes.
            if (itemCursor == 11) {
                // 复活道具：倒地动画倒放完后复活
                boolean ret = true;
                for (int ii = 0; ii < heroSlot.length; ii++) {
                    if (heroSlot[ii] >= 0 && hp[ii] <= 0) {
                        if (heroSprites[ii].getFrame() == heroSprites[ii].getFrameSequenceLength() - 1) {
                            heroSprites[ii].prevFrame();
                        } else {
                            ret = false;
                        }
                    }
                }
                if (ret) {
                    for (int ii = 0; ii < heroSlot.length; ii++) {
                        if (heroSlot[ii] >= 0 && hp[ii] <= 0) {
                            heroSprites[ii].setImage(heroImages[ii], 
                                             heroImages[ii].getWidth() / frameCols[ii],
                                             heroImages[ii].getHeight());
                        }
                    }
                    useItem(itemCursor);
                    advanceTurn();
                    return;
                }
                return;
            }
        // 逃跑
        } else if (battleMode == MODE_FLEE) {
            // Each living member's flee sprite steps and slides 10 pixels down-right per frame.
            // When the active hero's reaches its last frame, half of the attempts escape to the
            // map; the rest return the sprites and pass the turn.
            for (int ii = 0; ii < heroSlot.length; ii++) {
                if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                    statusSprites[ii].nextFrame();
                    statusSprites[ii].move(10, 10);
                    fogSprites[ii].nextFrame();
                }
            }
            if (statusSprites[activeHero].getFrame() == statusSprites[activeHero].getFrameSequenceLength() - 1) {
                // 逃跑成功
                if (rollPercent(50)) {
                    state = STATE_MAP;
                    resetBattleState();
                    return;
                }
                // 逃跑失败，回归站位
                for (int ii = 0; ii < heroSlot.length; ii++) {
                    if (heroSlot[ii] >= 0) {
                        statusSprites[ii].setPosition(heroSprites[ii].getX(), 
                                                      heroSprites[ii].getY());
                    }
                }

                advanceTurn();
                return;
            }
            return;
        } else if (battleMode == MODE_MISS) {
            if (floatStep == 5) {
                if (allEnemiesDead()) {
                    finishBattle();
                    return;
                }
                advanceTurn();
                    
                animStep = 2;                        
                floatStep = 0;
            }
        }
    }
    
    /**
     * 特技结束后恢复人物贴图
     */
    private void resetHeroSprite() {
        // Ends a skill: switches to the enemy-damage float and gives the hero back its normal
        // sheet and sequence.
        battleMode = MODE_ENEMY_DAMAGE;
        int frameWidth = heroImages[activeHero].getWidth()/frameCols[activeHero];
        int frameHeight = heroImages[activeHero].getHeight();
        
        heroSprites[activeHero].setImage(heroImages[activeHero], frameWidth, frameHeight);
        heroSprites[activeHero].setFrameSequence(spriteFrames[activeHero]);
        heroSprites[activeHero].setPosition(getWidth()/2 - 20, getHeight()/2 + 15);
        menuCursor = 0;
    }
    
    /**
     * 队员攻击命中敌人
     */
    private void updateEnemyAttack() {
        // Ends a plain attack for heroes other than slot 2. The target shakes on the last two
        // frames, then the hero returns home, damage is applied with a floor of 1, and the
        // enemy-damage float begins.
        if (heroSprites[activeHero].getFrame() == 
            heroSprites[activeHero].getFrameSequenceLength() - animStep) {
            if (!singleTarget) {
                for (int ii = 0; ii < enemyCount; ++ii) {
                    enemySprites[ii].move(-2, -2);
                }
            } else {
                enemySprites[targetIndex].move(-2, -2);
            }
            animStep--;
            if (animStep == 0) {
                heroSprites[activeHero].setFrame(0);
                enemySprites[targetIndex].setPosition(10 + targetIndex * 25, 
                                                      60 - targetIndex * 10);
                heroSprites[activeHero].setPosition(getWidth()/2 -20 + activeHero * 40,
                                                    getHeight()/2 + 15);
                battleMode = MODE_ENEMY_DAMAGE;
                attackEvaded = rollPercent(10);
                        
                if (menuCursor != 1) {
                    damage = attack[activeHero]
                            + weaponPower[activeHero][weaponIndex[activeHero]]
                            - enemyDefense[battleEnemyKind];
                    if (damage <= 0) {
                        damage = 1;
                    }
                    enemyHp[targetIndex] -= damage;
                    floatStep = 0;
                }
            }
        }
    }
    
    /**
     * 攻击被敌人躲开
     */
    private void updateHeroRetreat() {
        // Ends a dodged attack: the enemy sidesteps on the last two frames, both sprites return
        // home, and the miss text takes over.
        if (heroSprites[activeHero].getFrame() == 
            heroSprites[activeHero].getFrameSequenceLength() - animStep) {
            enemySprites[targetIndex].setPosition(10 + targetIndex * 25 - 5,
                                                  60 - targetIndex * 10 - 5);
            animStep--;
            if (animStep == 0) {
                heroSprites[activeHero].setFrame(0);
                enemySprites[targetIndex].setPosition(10 + targetIndex * 25,
                                                      60 - targetIndex * 10);
                heroSprites[activeHero].setPosition(getWidth()/2 - 20 + activeHero * 40, 
                                                    getHeight()/2 + 15);
                battleMode = MODE_MISS;
            }
        }
    }
    
    /**
     * 按百分比随机判定
     */
    private boolean rollPercent(int percent) {
        // Masking the sign bit gives a non-negative number; its remainder mod 100 is below percent
        // in that many cases out of 100, so 5 is true for remainders 0 to 4.
        return (random.nextInt() & 0x7fffffff) % 100 < percent;
    }

    private int firstAliveHero() {
        // Returns 4, the party length, when nobody is alive.
        return nextAliveHero(-1);
    }

    private int lastAliveHero() {
        // Returns -1 when nobody is alive.
        return prevAliveHero(heroSlot.length);
    }

    private int prevAliveHero(int curIndex) {
        // Walks backward from the slot before curIndex, skipping empty and downed slots.
        for (int ii = curIndex - 1; ii >= 0; ii--) {
            if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * 下一个活着的队员
     * @param curIndex 当前指数
     * @return 没有时为队伍长度
     */
    private int nextAliveHero(int curIndex) {
        for (int ii = curIndex + 1; ii < heroSlot.length; ++ii) {
            if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                return ii;
            }
        }
        return heroSlot.length;
    }

    private int firstUsableItem() {
        // A position in itemTabIds, or its length 5 when no battle item is owned.
        return nextUsableItem(-1);
    }

    private int lastUsableItem() {
        // A position in itemTabIds, or -1 when no battle item is owned; handleBattleKey uses -1 to
        // keep the item menu closed.
        return prevUsableItem(itemTabIds.length);
    }

    /**
     * 前一个拥有的战斗道具
     * @param curIndex
     * @return 没有时为 -1
     */
    private int prevUsableItem(int curIndex) {
        for (int ii = curIndex - 1; ii >= 0; --ii) {
            if (itemCount[itemTabIds[ii]] > 0) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * 下一个拥有的战斗道具
     * @param curIndex 当前指数
     * @return 没有时为道具列表长度
     */
    private int nextUsableItem(int curIndex) {
        for (int ii = curIndex + 1; ii < itemTabIds.length; ++ii) {
            if (itemCount[itemTabIds[ii]] > 0) {
                return ii;
            }
        }
        return itemTabIds.length;
    }

    private int firstActiveEnemy() {
        // The first living enemy, or enemyCount when all are down.
        return nextActiveEnemy(-1);
    }

    /**
     * 下一个活着的敌人
     * @param curIndex 当前指数
     * @return 没有时为敌人数量
     */
    private int nextActiveEnemy(int curIndex) {
        for (int ii = curIndex + 1; ii < enemyCount; ++ii) {
            if (enemyHp[ii] > 0) {
                return ii;
            }
        }
        return enemyCount;
    }

    private boolean allEnemiesDead() {
        // enemySprites is sized to enemyCount, so this checks every enemy of the current battle.
        for (int ii = 0; ii < enemySprites.length; ii++) {
            if (enemyHp[ii] > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean allHeroesDead() {
        return countLivingHeroes() == 0;
    }

    /**
     * 随机选择一个活着的队员
     * @return 
     */
    private int pickRandomAliveHero() {
        int alive = countLivingHeroes();
        // Picks the seq-th living member in slot order: with 0, 2 and 3 alive, seq 1 gives slot 2.
        // The division needs at least one living member.
        int seq = ((random.nextInt() >>> 1) % alive);
        int cur = 0;
        for (int ii = 0; ii < heroSlot.length; ++ii) {
            if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                if (cur == seq) {
                    return ii;
                }
                ++cur;
            }
        }
        return 0;
    }

    /**
     * 战斗胜利
     */
    private void finishBattle() {
        // A won kind 27 battle adds hero 1, sets flag 1, reopens that event's dialogue and
        // restores the flee option. A random battle reaches the result panel because it started
        // with eventIndex -1. Rewards are given in both cases.
        if (0 <= eventIndex && eventIndex < map.groups.length) {
            if (map.groups[eventIndex].kind == 27 && flags[27] == 0) {
                heroSlot[1] = 1;
                flags[27] = 1;
                dialogLine = 0;
                dialogScroll = 0;
                runEvent();
                state = STATE_DIALOG;
                menuLabels = new String[] { "\u653b\u51fb", "\u7279\u6280", "\u9632\u5fa1", "\u9053\u5177",
                        "\u9003\u8dd1" };
            }
        } else {
            battleMode = MODE_RESULT;
        }
        awardBattle();
    }

    /**
     * 计算奖励并检查升级
     */
    private void awardBattle() {
        // Gold reward is 100 to 149.
        goldReward = ((random.nextInt() & 0x7fffffff) % 50) + 100;
        gold += goldReward;

        int alives = countLivingHeroes();

        // Experience is shared among the living heroes: three kind 2 enemies split between two
        // heroes give 300 / 2 = 150 each.
        expGain = (expReward[battleEnemyKind] * enemyCount) / alives;
        
        weaponExpGain = 5;
        armorExpGain = 5;
        skillExpGain = 5;

        for (int ii = 0; ii < heroSlot.length; ++ii) {
            if (heroSlot[ii] >= 0 && hp[ii] > 0) {
                exp[ii] += expGain;
                int newLevel;
                // Counts up the levels the new total passes: 1200 experience at level 1 passes
                // 1000 but not 2200, so the hero ends at level 2.
                for (newLevel = level[ii]; exp[ii] > 100 * newLevel * newLevel + 900 * newLevel; ++newLevel) {
                }
                // 角色升级
                if (newLevel > level[ii]) {
                    // However many levels are gained at once, the bonuses apply once: max hp +5
                    // and max mp +10 with both refilled, attack +2 and defense +1.
                    levelUp[ii] = true;
                    level[ii] = newLevel;
                    hp[ii] = maxHp[ii] += 5;
                    mp[ii] = maxMp[ii] += 10;
                    attack[ii] += 2;
                    defense[ii]++;
                }
                // 武器熟练度
                weaponExp[ii][weaponIndex[ii]] += weaponExpGain;
                // Proficiency level is experience divided by (800 + 200 * current level) plus 1; 5
                // experience at level 0 gives 5 / 800 + 1 = 1.
                weaponLevel[ii][weaponIndex[ii]] = weaponExp[ii][weaponIndex[ii]] /
                        (800 + 200 * weaponLevel[ii][weaponIndex[ii]]) + 1;
                // 防具熟练度
                armorExp[ii][armorIndex[ii]] += armorExpGain;
                armorLevel[ii][armorIndex[ii]] = armorExp[ii][armorIndex[ii]] /
                        (800 + 200 * armorLevel[ii][armorIndex[ii]]) + 1;
            }
        }
        // 技法熟练度
        for (int skillId = 0; skillId < learnedSkills.size(); ++skillId) {
            // Skill progress is kept by position in learnedSkills with the same formula using 1000
            // as the base.
            skillProgress[skillId] += skillExpGain;
            skillLevel[skillId] = skillProgress[skillId] / (1000 + 200 * skillLevel[skillId]) + 1;
        }
    }

    /**
     * 全员阵亡：剧情战斗继续对话，否则游戏结束
     */
    private void gameOverOrRestart() {
        // Losing the kind 28 scripted battle continues the story: back to dialogue, events 14 and
        // 17 hidden, hero 1 removed from the party, hero 0 back at half max hp, and the flee
        // option restored.
        if (0 <= eventIndex && eventIndex < map.groups.length && 
            map.groups[eventIndex].kind == 28) {
            dialogLine = 0;
            state = STATE_DIALOG;
            flags[14] = NONE;
            heroSlot[1] = NONE;
            flags[17] = NONE;
            hp[0] = maxHp[0] / 2;
            menuLabels = new String[] { "\u653b\u51fb", "\u7279\u6280", "\u9632\u5fa1", "\u9053\u5177",
                    "\u9003\u8dd1" };
            resetBattleState();
            return;
        }
        // Any other wipe ends the run loop after the game-over screen is painted.
        state = STATE_GAME_OVER;
    }

    /**
     * 释放战斗资源
     */
    private void resetBattleState() {
        // Drops the enemy image for collection and clears keyMask, so a key held before the battle
        // does not keep the player walking.
        enemyImage = null;
        System.gc();
        keyMask = 0;
    }

    public void commandAction(Command c, Displayable d) {
        // OK ends the MIDlet; cancel shows this canvas again. Either way the alert stops sending
        // commands here.
        if (c == okCommand) {
            midlet.notifyDestroyed();
        } else if (c == cancelCommand) {
            Display.getDisplay(midlet).setCurrent(this);
        }
        d.setCommandListener(null);
    }
    
}
