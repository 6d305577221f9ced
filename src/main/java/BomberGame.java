/*
 * Runs a bomber-style game on J2ME as a state machine held in static fields. gameState decides
 * what updateInput, updateLogic and render do on each frame. enterState sends every screen change
 * through loading state 1, where loadNextImage loads one image of resourcePaths[nextState] per
 * tick, then runs the level-building steps, and then setState lands on the target. Gameplay state
 * 6 layers the item bar, the stage intro slides, the settle panel, the tutorial box and the SMS
 * purchase dialog over the map, each shown while its own flag is set. Pop-up menus are byte arrays
 * of text ids, and their array identity picks their behaviour in switchMenu, drawMenuTitleBar and
 * drawMenuRows. Progress, sound setting and high scores persist in record store "bomber", the
 * unlock point in "feeRms", and setPendingAction queues one sound that flushPending plays at the
 * start of updateLogic.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Most state is static, so the canvas and other classes read and write it directly; only the
 * tutorial page, the menu blink and shine positions and the SMS task live on the instance.
 */
public class BomberGame {
    /**
     * Current screen, used by render and updateInput: 0 logo pages, 1 loading bar, 2 title, 3 and
     * 4 drawn by HelpScreen.paintHelp and paintAbout, 5 paintEmpty, 6 gameplay, 7 high scores and
     * name entry, 10 and 12 HelpScreen intro text, 11 level map. It starts at -1, so the first
     * enterState records a previous state that matches no resourcePaths row.
     */
    public static byte gameState = -1;
    public static GameCanvas canvas;
    public static Graphics graphics;
    public static byte level;
    public static byte stageNo;
    /**
     * State being left (copied from gameState by enterState) and state being loaded. loadNextImage
     * reads nextState's resourcePaths row and switches to it when done. buildFeeDialog also stores
     * gameState in prevState so the purchase dialog can restore it.
     */
    public static int prevState = -2;
    public static int nextState = -1;
    /**
     * Step counts for the loading bar: pageCount images from resourcePaths[nextState], loadTotal
     * that plus extraLoad level-building steps, loadedCount steps finished. Entering gameplay
     * gives 13 + 5 = 18 steps.
     */
    public static int pageCount;
    public static int loadTotal;
    public static int loadedCount;
    public static int extraLoad;
    /**
     * Tick counter reset by setState; blink and palette cycles take it modulo small periods.
     */
    public static int frameTick;
    /**
     * Slots are positional: image i is entry i of the current state's resourcePaths row, so
     * images[4] means bar.png only during gameplay. onStateChange nulls all 20 slots and the next
     * load refills them.
     */
    public static Image[] images = new Image[20];//所有图片资源
    public static short[] imageWidths = new short[20]; //图片的宽
    public static short[] imageHeights = new short[20]; //图片的高
    public static Image buttonImg;
    public static Image buttonBarImg;
    public static Image handImg;
    public static Image arrowImg;
    public static Image loadBarImg;
    public static Image loadImg;
    public static Image bgImg;
    /**
     * Image lists indexed by state number, loaded in order into images[]. A row's length is that
     * state's pageCount, and the order of the gameplay row fixes the slot numbers that drawHud,
     * drawPanel, the intro and the settle panel draw from.
     */
    public static final String[][] resourcePaths = {
            new String[]{"/logo1.png", "/logo2.png"},//0
            new String[]{"", "", ""},//1
            new String[]{"/splash.png", "/menubar.png", "/name.png"},//2
            new String[0],//3
            new String[0],//4
            new String[0],//5
            new String[]{"/123.png", "/lose.png", "/start.png", "/win.png", "/bar.png",
                    "/arrow.png", "/num.png", "/bgbar.png", "/score_num.png", "/time_num.png", "/head.png", "/talkbar.png", "/magic.png"},
            new String[0],//7
            new String[]{"/cover.png"},
            new String[]{"/smallmap.png", "mapsign.png"},
            new String[]{"", ""},
            new String[]{"/big_map.png", "/dian.png", "/menubar.png"},
            new String[0],
    };
    /**
     * Time the current logo page began; drawLoadingScreen moves on after 2000 ms.
     */
    public static long lastTimeMillis;
    /**
     * Index of the logo page now shown in state 0.
     */
    public static int loadIndex;
    /**
     * Copy of sprites[5], taken only on the first level load, before item 10 can replace that
     * sprite with fireImgs[1].
     */
    public static Image overlayImg;
    public static boolean payMode;
    public static boolean moveLocked;
    /**
     * Only slot 1 is used: a fire image with its own palette file, loaded once in scene step 3 and
     * swapped into sprites[5] by item 10.
     */
    public static Image[] fireImgs = new Image[3];
    public static boolean soundReady;
    /**
     * Counts spawned sprites other than kinds 9 and 11; scene step 3 sets it to zero before step 4
     * counts.
     */
    public static int frameCounter;
    public static boolean itemBarOpen;
    /**
     * Highlight mode of the selected item: 0 blinking frame, 1 use animation, 2 refusal hint. Each
     * non-zero mode ends itself by counting pulseFrames down.
     */
    public static byte selectAnim;
    public static boolean musicOn = true;
    /**
     * screenSize goes to GraphicsUtil.drawPatch with every title patch; tileCoords holds 16 x,y
     * points, and patch i uses point i and point i + 1, which gives 15 patches.
     */
    public static final int[] screenSize = {120, 320};
    public static final int[] tileCoords = {0, 320, 0, 249, 0, 190, 0, 124, 0, 60, 0, 0, 30, 0, 87, 0, 153, 0, 211, 0, 240, 0,
            240, 56, 240, 123, 240, 188, 240, 246, 240, 320};
    /**
     * Three colour sets, one for each 15-tick third of drawTitleScreen's 45-tick cycle. Patches 0
     * to 7 use entries 0 to 7. Patches 8 to 14 read entry 6 - (i - 8) % 7, so patch 8 gets entry 6
     * and patch 14 gets entry 0, which mirrors the set.
     */
    public static final int[][] paletteColors = {{4334445, 5858708, 3362210, 7054285, 4357311, 4357311, 7318221, 4357311},
            {2634110, 5930653, 3636143, 6863051, 4365247, 4365247, 7324109, 4365247},
            {2639742, 5866132, 3643567, 6867138, 4373183, 4373183, 7327169, 4373183}};
    /**
     * HUD strip width: drawHud tiles 150 / 14 + 1 = 11 segments and spaces the three skill icons
     * 150 / 3 = 50 px apart.
     */
    public static int barWidth = 150;
    /**
     * Column and row of each item's icon in sprites[13], indexed by item number; both are
     * multiplied by the cell size. The HUD reads entries 0 to 2 for the skill items.
     */
    public static final int[][] cellCoords = {{1, 4}, {0, 5}, {1, 5}, {0, 4}, {0, 3}, {1, 3}, {1, 2}, {0, 2}, {1, 1}, {0, 1},
            {1, 0}, {0, 0}};
    /**
     * Levels of the three skill items, 1 to 6. Using item 0, 1 or 2 raises its entry. At 6 the
     * item is refused and the HUD draws a cap label instead of digits. Failing a round or
     * resetting progress sets all three back to 1.
     */
    public static byte[] skillLevels = {1, 1, 1};
    /**
     * Title screen progress. At 0, updateLogic shows the sound-option menu after 5 ticks and sets
     * 1. The sound answer sets 2, during which the prompt blinks until the canvas reports
     * soundsReady. It is 3 once the title menu is up.
     */
    public static byte titlePhase;
    /**
     * x,y pairs of the map's path dashes, three dashes per level; drawMap lights the first
     * bestLevel * 3 of them.
     */
    public static final int[] pathPoints = {41, 55, 44, 59, 46, 64, 53, 75, 57, 77, 62, 77, 79, 79, 85, 77, 91, 76, 104, 79,
            105, 84, 108, 88, 106, 98, 103, 102, 101, 105, 89, 114, 83, 120, 77, 122, 70, 132, 73, 136, 77, 139, 91,
            142, 95, 138, 99, 138, 110, 138, 112, 143, 116, 146, 121, 160, 125, 166, 128, 172, 127, 187, 125, 194, 124,
            200, 126, 214, 130, 218, 134, 224, 144, 239, 148, 242, 152, 245, 161, 245, 166, 240, 169, 234, 185, 219,
            192, 214, 190, 205, 195, 188, 195, 182, 200, 177, 204, 167, 202, 162, 198, 160, 189, 150, 183, 151, 178,
            152, 173, 139, 172, 134, 175, 130};
    /**
     * x,y pairs of the 20 level markers. drawMap subtracts the selected marker's point from every
     * drawn position, so that marker lands on panelOrigin.
     */
    public static final int[] pathPointsB = {40, 49, 48, 70, 68, 79, 100, 72, 110, 94, 96, 108, 69, 123, 84, 141, 103, 134, 119,
            152, 131, 180, 122, 206, 138, 231, 157, 252, 176, 229, 193, 197, 208, 173, 194, 155, 172, 148, 169, 127};
    /**
     * Width of the map's left panel ([0]) and extra height of its top band ([1]). The level list
     * column sits at panelSize[0] / 2 - 4.
     */
    public static final int[] panelSize = {90, 10};
    public static final int[] panelOrigin = {176, 130};
    /**
     * Highest unlocked level. The level list and the map allow selection only up to it, and the
     * clear path raises it to level while level is below 20.
     */
    public static int bestLevel;
    /**
     * Tutorial box open, and its page number for showMenuText.
     */
    private boolean menuOpen;
    private int menuIndex;
    /**
     * Tutorial text state: wrapped line count, y of the first line (moved up by scrollMenu), and a
     * running y used while drawing.
     */
    public static int menuItemCount;
    public static int menuScrollY;
    public static int menuDrawY;
    public static final int lineHeight = GameCanvas.fontHeight + 2;
    /**
     * Portrait column in images[7]; each portrait is 50 px wide.
     */
    public static int menuIconIndex;
    public static int textBoxCols;
    public static int textBoxRows;
    /**
     * Tutorial page opened in pay mode. Page 3 makes the left soft-key icon blink, and closing the
     * text while this holds 5 resets it to 0.
     */
    public static int pendingMenu;
    /**
     * Added into roundGain by setRoundResult and drawn on the HUD; scene step 3 clears it.
     */
    public static int comboCount;
    /**
     * roundGain is the round's change and scoreGoal = score + roundGain is the total the settle
     * count runs toward; score is the running total shown. Record 1 stores scoreGoal and
     * loadRecord reads it back into score.
     */
    public static int roundGain;
    public static int score;
    /**
     * Five scores sorted high to low, with names in matching slots. Slot 4 is the lowest and is
     * the one a new entry replaces.
     */
    public static int[] highScores;
    public static String[] playerNames;
    /**
     * 1 after a failed round, 0 after a cleared one; picks the time and penalty rows of the score
     * board.
     */
    public static int resultFlag;
    /**
     * Name being typed: six characters, each cycling through A to Z and space.
     */
    public static char[] nameChars = new char[6];
    /**
     * Score board counters. timeBonus and lifePenalty are drained 5 per frame into pendingPoints,
     * stageTotal gathers what was drained, and tempPoints holds one frame's slice. settlePhase is
     * 0 static, 1 gathering, 2 paying stageTotal into score.
     */
    public static int timeBonus;
    public static int lifePenalty;
    public static int stageTotal;
    public static int scoreGoal;
    public static int pendingPoints;
    public static int tempPoints;
    public static int settlePhase;
    /**
     * Top y of the item bar: 320 hidden, 220 fully open, moved 20 px per frame.
     */
    public static int panelY;
    /**
     * Frame countdown for the selectAnim modes: from 4 down to -6 for the use animation, from 8
     * down to 0 for the refusal hint.
     */
    public static int pulseFrames;
    /**
     * Slide phase shared by the item bar, the intro pictures and the settle banners: 0 sliding in,
     * 1 holding, 2 sliding out.
     */
    public static int slidePhase;
    /**
     * Stock of the 11 items. itemPositions holds each drawn icon's x,y; drawItemBar writes it and
     * then reads it for the highlight frame.
     */
    public static int[] itemCounts = new int[11];
    public static int[] itemPositions = new int[22];
    /**
     * Selected item, pixel width of its description, and the description's scrolling x offset,
     * which starts at 240 just off the right edge.
     */
    public static int selectedSlot;
    public static int descWidth;
    public static int descScroll;
    /**
     * Item bar frame counter; it paces the highlight blink, the buy hint and the 8-frame life of
     * the boss-level hint.
     */
    public static int animTick;
    /**
     * Offset and vertical speed of the icon that flies off when an item is used; the speed grows
     * by 4 each frame, so the path curves downward.
     */
    public static int flyOffsetY;
    public static int flySpeedY;
    public static int flyOffsetX;
    /**
     * Running index while drawItemBar draws icons, and the first item of the visible page; pages
     * move in steps of 6, one row.
     */
    public static int iconIndexStart;
    public static int pageStart;
    public static String buyHint = "按0键购买道具";
    public static int buyCount = 7;
    public static int cooldownA;
    public static int cooldownB;
    /**
     * Round outcome raised during play: 1 failure, 2 cleared. updateLogic acts on it once and sets
     * it back to 0.
     */
    public static int transitionStep = 0;
    /**
     * Seconds left on the level clock, and milliseconds gathered since the last decrement.
     * timeAccum also times the intro and banner holds.
     */
    public static int timeLeft = 0;
    public static int timeAccum = 0;
    public static boolean introRunning; //关卡开场动画
    /**
     * Stage intro step: 0 shop menu, 1 item bar, 3 tutorial text, 4 to 7 slide-in pictures, 8 end
     * of intro, and -1 while pay mode's text is open. Scene step 3 starts normal levels at 3 and
     * level 20 at 5.
     */
    public static int slideStep;
    /**
     * Settle panel shown, and its phase: 0 failure banner, 1 next-level title card, 2 success
     * banner, 3 score board. panelX is the sliding x of banners and intro pictures.
     */
    public static boolean settleOpen;
    public static int panelPhase;
    public static int panelX;
    /**
     * While set, the clock and GameData.tick stop; scene step 3 clears it.
     */
    public static boolean bonusLock;
    /**
     * Row of buttonImg drawn in the left and right soft-key corners; -1 hides that corner.
     */
    public static int leftIcon = -1;
    public static int rightIcon = -1;
    /**
     * Menus are arrays of text ids. Selecting an entry reuses its id as the action code in
     * drawMenuRows, and bit 0x80 marks an entry shown grey and unselectable. Code tells menus
     * apart by array identity, so the several {52, 53} arrays must stay separate objects; merged,
     * they would share titles, soft keys and yes/no actions.
     */
    public static final byte[] menuIds = {0, 1, 2, 3, 4, 5, 6};
    public static final byte[] mainMenuIds = {7, 78, 2, 4, 10, 6};
    /**
     * Single entry set to id 12 when sound is on and 13 when off.
     */
    public static final byte[] soundMenuIds = {12};
    public static final byte[] optionMenuIds = {52, 53};
    public static final byte[] payMenuIds = {52, 53};
    public static final byte[] exitMenuIds = {52, 53};
    public static final byte[] returnMenuIds = {52, 53};
    public static final byte[] confirmMenuIds = {52, 53};
    /**
     * One entry per level 0 to 19. The chosen row index becomes level; the ids serve only as the
     * action range 19 to 38.
     */
    public static final byte[] levelMenuIds = {19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
    public static final byte[] restartMenuIds = {52, 53};
    public static final byte[] rankMenuIds = {52, 53};
    public static final byte[] shopMenuIds = {52, 53};
    /**
     * Row spacing of menus and the score board; halfGap offsets panels so they centre on their
     * rows.
     */
    public static final int lineGap = GameCanvas.fontHeight + 2;
    public static final int halfGap = lineGap >> 1;
    /**
     * Selected menu row. actionCode is its id, stored when confirm starts the exit animation and
     * run when that animation ends.
     */
    public static int selectedIndex;
    public static byte scrollState; //0弹出动画 1菜单选择 2退出动画
    public static byte actionCode;
    /**
     * Entry count of currentMenu, and pixel width of the selected entry's text.
     */
    public static int itemTotal;
    public static int titleWidth;
    /**
     * Menu now shown, compared by identity everywhere; listTop is the y of its first row.
     */
    public static byte[] currentMenu;
    public static int listTop;
    /**
     * Per-row x, y and exit speed. Rows slide in horizontally from alternating sides and leave
     * vertically, with speed growing by 3 per frame.
     */
    public static int[] itemX = new int[20];
    public static int[] itemY = new int[20];
    public static int[] itemVel = new int[20];
    /**
     * True while a pop-up menu is up; updateInput then sends every key to handleMenuInput, and
     * render draws the menu on top.
     */
    public static boolean scrolling;
    /**
     * Rows that fit, first row drawn, panel height, the panel's current opening height (which
     * grows and shrinks by 32 per frame), and y of the panel's centre line.
     */
    public static int visibleCount;
    public static int firstVisible;
    public static int panelHeight;
    public static int panelAnim;
    public static int panelBottom;
    /**
     * x where the pointing hand settles beside the selected title, and its current x.
     */
    public static int scrollTarget;
    public static int scrollPos;
    /**
     * Frame counter for menu and map blinks, and the x of two white dots that run along the
     * panel's top and bottom borders in opposite directions.
     */
    public int blinkTick;
    public int shineX;
    public int shineY;
    /**
     * Sideways nudge of the selected row: -10 on the title menu, 8 on the level list, 0 elsewhere.
     */
    public static int iconOffset;
    /**
     * Whether record 1 holds saved progress; refreshed on every menu frame and used to grey title
     * entry 1.
     */
    public static boolean canPlay;
    /**
     * Alternates between 0 and 1 each frame to shake the hand by one pixel.
     */
    public static int handWobble;
    /**
     * One queued sound: bit 2 of pendingFlags marks it, and pendingArg1 and pendingArg2 are passed
     * to SoundManager.playSound.
     */
    private static int pendingFlags;
    private static int pendingArg1;
    private static int pendingArg2;
    public static boolean soundEnabled = true;
    /**
     * Handles of six sounds loaded by name; -1 means not loaded.
     */
    public static int[] soundIds;
    public static int[] smokeType = new int[6];    //烟雾的类型
    public static int[] smokeX = new int[6];    //烟雾的X坐标
    public static int[] smokeY = new int[6];    //烟雾的Y坐标
    public static int[] smokeW = new int[6];    //烟雾的W坐标
    public static int[] smokeH = new int[6];    //烟雾的H坐标
    public static boolean smokeActive; //烟雾的开关
    /**
     * smokeTick counts from 0 to 100 and wraps; smokeFrame is the sprite row that initSmoke chose.
     */
    public static int smokeTick;
    public static int smokeFrame;
    private static final String[] smsSuffixes = {"YOUR_APP_ID", "YOUR_APP_ID"};
    private static final String[] smsNumbers = {"106000000", "106000000"};
    private static int sendAttempts = 0;
    public static final String emptyText = null;
    public static boolean sendingFlag = false;
    public static String tempText = "";
    /**
     * True while a text message is being sent; render then shows drawLoading instead of the
     * dialog.
     */
    public static boolean sendPending = false;
    /**
     * drawLoading shows this with its last three characters cycling in.
     */
    public static String sendingText = "发送中，请稍侯...";
    /**
     * Frame counter for drawLoading's character cycle.
     */
    public static int loadingTick;
    public static int sendRound;
    /**
     * Outcome of the last send attempt.
     */
    public static boolean sendSuccess;
    /**
     * First dialog line shown; the dialog holds 13 lines.
     */
    public static int menuScroll = 0;
    /**
     * Purchase dialog shown, and its stage: 15 asking, 16 sending on the worker thread, 17 showing
     * the result.
     */
    public static boolean dialogOpen;
    public static byte dialogType;
    /**
     * Paid message parts from the configuration: [0] text before the fixed suffix, [1] text after
     * it, [2] destination. freeSmsInfo has the same layout for the free message.
     */
    public static String[] smsInfo = new String[3];
    public static String[] freeSmsInfo = new String[3];
    /**
     * Price tier found in the configuration, tried as 2 and then 1; it also appears as the price
     * in the dialog text.
     */
    public static int feeUnit = 1;
    /**
     * Set by pickSmsIndex when every paid destination starts with 'X'; each purchase then sends a
     * free message first and a paid one second.
     */
    public static boolean freeMode = false;
    /**
     * Messages sent so far for this purchase, and messages needed: 1, or 2 in free mode.
     */
    public static int sendIndex = 0;
    public static int sendCount;
    /**
     * Per-destination description inserted into the dialog text.
     */
    public static String serviceNote;
    /**
     * Kind of purchase: 0 revive, 1 one more of every item, 2 more time after the clock ran out, 3
     * unlock a level. FEE_STRING[type + 2] describes it.
     */
    public static byte purchaseType;
    public static boolean feeFlag = false;
    /**
     * Index 0 is success and 1 is failure; the descriptions follow, reached by getFeeText as
     * purchaseType + 2, and level unlocks use 5 to 8 depending on purchaseLevel.
     */
    private static final String FEE_STRING[] = new String[]{
            "恭喜，购买成功。",
            "对不起，购买失败，请重试。",
            "原地复活，并且生命数+2。",
            "各种道具数量全部+1。",
            "原地继续游戏并重新计时。",
            "每四关仅收费1次。",
            "每四关仅收费1次。",
            "每四关仅收费1次。",
            "剩余所有关卡收费1次。",
    };
    /**
     * Wrapped dialog text, at most about 210 px per line.
     */
    public static String[] dialogLines;
    public static boolean sendOk;
    /**
     * Next level that needs an unlock purchase. It starts at 3, and each unlock adds 4 while it is
     * below 15 and 8 after that: 3, 7, 11, 15, then 23, which no level index reaches.
     */
    public static byte purchaseLevel;
    /**
     * Worker that sends the message; created when the player accepts the dialog.
     */
    public Runnable smsTask = null;
    /**
     * Brightness for nextColor, kept within 20 to 255.
     */
    private static int bgTick;

    /**
     * Order matters here. The record store is created before any load, highScores and playerNames
     * exist before loadRecord(3) fills them, and the fee store is created before loadFeeRecord. An
     * exception while loading images skips the rest of that block and leaves those images null.
     * enterState(0) then starts the logo pages.
     */
    public BomberGame(GameCanvas canvas) {
        BomberGame.canvas = canvas;
        initRecordStore();
        loadSoundIds();

        try {
            buttonImg = GameCanvas.loadImage("/button.png");
            buttonBarImg = GameCanvas.loadImage("/buttonbar.png");
            handImg = GameCanvas.loadImage("/hand.png");
            arrowImg = GameCanvas.loadImage("/arrow.png");
            loadBarImg = GameCanvas.loadImage("/loadbar.png");
            loadImg = GameCanvas.loadImage("/load.png");
            bgImg = GameCanvas.loadImage("/bg.png");
        } catch (Exception ignored) {
        }

        // Five slots; names default to PLAYER and scores to 0 until record 3 overwrites them.
        highScores = new int[5];

        playerNames = new String[5];

        for (int i = 0; i < 5; i++) {
            playerNames[i] = "PLAYER";
        }
        // Record 1 is progress and record 3 the high-score table; an empty record leaves the
        // defaults.
        loadRecord(1);
        loadRecord(3);
        initFeeRecord();
        loadFeeRecord();
        enterState(0);
        loadSmsConfig();
    }

    /**
     * Run by setState when gameplay begins. Normal levels get a 300-second clock; boss levels
     * (level % 5 == 4) and level 20 get 0 and are never counted down by updateLogic. It queues
     * either the boss track or the start sound for flushPending to play.
     */
    private static void prepareLevel() {
        //关卡时间
        if (level % 5 != 4 && level != 20) {
            timeLeft = 300;
        } else {
            timeLeft = 0;
        }

        SoundManager.setSoundOn(soundEnabled);
        if (level % 5 == 4) {
            // Boss 关卡音乐
            setPendingAction(1, -1);
        } else {
            setPendingAction(0, 1);
        }
        moveLocked = false;
        if (!musicOn) {
            soundReady = false;
            return;
        }
        soundReady = true;
    }

    /**
     * Builds the level one step per call so that the loading bar advances between steps.
     * loadNextImage passes frameStep = loadedCount - pageCount, which is 0 to 4 for gameplay's
     * five extra steps. Steps 0 to 2 hand the level to the canvas, with a GC and a 300 ms sleep in
     * step 1; step 3 resets round state and step 4 spawns sprites. Any exception is logged and
     * loading goes on.
     */
    public void loadSceneResource(int currentState, int frameStep) {
        try {
            switch (frameStep) {
                case 0:
                    canvas.resetView();
                    canvas.setStage(currentState);
                    break;
                case 1:
                    canvas.showStage(currentState);
                    gcAndSleep(300);
                    break;
                case 2:
                    canvas.showPage(currentState);
                    break;
                case 3:
                    canvas.beginStage(currentState);
                    bonusLock = false;
                    resultFlag = 0;
                    itemBarOpen = false;
                    frameCounter = 0;
                    transitionStep = 0;
                    introRunning = true;
                    // Level 20 skips the tutorial and starts the intro at picture step 5.
                    if (level != 20) {
                        slideStep = 3;
                    } else {
                        slideStep = 5;
                    }
                    settleOpen = false;
                    menuOpen = false;
                    comboCount = 0;
                    GameData.coinPoints = 0;
                    GameData.enemyPoints = 0;
                    // introRunning was set just above, so the intro slide is always reset here.
                    if (introRunning) {
                        slidePhase = 0;
                        panelX = 240;
                    }
                    if (overlayImg == null) {
                        overlayImg = GameCanvas.sprites[5];
                    }
                    if (fireImgs[1] == null) {
                        fireImgs[1] = GameCanvas.loadImage("/fire.png", "/fire.plt");
                    }
                    break;
                case 4://地图上的精灵和障碍物
                    // Level 20 spawns nothing here.
                    if (level == 20) {
                        break;
                    }
                    if (TileMap.levelOffsets == null) {
                        GameData.loadLevel(stageNo - 1);
                    }
                    // levelLayout from levelOffsets[level] holds the group count first, then a
                    // kind and a count for each group. [2, 5, 3, 7, 1], for example, spawns three
                    // kind-5 sprites and one kind-7 sprite.
                    for (int i = 0; i < TileMap.levelLayout[TileMap.levelOffsets[level]]; i++) {
                        // Group i keeps its count at offset 2 * (i + 1) and its kind one place
                        // before it.
                        for (int j = 0; j < TileMap.levelLayout[TileMap.levelOffsets[level] + 2 * (i + 1)]; j++) {
                            int cell = TileMap.pickSpawnCell();
                            // The kind is written to spriteKinds[2] before newSprite is called for
                            // this sprite.
                            GameCanvas.spriteKinds[2] = TileMap.levelLayout[TileMap.levelOffsets[level] + 2 * (i + 1) - 1];
                            // Kind 11 and kinds 14 and up are created with variant 0; other kinds
                            // get randomInt(0, 3).
                            GameCanvas.sprite = GameCanvas.newSprite(GameCanvas.spriteKinds[2] == 11 || GameCanvas.spriteKinds[2] >= 14 ? 0 : GameCanvas.randomInt(0, 3), false, 0, 0);

                            if (GameCanvas.spriteKinds[2] != 11 && GameCanvas.spriteKinds[2] != 9) {
                                frameCounter++;
                            }

                            // A sprite spawned on a type-5 cell starts in state 2.
                            if (TileMap.getCellType(cell) == 5) {
                                GameCanvas.sprite.state = 2;
                            }

                            // Kinds above 13 ignore the picked cell and stand at column 9 of row
                            // 4: x at the cell centre, y at the bottom edge of row 4. With 16-px
                            // cells, x is 9 * 16 + 8 = 152.
                            if (GameCanvas.spriteKinds[2] > 13) {
                                GameCanvas.sprite.posX = (9 * TileMap.cellWidth) + (TileMap.cellWidth >> 1);
                                GameCanvas.sprite.posY = (4 * TileMap.cellHeight) + TileMap.cellHeight;
                            } else {
                                // Other sprites centre on their cell horizontally and stand 2 px
                                // above its bottom edge. With gridWidth 15 and 16-px cells, cell
                                // 37 is column 7, row 2, which gives x = 120 and y = 46.
                                GameCanvas.sprite.posX = ((cell % TileMap.gridWidth) * TileMap.cellWidth) + (TileMap.cellWidth >> 1);
                                GameCanvas.sprite.posY = ((cell / TileMap.gridWidth) * TileMap.cellHeight) + TileMap.cellHeight - 2;
                            }
                        }
                    }

                    //非Boss关卡额外创建的精灵
                    if (level % 5 != 4) {
                        // On non-boss levels every marker cell gets a sprite. The first is kind 12
                        // with variant 1, the second kind 13 with variant 2, and the rest kind 13
                        // with a GameData.randomItem variant. Each stands at the top edge of its
                        // cell.
                        for (int i = 0; i < TileMap.markerCells.length; i++) {
                            if (i == 0) {
                                GameCanvas.spriteKinds[2] = 12;
                                GameCanvas.sprite = GameCanvas.newSprite(1, false, 0, 0);
                            } else {
                                GameCanvas.spriteKinds[2] = 13;
                                if (i == 1) {
                                    GameCanvas.sprite = GameCanvas.newSprite(2, false, 0, 0);
                                } else {
                                    GameCanvas.sprite = GameCanvas.newSprite(GameData.randomItem(), false, 0, 0);
                                }
                            }

                            GameCanvas.sprite.posX = ((TileMap.markerCells[i] % TileMap.gridWidth) * TileMap.cellWidth) + (TileMap.cellWidth >> 1);
                            GameCanvas.sprite.posY = (TileMap.markerCells[i] / TileMap.gridWidth) * TileMap.cellHeight;
                        }
                    }

                    // Levels 10 to 14 add ten kind-6 sprites on cells taken from pickMarkerCell.
                    if (level >= 10 && level <= 14) {
                        for (int i = 0; i < 10; i++) {
                            int cell = TileMap.pickMarkerCell();
                            GameCanvas.spriteKinds[2] = 6;
                            GameCanvas.sprite = GameCanvas.newSprite(0, false, 0, 0);
                            GameCanvas.sprite.posX = (cell % TileMap.gridWidth) * TileMap.cellWidth + (TileMap.cellWidth >> 1);
                            GameCanvas.sprite.posY = (cell / TileMap.gridWidth) * TileMap.cellHeight;
                        }
                    }

                    // Levels 15 to 18 keep the checkpoint that collectTypeSixCells returns.
                    if (level >= 15 && level <= 18) {
                        GameData.checkpoint = TileMap.collectTypeSixCells();
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            GameCanvas.logError("GamePlay loadSceneResource error!  frame: " + frameStep);
            e.printStackTrace();
        }
    }

    /**
     * Opens the in-game menu from outside key handling, only during gameplay and only when the
     * game is not already paused.
     */
    public static void resumeMenu() {
        if (gameState == 6 && !GameCanvas.paused) {
            pauseGame();
            switchMenu(mainMenuIds);
        }
    }

    /**
     * Closes the menu and returns to play with the gameplay soft keys, rows 3 and 2.
     */
    private void resumePlay() {
        scrolling = false;
        resumeGame();
        leftIcon = 3;
        rightIcon = 2;
    }

    /**
     * Starts the item bar below the screen (panelY 320) for drawItemBar to slide up, on the first
     * page with item 0 selected.
     */
    private void openItemBar() {
        leftIcon = 1;
        rightIcon = 4;
        itemBarOpen = true;
        slidePhase = 0;
        panelY = 320;
        selectedSlot = 0;
        pageStart = 0;
        descScroll = 240;
        selectAnim = 0;
        animTick = 0;
    }

    /**
     * Per-frame key handling. An open purchase dialog takes every key, then an active menu, then
     * the current gameState. In gameplay most branches return after their key, so one press drives
     * one action.
     */
    public void updateInput() {
        if (dialogOpen) {
            switch (dialogType) {
                case 15:
                    if (GameCanvas.isKeyPressed(32)) {
                        // 在新线程中发送短信
                        smsTask = new Runnable() {
                            {
                                // The instance initializer starts a thread on this Runnable as
                                // soon as it is built; after a 30 ms pause the thread runs
                                // onSmsResult, which blocks while sending.
                                new Thread(this).start();
                            }

                            public void run() {
                                try {
                                    Thread.sleep(30L);
                                } catch (InterruptedException e) {
                                    System.out.println("send msg error!!!");
                                }
                                onSmsResult();
                            }
                        };
                        // Stage 16 has no key handling, so more presses cannot start a second send
                        // while this one runs.
                        dialogType = 16;
                    } else if (GameCanvas.isKeyPressed(64)) {
                        // Declining. Item purchases (1) close the dialog. Unlocks (3) restore the
                        // state saved by buildFeeDialog, and from gameplay return to the title.
                        // Revive (0) and time (2) continue the round: 0 sets player.revived, 2
                        // refills 300 seconds at the cost of a life with the smoke effect. If
                        // lives reach 0, the failure path is triggered.
                        if (purchaseType != 0 && purchaseType != 2) {
                            if (purchaseType == 1) {
                                dialogOpen = false;
                            } else if (purchaseType == 3) {
                                gameState = (byte) prevState;
                                if (gameState == 6) {
                                    dialogOpen = false;
                                    clearIcons();
                                    resumeGame();
                                    enterState(2);
                                    titlePhase = 3;
                                } else {
                                    dialogOpen = false;
                                    resumeGame();
                                }
                            }
                        } else {
                            dialogOpen = false;
                            resumeGame();
                            if (purchaseType == 0) {
                                GameData.player.revived = true;
                            } else if (purchaseType == 2) {
                                timeLeft = 300;
                                GameData.lives--;
                                GameData.player.showOverlay = true;
                                GameData.player.timer = 951;
                                initSmoke(1, GameData.player.posX, GameData.player.posY);
                            }
                            if (GameData.lives == 0) {
                                transitionStep = 1;
                            }
                        }
                    } else if (GameCanvas.isKeyPressed(4)) {
                        // Keys 4 and 8 scroll by one line and stop when the text's last line is
                        // the last of the 13 shown.
                        if (menuScroll > 0) {
                            menuScroll--;
                        }
                    } else if (GameCanvas.isKeyPressed(8) && menuScroll < dialogLines.length - 13) {
                        menuScroll++;
                    }
                    GameCanvas.flush();
                    break;
                // Result screen, closed by key 32. After a success, a revive shows smoke and
                // resumes, time refills 300 seconds, and an unlock restores the saved state and
                // loads the level. Item purchases need nothing more here, because onSmsResult
                // already added them. After a failure the same steps as declining run.
                case 17:
                    if (GameCanvas.isKeyPressed(32)) {
                        dialogOpen = false;
                        if (sendSuccess) {
                            if (purchaseType == 0) {
                                GameData.player.showOverlay = true;
                                GameData.player.timer = 951;
                                initSmoke(1, GameData.player.posX, GameData.player.posY);
                                resumeGame();
                                break;
                            }
                            if (purchaseType == 2) {
                                timeLeft = 300;
                                resumeGame();
                                break;
                            }
                            // Only type 3 goes past this check.
                            if (purchaseType == 1 || purchaseType != 3) {
                                break;
                            }
                            // When prevState was 6, enterState(6) keeps the images and reruns only
                            // the level steps.
                            gameState = (byte) prevState;
                            enterState(6);
                            resumeGame();
                            break;
                        }
                        if (purchaseType != 0 && purchaseType != 2) {
                            if (purchaseType == 3) {
                                gameState = (byte) prevState;
                                if (gameState == 6) {
                                    dialogOpen = false;
                                    clearIcons();
                                    resumeGame();
                                    enterState(2);
                                    titlePhase = 3;
                                    break;
                                }
                                dialogOpen = false;
                                resumeGame();
                            }
                            break;
                        }
                        dialogOpen = false;
                        resumeGame();
                        if (purchaseType == 0) {
                            GameData.player.revived = true;
                        } else if (purchaseType == 2) {
                            timeLeft = 300;
                            GameData.lives--;
                            GameData.player.showOverlay = true;
                            GameData.player.timer = 951;
                            initSmoke(1, GameData.player.posX, GameData.player.posY);
                        }
                        if (GameData.lives == 0) {
                            transitionStep = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (scrolling) {
            handleMenuInput();
            return;
        }
        // Leaves the blinking prompt for the title menu once the canvas reports sounds ready,
        // whatever key is down.
        if (titlePhase == 2 && GameCanvas.soundsReady()) {
            switchMenu(menuIds);
            titlePhase = 3;
        }
        switch (gameState) {
            case 3:
                if (GameCanvas.isKeyDown(4)) {
                    HelpScreen.scrollUp();
                } else if (GameCanvas.isKeyDown(8)) {
                    HelpScreen.scrollDown();
                }
                if (GameCanvas.isKeyPressed(32)) {
                    HelpScreen.nextPage();
                }
                if (GameCanvas.isKeyPressed(64)) {
                    HelpScreen.reloadMenu();
                }
                break;
            case 4:
                if (GameCanvas.isKeyPressed(64)) {
                    HelpScreen.reloadMenu();
                }
                break;
            // Gameplay keys: 64 back, 1 and 2 step the selected item back and forward, 4 and 8
            // move a row in the item grid, 32 opens the bar or advances a panel, 16 pages the
            // tutorial, 128 buys.
            case 6:
                if (GameCanvas.isKeyPressed(64)) {
                    // Escape opens the in-game menu only when no item bar, intro, result panel or
                    // tutorial text is showing, and not when player.type is 14.
                    if (!itemBarOpen && !introRunning && !settleOpen && !menuOpen && GameData.player.type != 14) {
                        switchMenu(mainMenuIds);
                    } else if (itemBarOpen) {
                        // During the intro, closing the bar only starts its slide-out, and
                        // drawItemBar resumes the intro at step 4 when the bar reaches 320.
                        // Outside the intro, play resumes at once while the bar slides away.
                        if (introRunning) {
                            slidePhase = 2;
                            panelX = 240;
                        } else {
                            slidePhase = 2;
                            leftIcon = 3;
                            rightIcon = 2;
                            resumeGame();
                        }
                    }
                    return;
                }

                if (GameCanvas.isKeyPressed(2)) {
                    // Forward wraps from the last item to 0 and rewinds the page; the page moves
                    // down a row (6) when the selection passes the 12 slots shown.
                    if (itemBarOpen && slidePhase == 1) {
                        if (selectedSlot == itemCounts.length - 1) {
                            pageStart = 0;
                        }
                        selectedSlot = (selectedSlot == itemCounts.length - 1) ? 0 : selectedSlot + 1;
                        if (selectedSlot >= pageStart + 12) {
                            pageStart += 6;
                        }
                        descScroll = 240;
                        selectAnim = 0;
                    }
                    return;
                }
                if (GameCanvas.isKeyPressed(1)) {
                    // Backward wraps from item 0 to item 10; the page moves up a row when the
                    // selection goes above it.
                    if (itemBarOpen && slidePhase == 1) {
                        if (selectedSlot == 0) {
                            pageStart = 0;
                        }
                        selectedSlot = (selectedSlot == 0) ? itemCounts.length - 1 : selectedSlot - 1;
                        if (selectedSlot < pageStart) {
                            pageStart -= 6;
                        }
                        descScroll = 240;
                        selectAnim = 0;
                    }
                    return;
                }
                if (GameCanvas.isKeyPressed(4)) {
                    if (itemBarOpen && slidePhase == 1 && selectedSlot >= 6) {
                        selectedSlot -= 6;
                        if (selectedSlot < pageStart) {
                            pageStart -= 6;
                        }
                        descScroll = 240;
                        selectAnim = 0;
                    }
                    return;
                }
                if (GameCanvas.isKeyPressed(8) && itemBarOpen) {
                    // Moving down a row clamps to item 10, so slot 5 lands on 10 rather than 11.
                    if (slidePhase == 1 && selectedSlot < 6) {
                        selectedSlot += 6;
                        if (selectedSlot > 10) {
                            selectedSlot = 10;
                        }
                        if (selectedSlot >= pageStart + 12) {
                            pageStart += 6;
                        }
                        descScroll = 240;
                        selectAnim = 0;
                    }
                    return;
                }

                // Item use is reached only when the item bar is fully open (slidePhase 1) and key
                // 16 or 32 is pressed. Every other case is handled inside this block.
                if (!GameCanvas.isKeyPressed(16) && !GameCanvas.isKeyPressed(32) || !itemBarOpen || slidePhase != 1) {
                    // Key 32 outside the open bar. During play it opens the bar; boss levels
                    // instead show hint text 93, which ends after 8 frames. On the title card it
                    // resumes and loads the next level, or asks for the unlock purchase when level
                    // equals purchaseLevel. On the score board the first press starts counting;
                    // once score reaches scoreGoal it ends the game, opens the ending, or moves to
                    // the title card.
                    if (GameCanvas.isKeyPressed(32)) {
                        if (!itemBarOpen && !introRunning && !settleOpen && !menuOpen && GameData.player.type != 14) {
                            if (level % 5 != 4) {
                                pauseGame();
                                openItemBar();
                            } else {
                                itemBarOpen = true;
                                animTick = 0;
                            }
                        } else if (settleOpen && panelPhase == 1) {
                            // Level 20 has no next level, so the title card does nothing there.
                            if (level < 20) {
                                leftIcon = 3;
                                rightIcon = 2;
                                resumeGame();
                                settleOpen = false;
                                if (level == purchaseLevel) {
                                    showFeeDialog(3);
                                } else {
                                    enterState(6);
                                }
                            }
                        } else if (settleOpen && panelPhase == 3 && settlePhase == 0) {
                            // Seeds the count: a failed round gets no time bonus and a 50-point
                            // penalty, while a cleared round gets timeLeft as its bonus.
                            settlePhase++;
                            timeBonus = resultFlag == 1 ? 0 : timeLeft;
                            lifePenalty = resultFlag == 1 ? -50 : 0;
                            stageTotal = 0;
                            pendingPoints = 0;
                            tempPoints = 0;
                        } else if (settleOpen && panelPhase == 3 && scoreGoal == score) {
                            // With no lives left the run ends through settleScore; clearing level
                            // 20 (resultFlag 0) opens HelpScreen's state 12.
                            if (GameData.lives <= 0) {
                                settleScore();
                            } else if (level == 20 && resultFlag == 0) {
                                resumeGame();
                                HelpScreen.openScreen(gameState, 12);
                                clearIcons();
                                leftIcon = 0;
                            } else {
                                panelPhase = 1;
                            }
                        }
                        return;
                    }
                    // Key 16 pages the tutorial: it scrolls the box until the last line shows,
                    // then moves to the next page or closes. Levels 4, 9, 14 and 19 have 4, 3, 2
                    // and 4 pages and end by opening the shop (step 0). Level 0 has one page and
                    // goes to the pictures (step 4). Level 20 reads page 5, then 6, then 0, then
                    // closes and resumes play.
                    if (GameCanvas.isKeyPressed(16) && menuOpen) {
                        if (!canScrollDown()) {
                            switch (level) {
                                case 0:
                                    startSlideIn(4);
                                    break;
                                case 4:
                                    if (menuIndex < 3) {
                                        showMenuText(++menuIndex);
                                        break;
                                    }
                                    startSlideIn(0);
                                    break;
                                case 9:
                                    if (menuIndex < 2) {
                                        showMenuText(++menuIndex);
                                        break;
                                    }
                                    startSlideIn(0);
                                    break;
                                case 14:
                                    if (menuIndex < 1) {
                                        showMenuText(++menuIndex);
                                        break;
                                    }
                                    startSlideIn(0);
                                    break;
                                case 19:
                                    if (menuIndex < 3) {
                                        showMenuText(++menuIndex);
                                        break;
                                    }
                                    startSlideIn(0);
                                    break;
                                case 20:
                                    if (menuIndex == 5) {
                                        showMenuText(++menuIndex);
                                        break;
                                    }
                                    if (menuIndex == 6) {
                                        showMenuText(0);
                                        break;
                                    }
                                    menuOpen = false;
                                    resumeGame();
                                    introRunning = false;
                                    if (pendingMenu == 5) {
                                        pendingMenu = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            scrollMenu();
                        }
                        return;
                    }
                    //道具栏打开时按#键购买道具
                    if (GameCanvas.isKeyPressed(128) && itemBarOpen && panelY == 220) {
                        showFeeDialog(1);
                    }

                    // The world advances only while no overlay is open and the player exists and
                    // is not type 14.
                    if (!itemBarOpen && !introRunning && !settleOpen && !menuOpen && !bonusLock && GameData.player != null && GameData.player.type != 14) {
                        GameData.tick();
                    }
                    break;
                }

                //使用道具
                if (itemCounts[selectedSlot] > 0) {
                    // A refused item costs nothing and shows its hint for 8 frames. An accepted
                    // one starts the fly-off animation, applies its effect and uses one unit. With
                    // none left, the purchase dialog for items opens instead.
                    if (!isItemAvailable(selectedSlot)) {
                        //不可用
                        selectAnim = 2;
                        pulseFrames = 8;
                        return;
                    }
                    selectAnim = 1;
                    pulseFrames = 4;
                    flyOffsetY = 0;
                    flySpeedY = 12;
                    flyOffsetX = 8;
                    switch (selectedSlot) {
                        case 0:
                            if (skillLevels[0] < 6) {
                                skillLevels[0]++;
                            }
                            break;
                        case 1:
                            if (skillLevels[1] < 6) {
                                skillLevels[1]++;
                            }
                            break;
                        case 2:
                            if (skillLevels[2] < 6) {
                                skillLevels[2]++;
                            }
                            break;
                        // Items 3 and 9 exclude each other: turning on one pass mode turns off the
                        // other.
                        case 3:
                            GameData.passSoftBlocks = false;
                            GameData.passBombs = true;
                            break;
                        case 4:
                            GameData.fireProof = true;
                            break;
                        case 5:
                            GameData.player.showOverlay = true;
                            // Items 5 and 6 restart a timer at 0, and isItemAvailable never
                            // refuses them.
                            GameData.player.timer = 0;
                            break;
                        case 6:
                            GameData.enemiesFrozen = true;
                            GameData.freezeClock.timer = 0;
                            break;
                        case 7:
                            GameData.player.hasShield = true;
                            break;
                        case 8:
                            // Adds 60 seconds; refused on boss levels, which have no clock.
                            timeLeft += 60;
                            break;
                        case 9:
                            GameData.passSoftBlocks = true;
                            GameData.passBombs = false;
                            break;
                        case 10:
                            GameData.firePassesBlocks = true;
                            // Swaps the fire sprite sheet for the one loaded in scene step 3.
                            GameCanvas.sprites[5] = fireImgs[1];
                            break;
                        default:
                            break;
                    }
                    itemCounts[selectedSlot]--;
                } else {
                    showFeeDialog(1);
                }
                return;
            case 7://输入名字
                // Screen 1 is the finished table; back returns to the title and drops HelpScreen's
                // menu bar.
                if (HelpScreen.screen == 1) {
                    if (GameCanvas.isKeyPressed(64)) {
                        resumeGame();
                        clearIcons();
                        enterState(2);
                        titlePhase = 3;
                        HelpScreen.menuBar = null;
                    }
                    break;
                }
                if (HelpScreen.screen == 0) {
                    if (GameCanvas.isKeyPressed(4)) {
                        // Letters cycle through A to Z and space. Down from A gives space and down
                        // from space gives Z; up mirrors this, so Z gives space and space gives A.
                        // The cursor wraps over six places.
                        nameChars[HelpScreen.cursor] = (nameChars[HelpScreen.cursor] > 'A') ? (char) (nameChars[HelpScreen.cursor] - 1) : (nameChars[HelpScreen.cursor] == ' ' ? 'Z' : ' ');
                    } else if (GameCanvas.isKeyPressed(8)) {
                        nameChars[HelpScreen.cursor] = (nameChars[HelpScreen.cursor] < 'Z' && nameChars[HelpScreen.cursor] != ' ') ? (char) (nameChars[HelpScreen.cursor] + 1) : (nameChars[HelpScreen.cursor] == ' ' ? 'A' : ' ');
                    } else if (GameCanvas.isKeyPressed(1)) {
                        HelpScreen.cursor = HelpScreen.cursor > 0 ? HelpScreen.cursor - 1 : 5;
                    } else if (GameCanvas.isKeyPressed(2)) {
                        HelpScreen.cursor = HelpScreen.cursor < 5 ? HelpScreen.cursor + 1 : 0;
                    }
                    if (!GameCanvas.isKeyPressed(32) && !GameCanvas.isKeyPressed(16)) {
                        break;
                    }
                    // Confirming writes the name into slot 4, whose score settleScore already set,
                    // then sorts. sortByKey moves HelpScreen.selected with the entry so the new
                    // row stays marked, and the sorted table is saved as record 3.
                    playerNames[4] = String.valueOf(nameChars);
                    HelpScreen.selected = 4;
                    sortByKey(0, 4, highScores);
                    HelpScreen.screen = 1;
                    HelpScreen.openScreen(gameState, 7);
                    clearIcons();
                    rightIcon = 4;
                    saveRecord(3);
                }
                break;
            case 10:
                // Confirm leaves the text for the pay menu; render also opens that menu once the
                // text has scrolled above y 26.
                if (GameCanvas.isKeyPressed(32)) {
                    switchMenu(payMenuIds);
                }
                break;
            case 12:
                if (GameCanvas.isKeyPressed(32)) {
                    settleScore();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the tutorial and restarts the intro slide from step: 4 for the pictures, 0 for the
     * shop menu.
     */
    private void startSlideIn(int step) {
        menuOpen = false;
        slideStep = step;
        slidePhase = 0;
        panelX = 240;
    }

    /**
     * False when the effect is already on or maxed: a skill at 6, an active pass mode or shield,
     * fire-proof or fire-through already set, or extra time on a boss level. Items 5 and 6 are
     * never refused.
     */
    private boolean isItemAvailable(int item) {
        switch (item) {
            case 0:
            case 1:
            case 2:
                if (skillLevels[item] == 6) {
                    return false;
                }
                break;
            case 3:
                if (GameData.passBombs) {
                    return false;
                }
                break;
            case 4:
                if (GameData.fireProof) {
                    return false;
                }
                break;
            case 7:
                if (GameData.player.hasShield) {
                    return false;
                }
                break;
            case 8:
                if (level % 5 == 4) {
                    return false;
                }
                break;
            case 9:
                if (GameData.passSoftBlocks) {
                    return false;
                }
                break;
            case 10:
                if (GameData.firePassesBlocks) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Default name shown on entry.
     */
    private void resetNameChars() {
        nameChars[0] = 'P';
        nameChars[1] = 'L';
        nameChars[2] = 'A';
        nameChars[3] = 'Y';
        nameChars[4] = 'E';
        nameChars[5] = 'R';
    }

    /**
     * Ends a run. A score above the lowest table entry takes slot 4 and opens name entry;
     * otherwise the game returns to the title. Either way skills, lives (2), items and score are
     * reset and record 1 is saved; bestLevel stays.
     */
    private void settleScore() {
        if (score > highScores[4]) {
            // 进入高分输入名字界面
            highScores[4] = score;
            resetNameChars();
            HelpScreen.screen = 0;
            HelpScreen.cursor = 0;
            HelpScreen.frame = 0;
            HelpScreen.openScreen(gameState, 7);
            clearIcons();
            leftIcon = 0;
        } else {
            resumeGame();
            clearIcons();
            enterState(2);
            titlePhase = 3;
        }

        //背包数据初始化
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 1;
        }
        GameData.lives = 2;
        for (int i = 0; i < 11; i++) {
            itemCounts[i] = 0;
        }
        // scoreGoal is zeroed too because record 1 stores scoreGoal as the score.
        score = scoreGoal = 0;
        saveRecord(1);
    }

    /**
     * Switches state without loading: resets frameTick and loadedCount, then sets up the title
     * menus or a level's clock and soft keys.
     */
    public static void setState(int state) {
        gameState = (byte) state;
        frameTick = 0;
        loadedCount = 0;
        switch (state) {
            case 0:
                lastTimeMillis = System.currentTimeMillis();
                break;
            case 2:
                // Re-entering the title picks the menu for its phase: the sound-option menu in
                // phase 1, the title menu in phase 3.
                if (titlePhase == 1) {
                    switchMenu(optionMenuIds);
                    break;
                }
                if (titlePhase == 3) {
                    switchMenu(menuIds);
                }
                break;
            case 6:
                prepareLevel();
                clearIcons();
                rightIcon = 2;
                leftIcon = 3;
                break;
            default:
                break;
        }
        GameCanvas.flush();
    }

    /**
     * Every screen change goes through loading state 1. prevState is saved before getPageCount,
     * which reads it to skip reloading an unchanged state, and onStateChange then frees the old
     * state's images. Entering gameplay again from gameplay keeps the images and sets loadedCount
     * past them, so only the five level steps run.
     */
    public void enterState(int toState) {
        prevState = gameState;
        nextState = toState;
        pageCount = getPageCount(toState);
        setState(1);
        if (prevState != toState) {
            onStateChange(prevState);
        } else if (toState == 6) {
            canvas.resetView();
            loadedCount = resourcePaths[6].length;
        }
        clearIcons();
    }

    /**
     * Image count for state; also sets loadTotal to that count plus extraLoad (5 for gameplay, so
     * 13 + 5 = 18). It returns 0 for a state outside the table, or for one equal to prevState
     * other than 6, and loadTotal keeps its earlier value in those cases.
     */
    private static int getPageCount(int state) {
        if (state < 0 || state >= resourcePaths.length) {
            return 0;
        }
        if (state == prevState && state != 6) {
            return 0;
        }
        int base = resourcePaths[state].length;
        extraLoad = 0;
        if (state == 6) {
            extraLoad = 5;//游戏场景额外的加载步骤
        }
        loadTotal = base + extraLoad;
        return base;
    }

    /**
     * Loading screen: a 22-piece bar frame from x 32 to 208, a label in four pieces, nine empty
     * slots, and then filled slots by progress.
     */
    private void drawLoadBar() {
        if (loadTotal <= 0) {
            return;
        }
        graphics.setColor(0x0076A3);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(bgImg, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);

        int barCount = 22;

        for (int i = 0; i < barCount; i++) {
            if (i == 0) {
                GraphicsUtil.drawRegion(32 + i * 8, 144, 8, 32, 0, 0, loadBarImg, graphics);
            } else if (i == barCount - 1) {
                GraphicsUtil.drawRegionFlip(32 + i * 8, 144, 8, 32, 0, 0, loadBarImg, graphics, 1);
            } else {
                GraphicsUtil.drawRegion(32 + i * 8, 144, 8, 32, 8, 0, loadBarImg, graphics);
            }
        }

        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                GraphicsUtil.drawRegion(64, 148 + loadBarImg.getHeight(), 53, 15, 0, 0, loadImg, graphics);
            } else {
                GraphicsUtil.drawRegion(117 + (i - 1) * 5, 148 + loadBarImg.getHeight(), 5, 15, 53, 0, loadImg, graphics);
            }
        }

        int slotCount = 9;

        for (int i = 0; i < slotCount; i++) {
            GraphicsUtil.drawRegion(32 + 17 * i + 8, 152, 16, 16, 16, 0, loadBarImg, graphics);
        }

        // Progress scaled to 0..240 lights 1, 3, 7 or 9 slots, with thresholds at 64, 128 and 192.
        // For example, 9 of 18 steps gives 120, so 3 slots are lit.
        int progress = (loadedCount * 240) / loadTotal;

        int filled;

        if (progress < 64) {
            filled = 1;
        } else if (progress < 128) {
            filled = 3;
        } else if (progress < 192) {
            filled = 7;
        } else {
            filled = 9;
        }

        for (int i = 0; i < filled; i++) {
            GraphicsUtil.drawRegion(32 + 17 * i + 8, 152, 16, 16, 16, 16, loadBarImg, graphics);
        }
    }

    private void drawTitleScreen() {
        // The palette set changes every 15 ticks: ticks 0-14 use set 0, 15-29 set 1, 30-44 set 2.
        if (frameTick % 45 < 15) {
            for (int i = 0; i < 15; i++) {
                GraphicsUtil.drawPatch(graphics, (i < 8) ? paletteColors[0][i] : paletteColors[0][6 - (i - 8) % 7], screenSize[0], screenSize[1], tileCoords[i * 2], tileCoords[i * 2 + 1], tileCoords[(i + 1) * 2], tileCoords[(i + 1) * 2 + 1]);
            }
        } else if (frameTick % 45 < 30) {
            for (int i = 0; i < 15; i++) {
                GraphicsUtil.drawPatch(graphics, (i < 8) ? paletteColors[1][i] : paletteColors[1][6 - (i - 8) % 7], screenSize[0], screenSize[1], tileCoords[i * 2], tileCoords[i * 2 + 1], tileCoords[(i + 1) * 2], tileCoords[(i + 1) * 2 + 1]);
            }
        } else if (frameTick % 45 < 45) {
            for (int i = 0; i < 15; i++) {
                GraphicsUtil.drawPatch(graphics, (i < 8) ? paletteColors[2][i] : paletteColors[2][6 - (i - 8) % 7], screenSize[0], screenSize[1], tileCoords[i * 2], tileCoords[i * 2 + 1], tileCoords[(i + 1) * 2], tileCoords[(i + 1) * 2 + 1]);
            }
        }

        GraphicsUtil.drawImageFlip(images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER, graphics);

        GraphicsUtil.drawImageFlip(images[2], 100, 55, Graphics.HCENTER | Graphics.VCENTER, graphics);

        // Before phase 2 the plain background covers the title art, so only a menu drawn over it
        // is seen.
        if (titlePhase < 2) {
            GraphicsUtil.fillScreen(graphics, 0x0076A3);
            graphics.drawImage(bgImg, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // The phase 2 prompt shows for 8 of every 16 ticks.
        if (titlePhase == 2 && frameTick % 16 < 8) {
            GraphicsUtil.drawText(GraphicsUtil.getText(94), graphics, 120, 290, 30975, Graphics.HCENTER | Graphics.TOP);
        }

        // Under the title menu, black lines on every other row dim the art.
        if (titlePhase == 3 && currentMenu == menuIds) {
            graphics.setColor(0x000000);
            for (int i = 0; i < 320; i += 2) {
                graphics.drawLine(0, i, 239, i);
            }
        }
    }

    /**
     * HUD strip: background segments, the three skill icons with levels, lives, comboCount and an
     * mm:ss clock.
     */
    private void drawHud() {
        int segments = barWidth / 14 + 1;
        int skillStep = barWidth / 3;
        for (int i = 0; i < segments; i++) {
            GraphicsUtil.drawRegion(48 + 14 * i, 0, 14, 26, 48, 0, images[4], graphics);
        }
        for (int i = 0; i < 3; i++) {
            GraphicsUtil.drawRegion(48 + (i * skillStep) + 5, (TileMap.cellWidth == 16 ? 1 : 3), TileMap.cellWidth, TileMap.cellHeight, cellCoords[i][0] * TileMap.cellWidth, cellCoords[i][1] * TileMap.cellHeight, GameCanvas.sprites[13], graphics);
            // Levels below 6 are drawn as digits; level 6 is drawn as a fixed 14x7 label cut from
            // the digit strip.
            if (skillLevels[i] < 6) {
                GraphicsUtil.drawDigits(skillLevels[i], 48 + (i * skillStep) + 5 + TileMap.cellWidth + 2, (TileMap.cellWidth == 16 ? 1 : 3) + TileMap.cellHeight - 7, 7, 0, 10, images[6], graphics);
            } else {
                GraphicsUtil.drawRegion(48 + (i * skillStep) + 5 + TileMap.cellWidth + 2, (TileMap.cellWidth == 16 ? 1 : 3) + TileMap.cellHeight - 7, 14, 7, 70, 0, images[6], graphics);
            }
        }

        GraphicsUtil.drawRegion(0, 0, 47, 26, 0, 0, images[4], graphics);
        GraphicsUtil.drawRegion(199, 0, 41, 26, 62, 0, images[4], graphics);
        GraphicsUtil.drawRegion(47, 0, 1, 26, 47, 0, images[4], graphics);
        GraphicsUtil.drawRegion(198, 0, 1, 26, 47, 0, images[4], graphics);
        GraphicsUtil.drawDigits(GameData.lives, 27, 5, 7, 0, 10, images[6], graphics);
        GraphicsUtil.drawDigits(comboCount, 203, 16, 5, 1, 9, images[8], graphics);
        // 最后一分钟时间闪烁
        if (!payMode && !settleOpen && timeLeft < 60 && level % 5 != 4 && frameTick % 20 < 10) {
            return;
        }
        // Minutes and seconds are each drawn as two digits, with a leading zero below 10. For 125
        // seconds, minutes draw as 0 at x 203 and 2 at 210, and seconds as 0 at 217 and 5 at 231.
        if (timeLeft % 60 >= 0 && timeLeft % 60 < 10) {
            GraphicsUtil.drawDigits(0, 217, 3, 7, 0, 10, images[9], graphics);
            GraphicsUtil.drawDigits(timeLeft % 60, 231, 3, 7, 0, 9, images[9], graphics);
        } else if (timeLeft % 60 >= 10) {
            GraphicsUtil.drawDigits(timeLeft % 60, 217, 3, 7, 0, 10, images[9], graphics);
        }

        if (timeLeft / 60 >= 0 && timeLeft / 60 < 10) {
            GraphicsUtil.drawDigits(0, 203, 3, 7, 0, 9, images[9], graphics);
            GraphicsUtil.drawDigits(timeLeft / 60, 210, 3, 7, 0, 9, images[9], graphics);
        } else if (timeLeft / 60 >= 10) {
            GraphicsUtil.drawDigits(timeLeft / 60, 203, 3, 7, 0, 9, images[9], graphics);
        }
    }

    /**
     * Does one loading step per logic tick: images first, then level steps, and after loadTotal
     * steps it switches to nextState. The switch check comes before the increment, so the tick
     * after the last step performs it. For gameplay, counts 0-12 load images, 13-17 run level
     * steps 0-4, and 18 switches.
     */
    private void loadNextImage() {
        if (loadedCount < pageCount) {
            images[loadedCount] = GameCanvas.loadImage(resourcePaths[nextState][loadedCount]);
            // Sizes are cached because the intro, the settle panel, the menus and the logo screen
            // place images by them.
            imageWidths[loadedCount] = (short) images[loadedCount].getWidth();
            imageHeights[loadedCount] = (short) images[loadedCount].getHeight();
        } else if (pageCount < loadTotal) {
            loadSceneResource(level, loadedCount - pageCount);
        }
        if (loadedCount >= loadTotal) {
            setState(nextState);
        }

        loadedCount++;
    }

    /**
     * Leaving gameplay calls canvas.releaseAll. Leaving any state empties every image slot, then
     * collects garbage and sleeps 500 ms before the next state's images load.
     */
    private void onStateChange(int state) {
        switch (state) {
            case 6:
                canvas.releaseAll();
                break;
            default:
                break;
        }

        for (int i = 0; i < 20; i++) {
            images[i] = null;
        }

        gcAndSleep(500);
    }

    /**
     * Shows each logo for 2 seconds, centred on white. After the last one it loads the font, turns
     * music on and goes to the title at phase 0.
     */
    private void drawLoadingScreen() {
        if ((System.currentTimeMillis() - lastTimeMillis) > 2000L) {
            if (loadIndex >= pageCount - 1) {
                GraphicsUtil.loadFont("/font.bin");
                musicOn = true;
                enterState(2);
                titlePhase = 0;
                return;
            }

            lastTimeMillis = System.currentTimeMillis();
            loadIndex++;
        }
        short imgW = imageWidths[loadIndex];
        short imgH = imageHeights[loadIndex];

        // The full-screen clip is reset first because earlier drawing can leave a narrower clip.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);

        // 居中显示
        GraphicsUtil.drawRegion((240 - imgW) >> 1, (320 - imgH) >> 1, imgW, imgH, 0, 0, images[loadIndex], graphics);
    }

    /**
     * Map screen. Every position is shifted by panelOrigin minus the selected marker, so the
     * selection sits at (176, 130); for level 0's marker (40, 49) the shift is (136, 81).
     */
    private void drawMap() {
        GraphicsUtil.fillScreen(graphics, 0);
        GraphicsUtil.drawImageFlip(images[0], panelOrigin[0] - pathPointsB[selectedIndex * 2], 34 + panelOrigin[1] - pathPointsB[(selectedIndex * 2) + 1], 20, graphics);

        for (int i = 0; i < pathPoints.length; i += 2) {
            GraphicsUtil.drawRegion(pathPoints[i] + panelOrigin[0] - pathPointsB[selectedIndex * 2], pathPoints[i + 1] + panelOrigin[1] - pathPointsB[(selectedIndex * 2) + 1], 10, 4, 10, 10, images[1], graphics);
        }

        for (int i = 0; i < pathPointsB.length; i += 2) {
            GraphicsUtil.drawRegion(pathPointsB[i] + panelOrigin[0] - pathPointsB[selectedIndex * 2], pathPointsB[i + 1] + panelOrigin[1] - pathPointsB[(selectedIndex * 2) + 1], 10, 10, 10, 0, images[1], graphics);
        }

        // The lit path has bestLevel * 3 dashes. bestLevel + 1 markers are unlocked, and the
        // selected one blinks at panelOrigin for 5 of every 10 frames.
        for (int i = 0; i < bestLevel * 3 * 2; i += 2) {
            GraphicsUtil.drawRegion(pathPoints[i] + panelOrigin[0] - pathPointsB[selectedIndex * 2], pathPoints[i + 1] + panelOrigin[1] - pathPointsB[(selectedIndex * 2) + 1], 10, 4, 0, 10, images[1], graphics);
        }
        for (int i = 0; i < bestLevel * 2 + 1; i += 2) {
            if (i == selectedIndex * 2) {
                if (blinkTick % 10 < 5) {
                    GraphicsUtil.drawRegion(panelOrigin[0], panelOrigin[1], 10, 10, 0, 0, images[1], graphics);
                }
            } else {
                GraphicsUtil.drawRegion(pathPointsB[i] + panelOrigin[0] - pathPointsB[selectedIndex * 2], pathPointsB[i + 1] + panelOrigin[1] - pathPointsB[(selectedIndex * 2) + 1], 10, 10, 0, 0, images[1], graphics);
            }
        }

        // Black fills cover the left panel and the top band, then two-colour lines draw the frame,
        // including a 15-px diagonal notch at the panel's corner.
        GraphicsUtil.fillBox(graphics, 0, 0, 0, panelSize[0], 320);
        GraphicsUtil.fillBox(graphics, 0, 0, 0, 240, 34 + panelSize[1]);

        //边框
        GraphicsUtil.drawLineColor(graphics, 25224, 7, 25 - halfGap, 240, 25 - halfGap);
        GraphicsUtil.drawLineColor(graphics, 7196662, 8, 25 - halfGap + 1, 240, 25 - halfGap + 1);

        GraphicsUtil.drawLineColor(graphics, 25224, 7, 310, 240, 310);
        GraphicsUtil.drawLineColor(graphics, 7196662, 8, 309, 240, 309);

        GraphicsUtil.drawLineColor(graphics, 25224, 7, 25 - halfGap, 7, panelBottom - (panelHeight >> 1));
        GraphicsUtil.drawLineColor(graphics, 7196662, 8, 25 - halfGap + 1, 8, panelBottom - (panelHeight >> 1) - 1);

        GraphicsUtil.drawLineColor(graphics, 25224, 7, 310, 7, panelBottom - (panelHeight >> 1) + panelHeight);
        GraphicsUtil.drawLineColor(graphics, 7196662, 8, 309, 8, panelBottom - (panelHeight >> 1) + panelHeight + 1);

        GraphicsUtil.drawLineColor(graphics, 25224, 7, panelBottom - (panelHeight >> 1), panelSize[0] - 4 - 15, panelBottom - (panelHeight >> 1));
        GraphicsUtil.drawLineColor(graphics, 7196662, 8, panelBottom - (panelHeight >> 1) - 1, panelSize[0] - 3 - 15, panelBottom - (panelHeight >> 1) - 1);

        GraphicsUtil.drawLineColor(graphics, 25224, 7, panelBottom - (panelHeight >> 1) + panelHeight, panelSize[0] - 4, panelBottom - (panelHeight >> 1) + panelHeight);
        GraphicsUtil.drawLineColor(graphics, 7196662, 8, panelBottom - (panelHeight >> 1) + panelHeight + 1, panelSize[0] - 3, panelBottom - (panelHeight >> 1) + panelHeight + 1);

        GraphicsUtil.drawLineColor(graphics, 25224, panelSize[0] - 4, panelBottom - (panelHeight >> 1) + panelHeight, panelSize[0] - 4, panelBottom - (panelHeight >> 1) + 15);
        GraphicsUtil.drawLineColor(graphics, 7196662, panelSize[0] - 3, panelBottom - (panelHeight >> 1) + panelHeight + 1, panelSize[0] - 3, panelBottom - (panelHeight >> 1) - 1 + 15);

        GraphicsUtil.drawLineColor(graphics, 25224, panelSize[0] - 4 - 15, panelBottom - (panelHeight >> 1), panelSize[0] - 4, panelBottom - (panelHeight >> 1) + 15);
        GraphicsUtil.drawLineColor(graphics, 7196662, panelSize[0] - 3 - 15, panelBottom - (panelHeight >> 1) - 1, panelSize[0] - 3, panelBottom - (panelHeight >> 1) - 1 + 15);
    }

    /**
     * Draws the current state. The menu and the soft-key icons are drawn last so they sit on top
     * of any state.
     */
    public void render() {
        switch (gameState) {
            case 0:
                drawLoadingScreen();
                break;
            case 1:
                if (nextState == 0) {
                    GraphicsUtil.fillScreen(graphics, 0xFFFFFF);
                    break;
                }
                drawLoadBar();
                break;
            case 2:
                drawTitleScreen();
                break;
            case 3:
                HelpScreen.paintHelp(graphics);
                break;
            case 4:
                HelpScreen.paintAbout(graphics);
                break;
            case 5:
                HelpScreen.paintEmpty(graphics);
                break;
            case 6:
                if (dialogOpen) {
                    if (sendPending) {
                        drawLoading(graphics);
                        return;
                    }
                    GraphicsUtil.fillScreen(graphics, 0);
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(GameCanvas.font);
                    for (int i = menuScroll; i < menuScroll + 13 && i < dialogLines.length; i++) {
                        int length = GameCanvas.font.stringWidth(dialogLines[i]);
                        graphics.drawString(dialogLines[i], (240 - length) >> 1, 30 + (i - menuScroll) * 20, Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuScroll > 0) {
                        fillArrow(graphics, 0, 105, 308, 5, nextColor());
                    }
                    if (menuScroll < dialogLines.length - 13) {
                        fillArrow(graphics, 1, 127, 308, 5, nextColor());
                    }

                    switch (dialogType) {
                        case 15:
                            drawSoftKeys("确定", "返回");
                            break;
                        case 17:
                            drawSoftKeys("确定", "");
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Gameplay layers in order: background, stage, sprites, HUD, smoke, then the item
                // bar, intro, settle panel and tutorial box, each only while its flag is set. The
                // intro and settle panel also advance their animation here, inside render.
                canvas.paintBackground();
                canvas.stage.paint(graphics);
                canvas.paintSprites();
                drawHud();
                if (GameData.player.showOverlay) {
                    drawSmoke(graphics, TileMap.cameraX, TileMap.cameraY);
                }
                if (itemBarOpen) {
                    drawItemBar();
                }
                if (introRunning) {
                    updateStageIntro();
                }
                if (settleOpen) {
                    updateSettlePanel();
                }
                if (menuOpen) {
                    drawMenuList();
                }
                break;
            case 7:
                HelpScreen.paintHighScores(graphics);
                break;
            case 10:
                if (currentMenu != payMenuIds) {
                    HelpScreen.paintIntro(graphics);
                } else { // 恢复主界面背景
                    graphics.setColor(0x0076A3);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(bgImg, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                }
                // Once the intro text has scrolled above y 26, the pay menu opens by itself.
                if (HelpScreen.drawY < 26 && currentMenu != payMenuIds) {
                    switchMenu(payMenuIds);
                }
                break;
            case 11:
                drawMap();
                break;
            case 12:
                HelpScreen.paintIntro(graphics);
                // The ending text ends the run once it has scrolled above y 26.
                if (HelpScreen.drawY < 26 && gameState == 12) {
                    settleScore();
                }
                break;
            default:
                break;
        }

        if (scrolling) {
            drawMenuTitleBar();
        }
        drawStatusIcons();
    }

    /**
     * Picks the portrait and text for tutorial page index of the current level, wraps it to 119
     * px, and resets the scroll to the top of the box at y 244. Levels and pages not listed get
     * empty text, and level 20's pages after 0 keep the previous portrait.
     */
    public void showMenuText(int index) {
        this.menuIndex = index;
        textBoxCols = 8;
        textBoxRows = 7;
        String ss = "";
        switch (level) {
            case 0:
                switch (this.menuIndex) {
                    case 0:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(56);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (this.menuIndex) {
                    case 0:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(57);
                        break;
                    case 1:
                        menuIconIndex = 3;
                        ss = GraphicsUtil.getText(58);
                        break;
                    case 2:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(59);
                        break;
                    case 3:
                        menuIconIndex = 3;
                        ss = GraphicsUtil.getText(60);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (this.menuIndex) {
                    case 0:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(62);
                        break;
                    case 1:
                        menuIconIndex = 1;
                        ss = GraphicsUtil.getText(63);
                        break;
                    case 2:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(64);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (this.menuIndex) {
                    case 0:
                        menuIconIndex = 2;
                        ss = GraphicsUtil.getText(65);
                        break;
                    case 1:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(66);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (this.menuIndex) {
                    case 0:
                        menuIconIndex = 4;
                        ss = GraphicsUtil.getText(67);
                        break;
                    case 1:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(68);
                        break;
                    case 2:
                        menuIconIndex = 4;
                        ss = GraphicsUtil.getText(69);
                        break;
                    case 3:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(70);
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (this.menuIndex) {
                    case 0:
                        menuIconIndex = 0;
                        ss = GraphicsUtil.getText(72);
                        break;
                    case 1:
                        ss = GraphicsUtil.getText(73);
                        break;
                    case 2:
                        ss = GraphicsUtil.getText(74);
                        break;
                    case 3:
                        ss = GraphicsUtil.getText(75);
                        break;
                    case 4:
                        ss = GraphicsUtil.getText(76);
                        break;
                    case 5:
                        ss = GraphicsUtil.getText(95);
                        break;
                    case 6:
                        ss = GraphicsUtil.getText(96);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        GraphicsUtil.wrapLayout(ss, GameCanvas.font, 119);
        menuItemCount = GraphicsUtil.lineCount;
        menuScrollY = 244; //最上面的y坐标
    }

    /**
     * Draws the tutorial box each frame and keeps the game paused while it is open. Only lines
     * inside the three-line window at y 244 are drawn; the others still advance y.
     */
    public void drawMenuList() {
        pauseGame();
        drawPanel(25, 238, 9, 4);

        GraphicsUtil.drawRegion(30, 252, 50, 44, 50 * menuIconIndex, 0, images[7], graphics);

        graphics.setFont(GameCanvas.font);
        menuDrawY = menuScrollY;
        graphics.setClip(0, 244, 240, lineHeight * 3);
        for (int i = 0; i < menuItemCount; i++) {
            if (menuDrawY + lineHeight >= 244 && menuDrawY <= 244 + lineHeight * 3) {
                GraphicsUtil.drawItemText(i, graphics, 80, menuDrawY, 0, Graphics.TOP | Graphics.LEFT);
                menuDrawY += lineHeight;
            } else {
                menuDrawY += lineHeight;
            }
        }
    }

    /**
     * True while the last line ends below the window. With lineHeight 14, five lines starting at
     * 244 end at 314, past 286.
     */
    public static boolean canScrollDown() {
        return menuScrollY + menuItemCount * lineHeight > 244 + lineHeight * 3;
    }

    /**
     * Moves the text up three lines. If that passes the end, it clamps so the last line ends at
     * the window's bottom, or to 244 when the new top is 234.
     */
    public void scrollMenu() {
        menuScrollY = menuScrollY - lineHeight * 3;
        if (!canScrollDown()) {
            menuScrollY = menuScrollY + 10 == 244 ? 244 : 244 + lineHeight * 3 - menuItemCount * lineHeight;
        }
    }

    /**
     * slideStep -1 stops updateStageIntro from reopening the text every frame in pay mode.
     */
    private void openPracticeText(int page) {
        // Remembers the page for the close logic and for the blinking soft key.
        pendingMenu = page;
        slideStep = -1;
        menuOpen = true;
        showMenuText(page);
    }

    /**
     * Per-frame intro driver, called from render. Steps 0, 1 and 3 open the shop menu, the item
     * bar or the tutorial. Steps 4 to 7 slide a picture in at 45 px per frame, hold it 200 ms,
     * slide it off and move to the next step, and step 8 resumes play. Pay mode skips all of this
     * and opens its text once.
     */
    public void updateStageIntro() {
        if (payMode) {
            if (slideStep != -1) {
                openPracticeText(slideStep);
            }
            return;
        }
        switch (slideStep) {
            case 0:
                pauseGame();
                switchMenu(shopMenuIds);
                break;
            case 1:
                openItemBar();
                slideStep++;
                break;
            case 3:
                if (menuOpen) {
                    break;
                }
                // Only levels 0, 4, 9, 14 and 19 have tutorial text; others go straight to the
                // pictures.
                if (level != 0 && level != 4 && level != 9 && level != 14 && level != 19) {
                    slideStep = 4;
                    break;
                }
                menuOpen = true;
                showMenuText(0);
                break;
            case 4:
                pauseGame();
                // Steps 4 to 6 show the thirds of images[0] from right to left; step 7 shows
                // images[2].
                GraphicsUtil.drawRegion(panelX, 160 - (imageHeights[0] >> 1), imageWidths[0] / 3, imageHeights[0], imageWidths[0] / 3 * 2, 0, images[0], graphics);
                break;
            case 5:
                GraphicsUtil.drawRegion(panelX, 160 - (imageHeights[0] >> 1), imageWidths[0] / 3, imageHeights[0], imageWidths[0] / 3, 0, images[0], graphics);
                break;
            case 6:
                GraphicsUtil.drawRegion(panelX, 160 - (imageHeights[0] >> 1), imageWidths[0] / 3, imageHeights[0], 0, 0, images[0], graphics);
                break;
            case 7:
                GraphicsUtil.drawRegion(panelX, 160 - (imageHeights[2] >> 1), imageWidths[2], imageHeights[2], 0, 0, images[2], graphics);
                break;
            case 8:
                leftIcon = 3;
                rightIcon = 2;
                resumeGame();
                introRunning = false;
                break;
            default:
                break;
        }

        // Slides only while no item bar or menu covers the screen. The stop x centres the image:
        // 120 minus half of one third of images[0], so a 180-px strip stops at 90.
        if (!itemBarOpen && !scrolling) {
            if (slidePhase == 0) {
                panelX -= 45;
                if (panelX < 120 - (slideStep == 7 ? imageWidths[2] >> 1 : imageWidths[0] / 6)) {
                    panelX = 120 - (slideStep == 7 ? imageWidths[2] >> 1 : imageWidths[0] / 6);
                }
                if (panelX == 120 - (slideStep == 7 ? imageWidths[2] >> 1 : imageWidths[0] / 6)) {
                    slidePhase = 1;
                    timeAccum = 0;
                }
            } else if (slidePhase == 2) {
                panelX -= 45;

                if (panelX < -(slideStep == 7 ? imageWidths[2] >> 1 : imageWidths[0] / 6)) {
                    // Only steps 4 to 7 advance on slide-out; when 7 becomes 8, the intro ends on
                    // the next frame.
                    if (slideStep < 8 && slideStep > 3) {
                        slideStep++;
                    }
                    panelX = 240;
                    slidePhase = 0;
                }
            } else if (slidePhase == 1 && timeAccum > 200) {
                slidePhase = 2;
            }
        }
        // lagMs is added only when positive, so a negative value never pulls the timer back.
        timeAccum = (int) (timeAccum + GameCanvas.deltaMs);
        timeAccum = (int) (timeAccum + (GameCanvas.lagMs > 0L ? GameCanvas.lagMs : 0L));
    }

    /**
     * 用九宫格贴图绘制面板
     */
    private void drawPanel(int x, int y, int width, int height) {
        // width and height count 21x19 tiles. Corners and edges come from the top-left tile and
        // the top edge, mirrored by drawRegionFlip, so a 9x4 panel covers 189x76 px.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (i == 0) {
                    if (j == 0) {//左上角
                        GraphicsUtil.drawRegion(x, y, 21, 19, 0, 0, images[11], graphics);
                    } else if (j == width - 1) {//右上角
                        GraphicsUtil.drawRegionFlip(x + j * 21, y, 21, 19, 0, 0, images[11], graphics, 1);
                    } else {//最顶上
                        GraphicsUtil.drawRegion(x + j * 21, y, 21, 19, 21, 0, images[11], graphics);
                    }
                } else if (i == height - 1) {
                    if (j == 0) {//左下角
                        GraphicsUtil.drawRegionFlip(x, y + 19 * i, 21, 19, 0, 0, images[11], graphics, 2);
                    } else if (j == width - 1) {//右下角
                        GraphicsUtil.drawRegionFlip(x + j * 21, y + 19 * i, 21, 19, 0, 0, images[11], graphics, 4);
                    } else {//最底部
                        GraphicsUtil.drawRegionFlip(x + j * 21, y + 19 * i, 21, 19, 21, 0, images[11], graphics, 2);
                    }
                } else {
                    if (j == 0) { //左
                        GraphicsUtil.drawRegion(x, y + 19 * i, 21, 19, 0, 19, images[11], graphics);
                    } else if (j == width - 1) {//右
                        GraphicsUtil.drawRegionFlip(x + j * 21, y + 19 * i, 21, 19, 0, 19, images[11], graphics, 1);
                    } else {//中部
                        GraphicsUtil.drawRegion(x + j * 21, y + 19 * i, 21, 19, 21, 19, images[11], graphics);
                    }
                }
            }
        }
    }

    /**
     * Per-frame settle driver. Banners (phases 0 and 2) slide in at 30 px per frame, hold 600 ms
     * and slide out, which switches to the score board (phase 3). Phase 1 is a black card with the
     * level name and lives that waits for key 32.
     */
    public void updateSettlePanel() {
        switch (panelPhase) {
            case 0:
                pauseGame();
                GraphicsUtil.drawRegion(panelX, 160 - (imageHeights[1] >> 1), imageWidths[1], imageHeights[1], 0, 0, images[1], graphics);
                break;
            case 1: //关卡提示
                pauseGame();
                clearIcons();
                leftIcon = 0;

                GraphicsUtil.fillScreen(graphics, 0);
                GraphicsUtil.drawText(GraphicsUtil.getText(19 + level), graphics, 120, 134 - lineGap * 2, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                GraphicsUtil.drawRegion(120 - (imageWidths[10] >> 1) - 10, 134, imageWidths[10], imageHeights[10], 0, 0, images[10], graphics);
                GraphicsUtil.drawDigits(GameData.lives, 120 + (imageWidths[10] >> 1) - 10, 139, 7, 0, 10, images[6], graphics);
                break;
            case 2:
                pauseGame();
                GraphicsUtil.drawRegion(panelX, 160 - (imageHeights[3] >> 1), imageWidths[3], imageHeights[3], 0, 0, images[3], graphics);
                break;
            case 3: //计分板
                drawPanel(30, 53, 9, 11);
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(106), graphics, 120, 64, 0, -1, Graphics.HCENTER | Graphics.TOP);
                switch (settlePhase) {
                    case 1:
                        // Gathering ends when all four sources are empty.
                        if (GameData.enemyPoints == 0 && GameData.coinPoints == 0 && timeBonus == 0 && lifePenalty == 0) {
                            settlePhase++;
                        }
                        break;
                    default:
                        break;
                }
                // Rows run in order because later rows use what earlier ones gathered this frame.
                // Rows 0 to 2 move at most 5 into pendingPoints; row 3 moves the penalty 5 toward
                // zero and takes 5 off; row 4 adds pendingPoints to stageTotal. Example: enemy 12
                // and time 7 gather 10, 7 and 2, so stageTotal reaches 19 (while it differs from
                // roundGain); then score gains 10 and 9.
                for (int i = 0; i < 6; i++) {
                    GraphicsUtil.drawShadowText(GraphicsUtil.getText(100 + i), graphics, 100, 68 + lineGap * (i == 5 ? i + 2 : i + 1), 0, -1, Graphics.HCENTER | Graphics.TOP);
                    String str = "";
                    switch (i) {
                        case 0:
                            switch (settlePhase) {
                                case 0:
                                    str += GameData.enemyPoints;
                                    break;
                                case 1:
                                case 2:
                                    if (GameData.enemyPoints > 0) {
                                        if (GameData.enemyPoints >= 5) {
                                            tempPoints = 5;
                                        } else {
                                            tempPoints = GameData.enemyPoints;
                                        }
                                        GameData.enemyPoints -= tempPoints;
                                        pendingPoints += tempPoints;
                                        tempPoints = 0;
                                    }
                                    str += GameData.enemyPoints;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (settlePhase) {
                                case 0:
                                    str += GameData.coinPoints;
                                    break;
                                case 1:
                                case 2:
                                    if (GameData.coinPoints > 0) {
                                        if (GameData.coinPoints >= 5) {
                                            tempPoints = 5;
                                        } else {
                                            tempPoints = GameData.coinPoints;
                                        }
                                        GameData.coinPoints -= tempPoints;
                                        pendingPoints += tempPoints;
                                        tempPoints = 0;
                                    }
                                    str += GameData.coinPoints;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2://时间奖励
                            switch (settlePhase) {
                                case 0:
                                    str += (resultFlag == 1 ? 0 : timeLeft);
                                    break;
                                case 1:
                                case 2:
                                    if (timeBonus > 0) {
                                        if (timeBonus >= 5) {
                                            tempPoints = 5;
                                        } else {
                                            tempPoints = timeBonus;
                                        }
                                        timeBonus -= tempPoints;
                                        pendingPoints += tempPoints;
                                        tempPoints = 0;
                                    }
                                    str += timeBonus;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3://失败扣分
                            switch (settlePhase) {
                                case 0:
                                    str += (resultFlag == 1 ? -50 : 0);
                                    break;
                                case 1:
                                case 2:
                                    if (lifePenalty < 0) {
                                        lifePenalty += 5;
                                        pendingPoints -= 5;
                                    }
                                    str += lifePenalty;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4://本关得分
                            switch (settlePhase) {
                                case 0:
                                    str += stageTotal;
                                    break;
                                case 1:
                                    // Gathering into stageTotal stops once it equals roundGain.
                                    if (stageTotal != roundGain) {
                                        stageTotal += pendingPoints;
                                        pendingPoints = 0;
                                    }
                                    str += stageTotal;
                                    break;
                                case 2:
                                    // Phase 2 moves stageTotal toward zero by up to 10 per frame
                                    // in either direction, and pendingPoints carries the amount
                                    // removed for row 5.
                                    if (stageTotal != 0) {
                                        if (stageTotal < 0) {
                                            if (stageTotal <= -10) {
                                                tempPoints = 10;
                                            } else {
                                                tempPoints = -stageTotal;
                                            }
                                        } else if (stageTotal >= 10) {
                                            tempPoints = -10;
                                        } else {
                                            tempPoints = -stageTotal;
                                        }
                                        stageTotal += tempPoints;
                                        pendingPoints = -tempPoints;
                                        tempPoints = 0;
                                    }
                                    str += stageTotal;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5://总分
                            switch (settlePhase) {
                                case 0:
                                case 1:
                                    str += score;
                                    break;
                                case 2:
                                    // score changes only until it reaches scoreGoal.
                                    if (scoreGoal != score) {
                                        score += pendingPoints;
                                        pendingPoints = 0;
                                    }
                                    str += score;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    GraphicsUtil.drawShadowText(str, graphics, 160, 68 + lineGap * (i == 5 ? i + 2 : i + 1), 0, -1, Graphics.LEFT | Graphics.TOP);
                }
                break;
            default:
                break;
        }

        // Banners stop at the x that centres images[2]; on the score board the hold timer is not
        // reset.
        if (!itemBarOpen && !scrolling) {
            if (slidePhase == 0) {
                panelX -= 30;
                if (panelX < 120 - (imageWidths[2] >> 1)) {
                    panelX = 120 - (imageWidths[2] >> 1);
                }
                if (panelX == 120 - (imageWidths[2] >> 1)) {
                    slidePhase = 1;
                    if (panelPhase != 3) {
                        timeAccum = 0;
                    }
                }
            } else if (slidePhase == 2) {
                panelX -= 30;
                if (panelX < -(imageWidths[2] >> 1)) {
                    // Any banner that has slid out leads to the score board, with counting not yet
                    // started.
                    if (panelPhase == 0 || panelPhase == 2) {
                        panelPhase = 3;
                        timeAccum = 0;
                        settlePhase = 0;
                        clearIcons();
                        leftIcon = 0;
                    }
                    panelX = 240;
                    slidePhase = 0;
                }
            } else if (slidePhase == 1 && timeAccum > 600) {
                slidePhase = 2;
            }
        }
        timeAccum = (int) (timeAccum + GameCanvas.deltaMs);
        timeAccum = (int) (timeAccum + (GameCanvas.lagMs > 0L ? GameCanvas.lagMs : 0L));
    }

    /**
     * Per-frame item bar. On boss levels outside the intro it only shows a hint for 8 frames.
     * Otherwise it draws two rows of six icons with counts from pageStart and records their
     * positions, scrolls the description, and draws the highlight mode. It blinks the buy hint
     * when fully up and slides 20 px per frame, five frames between 320 and 220.
     */
    public void drawItemBar() {
        //Boss关卡只显示提示
        if (level % 5 == 4 && !introRunning) {
            int boxW = GameCanvas.font.stringWidth(GraphicsUtil.getText(93)) + 6;
            GraphicsUtil.fillBox(graphics, 47086, 120 - (boxW >> 1), 160, boxW, GameCanvas.fontHeight + 6);
            GraphicsUtil.fillBox(graphics, 30121, 120 - (boxW >> 1) + 1, 161, boxW - 2, GameCanvas.fontHeight + 6 - 2);
            GraphicsUtil.fillBox(graphics, 16225308, 120 - (boxW >> 1) + 2, 162, boxW - 4, GameCanvas.fontHeight + 6 - 4);

            GraphicsUtil.drawText(GraphicsUtil.getText(93), graphics, 120, 163, 0, Graphics.HCENTER | Graphics.TOP);

            animTick++;
            if (animTick == 8) {
                itemBarOpen = false;
            }
            return;
        }
        GraphicsUtil.fillBox(graphics, 47086, 0, panelY, 240, 40);
        GraphicsUtil.fillBox(graphics, 30121, 1, panelY + 1, 238, 38);
        GraphicsUtil.fillBox(graphics, 16225308, 2, panelY + 2, 236, 36);

        GraphicsUtil.fillBox(graphics, 47086, 0, panelY + 40, 240, GameCanvas.fontHeight + 6);
        GraphicsUtil.fillBox(graphics, 30121, 1, panelY + 40 + 1, 238, GameCanvas.fontHeight + 6 - 2);
        GraphicsUtil.fillBox(graphics, 16225308, 2, panelY + 40 + 2, 236, GameCanvas.fontHeight + 6 - 4);

        iconIndexStart = pageStart;
        //绘制道具
        for (int i = 0; i < 2; i++) {
            // Columns are 40 px apart (240 / 6); rows are cellHeight plus 7 px apart for 12-px
            // cells and plus 1 px otherwise. Drawing stops after item 10.
            for (int j = 0; j < 6 && iconIndexStart < 11; j++) {
                GraphicsUtil.drawRegion(3 + j * 240 / 6, panelY + 3 + i * (TileMap.cellHeight + (TileMap.cellHeight == 12 ? 7 : 1)), TileMap.cellWidth, TileMap.cellHeight, cellCoords[iconIndexStart][0] * TileMap.cellWidth, cellCoords[iconIndexStart][1] * TileMap.cellHeight, GameCanvas.sprites[13], graphics);
                GraphicsUtil.drawDigits(itemCounts[iconIndexStart], 3 + j * 240 / 6 + TileMap.cellWidth + 2, panelY + 3 + i * (TileMap.cellHeight + (TileMap.cellHeight == 12 ? 7 : 1)) + TileMap.cellHeight - 7, 7, 0, 10, images[6], graphics);
                itemPositions[iconIndexStart * 2] = 3 + j * 240 / 6 - 1;
                itemPositions[iconIndexStart * 2 + 1] = panelY + 3 + i * (TileMap.cellHeight + (TileMap.cellHeight == 12 ? 7 : 1)) - 1;

                iconIndexStart++;
            }
        }

        //绘制说明及移动
        descWidth = GameCanvas.font.stringWidth(GraphicsUtil.getText(81 + selectedSlot));
        // Clipped to the description strip so the scrolling text stays inside the frame.
        graphics.setClip(2, panelY + 40 + 2, 236, GameCanvas.fontHeight + 6 - 4);
        GraphicsUtil.drawText(GraphicsUtil.getText(81 + selectedSlot), graphics, 2 + descScroll, panelY + 40 + 3, 0, Graphics.LEFT | Graphics.TOP);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFF0000);
        // Use animation: a red frame that shrinks in from 4 px outside the icon, and the icon
        // thrown right 8 px per frame while falling faster each frame. It ends when pulseFrames
        // reaches -6.
        if (selectAnim == 1) {
            //使用道具的动画
            graphics.drawRect(itemPositions[selectedSlot * 2] - pulseFrames, itemPositions[selectedSlot * 2 + 1] - pulseFrames, TileMap.cellWidth + (pulseFrames + 1) * 2, TileMap.cellHeight + (pulseFrames + 1) * 2);

            GraphicsUtil.drawRegion(itemPositions[selectedSlot * 2] + flyOffsetX, itemPositions[selectedSlot * 2 + 1] + flyOffsetY, TileMap.cellWidth, TileMap.cellHeight, cellCoords[selectedSlot][0] * TileMap.cellWidth, cellCoords[selectedSlot][1] * TileMap.cellHeight, GameCanvas.sprites[13], graphics);

            flyOffsetY += flySpeedY;
            flySpeedY += 4;
            flyOffsetX += 8;

            pulseFrames--;
            if (pulseFrames == -6) {
                selectAnim = 0;
            }
        } else if (selectAnim == 0) {
            // Idle highlight: the inner frame alternates between red and a second colour every 10
            // frames.
            if (animTick % 20 < 10) {
                graphics.setColor(0xFF0000);
                graphics.drawRect(itemPositions[selectedSlot * 2], itemPositions[selectedSlot * 2 + 1], TileMap.cellWidth + 2, TileMap.cellHeight + 2);
                graphics.drawRect(itemPositions[selectedSlot * 2] + 1, itemPositions[selectedSlot * 2 + 1] + 1, TileMap.cellWidth, TileMap.cellHeight);
            } else {
                graphics.setColor(0xFF0000);
                graphics.drawRect(itemPositions[selectedSlot * 2], itemPositions[selectedSlot * 2 + 1], TileMap.cellWidth + 2, TileMap.cellHeight + 2);

                graphics.setColor(9421855);
                graphics.drawRect(itemPositions[selectedSlot * 2] + 1, itemPositions[selectedSlot * 2 + 1] + 1, TileMap.cellWidth, TileMap.cellHeight);
            }
        } else if (selectAnim == 2) {
            //道具不可用的提示
            int boxW;
            // Item 8 has its own refusal text; the others share one.
            if (selectedSlot == 8) {
                boxW = GameCanvas.font.stringWidth(GraphicsUtil.getText(97)) + 6;
            } else {
                boxW = GameCanvas.font.stringWidth(GraphicsUtil.getText(92)) + 6;
            }
            GraphicsUtil.fillBox(graphics, 47086, 120 - (boxW >> 1), panelY - 30, boxW, GameCanvas.fontHeight + 6);
            GraphicsUtil.fillBox(graphics, 30121, 120 - (boxW >> 1) + 1, panelY - 30 + 1, boxW - 2, GameCanvas.fontHeight + 6 - 2);
            GraphicsUtil.fillBox(graphics, 16225308, 120 - (boxW >> 1) + 2, panelY - 30 + 2, boxW - 4, GameCanvas.fontHeight + 6 - 4);
            if (selectedSlot == 8) {
                GraphicsUtil.drawText(GraphicsUtil.getText(97), graphics, 120, panelY - 30 + 3, 0, Graphics.HCENTER | Graphics.TOP);
            } else {
                GraphicsUtil.drawText(GraphicsUtil.getText(92), graphics, 120, panelY - 30 + 3, 0, Graphics.HCENTER | Graphics.TOP);
            }
            pulseFrames--;
            if (pulseFrames == 0) {
                selectAnim = 0;
            }
        }

        if (panelY == 220 && animTick % 10 < 5) {
            int notePad = GameCanvas.font.stringWidth(buyHint) + 6;
            GraphicsUtil.fillBox(graphics, 47086, 120 - (notePad >> 1), 320 - (GameCanvas.fontHeight + 6), notePad, GameCanvas.fontHeight + 6);
            GraphicsUtil.fillBox(graphics, 30121, 120 - (notePad >> 1) + 1, 320 - (GameCanvas.fontHeight + 6 - 1), notePad - 2, GameCanvas.fontHeight + 6 - 2);
            GraphicsUtil.fillBox(graphics, 16225308, 120 - (notePad >> 1) + 2, 320 - (GameCanvas.fontHeight + 6 - 2), notePad - 4, GameCanvas.fontHeight + 6 - 4);
            GraphicsUtil.drawText(buyHint, graphics, 120, 320 - (GameCanvas.fontHeight + 6 - 3), 0, Graphics.HCENTER | Graphics.TOP);
        }

        // A description wider than the 236-px strip scrolls left 2 px per frame and restarts at
        // 240 once it is fully off; a narrower one stays at x 0.
        if (descWidth > 236) {
            descScroll -= 2;
            if (descScroll < -descWidth) {
                descScroll = 240;
            }
        } else {
            descScroll = 0;
        }

        if (slidePhase == 0) {
            panelY -= 20;
            if (panelY == 220) {
                slidePhase = 1;
            }
        } else if (slidePhase == 2) {
            panelY += 20;
            // Fully down closes the bar; during the intro the pictures then start at step 4.
            if (panelY == 320) {
                itemBarOpen = false;
                if (introRunning) {
                    slideStep = 4;
                    slidePhase = 0;
                }
            }
        }

        animTick++;
    }

    /**
     * Only the first call flushes; later calls while paused return at once.
     */
    public static void pauseGame() {
        if (GameCanvas.paused) {
            return;
        }
        GameCanvas.paused = true;
        GameCanvas.flush();
    }

    public static void resumeGame() {
        if (!GameCanvas.paused) {
            return;
        }
        GameCanvas.paused = false;
    }

    /**
     * Per-tick logic. Queued sounds play first, so a sound queued during the previous frame's
     * input or drawing plays once here.
     */
    public void updateLogic() {
        flushPending();
        // While paused, logic stops unless the exit, restart, sound, shop or return menu is showing.
        // Pausing during plain gameplay also brings up the in-game menu.
        if (GameCanvas.paused
                && currentMenu != exitMenuIds && currentMenu != restartMenuIds && currentMenu != soundMenuIds && currentMenu != shopMenuIds && currentMenu != returnMenuIds) {
            if (gameState == 6 && !itemBarOpen && !introRunning && !settleOpen && !menuOpen && !dialogOpen) {
                switchMenu(mainMenuIds);
            }
            return;
        }
        switch (gameState) {
            case 1:
                loadNextImage();
                break;
            case 2:
                // Title phase 0 waits until frameTick passes 5, then asks about sound. The title
                // branch returns early, so its counters advance here rather than at the end.
                if (titlePhase == 0 && frameTick > 5) {
                    switchMenu(optionMenuIds);
                    titlePhase = 1;
                }
                frameTick++;
                cooldownA--;
                cooldownB--;
                return;
            case 6:
                timeAccum = (int) (timeAccum + GameCanvas.deltaMs);
                timeAccum = (int) (timeAccum + (GameCanvas.lagMs > 0L ? GameCanvas.lagMs : 0L));
                // The clock runs only while unpaused, off boss levels and level 20, and while
                // bonusLock is clear. Each time more than a second has gathered it drops by one
                // and the gathered time restarts from zero, dropping any excess.
                if (!GameCanvas.paused && level % 5 != 4 && level != 20 && !bonusLock && timeAccum > 1000) {
                    timeAccum = 0;
                    timeLeft--;
                }
                // At exactly 60 seconds the clock is decremented at once, so the alert sound is
                // queued on this tick only.
                if (timeLeft == 60) {
                    timeLeft--;
                    setPendingAction(5, -1);
                }

                // Time running out opens the time purchase dialog unless the settle panel is
                // showing.
                if (!settleOpen && timeLeft == 0 && level % 5 != 4 && level != 20) {
                    showFeeDialog(2);
                }
                // Failure: queue the lose sound, reset skills, slide in the failure banner and
                // score the round with -50. Progress is saved only while lives remain.
                if (transitionStep == 1) {//失败
                    itemBarOpen = false;
                    transitionStep = 0;

                    setPendingAction(2, 1);
                    for (int i = 0; i < skillLevels.length; i++) {
                        skillLevels[i] = 1;
                    }
                    panelPhase = 0;
                    slidePhase = 0;
                    panelX = 240;
                    setRoundResult(-1);
                    settleOpen = true;
                    if (GameData.lives > 0) {
                        saveRecord(1);
                    }
                    break;
                }
                // Success: a pay-mode run goes straight to the map. Otherwise the win banner and
                // scoring start, level advances, bestLevel rises for levels below 20, and progress
                // is saved.
                if (transitionStep == 2) {//过关
                    if (payMode) {
                        enterState(11);
                        payMode = false;
                        musicOn = true;
                        saveRecord(1);
                        break;
                    }
                    itemBarOpen = false;
                    transitionStep = 0;

                    setPendingAction(4, 1);
                    panelPhase = 2;
                    slidePhase = 0;
                    panelX = 240;

                    setRoundResult(0);
                    settleOpen = true;
                    level++;
                    //关卡进度
                    bestLevel = level > bestLevel && level < 20 ? level : bestLevel;
                    saveRecord(1);
                }
                break;
            case 11:
                switchMenu(levelMenuIds);
                break;
            default:
                break;
        }

        frameTick++;
        cooldownA--;
        cooldownB--;
    }

    /**
     * roundGain = comboCount + time left (cleared rounds only) + 50 * flag. With comboCount 30 and
     * 100 seconds left, a clear gives 130 and a failure gives 30 - 50 = -20.
     */
    private void setRoundResult(int flag) {
        roundGain = comboCount + (flag < 0 ? 0 : timeLeft) + flag * 50;
        scoreGoal = score + roundGain;
        if (flag < 0) {
            resultFlag = 1;
        } else {
            resultFlag = 0;
        }
    }

    /**
     * Reapplies the sound switch and queues again the track the current screen uses: title music,
     * the boss track, or the alert below 60 seconds.
     */
    public static void applySoundSetting() {
        SoundManager.setSoundOn(soundEnabled);
        if (gameState == 2) {
            setPendingAction(3, -1);
        } else if (gameState == 6) {
            if (level % 5 == 4) {
                setPendingAction(1, -1);
            } else if (level % 5 != 4 && level != 20 && timeLeft < 60) {
                setPendingAction(5, -1);
            }
        }
    }

    public static void clearIcons() {
        leftIcon = -1;
        rightIcon = -1;
    }

    private static void drawStatusIcons() {
        // In pay mode on page 3 the left icon blinks, shown 2 of every 4 ticks; otherwise each
        // icon is drawn whenever it is set.
        if ((!payMode || payMode && pendingMenu != 3 || payMode && pendingMenu == 3 && frameTick % 4 < 2) && leftIcon != -1) {
            GraphicsUtil.drawImageFlip(buttonBarImg, 0, 301, 20, graphics);
            GraphicsUtil.drawRegion(2, 304, 25, 13, 0, 13 * leftIcon, buttonImg, graphics);
        }
        if (rightIcon != -1) {
            GraphicsUtil.drawRegionFlip(207, 301, 33, 19, 0, 0, buttonBarImg, graphics, 1);
            GraphicsUtil.drawRegion(212, 305, 25, 13, 0, 13 * rightIcon, buttonImg, graphics);
        }
    }

    /**
     * Arrows are 9x9 cuts of arrowImg: column 9 for vertical and 0 for horizontal, flipped for up
     * and left.
     */
    public static void drawUpArrow(int x, int y) {
        GraphicsUtil.drawRegionFlip(x, y, 9, 9, 9, 0, arrowImg, graphics, 2);
    }

    public static void drawDownArrow(int x, int y) {
        GraphicsUtil.drawRegion(x, y, 9, 9, 9, 0, arrowImg, graphics);
    }

    public static void drawLeftArrow(int x, int y) {
        GraphicsUtil.drawRegionFlip(x, y, 9, 9, 0, 0, arrowImg, graphics, 1);
    }

    public static void drawRightArrow(int x, int y) {
        GraphicsUtil.drawRegion(x, y, 9, 9, 0, 0, arrowImg, graphics);
    }

    /**
     * Opens a menu. It ignores a request for the menu already scrolling, clears every entry's
     * unselectable bit, sets sound and soft keys by menu, and lays the rows out off-screen for
     * drawMenuRows to slide in.
     */
    public static void switchMenu(byte[] b) {
        if (scrolling && b == currentMenu) {
            return;
        }
        if (!GameCanvas.menuActive) {
            GameCanvas.menuActive = true;
        }
        GameCanvas.flush();
        for (int i = 0; i < b.length; i++) {
            // The arrays are shared constants, so clearing the bit here affects every later use of
            // the same menu.
            b[i] = (byte) (b[i] & ~0x80);//清除不可选标记
        }

        selectedIndex = 0;
        if (b == menuIds) {
            setPendingAction(3, -1);
            leftIcon = 0;
            titlePhase = 3;
        } else if (b == mainMenuIds) {
            leftIcon = 0;
            rightIcon = 4;
        } else if (b == soundMenuIds) {
            if (gameState == 2) {
                setPendingAction(3, -1);
            } else if (gameState == 6) {
                if (level % 5 == 4) {
                    setPendingAction(1, -1);
                } else if (level % 5 != 4 && level != 20 && timeLeft < 60) {
                    setPendingAction(5, -1);
                }
            }
            // The single sound entry shows 12 while sound is on and 13 while it is off; the same
            // id is its action, which flips the setting.
            if (soundEnabled) {
                soundMenuIds[0] = 12;
            } else {
                soundMenuIds[0] = 13;
            }
            leftIcon = 0;
            rightIcon = 4;
        } else if (b == restartMenuIds) {
            leftIcon = 0;
            rightIcon = 4;
        } else if (b == optionMenuIds || b == payMenuIds || b == shopMenuIds) {
            clearIcons();
            leftIcon = 0;
        } else if (b == confirmMenuIds || b == returnMenuIds) {
            leftIcon = 0;
            rightIcon = 4;
        } else if (b == exitMenuIds) {
            leftIcon = 0;
            rightIcon = 4;
        } else if (b == levelMenuIds) {
            leftIcon = 0;
            rightIcon = 4;
        }

        if (b == mainMenuIds) {
            pauseGame();
        }
        if (b == optionMenuIds) {
            // The sound question starts on the current answer: row 0 when sound is on, row 1 when
            // off.
            selectedIndex = soundEnabled ? 0 : 1;
        }

        itemTotal = b.length;
        // The title shows all 7 rows; other menus show at most 180 / lineGap - 1 rows. If lineGap
        // is 14 that is 11, so the 20-level list scrolls.
        visibleCount = b == menuIds ? 7 : Math.min(180 / lineGap - 1, itemTotal);

        // Other menus centre on y 160, with half their rows above it.
        listTop = b == menuIds ? 130 : 160 - (visibleCount >> 1) * lineGap;

        firstVisible = computeFirstVisible();

        //菜单项位置初始化
        int totalHeight = listTop;
        // Even rows start on one side and odd rows on the other: -50 and 290 for most menus, 150
        // and 250 on the title, and 50 px either side of the level column.
        for (int i = 0; i < itemTotal; ++i) {
            if (b == levelMenuIds) {
                if (i % 2 == 0) {
                    itemX[i] = (panelSize[0] >> 1) - 4 - 50; //左
                } else {
                    itemX[i] = (panelSize[0] >> 1) - 4 + 50; //右
                }
            } else if (b == menuIds) {
                if (i % 2 == 0) {
                    itemX[i] = 150;
                } else {
                    itemX[i] = 250;
                }
            } else if (i % 2 == 0) {
                itemX[i] = -50;
            } else {
                itemX[i] = 290;
            }
            itemY[i] = totalHeight;
            itemVel[i] = 0;
            totalHeight += lineGap;
        }

        scrollState = 0;
        scrolling = true;

        panelAnim = 0;
        panelHeight = visibleCount * lineGap + 20;
        // panelBottom is the panel's vertical centre; special menus get 10 px more height and sit
        // half a row higher.
        panelBottom = listTop - halfGap + (panelHeight >> 1);
        if (isSpecialMenu(b)) {
            panelBottom -= halfGap;
            panelHeight += 10;
        }
        currentMenu = b;
        updateMenuTitle();

        scrollPos = 0;
    }

    public static byte clearHighBit(byte input) {
        return (byte) (input & ~0x80);
    }

    public static boolean isSelectable(byte input) {
        return (input & 0x80) == 0;
    }

    /**
     * Recomputes where the hand stops: 29 px left of the centred title. A 60-px title puts it at x
     * 61.
     */
    public static void updateMenuTitle() {
        titleWidth = GameCanvas.font.stringWidth(GraphicsUtil.getText(clearHighBit(currentMenu[selectedIndex])));
        scrollTarget = ((240 - titleWidth) >> 1) - 21 - 8;
        firstVisible = computeFirstVisible();
    }

    public static void reloadMenu() {
        switchMenu(gameState != 2 && gameState != 11 ? mainMenuIds : menuIds);
    }

    /**
     * Centres the selection in the window, clamped to the list ends. With 20 entries and 11 rows,
     * selection 8 starts the window at 3 and selection 15 at 9.
     */
    private static int computeFirstVisible() {
        return visibleCount >= itemTotal ? 0 : selectedIndex - (visibleCount >> 1) <= 0 ? 0 : selectedIndex + (visibleCount >> 1) >= itemTotal ? itemTotal - visibleCount : selectedIndex - (visibleCount >> 1);
    }

    /**
     * Per-frame menu drawing: backdrop stripes and gold border for plain menus, the main menu's
     * panel, the visible rows with nudge and colours, the title once open, and the hand.
     * drawMenuRows then advances the animation.
     */
    private void drawMenuTitleBar() {
        if (gameState == 1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (currentMenu != menuIds && currentMenu != levelMenuIds && currentMenu != mainMenuIds) {
            graphics.setColor(0x000000);
            int temp = panelBottom - (panelAnim >> 1);
            int tempB = temp + panelAnim;

            // Black lines on every other row over the panel's current opening height.
            for (int i = 0; i < panelAnim; i += 2) {
                graphics.drawLine(0, temp + i, 240, temp + i); //背景
            }

            if (panelAnim > 0) {
                graphics.setColor(16766548);
                graphics.drawLine(0, temp, 240, temp);
                graphics.drawLine(0, tempB, 240, tempB);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(shineX, temp, shineX, temp);
                graphics.drawLine(shineY, tempB, shineY, tempB);

                shineX += 2;
                shineY -= 2;

                if (shineX > 240) {
                    shineX = 1;
                }
                if (shineY < 1) {
                    shineY = 240;
                }
            }
        }

        if (currentMenu == mainMenuIds) {
            drawPanel(45, 75, 7, 9);
        }

        int itemId = computeFirstVisible();
        canPlay = hasRecord(1);

        for (int i = itemId; i < itemId + visibleCount; ++i) {
            // During the exit the chosen row is skipped every other frame, so it blinks.
            if (scrollState == 2 && i == selectedIndex && blinkTick % 2 == 0) {
                continue;
            }
            if (currentMenu == menuIds) {
                iconOffset = -10;
            } else if (currentMenu == levelMenuIds) {
                iconOffset = 8;
            } else {
                iconOffset = 0;
            }

            if (currentMenu == menuIds) {
                // Title rows get a button image; its lower half marks entry 1 as unavailable when
                // there is no saved progress.
                GraphicsUtil.drawRegion(200 + ((i == selectedIndex) ? iconOffset : 0) - (imageWidths[1] >> 1), itemY[i - itemId] - 2, imageWidths[1], imageHeights[1] >> 1, 0, (!canPlay && i == 1) ? (imageHeights[1] >> 1) : 0, images[1], graphics);
            } else if (currentMenu == levelMenuIds) {
                GraphicsUtil.drawRegion((panelSize[0] >> 1) - 4 + ((i == selectedIndex) ? iconOffset : 0) - (imageWidths[2] >> 1), itemY[i - itemId] - 2, imageWidths[2], imageHeights[2] >> 1, 0, (i > bestLevel) ? (imageHeights[2] >> 1) : 0, images[2], graphics);
                //关卡列表的上下箭头
                drawUpArrow((panelSize[0] >> 1) - 8, panelBottom - (panelHeight >> 1) - 2);
                drawDownArrow((panelSize[0] >> 1) - 8, panelBottom - (panelHeight >> 1) + panelHeight - 9);
            }

            // Unselectable entries, locked levels above bestLevel, and title entry 1 without a
            // save are grey. The main menu uses its own selected and normal colours and no shadow.
            GraphicsUtil.drawShadowText(GraphicsUtil.getText(clearHighBit(currentMenu[i])), graphics, itemX[i] + ((i == selectedIndex) ? iconOffset : 0), itemY[i - itemId], isSelectable(currentMenu[i]) ? ((currentMenu == mainMenuIds) ? (i == selectedIndex ? 12546305 : 7357718) : ((currentMenu == levelMenuIds && i > bestLevel) || (currentMenu == menuIds && !canPlay && i == 1) ? 8947848 : 16773632)) : 8947848, (currentMenu == mainMenuIds) ? -1 : 2556673, Graphics.HCENTER | Graphics.TOP);
        }

        ++blinkTick;
        //菜单标题
        if (scrollState == 1) {
            if (currentMenu == soundMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(2), graphics, 120, listTop - lineGap, 16773632, 2556673, Graphics.HCENTER | Graphics.TOP);
            }

            if (currentMenu == optionMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(43), graphics, 120, listTop - lineGap, 16773632, 2556673, Graphics.HCENTER | Graphics.TOP);
            } else if (currentMenu == payMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(39), graphics, 120, listTop - lineGap, 16773632, 2556673, Graphics.HCENTER | Graphics.TOP);
            } else if (currentMenu == exitMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(45), graphics, 120, listTop - lineGap, 16773632, 0xFF0000, Graphics.HCENTER | Graphics.TOP);
            } else if (currentMenu == returnMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(80), graphics, 120, listTop - lineGap, 16773632, 0xFF0000, Graphics.HCENTER | Graphics.TOP);
            } else if (currentMenu == confirmMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(44), graphics, 120, listTop - lineGap, 16773632, 0xFF0000, Graphics.HCENTER | Graphics.TOP);
            } else if (currentMenu == levelMenuIds) {
                GraphicsUtil.drawRegion(120 - (imageWidths[2] >> 1), 25 - lineGap, imageWidths[2], imageHeights[2] >> 1, 0, 0, images[2], graphics);
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(40), graphics, 120, 25 - lineGap + 1, 16773632, 2556673, Graphics.HCENTER | Graphics.TOP);
            } else if (currentMenu == shopMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(77), graphics, 120, listTop - lineGap, 16773632, 2556673, Graphics.HCENTER | Graphics.TOP);
            } else if (currentMenu == restartMenuIds) {
                GraphicsUtil.drawShadowText(GraphicsUtil.getText(79), graphics, 120, listTop - lineGap, 16773632, 0xFF0000, Graphics.HCENTER | Graphics.TOP);
            }
        }
        //手指图标来回摆动
        handWobble = (handWobble + 1) % 2;
        // The hand rides to scrollPos beside the selected row, 60 px further right on the title,
        // and is not drawn on the level list.
        if (scrollState >= 1 && currentMenu != levelMenuIds) {
            GraphicsUtil.drawRegion(scrollPos - handWobble - (currentMenu == menuIds ? -60 : 0), itemY[selectedIndex - itemId] + 1, 19, 15, 0, 0, handImg, graphics);
        }
        drawMenuRows();
    }

    /**
     * New game: clears level, lives, score, skills, items and bestLevel, saves record 1, and
     * resets the unlock point to level 3 in the fee store.
     */
    private void resetProgress() {
        level = 0;
        GameData.lives = 2;
        score = scoreGoal = 0;
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 1;
        }
        for (int i = 0; i < 11; i++) {
            itemCounts[i] = 0;
        }
        bestLevel = 0;
        saveRecord(1);
        purchaseLevel = 3;
        saveFeeRecord();
    }

    /**
     * Advances the menu animation one frame for scrollState: 0 slide in, 1 move the hand, 2 fly
     * the rows out and then run the action.
     */
    private void drawMenuRows() {
        switch (scrollState) {
            case 0: { // 菜单滑入
                int temp;
                if (currentMenu == menuIds) {
                    temp = 200 - itemX[0];
                } else if (currentMenu == levelMenuIds) {
                    temp = (panelSize[0] >> 1) - 4 - itemX[0];
                } else {
                    temp = 120 - itemX[0];
                }

                // Rows ease in by half the remaining distance while it is over 4 px, then by 2 or
                // 1. From -50 to 120 the steps are 85, 42, 21, 11, 5, 3, 2, 1.
                int canMove = temp > 4 ? (temp >> 1) : (temp > 2 ? 2 : 1);
                int centerX = currentMenu == levelMenuIds ? (panelSize[0] >> 1) - 4 : (currentMenu == menuIds ? 200 : 120);
                if (itemX[0] != centerX) {
                    for (int i = 0; i < itemTotal; i++) {
                        if (i % 2 == 0) {
                            itemX[i] += canMove;
                        } else {
                            itemX[i] -= canMove;
                        }
                    }
                } else {
                    ++scrollState;
                }

                // The panel opens 32 px per frame, up to panelHeight.
                panelAnim += 32;
                panelAnim = panelAnim > panelHeight ? panelHeight : panelAnim;
                break;
            }
            case 1:
                // Moving right, the hand closes half the gap per frame while it is over 4 px;
                // moving left the step is 1 times -4, so it moves 4 px per frame.
                if (scrollPos != scrollTarget) {
                    int distance = scrollTarget - scrollPos;
                    int step = distance > 4 ? (distance >> 1) : (distance > 2 ? 2 : 1);
                    scrollPos += step * (distance < 0 ? -4 : 1);
                }
                break;
            case 2: { // 退出滑动
                // Rows above the selection fly up and rows below fly down, each speeding up by 3
                // per frame. A row starts only once its outer neighbour is more than 2 faster, so
                // rows leave in a cascade from the edges inward.
                if (selectedIndex - firstVisible > 0) {//往上
                    for (int i = selectedIndex - firstVisible - 1; i >= 0; i--) {
                        if (i == 0 || (i > 0 && itemVel[i] + 2 < itemVel[i - 1])) {
                            itemY[i] -= itemVel[i];
                            itemVel[i] += 3;
                        }
                    }
                }
                if (selectedIndex - firstVisible < itemTotal) {//往下
                    for (int i = selectedIndex - firstVisible + 1; i < itemTotal; i++) {
                        if (i == itemTotal - 1 || (i < itemTotal - 1 && itemVel[i] + 2 < itemVel[i + 1])) {
                            itemY[i] += itemVel[i];
                            itemVel[i] += 3;
                        }
                    }
                }
                // The action runs once the nearest rows on both sides have passed -60 and 380; a
                // side with no rows counts as done.
                int topId = (selectedIndex - firstVisible) == 0 ? 0 : selectedIndex - firstVisible - 1;
                int bottomId = (selectedIndex - firstVisible) == (itemTotal - 1) ? (itemTotal - 1) : (selectedIndex - firstVisible) + 1;

                int topYLimit = (selectedIndex - firstVisible) > 0 ? -60 : itemY[0];
                int bottomYLimit = (selectedIndex - firstVisible) < (itemTotal - 1) ? 380 : itemY[itemTotal - 1];

                //其他菜单项全部滑出后执行选中的动作
                if (itemY[topId] <= topYLimit && itemY[bottomId] >= bottomYLimit) {
                    scrolling = false;
                    switch (actionCode) {
                        case 0:
                            // First title entry: without saved progress it resets and shows the
                            // intro; with a save it asks for confirmation first.
                            if (!hasRecord(1)) {
                                resetProgress();
                                HelpScreen.openScreen(gameState, 10);
                                clearIcons();
                                leftIcon = 0;
                                break;
                            }
                            switchMenu(confirmMenuIds);
                            break;
                        case 1:
                            payMode = false;
                            enterState(11);
                            break;
                        case 2:
                            switchMenu(soundMenuIds);
                            break;
                        case 3:
                            HelpScreen.screen = 1;
                            HelpScreen.selected = -1;
                            HelpScreen.frame = 0;
                            HelpScreen.openScreen(gameState, 7);
                            clearIcons();
                            rightIcon = 4;
                            break;
                        case 4:
                            HelpScreen.openScreen(gameState, 3);
                            clearIcons();
                            leftIcon = 5;
                            rightIcon = 4;
                            break;
                        case 5:
                            HelpScreen.openScreen(gameState, 4);
                            clearIcons();
                            rightIcon = 4;
                            break;
                        case 6:
                            switchMenu(exitMenuIds);
                            break;
                        case 7:
                            resumePlay();
                            break;
                        case 10:
                            switchMenu(returnMenuIds);
                            break;
                        case 12:
                            // The sound entries flip the id, the setting and saved record 2, then
                            // reopen the menu to show the new state.
                            soundMenuIds[0]++;
                            soundEnabled = false;
                            SoundManager.setSoundOn(soundEnabled);
                            switchMenu(soundMenuIds);
                            saveRecord(2);
                            break;
                        case 13:
                            soundMenuIds[0]--;
                            soundEnabled = true;
                            SoundManager.setSoundOn(soundEnabled);
                            switchMenu(soundMenuIds);
                            saveRecord(2);
                            break;
                        case 19://选择关卡
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            // The row index is the level; at the unlock level the purchase dialog
                            // opens instead of loading.
                            level = (byte) selectedIndex;
                            if (level == purchaseLevel) {
                                showFeeDialog(3);
                            } else {
                                enterState(6);
                            }
                            musicOn = true;
                            break;
                        case 43:
                            switchMenu(optionMenuIds);
                            break;
                        // Yes acts by menu. Sound question: sound on. Exit: quit. Shop: advance
                        // the intro to the item bar. Restart: reload saved progress and the level.
                        // Return: reload progress and go to the title. Pay: start level 20 in pay
                        // mode. Confirm: start a new game.
                        case 52: //是
                            if (currentMenu == optionMenuIds) {
                                soundEnabled = true;
                                SoundManager.setSoundOn(soundEnabled);
                                titlePhase = 2;
                                saveRecord(2);
                                break;
                            }
                            if (currentMenu == exitMenuIds) {
                                GameCanvas.exitRequested = true;
                                break;
                            }
                            if (currentMenu == shopMenuIds) {
                                slideStep++;
                                break;
                            }
                            if (currentMenu == restartMenuIds) {
                                loadRecord(1);
                                enterState(6);
                                resumeGame();
                                break;
                            }
                            if (currentMenu == returnMenuIds) {
                                loadRecord(1);
                                resumePlay();
                                enterState(2);
                                break;
                            }
                            if (currentMenu == payMenuIds) {
                                payMode = true;
                                level = 20;
                                enterState(6);
                                musicOn = true;
                                break;
                            }
                            if (currentMenu == confirmMenuIds) {
                                resetProgress();
                                HelpScreen.openScreen(gameState, 10);
                                clearIcons();
                                leftIcon = 0;
                            }
                            break;
                        // No acts by menu. Sound question: sound off. Shop: skip to the pictures.
                        // Pay question: go to the map. Exit and the other yes/no menus: reopen the
                        // previous menu.
                        case 53: //否
                            if (currentMenu == optionMenuIds) {
                                soundEnabled = false;
                                SoundManager.setSoundOn(soundEnabled);
                                titlePhase = 2;
                                saveRecord(2);
                                break;
                            }
                            if (currentMenu == exitMenuIds) {
                                clearIcons();
                                reloadMenu();
                                break;
                            }
                            if (currentMenu == shopMenuIds) {
                                slideStep = 4;
                                panelX = 240;
                                slidePhase = 0;
                                break;
                            }
                            if (currentMenu != restartMenuIds && currentMenu != returnMenuIds && currentMenu != confirmMenuIds) {
                                if (currentMenu == payMenuIds) {
                                    payMode = false;
                                    enterState(11);
                                }
                                break;
                            }
                            clearIcons();
                            reloadMenu();
                            break;
                        case 78:
                            switchMenu(restartMenuIds);
                            break;
                        default:
                            break;
                    }
                }
                panelAnim -= 32;
                panelAnim = panelAnim < 0 ? 0 : panelAnim;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keys act only once the menu has finished sliding in. The level list wraps within
     * 0..bestLevel; other menus wrap over all rows.
     */
    private void handleMenuInput() {
        if (scrollState != 1) {
            return;
        }
        if (GameCanvas.isKeyPressed(4)) {
            if (currentMenu == levelMenuIds) {
                selectedIndex = (selectedIndex == 0) ? bestLevel : selectedIndex - 1;
            } else {
                selectedIndex = (selectedIndex == 0) ? itemTotal - 1 : selectedIndex - 1;
            }
            updateMenuTitle();
            leftIcon = isSelectable(currentMenu[selectedIndex]) ? 0 : -1;
        } else if (GameCanvas.isKeyPressed(8)) {
            if (currentMenu == levelMenuIds) {
                selectedIndex = (selectedIndex == bestLevel) ? 0 : selectedIndex + 1;
            } else {
                selectedIndex = (selectedIndex == itemTotal - 1) ? 0 : selectedIndex + 1;
            }
            updateMenuTitle();
            leftIcon = isSelectable(currentMenu[selectedIndex]) ? 0 : -1;
        }

        // Key 48 covers both confirm keys, 16 and 32. Confirm needs a selectable row, an unlocked
        // level on the level list, and on the title a save for entry 1.
        if (GameCanvas.isKeyPressed(48) && isSelectable(currentMenu[selectedIndex]) && (currentMenu != levelMenuIds && currentMenu != menuIds || currentMenu == levelMenuIds && selectedIndex <= bestLevel
                || currentMenu == menuIds && !hasRecord(1) && selectedIndex != 1 || currentMenu == menuIds && hasRecord(1))) {
            clearIcons();
            scrollState = 2;
            actionCode = clearHighBit(currentMenu[selectedIndex]);
        }

        // Back: special menus other than the sound question and shop reopen the main or title
        // menu, and rankMenuIds goes to state 2. The main menu resumes play through action 7, and
        // the level list returns to the title.
        if (GameCanvas.isKeyPressed(64)) {
            if (isSpecialMenu(currentMenu)) {
                if (currentMenu != optionMenuIds && currentMenu != shopMenuIds) {
                    clearIcons();
                    if (currentMenu == rankMenuIds) {
                        enterState(2);
                        resumeGame();
                    } else {
                        reloadMenu();
                    }
                }
            } else if (currentMenu == mainMenuIds) {
                clearIcons();
                scrollState = 2;
                actionCode = 7;
            } else if (currentMenu == levelMenuIds) {
                clearIcons();
                enterState(2);
                titlePhase = 3;
            }
        }
    }

    /**
     * Menus sized with extra panel height; also picks which back behaviour applies.
     */
    public static boolean isSpecialMenu(byte[] b) {
        return b == optionMenuIds || b == payMenuIds || b == soundMenuIds || b == exitMenuIds || b == returnMenuIds || b == confirmMenuIds || b == rankMenuIds || b == shopMenuIds || b == restartMenuIds;
    }

    /**
     * Collects garbage, then sleeps i ms on the calling thread, which holds up that frame.
     */
    public static void gcAndSleep(int i) {
        System.gc();
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            GameCanvas.logError("releasePage  sleep error");
            e.printStackTrace();
        }
    }

    public static void clearPendingFlags() {
        pendingFlags = 0;
        pendingArg1 = -1;
        pendingArg2 = 0;
    }

    /**
     * Queues one sound; a later call in the same tick replaces it, so only the last request plays.
     */
    public static void setPendingAction(int flag, int arg) {
        pendingFlags |= 2;
        pendingArg1 = flag;
        pendingArg2 = arg;
    }

    /**
     * Plays the queued sound, if any, and clears the queue either way.
     */
    public static void flushPending() {
        if ((pendingFlags & 2) != 0) {
            SoundManager.playSound(pendingArg1, pendingArg2);
        }
        pendingFlags = 0;
    }

    /**
     * Allocates the handle table once, filled with -1, and loads all six sounds while the last
     * slot is still unloaded.
     */
    public static void loadSoundIds() {
        SoundManager.setSoundOn(soundEnabled);
        if (soundIds == null) {
            soundIds = new int[6];
            for (int i = 0; i < 6; i++) {
                soundIds[i] = -1;
            }
        }
        if (soundIds[5] < 0) {
            soundIds[0] = SoundManager.loadSound("begin");
            soundIds[1] = SoundManager.loadSound("bosspk");
            soundIds[2] = SoundManager.loadSound("lose");
            soundIds[3] = SoundManager.loadSound("menu");
            soundIds[4] = SoundManager.loadSound("win");
            soundIds[5] = SoundManager.loadSound("alert");
        }
    }

    /**
     * Turns sound off, releases every handle and marks it -1 so loadSoundIds will reload them,
     * then drops any queued sound.
     */
    public static void releaseSoundIds() {
        SoundManager.setSoundOn(false);
        if (soundIds != null) {
            for (int i = 0; i < 6; i++) {
                SoundManager.releaseSound(soundIds[i]);
                soundIds[i] = -1;
            }
        }
        clearPendingFlags();
    }

    /**
     * On first run, creates the store with four empty records so that record ids 1 to 3 exist for
     * setRecord. hasRecord treats an empty record as absent.
     */
    public static synchronized void initRecordStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("bomber", true);
            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < 4; i++) {
                    rs.addRecord(null, 0, 0);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * True when the record has data; a missing store, a missing id or any error gives false.
     */
    public static synchronized boolean hasRecord(int recordId) {
        boolean has = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("bomber", false);
            has = rs.getRecordSize(recordId) != 0;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return has;
    }

    /**
     * Serialises one record and replaces it. Record 1 is progress: 3 skill bytes, 11 item ints,
     * lives, bestLevel and scoreGoal, 59 bytes in all. Record 2 is sound: byte 0 on, 1 off. Record
     * 3 is the table: 5 ints, then 5 UTF names. loadRecord must read the same layout in the same
     * order.
     */
    public static synchronized void saveRecord(int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore("bomber", true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bo);
            byte[] data;
            switch (recordId) {
                case 1://游戏进度
                    for (int i = 0; i < skillLevels.length; i++) {
                        dos.writeByte(skillLevels[i]);
                    }
                    for (int i = 0; i < itemCounts.length; i++) {
                        dos.writeInt(itemCounts[i]);
                    }

                    dos.writeInt(GameData.lives);
                    dos.writeInt(bestLevel);
                    dos.writeInt(scoreGoal);
                    break;
                case 2://音效开关
                    if (soundEnabled) {
                        dos.writeByte(0);
                        break;
                    }
                    dos.writeByte(1);
                    break;
                case 3://排行榜
                    for (int i = 0; i < highScores.length; i++) {
                        dos.writeInt(highScores[i]);
                    }
                    for (int i = 0; i < playerNames.length; i++) {
                        dos.writeUTF(playerNames[i]);
                    }
                    break;
                default:
                    break;
            }
            dos.flush();
            data = bo.toByteArray();
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception error) {
            System.out.println("writeRecord has error:" + error);
            System.out.println(recordId);
        }
    }

    /**
     * Reads a record back in saveRecord's layout, with progress loading scoreGoal into score. It
     * returns false when the record is empty or reading fails; fields read before a failure keep
     * their new values.
     */
    public static synchronized boolean loadRecord(int recordId) {
        boolean ok = false;
        try {
            // hasRecord opens and closes the store itself; it runs first because a close can end
            // every open of the store, as it does on MicroEmulator.
            boolean has = hasRecord(recordId);
            RecordStore rs = RecordStore.openRecordStore("bomber", false);
            if (has) {
                byte[] data = rs.getRecord(recordId);
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                DataInputStream di = new DataInputStream(bi);
                switch (recordId) {
                    case 1:
                        for (int i = 0; i < skillLevels.length; i++) {
                            skillLevels[i] = di.readByte();
                        }
                        for (int i = 0; i < itemCounts.length; i++) {
                            itemCounts[i] = di.readInt();
                        }

                        GameData.lives = di.readInt();
                        bestLevel = di.readInt();
                        score = di.readInt();
                        break;
                    case 2:
                        if (di.readByte() == 0) {
                            soundEnabled = true;
                            break;
                        }
                        soundEnabled = false;
                        break;
                    case 3:
                        for (int i = 0; i < highScores.length; i++) {
                            highScores[i] = di.readInt();
                        }
                        for (int i = 0; i < playerNames.length; i++) {
                            playerNames[i] = di.readUTF();
                        }
                        break;
                    default:
                        break;
                }
                ok = true;
            } else {
                System.out.println("loadRecord has null!");
                System.out.println(recordId);
            }
            rs.closeRecordStore();
        } catch (Exception error) {
            System.out.println("loadRecord has error:" + error);
        }
        return ok;
    }

    /**
     * 按分数从高到低快速排序，名字跟着交换
     */
    public void sortByKey(int k1, int k2, int[] keys) {
        // Descending quicksort on keys[k1..k2] with keys[k2] as pivot; every swap is mirrored in
        // playerNames so names stay with their scores.
        if (k2 <= k1) {
            return;
        }
        int i = k1 - 1;
        int j = k2;
        int v = keys[k2];
        while (true) {
            i++;
            if (keys[i] > v) {
                continue;
            }
            do {
                j--;
            } while (v > keys[j] && j != k1);
            if (i >= j) {
                // HelpScreen.selected has to move with the swapped entry so the name just entered stays
                // marked after sorting.
                if (HelpScreen.selected == i) {
                    HelpScreen.selected = k2;
                } else if (HelpScreen.selected == k2) {
                    HelpScreen.selected = i;
                }
                // Puts the pivot in its final place, then sorts the two sides.
                canvas.swapKeys(keys, i, k2);
                swapStrings(playerNames, i, k2);
                sortByKey(k1, i - 1, keys);
                sortByKey(i + 1, k2, keys);
                return;
            }
            if (HelpScreen.selected == i) {
                HelpScreen.selected = j;
            } else if (HelpScreen.selected == j) {
                HelpScreen.selected = i;
            }
            canvas.swapKeys(keys, i, j);
            swapStrings(playerNames, i, j);
        }
    }

    public void swapStrings(String[] s, int i, int j) {
        String temp = s[i];
        s[i] = s[j];
        s[j] = temp;
    }

    /**
     * Six puffs around (x, y), with random start frames so they stay out of step. row picks the
     * sprite row.
     */
    public static void initSmoke(int row, int x, int y) {
        // smokeType is each puff's animation frame, 0 to 5; positions scatter around the point,
        // and smokeW and smokeH are set near 10.
        smokeActive = true;
        smokeTick = 0;
        smokeFrame = row;
        for (int i = 0; i < 6; i++) {
            smokeType[i] = GameCanvas.randomInt(0, 5);
            smokeX[i] = x + GameCanvas.randomInt(-10, 10);
            smokeY[i] = y + GameCanvas.randomInt(-15, 10);
            smokeW[i] = 10 + GameCanvas.randomInt(-5, 5);
            smokeH[i] = 10 + GameCanvas.randomInt(-6, 0);
        }
    }

    /**
     * Restarts one puff at frame 0 near (x, y).
     */
    private void resetSmoke(int i, int x, int y) {
        smokeType[i] = 0;
        smokeX[i] = x + GameCanvas.randomInt(-10, 10);
        smokeY[i] = y + GameCanvas.randomInt(-15, 10);
        smokeW[i] = 10 + GameCanvas.randomInt(-5, 5);
        smokeH[i] = 10 + GameCanvas.randomInt(-8, 0);
    }

    /**
     * Draws the six puffs offset by the camera. While unpaused it advances each puff's frame, and
     * after frame 5 restarts the puff at the player.
     */
    private void drawSmoke(Graphics g, int x, int y) {
        if (!smokeActive || GameData.player == null) {
            return;
        }
        for (int i = 0; i < 6; ++i) {
            GraphicsUtil.drawRegion(smokeX[i] - x, smokeY[i] - y, 7, 7, smokeType[i] * 7, smokeFrame * 7, images[12], g);
            GraphicsUtil.drawRegion(smokeW[i], smokeH[i], 7, 7, smokeType[i] * 7, smokeFrame * 7, images[12], g);
            if (!GameCanvas.paused) {
                ++smokeType[i];
                if (smokeType[i] >= 6) {
                    resetSmoke(i, GameData.player.posX, GameData.player.posY);
                }
            }
        }
        if (!GameCanvas.paused) {
            ++smokeTick;
            if (smokeTick > 100) {
                smokeTick = 0;
            }
        }
    }

    /**
     * Shows the sending screen before the blocking send by forcing a repaint and waiting for it.
     */
    public static boolean sendSms(int mode) {
        sendPending = true;
        canvas.repaint();
        canvas.serviceRepaints();
        boolean result = sendSmsMessage(mode);
        sendPending = false;
        return result;
    }

    /**
     * Starts a purchase needing 1 message, or 2 in free mode, with none sent yet.
     */
    public static void showFeeDialog(int type) {
        sendCount = freeMode ? 2 : 1;
        sendIndex = 0;
        buildFeeDialog(type, 0);
    }

    /**
     * Builds the confirmation text for purchase type with the count already sent, and opens the
     * dialog at stage 15. It saves the current state in prevState before forcing gameplay state 6,
     * where render draws dialogs, and pauses the game.
     */
    public static void buildFeeDialog(int type, int sent) {
        GameCanvas.flush();
        purchaseType = (byte) type;
        dialogLines = wrapText(GameCanvas.font, "点击“点播”，您将获取" + getFeeText(purchaseType + 2) + "需" + (freeMode ? "发送1条免费短信和" : "") + "1条收费短信，" + feeUnit + "元/条，合计" + feeUnit + "元(不含通信费)，客服电话：010-55501234。" + serviceNote + "您已经发送" + sent + "条短信，还需发送" + (sendCount - sent) + "条短信" + (freeMode ? "，第一条免费短信是用来接收免费游戏信息。" : "。"), 210);
        menuScroll = 0;
        dialogType = 15;
        dialogOpen = true;
        prevState = gameState;
        gameState = 6;
        pauseGame();
    }

    /**
     * Black screen with the sending text. It shows 7 + (tick / 2) % 3 characters, so 0 to 2
     * trailing dots cycle every two frames.
     */
    public static void drawLoading(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.setFont(GameCanvas.font);
        g.drawString(sendingText.substring(0, 7 + (loadingTick++ / 2) % 3), (240 - GameCanvas.font.stringWidth(sendingText)) >> 1, 160, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads up to 3000 bytes of /dcn.bin as UTF-8 and uses the first price tier present, trying 2
     * and then 1. It picks a destination with pickSmsIndex and takes the code and description at
     * the same index. Destinations and codes go through transformText before splitting;
     * descriptions do not. Any failure leaves the defaults.
     */
    public void loadSmsConfig() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/dcn.bin"));
            byte[] buff = new byte[3000];
            in.read(buff);
            String key = new String(buff, "utf-8");
            freeMode = false;
            for (int i = 2; i >= 1; i--) {//从最贵到最便宜寻找计费代码
                String[] dest = splitString(transformText(extractField(key, "DJSMSDest" + i + ":", "\n")), ";");
                if (dest != null) {
                    feeUnit = i;
                    int n = pickSmsIndex(dest);
                    // In free mode the chosen destination loses its first character.
                    smsInfo[2] = freeMode ? dest[n].substring(1) : dest[n];
                    String[] code = splitString(splitString(transformText(extractField(key, "DJSMSCode" + i + ":", "\n")), ";")[n], "|");
                    smsInfo[0] = code[0];
                    smsInfo[1] = code[1];
                    serviceNote = splitString(extractField(key, "DJSMSDesc" + i + ":", "\n"), ";")[n];
                    if (freeMode) {
                        String[] freeDest = splitString(transformText(extractField(key, "DJFreeDest:", "\n")), ";");
                        freeSmsInfo[2] = freeDest[0];
                        String[] freeCode = splitString(splitString(transformText(extractField(key, "DJFreeCode:", "\n")), ";")[0], "|");
                        freeSmsInfo[0] = freeCode[0];
                        freeSmsInfo[1] = freeCode[1];
                    }
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Trimmed text after start up to the next end, searched from one character past the start of
     * the field. For example, 'k:ab\n' with start 'k:' gives 'ab'. With no end it gives the rest
     * of the text, and with no start it gives null.
     */
    private static String extractField(String source, String start, String end) {
        int p1 = source.indexOf(start);
        if (p1 == -1) return null;
        p1 += start.length();
        int p2 = source.indexOf(end, p1 + 1);//取标签之间的区域
        if (p2 == -1) p2 = source.length();
        return source.substring(p1, p2).trim();
    }

    /**
     * Splits on tag, treating it as one character, since the next piece starts one past each
     * match. For example, 'a;b;' gives 'a', 'b' and an empty piece. Null or empty input gives
     * null.
     */
    private String[] splitString(String source, String tag) {
        if (source == null || source.length() < 1) return null;
        Vector s = new Vector();
        int pos1 = 0, pos2;
        while ((pos2 = source.indexOf(tag, pos1)) != -1) {
            s.addElement(source.substring(pos1, pos2));
            pos1 = pos2 + 1;
        }
        s.addElement(source.substring(pos1));
        String[] stringArray = new String[s.size()];
        s.copyInto(stringArray);
        return stringArray;
    }

    /**
     * Index of the first entry not starting with 'X', clearing freeMode; if every entry starts
     * with 'X', sets freeMode and returns 0.
     */
    private int pickSmsIndex(String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (!array[i].startsWith("X")) {
                freeMode = false;
                return i;
            }
        }
        freeMode = true;
        return 0;
    }

    public static String transformText(String src) {
        //移位解码，去掉最后一个字符
        if (src == null || src.length() < 1) return null;
        // Drops the last character, then shifts digits and capital letters within their ranges:
        // 0-2 up by 7, 3-9 down by 3, A-C up by 23, D-Z down by 3; other bytes pass through. For
        // example, 'D3Q' becomes 'A0'.
        src = src.substring(0, src.length() - 1);
        System.out.println(src);
        byte[] data = src.getBytes(), data2 = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            if (data[i] >= '0' && data[i] <= '9') data[i] += (data[i] <= '2') ? 7 : -3;
            else if (data[i] >= 'A' && data[i] <= 'Z') data[i] += (data[i] <= 'C') ? 23 : -3;
            data2[i] = data[i];
        }
        return new String(data2);
    }

    /**
     * Sends one text message. Normally the text is smsInfo[0] + the fixed suffix + smsInfo[1],
     * sent to smsInfo[2]. In free mode the first message uses the free fields plus '-' and the
     * price tier, and the second sends only smsInfo[0]. The connection is closed in every case,
     * and the result is whether send returned without an exception.
     */
    public static boolean sendSmsMessage(int limit) {
        sendRound = (limit == 0) ? ++sendAttempts % 1 : 1;
        sendSuccess = false;
        String message = smsInfo[0] + smsSuffixes[0] + smsInfo[1];
        String address = "sms://" + smsInfo[2];
        if (freeMode && sendIndex == 0) {
            message = freeSmsInfo[0] + smsSuffixes[0] + freeSmsInfo[1] + "-" + feeUnit;
            address = "sms://" + freeSmsInfo[2];
        } else if (freeMode) {
            message = smsInfo[0];
        }
        System.out.println("address: " + address);
        System.out.println("content: " + message);
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(address); // 建立连接
            TextMessage txtmessage = (TextMessage) conn.newMessage("text");
            txtmessage.setAddress(address);
            txtmessage.setPayloadText(message);
            conn.send(txtmessage);
            sendSuccess = true;
            sendPending = false;
        } catch (Exception e) {
            System.out.println("Send SMS Error: " + e);
            sendSuccess = false;
            sendPending = false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception e) {
                sendPending = false;
            }
        }

        return sendSuccess;
    }

    public static int getSendLimit(int type) {
        return 1;
    }

    /**
     * For unlock purchases the description index is shifted by purchaseLevel / 5 while
     * purchaseLevel is at most 15, so 3, 7, 11 and 15 give texts 5, 6, 7 and 8. An out-of-range
     * index returns a message naming the index and level.
     */
    public static String getFeeText(int index) {
        if (index >= 0 && index < FEE_STRING.length) {
            if (purchaseType == 3) {
                if (index > 1) {
                    return FEE_STRING[index + (purchaseLevel > 15 ? 0 : purchaseLevel / 5)];
                }
                return FEE_STRING[index];
            }
            return FEE_STRING[index];
        }
        return "FEE_STRING 数组越界, ID为:" + index + ", 关卡: " + level;
    }

    /**
     * Runs on the worker thread. After a successful send, if more messages are needed it rebuilds
     * the dialog with the new count. After the last message it grants types 0, 1 and 3 (lives to
     * 2, one more of each item, or the next unlock point saved in the fee store), saves progress
     * and shows success. A failed send shows the failure text, and stage 17 then waits for a key.
     */
    public void onSmsResult() {
        sendOk = sendSms(getSendLimit(purchaseType));
        if (sendOk) {
            sendIndex++;
            if (sendIndex < sendCount) {
                buildFeeDialog(purchaseType, sendIndex);
                return;
            }
            if (purchaseType == 0) {
                GameData.lives = 2;
            } else if (purchaseType == 1) {
                for (int i = 0; i < 11; i++) {
                    itemCounts[i]++;
                }
            } else if (purchaseType == 3) {
                if (purchaseLevel < 15) {
                    purchaseLevel += 4;
                } else {
                    purchaseLevel += 8;
                }
                saveFeeRecord();
            }
            saveRecord(1);
            dialogLines = wrapText(GameCanvas.font, getFeeText(0), 210);
        } else {
            dialogLines = wrapText(GameCanvas.font, getFeeText(1), 210);
        }
        menuScroll = 0;
        dialogType = 17;
    }

    /**
     * Reads the unlock point; an empty record gives 3.
     */
    public static void loadFeeRecord() {
        try {
            boolean has = hasFeeRecord();
            RecordStore rs = RecordStore.openRecordStore("feeRms", false);
            if (has) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                purchaseLevel = new DataInputStream(bi).readByte();
            } else {
                purchaseLevel = 3;
            }
            rs.closeRecordStore();
        } catch (Exception error) {
            System.out.println("feeLoadRecord error!!!");
        }
    }

    /**
     * Overwrites record 1 of the fee store. The store is opened without create, so it must already
     * exist, which initFeeRecord sees to at start-up.
     */
    public static void saveFeeRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("feeRms", false);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bo);
            dos.writeByte(purchaseLevel);
            dos.flush();
            byte[] data = bo.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception error) {
            System.out.println("feeSaveRecord error!!!");
        }
    }

    public static synchronized boolean hasFeeRecord() {
        boolean has = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("feeRms", false);
            has = rs.getRecordSize(1) != 0;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return has;
    }

    /**
     * On first run, creates the fee store with one empty record.
     */
    public static synchronized void initFeeRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("feeRms", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Ends a line after the character that makes it reach width, so a line can exceed width by up
     * to one character; the last line is whatever remains. An empty string gives no lines.
     */
    public static String[] wrapText(Font f, String s, int width) {//文本自动换行
        if (s == null) return null;
        int l = s.length();
        Vector v = new Vector();
        StringBuffer lb = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            lb.append(c);
            lineWidth += f.charWidth(c);
            if (i == l - 1) {
                v.addElement(lb.toString());
            } else if (lineWidth >= width) {
                lineWidth = 0;
                v.addElement(lb.toString());
                lb.delete(0, lb.length());
            }
        }
        String[] s2 = new String[v.size()];
        v.copyInto(s2);
        return s2;
    }

    /**
     * Draws soft-key labels at the bottom corners, with the right one ending at x 238.
     */
    public static void drawSoftKeys(String leftKey, String rightKey) {
        int w = 0;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GameCanvas.font);
        if (rightKey != null) w = GameCanvas.font.stringWidth(rightKey);
        graphics.drawString(leftKey, 2, 320 - GameCanvas.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(rightKey, 238 - w, 320 - GameCanvas.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a triangle pointing up for dir 0, down for 1, left for 2 and right for 3, with (x, y)
     * as tip or base; any other dir collapses to one point. The previous colour is restored
     * afterwards.
     */
    public static void fillArrow(Graphics g, int dir, int x, int y, int s, int color) {
        int x1, y1, x2, y2, x3, y3;
        switch (dir) {
            case 0: //向上
                x1 = x;
                y1 = y;
                x2 = x - s - 1;
                x3 = x + s + 1;
                y2 = y3 = y + s + 1;
                break;
            case 1: //向下
                x1 = x - s;
                x2 = x + s;
                x3 = x;
                y2 = y;
                y1 = y;
                y3 = y + s;
                break;
            case 2:
                x1 = x;
                y1 = y;
                x2 = x3 = x + s;
                y2 = y - s;
                y3 = y + s;
                break;
            case 3:
                x2 = x;
                x1 = x;
                x3 = x + s;
                y1 = y - s;
                y2 = y + s;
                y3 = y;
                break;
            default:
                y3 = 0;
                x3 = 0;
                y2 = 0;
                x2 = 0;
                y1 = 0;
                x1 = 0;
                break;
        }
        int tempColor = g.getColor();
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(tempColor);
    }

    /**
     * Steps a brightness by 5 within 20..255 and returns it in both the green and blue channels.
     * From 20 the next value is 45, colour 0x002D2D.
     */
    public static int nextColor() {
        bgTick = (bgTick + 5) % 236 + 20;
        return (bgTick << 8) | bgTick;
    }
}
