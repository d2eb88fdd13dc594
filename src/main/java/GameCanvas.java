/*
 * Runs the whole game on one canvas: run paces frames at about 83 ms and triggers paint, and paint
 * samples key bit masks, then draws and updates whichever screen is active, from the intro and
 * menus through loading, gameplay, pause and level stats. Nearly all state is static, so the menu
 * code, level loader, camera, tile map, overlays and score code share it directly, and public
 * static helpers expose the camera, tiles, HUD, draw queue and stats to other classes. Resources
 * are LZMA-compressed blobs that the decoder near the end unpacks into byte streams. loadLevelStep
 * loads a level one step per frame, and unloadLevel releases it before the menus reload. Progress
 * and best scores live in an 89-byte record store entry.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Main loop flag: run keeps drawing frames while it is true. applicationOver clears it, after
     * which run stops sound and destroys the MIDlet.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run only yields and neither
     * paints nor advances the game.
     */
    public static boolean paused;
    /**
     * Counts frames drawn by run. Drawing code uses it for blink phases, keyPressed uses it to
     * time repeated presses, and unloadLevel resets it to 0.
     */
    public static long frameCount;
    public static long currentTime = 0L;
    /**
     * Time of the previous frame, kept only for the gap check in run.
     */
    public static long lastFrameTime = 0L;
    /**
     * True only while drawMenuScreen is showing one of the three promo menus; drawMenuScreen
     * resets it at the start of every call.
     */
    public static boolean promoScreenActive = false;
    /**
     * Per key bit (0 to 18, as produced by keyCodeToMask): the frame of the latest press, and the
     * number of frames between the last two presses. wasTapped treats an interval under 5 frames
     * as a quick repeat.
     */
    private static long[] keyPressTime = new long[19];
    private static long[] keyPressInterval = new long[19];
    /**
     * Releases are delayed so that a press and release between two frames are still seen. A
     * release for a key that updateKeys has not yet seen held is queued here. The next updateKeys
     * moves it to keysReleasing, and the one after that clears the bit from keysHeld. Example: a
     * press and release within one frame give keysPressed in the first frame and keysReleased in
     * the second.
     */
    private static int keysQueuedRelease;
    private static int keysReleasing;
    private static int keysHeld = 0;
    private static int keysPrevHeld = 0;
    /**
     * Edge masks rebuilt once per paint by updateKeys: bits that became held, or stopped being
     * held, since the previous paint. Each lasts exactly one frame.
     */
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * frenzyActive is a running frenzy. frenzyCharging decides whether an idle meter drains at the
     * end of a gameplay tick.
     */
    public static boolean frenzyActive;
    public static boolean frenzyCharging;
    /**
     * Frenzies started since the level began or restarted. addStat(3) raises it and compares it
     * with MAX_FRENZY for the difficulty.
     */
    public static int frenzyUses;
    public static int frenzyGain;
    /**
     * Meter points added per chargeFrenzy call, indexed by difficulty. The meter is capped at 100,
     * so difficulty 0 needs 13 calls from empty and difficulty 2 needs 5.
     */
    public static final int[] FRENZY_GAIN = {8, 14, 24, 24};
    public static int frenzyMeter;
    /**
     * Gameplay sub-state read by updateGameLogic. setState is its only writer, and it also resets
     * stateParam and stateTicks.
     */
    public static int gameState;
    private static int stateParam;
    private static int stateTicks;
    /**
     * Dialog paging handed to drawWrappedText. textPage is the first line number shown (1-based)
     * and pageStep the lines per page. textReveal is the character budget: 1000 shows everything,
     * and smaller values type the text out.
     */
    public static int textPage;
    public static int pageStep;
    public static int textReveal;
    public static int tickFlag;
    /**
     * Set when the camera or the view changes. The gameplay tick then calls Actor.updateOnScreen
     * once and clears both, unless a script is being skipped.
     */
    public static boolean cameraMoved;
    public static boolean viewDirty;
    /**
     * Menu entries are text ids; ids of 1024 and above come from pageStrings. currentMenu is
     * compared with these arrays by reference. The arrays are edited in place: index 2 here and
     * index 3 of pauseMenu switch between 19 and 20 to show the sound setting.
     */
    public static final int[] MAIN_MENU = {1024, 1025, 19, 1058, 93, 1028, 1026, 21};
    public static final int[] DIFFICULTY_MENU = {1031, 1032, 1033, 1034};
    /**
     * Seven levels. Its length bounds levelIndex, and the level chosen here is the entry's index.
     * saveData[1] limits how many entries are shown.
     */
    public static final int[] LEVEL_MENU = {1040, 1041, 1042, 1043, 1044, 1045, 1046};
    public static final int[] PROMO_MENU = {23, 18};
    public static final int[] PROMO_INFO_MENU = {1063};
    public static final int[] CONFIRM_MENU = {90, 91};
    public static final int[] PROMO_LINKS_MENU = {1053, 1054, 1055, 1056};
    /**
     * Id of the menu item that opened CONFIRM_MENU (18, 21, 24 or 1024). Items 90 and 91 act on
     * it, and restoreSelection uses it to put the cursor back.
     */
    public static int confirmAction;
    /**
     * The six most recent keysPressed masks, newest at index 0. handleMenuInput compares this
     * buffer with each row of CHEAT_CODES.
     */
    public static int[] cheatInput = new int[6];
    /**
     * Bits 0 to 2 are toggled by the three cheat codes. Bit 0 shows every menu entry, and bit 2
     * ends the level when play resumes. Bit 0x80 marks that cheat 1 or 2 is on, which zeroes the
     * score multiplier in addStat(6).
     */
    public static int cheatFlags;
    public static final int[][] CHEAT_CODES = {{64, 1, 4, 512, 32, 512}, {128, 1, 4, 512, 32, 512}, {256, 1, 4, 512, 32, 512}};
    public static final String[] CHEAT_NAMES = {"all levels enabled", "sam is a legend", "level pass"};
    /**
     * Points at one of the menu arrays above. The array's identity, not its content, selects how
     * the menu is drawn and handled.
     */
    public static int[] currentMenu = MAIN_MENU;
    public static int menuIndex;
    private static int promoIndex;
    /**
     * Graphics of the paint call in progress. The static drawing helpers draw through it, so they
     * work only while paint runs.
     */
    public static Graphics gfx;
    /**
     * Top-level screen dispatched in paint: 0 intro, 1 sound prompt, 2 title, 3 menus, 4 gameplay,
     * 5 loading, 7 pause, 8 level stats, 9 continue, 10 splash text. Screen 6 fades out and then
     * offers a retry.
     */
    public static int screen = 0;
    public static int subScreen;
    public static int screenTicks;
    /**
     * Filled by menu item 1058 from /IGP.bin. Indices 0 to 2 are shown one per promo page, and
     * index 3 is drawn in two clipped halves at the sides. unloadLevel replaces the array, which
     * drops the images.
     */
    public static Image[] promoImages = new Image[4];
    public static Image endingImage;
    /**
     * Read from application properties when the class initializes. A null or empty entry hides
     * that page's link.
     */
    public static final String[] PROMO_URLS = {GloftSCDA.instance.getAppProperty("URL-ASP2"), GloftSCDA.instance.getAppProperty("URL-PPTT"),
            GloftSCDA.instance.getAppProperty("URL-RF06"), GloftSCDA.instance.getAppProperty("URL-OPERATOR")};
    /**
     * Set by a promo link. run passes it to platformRequest outside paint, and paint draws nothing
     * while it is set.
     */
    public static String pendingUrl;
    public static boolean menuDirty;
    /**
     * One-shot overlay slots read by drawOverlays, which clears most of them after drawing, so
     * game code must set them again each frame to keep them shown. For example, slot 1 is the
     * letterbox bar height, slot 5 a top message countdown, slot 9 the dialog style, and slot 25
     * the fade (1 closing, 2 opening, -1 finished). unloadLevel zeroes all 27.
     */
    public static int[] effectTimers = new int[27];
    /**
     * Queue of effects drawn in world coordinates by drawOverlays. Each row holds the type in [0]
     * and five parameters. addDrawCommand drops requests once 20 are queued.
     */
    public static int maxDrawCommands = 20;
    public static int[][] drawCommands = new int[maxDrawCommands][6];
    public static int drawCommandCount;
    /**
     * Screen x, screen y (already offset below the 19-pixel top bar), fill percent and a fourth
     * value. showHealthBar sets them for a single frame.
     */
    public static int[] healthBar = new int[4];
    public static int gadgetIcon;
    public static int dialogText;
    /**
     * Gameplay ticks this level. drawOverlays shows levelTicks / 10 as seconds when no countdown
     * is running.
     */
    public static long levelTicks;
    /**
     * Progress of the fade in effectTimers[25], from 0 to 10. It does not advance while paused.
     */
    public static int fadeStep;
    public static int scanlineOffset;
    /**
     * Shared scroll value: the help page (0 or 1), the top of the scrolling text on subscreens
     * 1026 and 88, and the top line of the loading text.
     */
    public static int scrollY;
    /**
     * Pause menu entries. Index 3 is set to 19 or 20 from soundEnabled each time the pause screen
     * opens.
     */
    public static int[] pauseMenu = {23, 24, 18, 20, 93, 21};
    public static Image netImage;
    public static boolean softkeyCornerDirty;
    /**
     * After showNotify, paint fills the screen black for 9 calls (blankFrames counts down from 10)
     * and draws normally from the tenth.
     */
    private boolean blankOnResume = false;
    private int blankFrames = 10;
    /**
     * Number of upcoming paint calls that discard all key state before reading keys.
     */
    public static int keyClearFrames;
    private static boolean soundEnabled = true;
    /**
     * Sound data per id. Only ids selected by the mask given to loadSounds are loaded; the other
     * entries stay null.
     */
    public static InputStream[] sounds = null;
    public static SoundPlayer soundPlayer = null;
    public static Thread soundThread = null;
    /**
     * Four fonts. Glyph i is character 33 + i for printable ASCII, and the accented characters
     * listed in charWidth follow from glyph 94.
     */
    public static Animation[] fonts;
    /**
     * Extra pixels after each glyph. drawSubMenu sets it to 0 while drawing and then restores 1.
     */
    public static int charSpacing = 1;
    /**
     * Text ids below 1024 index baseStrings, and ids from 1024 up index pageStrings at id % 1024.
     * drawString overwrites baseStrings[34] for each literal string it draws.
     */
    public static String[] baseStrings;
    public static String[] pageStrings;
    /**
     * Slot 0 caches the text id last wrapped. From slot 1 on, pairs hold the start and exclusive
     * end character index of each line, with -2 pairs for empty paragraphs. lineBreakCount is the
     * next free slot, so the number of lines is (lineBreakCount - 1) / 2, at most 89 here.
     */
    public static int[] lineBreaks = new int[180];
    public static int lineBreakCount;
    /**
     * Pixel height of each font, used as the line height in text layout.
     */
    public static final int[] FONT_HEIGHTS = {13, 25, 9, 15};
    public static int continuesUsed;
    /**
     * Per map cell, row-major with mapWidth cells per row. tileLayers holds tile indices for two
     * layers, with 255 meaning empty. tileFlags holds flag bits 0x20 and 0x40 plus a value in the
     * other bits. tileTransforms packs two bits per layer and two cells per byte.
     */
    public static byte[][] tileLayers;
    public static byte[] tileFlags;
    public static byte[] tileTransforms;
    /**
     * Tiles per row of each layer's tileset image: its width divided by the 20-pixel tile size.
     */
    public static byte[] tilesetColumns;
    public static Image[] tilesetImages;
    public static Animation[] tilesetAnimations;
    public static byte[] tilesetTypes;
    /**
     * Per script, one entry per actor: [0] is the actor index and [2] and [3] the start position.
     * From [5] on come groups of four, whose second and third values playScript shifts as x and y
     * when offsetPath is set.
     */
    public static short[][][] scripts;
    public static byte[][] levelData;
    public static int[][] tilesetIds;
    public static String[][] tilesetFiles;
    public static short[][] tileMaps;
    /**
     * Bit i selects resource i for Animation.loadImage and Animation.loadAnimations while a level
     * loads.
     */
    public static long imageMask;
    public static long animMask;
    /**
     * Loading progress, also drawn as a percentage. A non-zero value stops run from waiting
     * between frames, so loading runs as fast as paint can be called.
     */
    public static int loadStep;
    public static InputStream resStream;
    public static DataInputStream dataStream;
    public static int levelIndex;
    /**
     * True for levels 2 and 6. It changes the camera rules, preloading, palettes and the sound
     * set.
     */
    public static boolean sideScrollLevel;
    public static boolean levelFlag;
    public static int levelStringSet;
    public static int[] preloadAnims;
    public static int[][] preloadSequences;
    /**
     * Index into scripts of the cutscene running, or -1 when none. The gameplay tick advances
     * scriptStep while it is set.
     */
    public static int scriptIndex;
    public static int scriptStep;
    public static boolean scriptFinished;
    public static boolean scriptSkippable;
    public static boolean skippingScript;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Undo log for fillTiles: the cell index and previous byte for up to 128 changes. restoreTiles
     * replays it backwards, and resetLevelActors empties it at each checkpoint.
     */
    public static short[] changedTileIndices;
    public static byte[] changedTileValues;
    public static int changedTileCount;
    /**
     * A 260-pixel square ring buffer of drawn map tiles (13 by 13 tiles), addressed modulo its
     * size. renderMap redraws only the rows and columns that scroll in.
     */
    public static Image tileBuffer;
    public static Graphics tileBufferGraphics;
    public static int tileBufferWidth;
    public static int tileBufferHeight;
    public static Image hudImage;
    public static Graphics hudGraphics;
    private static Image topBarImage;
    private static Graphics topBarGraphics;
    /**
     * Forces renderMap to redraw every visible tile on the next frame.
     */
    public static boolean fullRedraw;
    /**
     * Tile range, inclusive, already drawn in tileBuffer. renderMap compares it with the new view.
     */
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    /**
     * Screen rectangle of the map view: x 0, y 19, 240 by 236 pixels, set by initOffscreen.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * World position of the view's top-left corner. It is bounded by cameraMinX..cameraMaxX and
     * cameraMinY..cameraMaxY, which setViewport sets.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraShake;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Mode 0 lets updateCameraFollow move the camera toward its target. Any other value leaves the
     * camera alone and only marks the view dirty.
     */
    public static int cameraMode;
    /**
     * Once set, it stays set until updateCameraFollow uses it to jump straight to the target and
     * redraw the whole map.
     */
    private static boolean cameraSnap;
    public static Actor cameraTarget;
    public static Actor cameraAnchor;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static Random random;
    /**
     * Read from /tri.bin in the constructor as ints: SIN_TABLE covers 0 to 90 degrees and
     * TAN_TABLE 0 to 89. angleOf compares dy/dx, scaled by 65536, with TAN_TABLE.
     */
    public static final int[] SIN_TABLE;
    public static final int[] TAN_TABLE;
    public static int difficulty;
    /**
     * Per difficulty. drawOverlays divides the health in effectTimers[24] by it to size a
     * 140-pixel bar.
     */
    public static final int[] BOSS_HEALTH;
    /**
     * Continues allowed per difficulty. Difficulty 0 allows 10000 and does not show the remaining
     * count.
     */
    public static final int[] MAX_CONTINUES;
    /**
     * Frenzies allowed per difficulty before addStat(3) switches to state 15. At difficulty 3 the
     * first frenzy already exceeds the limit.
     */
    public static final int[] MAX_FRENZY;
    /**
     * Points per count of stats 0 to 4 in addStat(6).
     */
    public static final int[] SCORE_FACTORS;
    /**
     * Six counters per level. stats[5] first holds the start time in seconds, and addStat(6) then
     * turns it into elapsed seconds. checkpointStats keeps stats 0 to 2 for continues.
     */
    public static int[] stats;
    public static int[] statScores;
    public static int[] checkpointStats;
    /**
     * A millisecond timestamp reused for two things: the pause start, which becomes a duration
     * when play resumes, and the start of state 15.
     */
    public static long timerStart;
    public static boolean hudInitialized;
    public static Actor[] actorList;
    public static boolean healthFlash;
    public static int messageTicks;
    /**
     * Index into Actor.actors of the actor tied to the current checkpoint message; 0 means none.
     */
    public static int checkpointActor;
    /**
     * LZMA range-decoder state: the input buffer and position, range and code held as longs so
     * they stay unsigned 32-bit values, the output buffer, and the probability array.
     */
    public static byte[] lzmaInput;
    public static int lzmaInputLength;
    public static long lzmaRange;
    public static long lzmaCode;
    public static byte[] lzmaOutput;
    public static int lzmaInputPos;
    private static short[] lzmaProbs;
    public static final String[] RESOURCE_NAMES;
    /**
     * Starts at -1 so the first increment in paint gives frame 0, which sets up the intro lines.
     */
    public static int introFrame;
    /**
     * One color per intro line layer, layer 0 first.
     */
    public static int[] introColors;
    public static int[] introLines;
    /**
     * Progress record kept in the record store. [0] is the promo-visited flag, [1] the level
     * entries unlocked, [2] the chosen difficulty, [3] the difficulty entries shown, and [4] a bit
     * per difficulty whose last level was finished. [5..88] hold best scores, three big-endian
     * bytes for each of 7 levels at each of 4 difficulties.
     */
    public static byte[] saveData;

    static {
        // The tileset arrays have one slot per map layer, 0 and 1.
        tilesetColumns = new byte[2];
        tilesetImages = new Image[2];
        tilesetAnimations = new Animation[2];
        tilesetTypes = new byte[2];
        tilesetIds = new int[2][];
        tilesetFiles = new String[2][];
        tileMaps = new short[2][];
        sideScrollLevel = false;
        preloadAnims = new int[]{0, 16, 5, 18};
        // Row g lists sequences of animation preloadAnims[g]. On levels that do not side-scroll,
        // loadLevelStep draws each of their frames once, off screen.
        preloadSequences = new int[][]{{72, 4, 39, 26, 17, 10, 73, 50, 51, 65, 77, -13, 1, 3, 65}, {66, 63, 64, 65, 61}, {5, 0},
                {26}};
        scriptIndex = -1;
        changedTileIndices = new short[128];
        changedTileValues = new byte[128];
        changedTileCount = 0;
        random = new Random();
        // Filled from /tri.bin in the constructor; the tables stay all zeros if that read fails.
        SIN_TABLE = new int[91];
        TAN_TABLE = new int[90];
        BOSS_HEALTH = new int[]{210, 280, 350, 420};
        MAX_CONTINUES = new int[]{10000, 5, 3, 1};
        MAX_FRENZY = new int[]{10000, 3, 2, 0};
        SCORE_FACTORS = new int[]{200, -100, 1000, -200, -100};
        RESOURCE_NAMES = new String[]{"/string", "/maps", "/font", "/actors", "/anim", "/image", "/menuimage", "/menuanim",
                "/sound"};
        introFrame = -1;
        introColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        // 89 bytes: 5 header bytes plus 7 levels times 4 difficulties times 3 score bytes.
        saveData = new byte[89];
    }

    /**
     * The save is read first because difficulty comes from saveData[2]. loadMenuAssets picks its
     * mask from screen, which is still 0 here, so it also loads resource 32 that the splash screen
     * draws.
     */
    public GameCanvas() {
        loadSave();
        difficulty = saveData[2];
        setFullScreenMode(true);
        Actor.cachedSprites[0] = null;
        try {
            // Getting the stream through a String's class resolves the absolute resource path. The
            // file holds 91 sine ints first, then 90 tangent ints.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/tri.bin"));
            for (int i = 0; i < 91; i++) {
                SIN_TABLE[i] = stream.readInt();
            }
            for (int i = 0; i < 90; i++) {
                TAN_TABLE[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception ex) {}
        loadStrings(0);
        loadFonts();
        loadMenuAssets();
        loadStrings(1);
        try {
            // SoundPlayer runs on its own thread; playSound and stopAllSounds reach it through
            // static methods.
            soundPlayer = new SoundPlayer();
            soundThread = new Thread(soundPlayer);
            soundThread.start();
        } catch (Exception ex) {}
    }

    /**
     * Aims for one frame every 83 ms. Each pass handles a pending URL and skips all work while
     * paused. It then repaints and waits synchronously, so paint, which also runs the game logic,
     * finishes before the next slot.
     */
    public final void run() {
        long nextFrame = System.currentTimeMillis() + 83L;
        while (running) {
            // The URL request is made here rather than in paint. Clearing pendingUrl first lets
            // paint resume even if platformRequest throws.
            if (pendingUrl != null) {
                try {
                    stopAllSounds();
                    String url = pendingUrl;
                    pendingUrl = null;
                    GloftSCDA.instance.platformRequest(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (paused) {
                Thread.yield();
                continue;
            }
            currentTime = System.currentTimeMillis();
            // A long gap between frames means the app was suspended without notification
            if (currentTime - lastFrameTime > 1000L && (screen == 4 || promoScreenActive)) {
                hideNotify();
                showNotify();
            }
            lastFrameTime = currentTime;
            Thread.yield();
            // serviceRepaints blocks until the pending paint has run, so the frame's drawing and
            // update are complete before the wait below.
            repaint();
            serviceRepaints();
            frameCount += 1L;
            // Waits out the rest of the 83 ms slot. It skips the wait while a level is loading
            // (loadStep non-zero), and it stops waiting if the clock moves back by more than a
            // slot, which would otherwise stall the loop.
            while (System.currentTimeMillis() < nextFrame && loadStep == 0 && System.currentTimeMillis() >= nextFrame - 83L) {
                Thread.yield();
            }
            nextFrame = System.currentTimeMillis() + 83L;
        }
        // Shutdown: blank the screen, stop sound, drop the sound player, then destroy the MIDlet
        // and clear its instance.
        clearScreen(-16777216, false);
        repaint();
        serviceRepaints();
        stopAllSounds();
        SoundPlayer.stop();
        soundThread = null;
        soundPlayer = null;
        GloftSCDA.instance.destroyApp(true);
        GloftSCDA.instance = null;
    }

    private static void applicationOver() {
        running = false;
    }

    /**
     * Called once per paint, before any input is read. Clearing keysReleasing first completes a
     * release queued two frames earlier. keysPressed and keysReleased are then computed against
     * the previous frame.
     */
    private static void updateKeys() {
        keysHeld &= ~keysReleasing;
        keysReleasing = keysQueuedRelease;
        keysQueuedRelease = 0;
        keysPressed = ~keysPrevHeld & keysHeld;
        keysReleased = keysPrevHeld & ~keysHeld;
        keysPrevHeld = keysHeld;
    }

    /**
     * Runs on the event thread and only sets bits, which updateKeys turns into edges at the next
     * paint. Pressing a key again cancels a release for it still waiting in keysReleasing.
     */
    public final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keysHeld |= mask;
        keysReleasing &= ~mask;
        int bit = highestBit(mask);
        keyPressInterval[bit] = frameCount - keyPressTime[bit];
        keyPressTime[bit] = frameCount;
    }

    /**
     * A repeat while the key is held sets no new keysPressed edge, because the bit is already in
     * keysPrevHeld. It only refreshes the press timing.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * If paint has not yet seen this key held, the release is queued, so the press still registers
     * for one frame.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        if ((mask & keysPrevHeld) == 0) {
            keysQueuedRelease |= mask;
            return;
        }
        keysHeld &= ~mask;
    }

    public static boolean isHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean isPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isActive(int mask) {
        return ((keysHeld | keysPressed) & mask) != 0;
    }

    public static boolean isReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    /**
     * Checks mask bits from bit 0 upward and answers for the first one pressed this frame: true
     * when its previous press came fewer than 5 frames earlier. Example: presses on frames 100 and
     * 103 give an interval of 3, so the second one counts as a quick repeat.
     */
    public static boolean wasTapped(int mask) {
        for (int i = 0; i < 19; i++) {
            int bit = 1 << i;
            if ((bit & mask) != 0 && isPressed(bit)) {
                return keyPressInterval[i] < 5L;
            }
        }
        return false;
    }

    private static boolean hasPressedKey() {
        return keysPressed != 0;
    }

    /**
     * Drops every held, edge and pending-release bit. A key still physically held is not seen
     * again until it is pressed anew.
     */
    public static void clearKeys() {
        keysHeld = 0;
        keysPrevHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysReleasing = 0;
        keysQueuedRelease = 0;
    }

    public static void clearKeysMask(int mask) {
        int keep = ~mask;
        keysHeld &= keep;
        keysPrevHeld &= keep;
        keysPressed &= keep;
        keysReleased &= keep;
        keysReleasing &= keep;
        keysQueuedRelease &= keep;
    }

    /**
     * Bits 0 to 8 are keys 1 to 9, bit 9 is key 0, and bits 10 and 11 are # and *. Bits 12 to 18
     * are the seven negative codes, and unmapped keys give 0. Masks elsewhere are sums of these
     * bits; for example, 131072 is code -7 alone.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 512;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 4;
            case 52:
                return 8;
            case 53:
                return 16;
            case 54:
                return 32;
            case 55:
                return 64;
            case 56:
                return 128;
            case 57:
                return 256;
            default:
                return 0;
        }
    }

    /**
     * Sets up a level once loading finishes: the score-affecting cheat bit, frenzy gain, the
     * level's sound, fresh actor lists and a viewport spanning the whole map in 20-pixel tiles.
     * Then actors and Level are initialized and a first checkpoint is taken. Two logic ticks run
     * before anything is drawn.
     */
    private static void initLevel() {
        // Bit 0x80 is rebuilt from cheats 1 and 2 only, so cheat 0 alone does not affect scoring.
        cheatFlags &= ~0x80;
        for (int i = 0; i < 3; i++) {
            if (i != 0 && (cheatFlags & 1 << i) != 0) {
                cheatFlags |= 0x80;
                break;
            }
        }
        checkpointActor = 0;
        frenzyGain = FRENZY_GAIN[difficulty];
        // Sound 16 + levelIndex is the one that loadLevelStep added to the sound mask for this
        // level.
        playSound(16 + levelIndex);
        Actor.activeActors = new Vector(30);
        Actor.effectList = new Vector(4);
        setViewport(0, 0, mapWidth * 20, mapHeight * 20);
        setState((byte) 0, 0);
        for (int i = 0; i < Actor.actorCount; i++) {
            Actor.actors[i].initialize();
        }
        Level.init();
        resetLevelActors();
        Actor.updateOnScreen(cameraX, cameraY);
        updateGameLogic();
        updateGameLogic();
    }

    /**
     * Example at difficulty 1 (gain 14): a meter at 90 rises to 104 and is clamped to 100. That
     * starts a frenzy, which addStat(3) counts and which may switch to state 15 if the limit is
     * passed.
     */
    public static void chargeFrenzy() {
        frenzyCharging = true;
        if (frenzyMeter < 100) {
            frenzyMeter += frenzyGain;
            if (frenzyMeter > 100) {
                frenzyMeter = 100;
            }
        }
        if (!frenzyActive && frenzyMeter >= 100) {
            frenzyActive = true;
            addStat(3);
            playSound(9);
        }
    }

    /**
     * Like chargeFrenzy, but fills the meter at once. A frenzy already running is not counted
     * again.
     */
    public static void fillFrenzy() {
        if (!frenzyActive) {
            frenzyActive = true;
            addStat(3);
            playSound(9);
        }
        frenzyMeter = 100;
    }

    public static void setState(byte state, int param) {
        if (state == 0) {
            effectTimers[4] = 0;
        }
        if (state != 12 && state != 10 && state != 11 && state != 14 && state != 15) {
            if (state == 3) {
                textReveal = 0;
                setEffectTimer(5, 0);
            } else if (state == 9) {
                scriptIndex = -1;
                playSound(14);
            }
        } else {
            dialogText = param;
            textPage = 1;
            pageStep = 2;
            textReveal = 1000;
            setEffectTimer(9, state);
            setEffectTimer(5, 0);
            if (state == 15) {
                timerStart = System.currentTimeMillis();
            }
        }
        gameState = state;
        stateParam = param;
        stateTicks = 0;
    }

    /**
     * One gameplay tick. A key in mask 786432 opens the pause screen unless a skippable or skipped
     * script, state 15 or state 3 is in progress. States 1, 4 and 5 freeze the world, and the
     * message states wait for input or time. All other states run the actors, script, camera and
     * frenzy meter.
     */
    private static void updateGameLogic() {
        if (isPressed(786432) && !skippingScript && !scriptSkippable && gameState != 15 && gameState != 3) {
            menuIndex = 0;
            setScreen(7);
            return;
        }
        // This is cleared each tick. Actor updates call chargeFrenzy to set it again.
        frenzyCharging = false;
        stateTicks++;
        switch (gameState) {
            case 1:
                return;
            // Typed message. Slot 1 keeps the letterbox bars and the text grows 3 characters per
            // tick. A slot 12 message comes first, and confirming it calls handleCheckpoint. A
            // slot 13 message then needs its own confirm. With neither slot set, play resumes.
            case 3:
                setEffectTimer(1, 50);
                textReveal += 3;
                if (effectTimers[12] > 0) {
                    if (isPressed(851984)) {
                        textReveal = 0;
                        effectTimers[12] = 0;
                        effectTimers[16] = 0;
                        effectTimers[14] = 0;
                        effectTimers[21] = 0;
                        handleCheckpoint();
                        clearKeys();
                        if (effectTimers[13] <= 0) {
                            return;
                        }
                    }
                    break;
                }
                if (effectTimers[13] > 0) {
                    if (isPressed(851984)) {
                        effectTimers[13] = 0;
                        effectTimers[1] = 0;
                        setState((byte) 0, 0);
                        clearKeys();
                        return;
                    }
                    break;
                }
                setState((byte) 0, 0);
                return;
            case 4:
                return;
            case 5:
                return;
            case 7:
                // Waits until a key in Actor.KEYS_FIRE is pressed or 85 ticks have passed, about 7
                // s at 83 ms per frame.
                if (!isPressed(Actor.KEYS_FIRE) && stateTicks <= 85) {
                    break;
                }
                setState((byte) 0, 0);
                return;
            case 9:
                // Level end. The first tick starts the closing fade. Once drawOverlays marks the
                // fade finished (-1), the level is scored and saved.
                if (stateTicks == 1) {
                    setEffectTimer(25, 1);
                    return;
                }
                if (effectTimers[25] < 0) {
                    clearScreen(0, false);
                    drawSoftkeys(33, 33);
                    unloadLevel();
                    addStat(6);
                    setScreen(8);
                    // Sum of the six statScores from addStat(6). It is stored only if it beats the
                    // saved best.
                    int levelScore = 0;
                    for (int i = 0; i < 6; i++) {
                        levelScore += statScores[i];
                    }
                    loadSave();
                    int best = getScore(levelIndex, difficulty);
                    if (levelScore > best) {
                        best = levelScore;
                    }
                    // Three bytes per level and difficulty after the 5 header bytes. Level 2 at
                    // difficulty 1 uses offset (2 + 7) * 3 + 5 = 32, so bytes 32 to 34, most
                    // significant first.
                    int offset = (levelIndex + 7 * difficulty) * 3 + 5;
                    saveData[offset] = (byte) ((best & 0xff0000) >> 16);
                    saveData[offset + 1] = (byte) ((best & 0xff00) >> 8);
                    saveData[offset + 2] = (byte) (best & 0xff);
                    // Finishing level index L shows L + 2 entries in the level menu, never more
                    // than 7.
                    if (levelIndex + 2 > saveData[1]) {
                        saveData[1] = (byte) (levelIndex + 2);
                    }
                    if (saveData[1] > 7) {
                        saveData[1] = 7;
                    }
                    // Finishing the last level shows one more difficulty entry, up to all 4, and
                    // marks this difficulty as completed.
                    if (levelIndex == LEVEL_MENU.length - 1) {
                        if (difficulty + 2 > saveData[3]) {
                            saveData[3] = (byte) (difficulty + 2);
                            if (saveData[3] > 4) {
                                saveData[3] = 4;
                            }
                        }
                        saveData[4] |= 1 << difficulty;
                    }
                    saveSave();
                    return;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
                // Keeping slot 9 set and the text fully revealed redraws the dialog every tick.
                setEffectTimer(9, gameState);
                textReveal = 1000;
                if (gameState == 15) {
                    // State 15 continues while continues remain. Otherwise a key in mask 131072
                    // returns to the main menu with the cursor on entry 1025.
                    if (MAX_CONTINUES[difficulty] - continuesUsed > 0 && isPressed(786432)) {
                        setScreen(9);
                    }
                    if (isPressed(131072)) {
                        setScreen(3);
                        findIndex(MAIN_MENU, 1025);
                        return;
                    }
                    break;
                }
                if (!skippingScript && !isPressed(851984)) {
                    break;
                }
                if (textPage + pageStep > lineBreakCount - 1 >> 1) {
                    setState((byte) 0, 0);
                    clearKeys();
                    return;
                }
                textPage += pageStep;
                return;
            case 13:
                // Shows animation sequence stateParam for up to 40 ticks or until confirmed. Below
                // difficulty 2, state 18 follows with the same parameter.
                messageTicks++;
                setEffectTimer(17, stateParam);
                if (!isPressed(851984) && messageTicks < 40) {
                    break;
                }
                if (difficulty >= 2) {
                    setState((byte) 0, 0);
                } else {
                    setState((byte) 18, stateParam);
                }
                setEffectTimer(17, 0);
                messageTicks = 0;
                clearKeys();
                return;
            case 18:
                // A second message for the same stateParam, closed after 40 ticks or on a confirm.
                messageTicks++;
                setEffectTimer(23, stateParam);
                if (!isPressed(851984) && messageTicks < 40) {
                    break;
                }
                setState((byte) 0, 0);
                setEffectTimer(23, 0);
                messageTicks = 0;
                clearKeys();
                return;
            default:
                // Normal play: every actor gets preUpdate before any actor updates. Actors of type
                // 1 are skipped in the update pass, and Actor.player is updated last.
                levelTicks += 1L;
                for (int i = 0; i < Actor.activeActors.size(); i++) {
                    ((Actor) Actor.activeActors.elementAt(i)).preUpdate();
                }
                for (int i = 0; i < Actor.activeActors.size(); i++) {
                    Actor actor = (Actor) Actor.activeActors.elementAt(i);
                    if (actor.type != 1) {
                        actor.update();
                    }
                }
                Actor.player.update();
                tickFlag = 0;
                // In state 17 the script waits until a key in mask stateParam is pressed; in other
                // states it advances one step per tick.
                if (scriptIndex >= 0) {
                    if (gameState == 17) {
                        if (isPressed(stateParam)) {
                            setState((byte) 0, 0);
                            scriptStep++;
                        }
                    } else {
                        viewDirty = true;
                        scriptStep++;
                        short[][] script = scripts[scriptIndex];
                        Actor leader = Actor.actors[script[0][0]];
                        // On finishing, each script actor loses its slot and the 0x40000000 flag
                        // set by playScript and receives command 33. The camera returns to the
                        // player, and one more tick runs at once.
                        if (scriptFinished) {
                            scriptSkippable = false;
                            fullRedraw = true;
                            setCameraTarget(Actor.player, 0, false);
                            scriptIndex = -1;
                            for (int i = 0; i < script.length; i++) {
                                Actor actor = Actor.actors[script[i][0]];
                                actor.scriptSlot = -1;
                                actor.flags &= 0xbfffffff;
                                actor.command(33, 0, 0, 0);
                            }
                            // skippingScript is saved and put back around endScript, so the skip
                            // loop in paint keeps its state.
                            boolean skipping = skippingScript;
                            leader.endScript(true);
                            skippingScript = skipping;
                            Actor.updateOnScreen(cameraX, cameraY);
                            // For a leader with flag 0x20, keys are also discarded for the next
                            // two paints, so a held key does not carry over into play.
                            if ((leader.flags & 0x20) != 0) {
                                keyClearFrames = 2;
                                clearKeys();
                            }
                            updateGameLogic();
                        } else if ((leader.flags & 0x20) != 0) {
                            // While such a script runs, the letterbox bars stay on.
                            setEffectTimer(1, 50);
                        }
                    }
                    if (cameraTarget == Actor.player) {
                        updateCameraFollow();
                    }
                } else {
                    gadgetIcon = 0;
                    updateCameraFollow();
                }
                if ((cameraMoved || viewDirty) && !skippingScript) {
                    cameraMoved = false;
                    viewDirty = false;
                    Actor.updateOnScreen(cameraX, cameraY);
                }
                // A frenzy drains 1 per tick, so a full meter lasts 100 ticks. At 0 the frenzy
                // ends and the meter is left at 1, which the idle drain removes on the next tick.
                // When not charging, an idle meter drops 10 per tick.
                if (frenzyActive) {
                    drawHudValue(9, (int) frameCount % 2, 0);
                    if (frenzyMeter > 0) {
                        frenzyMeter--;
                    }
                    if (frenzyMeter <= 0) {
                        frenzyActive = false;
                        frenzyMeter++;
                        drawHudValue(100, 8, 0);
                    }
                } else if (!frenzyCharging && frenzyMeter > 0) {
                    frenzyMeter -= 10;
                    if (frenzyMeter <= 0) {
                        frenzyMeter = 0;
                        drawHudValue(8, 0, 0);
                        drawHudValue(100, frenzyMeter, 0);
                    }
                }
                if (frenzyMeter > 0) {
                    drawHudValue(100, frenzyMeter, 0);
                }
                break;
        }
    }

    /**
     * Opens the confirmation menu for this action, with the cursor starting on index 1 (item 91).
     */
    private static void openMenu(int action) {
        currentMenu = CONFIRM_MENU;
        confirmAction = action;
        menuIndex = 1;
        menuDirty = true;
    }

    /**
     * Compares the first.length leading elements, so second must be at least as long.
     */
    private static boolean arraysEqual(int[] first, int[] second) {
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    // Lists the names of the active cheats
    private static void drawCheatNames(int x, int y) {
        int lineY = y;
        for (int i = 0; i < 3; i++) {
            if ((cheatFlags & 1 << i) != 0) {
                drawString(gfx, CHEAT_NAMES[i], x, lineY, 20, 0, 0);
                lineY += 8;
            }
        }
    }

    /**
     * Number of entries shown. The high-score page cycles through 4 difficulties, the level menu
     * shows saveData[1] entries, and the difficulty menu shows saveData[3] but at least 2. Cheat
     * bit 0 shows all, and no count exceeds the menu length.
     */
    private static int visibleMenuCount() {
        if (currentMenu == MAIN_MENU && subScreen == 1028) {
            return 4;
        }
        int count = currentMenu.length;
        if (currentMenu == LEVEL_MENU) {
            count = saveData[1];
        } else if (currentMenu == DIFFICULTY_MENU && (count = saveData[3]) < 2) {
            count = 2;
        }
        if ((cheatFlags & 1) != 0) {
            count = currentMenu.length;
        }
        if (count > currentMenu.length) {
            count = currentMenu.length;
        }
        return count;
    }

    /**
     * When a submenu returns to the main menu, puts the cursor on the entry that opened it.
     */
    private static void restoreSelection() {
        if (currentMenu == DIFFICULTY_MENU) {
            findIndex(MAIN_MENU, 1024);
            return;
        }
        if (currentMenu == LEVEL_MENU) {
            findIndex(MAIN_MENU, 1025);
            return;
        }
        if (currentMenu == CONFIRM_MENU) {
            findIndex(MAIN_MENU, confirmAction);
            return;
        }
        if (currentMenu == MAIN_MENU && subScreen == 1028) {
            findIndex(MAIN_MENU, 1028);
        }
    }

    /**
     * Leaves menuIndex unchanged when item is not in menu.
     */
    private static void findIndex(int[] menu, int item) {
        for (int i = 0; i < menu.length; i++) {
            if (item == menu[i]) {
                menuIndex = i;
                return;
            }
        }
    }

    /**
     * Handles menu keys each frame on screens 3 and 7. Every press first feeds the cheat buffer.
     * Then keys in mask 20490 move the cursor back, keys in 41120 move it forward, keys in 851984
     * select and keys in 131072 go back, checked in that order.
     */
    private static void handleMenuInput() {
        if (hasPressedKey()) {
            for (int i = cheatInput.length - 1; i > 0; i--) {
                cheatInput[i] = cheatInput[i - 1];
            }
            cheatInput[0] = keysPressed;
            for (int i = 0; i < 3; i++) {
                // A match toggles that cheat. Cheats 1 and 2 also set 0x80, which zeroes scores.
                if (arraysEqual(cheatInput, CHEAT_CODES[i])) {
                    cheatFlags ^= 1 << i;
                    if (i != 0) {
                        cheatFlags |= 0x80;
                    }
                    break;
                }
            }
        }
        if (isPressed(20490)) {
            if ((subScreen == 0 || subScreen == 1028) && (currentMenu != CONFIRM_MENU || screen != 3)) {
                int count = visibleMenuCount();
                if (currentMenu == PROMO_LINKS_MENU) {
                    promoIndex--;
                    if (promoIndex < 0) {
                        promoIndex = count - 1;
                    }
                } else {
                    // With no level unlocked and no cheat, moving back from the sound entry skips
                    // index 1, which is entry 1025 of the main menu.
                    if (subScreen == 0 && (currentMenu[menuIndex] == 19 || currentMenu[menuIndex] == 20) && saveData[1] == 0 && (cheatFlags & 1) == 0) {
                        menuIndex -= 2;
                    } else {
                        menuIndex--;
                    }
                    if (menuIndex < 0) {
                        menuIndex = count - 1;
                    }
                }
                playSound(-1);
                return;
            }
            if (subScreen == 93) {
                scrollY = 0;
                return;
            }
        } else if (isPressed(41120)) {
            if ((subScreen == 0 || subScreen == 1028) && (currentMenu != CONFIRM_MENU || screen != 3)) {
                int count = visibleMenuCount();
                if (currentMenu == PROMO_LINKS_MENU) {
                    promoIndex++;
                    promoIndex %= count;
                } else {
                    // In the same case, moving forward from entry 1024 also skips index 1.
                    if (subScreen == 0 && currentMenu[menuIndex] == 1024 && saveData[1] == 0 && (cheatFlags & 1) == 0) {
                        menuIndex += 2;
                    } else {
                        menuIndex++;
                    }
                    menuIndex %= count;
                }
                playSound(-1);
                return;
            }
            if (subScreen == 93) {
                scrollY = 1;
                return;
            }
        } else if (subScreen == 0 && isPressed(851984)) {
            stopAllSounds();
            if (currentMenu != PROMO_LINKS_MENU) {
                // For a confirmation about 21 or 1024 on the menu screen, only keys in mask 786432
                // act; other select keys do nothing.
                if (currentMenu[menuIndex] != 90 && currentMenu[menuIndex] != 91 || confirmAction != 21 && confirmAction != 1024 || isPressed(786432) || screen != 3) {
                    if (currentMenu[menuIndex] != 19) {
                        playSound(0);
                    }
                    switch (currentMenu[menuIndex]) {
                        case 18:
                            if (currentMenu == PROMO_MENU) {
                                findIndex(MAIN_MENU, 1058);
                                setScreen(3);
                                break;
                            }
                            openMenu(18);
                            break;
                        case 19:
                            // The sound entry is rewritten in the menu array itself, so the label
                            // stays flipped until setScreen rewrites it from soundEnabled.
                            currentMenu[menuIndex] = 20;
                            menuDirty = true;
                            soundEnabled = false;
                            break;
                        case 20:
                            currentMenu[menuIndex] = 19;
                            menuDirty = true;
                            soundEnabled = true;
                            playSound(0);
                            break;
                        case 21:
                            openMenu(21);
                            break;
                        case 23:
                            // From the promo menu this goes back to the links. Otherwise play
                            // resumes, keys are cleared and one logic tick runs at once.
                            if (currentMenu == PROMO_MENU) {
                                currentMenu = PROMO_LINKS_MENU;
                            } else {
                                setScreen(4);
                            }
                            if (screen == 4) {
                                clearKeys();
                                updateGameLogic();
                            }
                            // Cheat bit 4 ends the level as soon as play resumes, and the bit is
                            // then cleared.
                            if ((cheatFlags & 4) != 0) {
                                setState((byte) 9, 0);
                                cheatFlags &= ~4;
                            }
                            break;
                        case 24:
                            openMenu(24);
                            break;
                        case 90:
                            // Item 90 carries out confirmAction: 21 quits, 18 goes to the main
                            // menu, and 1024 opens the difficulty menu with saveData[1] reset to
                            // 0. For 24 it uses a continue if any remain and otherwise reloads the
                            // level.
                            if (confirmAction == 21) {
                                applicationOver();
                                break;
                            }
                            if (confirmAction == 18) {
                                setScreen(3);
                                findIndex(MAIN_MENU, 1025);
                                break;
                            }
                            if (confirmAction == 1024) {
                                currentMenu = DIFFICULTY_MENU;
                                menuIndex = 0;
                                saveData[1] = 0;
                                saveSave();
                                break;
                            }
                            if (confirmAction == 24) {
                                if (MAX_CONTINUES[difficulty] - continuesUsed <= 0) {
                                    // menuIndex doubles as the level to load, because setScreen(5)
                                    // and the loading screen both read it.
                                    menuIndex = levelIndex;
                                    setScreen(5);
                                    break;
                                }
                                setScreen(9);
                            }
                            break;
                        case 91:
                            // On the menu screen, item 91 ends the application when confirmAction
                            // is 21 and otherwise returns to the main menu on entry 1024. In the
                            // pause menu it returns to the pause list with the cursor on the entry
                            // that asked.
                            if (screen == 3) {
                                if (confirmAction == 21) {
                                    applicationOver();
                                    break;
                                }
                                setScreen(3);
                                findIndex(MAIN_MENU, 1024);
                                break;
                            }
                            currentMenu = pauseMenu;
                            findIndex(pauseMenu, confirmAction);
                            menuDirty = true;
                            break;
                        case 93:
                            scrollY = 0;
                            subScreen = 93;
                            break;
                        case 1024:
                            // With no progress saved, the difficulty menu opens directly.
                            // Otherwise a confirmation comes first, and its item 90 resets
                            // saveData[1].
                            if (saveData[1] == 0 && saveData[3] == 0) {
                                currentMenu = DIFFICULTY_MENU;
                            } else {
                                openMenu(1024);
                            }
                            menuIndex = 0;
                            break;
                        case 1025:
                            difficulty = saveData[2];
                            currentMenu = LEVEL_MENU;
                            menuIndex = 0;
                            break;
                        case 1026:
                            scrollY = 257;
                            subScreen = 1026;
                            break;
                        case 1028:
                            subScreen = 1028;
                            // The high-score page starts at the current difficulty and uses
                            // menuIndex as the difficulty shown.
                            menuIndex = difficulty;
                            loadSave();
                            break;
                        case 1031:
                        case 1032:
                        case 1033:
                        case 1034:
                            // The entry index is the difficulty. saveData[1] = 1 unlocks the first
                            // level, and menuIndex 0 makes the loader start at level 0.
                            difficulty = menuIndex;
                            saveData[2] = (byte) menuIndex;
                            saveData[1] = 1;
                            saveSave();
                            menuIndex = 0;
                            setScreen(5);
                            break;
                        case 1040:
                        case 1041:
                        case 1042:
                        case 1043:
                        case 1044:
                        case 1045:
                        case 1046:
                            // The entry index left in menuIndex is the level that gets loaded.
                            setScreen(5);
                            break;
                        case 1058:
                            currentMenu = PROMO_LINKS_MENU;
                            promoIndex = 0;
                            // /IGP.bin holds two skipped bytes, four big-endian running totals of
                            // the image sizes, then four images back to back. Example: totals 300,
                            // 700, 1000 and 1100 give sizes 300, 400, 300 and 100. A read error
                            // leaves the later images null.
                            dataStream = new DataInputStream("".getClass().getResourceAsStream("/IGP.bin"));
                            try {
                                dataStream.skip(2L);
                                int[] sizes = new int[4];
                                sizes[0] = dataStream.readInt();
                                sizes[1] = dataStream.readInt() - sizes[0];
                                sizes[2] = dataStream.readInt() - sizes[0] - sizes[1];
                                sizes[3] = dataStream.readInt() - sizes[0] - sizes[1] - sizes[2];
                                for (int i = 0; i < 4; i++) {
                                    byte[] imageData = new byte[sizes[i]];
                                    dataStream.readFully(imageData);
                                    promoImages[i] = Image.createImage(imageData, 0, sizes[i]);
                                }
                            } catch (Exception ex) {}
                            try {
                                dataStream.close();
                            } catch (Exception ex) {}
                            dataStream = null;
                            // Marks the promo pages as visited, which stops the blinking marker on
                            // the main menu.
                            saveData[0] = 1;
                            saveSave();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            }
            switch (currentMenu[promoIndex]) {
                case 1053:
                case 1054:
                case 1055:
                case 1056:
                    // Only a page with a configured URL starts a request, and run performs it on
                    // the next frame.
                    if (PROMO_URLS[promoIndex] != null && !PROMO_URLS[promoIndex].equals("")) {
                        pendingUrl = PROMO_URLS[promoIndex];
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            if (pendingUrl != null) {
                playSound(0);
                return;
            }
        } else if (isPressed(131072)) {
            // Back outside the menu screen leaves the help page, or leaves the confirmation for
            // the pause menu, or else resumes play.
            if (screen != 3) {
                if (subScreen == 93) {
                    subScreen = 0;
                    menuDirty = true;
                    return;
                }
                if (currentMenu == CONFIRM_MENU) {
                    currentMenu = pauseMenu;
                    findIndex(pauseMenu, confirmAction);
                    menuDirty = true;
                    return;
                }
                setScreen(4);
                return;
            }
            playSound(-1);
            if (currentMenu == PROMO_LINKS_MENU) {
                currentMenu = PROMO_MENU;
                menuIndex = 0;
                return;
            }
            if (currentMenu == PROMO_MENU || currentMenu == PROMO_INFO_MENU) {
                currentMenu = PROMO_LINKS_MENU;
                return;
            }
            // Leaving the ending page frees its image and plays sound 15.
            if (subScreen == 88) {
                endingImage = null;
                menuIndex = 0;
                stopAllSounds();
                playSound(15);
            }
            // Any submenu or subscreen returns to the main menu. The cursor is restored first,
            // because setScreen(3) keeps menuIndex here.
            if (currentMenu != MAIN_MENU || subScreen != 0) {
                restoreSelection();
                setScreen(3);
            }
        }
    }

    /**
     * Switches the top-level screen and resets screenTicks and subScreen to 0, so callers must set
     * subScreen afterwards. Entering screen 3 from another screen unloads the level and reloads
     * the menu strings and assets.
     */
    public static void setScreen(int newScreen) {
        if (screen != newScreen && newScreen == 3) {
            unloadLevel();
            loadStrings(1);
            loadMenuAssets();
        }
        if (newScreen == 7) {
            stopAllSounds();
            if (soundEnabled) {
                pauseMenu[3] = 19;
            } else {
                pauseMenu[3] = 20;
            }
            currentMenu = pauseMenu;
            menuIndex = 0;
            menuDirty = true;
            // Pause start, turned into a duration when play resumes.
            timerStart = System.currentTimeMillis();
        } else if (newScreen == 4) {
            if (screen == 7) {
                // Adds the paused seconds to the start time in stats[5], which leaves pause time
                // out of the level time. Example: start at 1000 s, paused 30 s, finished at 1200 s
                // gives 1200 - 1030 = 170 s.
                timerStart = System.currentTimeMillis() - timerStart;
                stats[5] += (int) (timerStart / 1000L);
            }
        } else if (newScreen == 3) {
            // After a level's stats, the level menu opens on the next level if there is one.
            if (screen == 8 && levelIndex + 1 < LEVEL_MENU.length) {
                currentMenu = LEVEL_MENU;
                menuIndex = levelIndex + 1;
            } else {
                if (soundEnabled) {
                    MAIN_MENU[2] = 19;
                } else {
                    MAIN_MENU[2] = 20;
                }
                currentMenu = MAIN_MENU;
                playSound(15);
            }
            loadSave();
        } else if (newScreen == 6) {
            playSound(13);
            timerStart = System.currentTimeMillis();
        } else if (newScreen == 5) {
            // Centers the level's text (id 57 + menuIndex) on y 148. Example: 4 lines make
            // lineBreakCount 9, so scrollY = 148 - 13 * 4 / 2 = 122.
            wrapText(57 + menuIndex, 220, 0);
            scrollY = 148 - FONT_HEIGHTS[0] * (lineBreakCount / 2) / 2;
        } else if (newScreen == 1) {
            // Frees animation 32, which the menu assets include only while screen is 0.
            Animation.all[32] = null;
            Animation.images[32] = null;
        }
        screen = newScreen;
        screenTicks = 0;
        subScreen = 0;
    }

    /**
     * Draws and updates one frame; run reaches it through repaint once per slot. Input is sampled
     * here, so key edges are valid for exactly this call. Any exception ends the frame early
     * without advancing screenTicks.
     */
    public final void paint(Graphics g) {
        if (blankOnResume) {
            blankFrames--;
            if (blankFrames > 0) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 297);
                return;
            }
            blankOnResume = false;
        }
        // While a URL request is pending, nothing is drawn or updated.
        if (pendingUrl != null) {
            return;
        }
        gfx = g;
        try {
            if (keyClearFrames > 0) {
                clearKeys();
                keyClearFrames--;
            }
            updateKeys();
            switch (screen) {
                case 0:
                    // drawIntro handles frames 0 to 9. After that, animation 31 holds sequence 2
                    // for 15 frames, plays sequence 1 for 39 frames, and then shows sequence 0.
                    // Once screenTicks passes 84, the splash screen follows.
                    introFrame++;
                    if (!drawIntro(gfx)) {
                        int frame = introFrame - 10;
                        if (frame < 15) {
                            Animation.all[31].draw(gfx, 120, 148, 2, 0, false);
                        } else if (frame < 54) {
                            Animation.all[31].draw(gfx, 120, 148, 1, frame - 15, false);
                        } else {
                            Animation.all[31].draw(gfx, 120, 148, 0, 0, false);
                        }
                    }
                    if (screenTicks > 84) {
                        setScreen(10);
                    }
                    break;
                case 1:
                    clearScreen(-16777216, false);
                    drawWrappedText(gfx, 1049, 120, 148, 240, 1, 1000, 1000, 0, 0, 17, 2);
                    drawSoftkeys(91, 90);
                    // Any key in mask 917504 answers the prompt. Keys that are also in 786432 turn
                    // sound on; the rest turn it off.
                    if (isPressed(917504)) {
                        if (isPressed(786432)) {
                            soundEnabled = true;
                            playSound(15);
                        } else {
                            soundEnabled = false;
                        }
                        setScreen(2);
                        clearKeys();
                    }
                    break;
                case 2:
                    clearScreen(-16777216, false);
                    Animation.all[30].draw(gfx, 120, 108, 0, 0, false);
                    if (frameCount % 10L < 5L) {
                        drawText(gfx, 1048, 120, 263, 17, 0, 0);
                    }
                    if (hasPressedKey()) {
                        // screen is set to 3 first so setScreen skips unloading and reloading,
                        // which keeps the assets the constructor loaded. The cursor starts on
                        // entry 1024 while nothing is unlocked, and on entry 1025 otherwise.
                        screen = 3;
                        setScreen(3);
                        if (saveData[1] == 0 && (cheatFlags & 1) == 0) {
                            menuIndex = 0;
                            break;
                        }
                        menuIndex = 1;
                    }
                    break;
                case 3:
                    drawMenuScreen();
                    handleMenuInput();
                    break;
                case 4:
                    drawGame();
                    updateGameLogic();
                    // Skipping a skippable script runs logic ticks back to back without drawing,
                    // until the script ends, state 15 starts, or state 17 waits for a key.
                    if (scriptIndex >= 0 && scriptSkippable && isPressed(131072)) {
                        skippingScript = true;
                        while (scriptIndex >= 0 && gameState != 15) {
                            updateGameLogic();
                            if (gameState == 17) {
                                break;
                            }
                        }
                        Actor.updateOnScreen(cameraX, cameraY);
                        skippingScript = false;
                        scriptSkippable = false;
                    }
                    break;
                case 5: {
                    clearScreen(-16777216, false);
                    gfx.setColor(64, 64, 64);
                    gfx.drawLine(0, 22, 240, 22);
                    gfx.drawLine(0, 40, 240, 40);
                    gfx.drawLine(0, 250, 240, 250);
                    gfx.drawLine(0, 256, 240, 256);
                    gfx.fillRect(0, 24, 240, 15);
                    drawScanlines(24, 120, true);
                    drawScanlines(39, 120, true);
                    // Progress bar: loadStep percent of 240 pixels, so 50 gives 120.
                    drawScanlines(253, loadStep * 240 / 100, true);
                    gfx.drawRoundRect(8, 44, 224, 195, 6, 6);
                    drawText(gfx, 52, 120, 27, 1, 0, 0);
                    drawString(gfx, new StringBuffer().append(Math.min(loadStep, 100)).append("%").toString(), 120, 240,
                            1, 0, 0);
                    Animation.setClip(gfx, 0, 0, 240, 297);
                    int textId = 57 + menuIndex;
                    drawWrappedText(gfx, textId, 120, scrollY, 220, 1, 1000, 1000, 0, 0, 1, 2);
                    // Once loadStep passes 100, the level starts, the level timer begins and the
                    // opening fade runs. Otherwise one more load step runs this frame.
                    if (loadStep > 100) {
                        loadStep = 0;
                        initLevel();
                        setScreen(4);
                        clearScreen(-16777216, false);
                        addStat(5);
                        setEffectTimer(25, 2);
                        break;
                    }
                    loadLevelStep(menuIndex);
                    break;
                }
                case 6: {
                    clearScreen(0, false);
                    // At screenTicks 1 the closing fade starts over the game picture, and the game
                    // keeps being drawn while the fade runs.
                    if (screenTicks == 1) {
                        setEffectTimer(25, 1);
                        drawGame();
                        break;
                    }
                    if (effectTimers[25] > 0) {
                        drawGame();
                        break;
                    }
                    Animation anim = Animation.all[18];
                    int lastFrame = anim.frameCount(26) - 1;
                    // Sequence 26 starts 12 ticks in and holds its last frame. From then on, the
                    // retry and menu choices are shown.
                    int frame = Math.min(screenTicks - 12, lastFrame);
                    anim.draw(gfx, 120, 148, 26, frame, false);
                    if (frame == lastFrame) {
                        if (difficulty > 0) {
                            int textEnd = drawText(gfx, 96, 117, 183, 3, 0, 0);
                            drawString(gfx, new StringBuffer().append(" ").append(MAX_CONTINUES[difficulty] - continuesUsed).toString(), textEnd, 183, 2, 0, 0);
                        }
                        if (MAX_CONTINUES[difficulty] - continuesUsed <= 0) {
                            drawSoftkeys(18, 33);
                        } else {
                            drawSoftkeys(18, 24);
                            if (isPressed(786432)) {
                                setScreen(9);
                            }
                        }
                        if (isPressed(131072)) {
                            setScreen(3);
                            findIndex(MAIN_MENU, 1025);
                        }
                    }
                    break;
                }
                case 7:
                    // The game picture and frame are drawn once, when the pause screen opens or
                    // changes, and the menu is drawn over them every frame. netImage is tiled
                    // every 10 pixels along both sides.
                    if (menuDirty) {
                        drawGame();
                        Animation.setClip(gfx, 0, 0, 240, 297);
                        gfx.setColor(-16777216);
                        gfx.fillRect(0, 0, 240, 69);
                        gfx.fillRect(0, 248, 240, 50);
                        gfx.setColor(-9993830);
                        gfx.drawLine(0, 68, 240, 68);
                        gfx.drawLine(0, 248, 240, 248);
                        if (netImage != null) {
                            gfx.setClip(0, 50, 240, 197);
                            for (int y = 69; y <= 247; y += 10) {
                                gfx.drawImage(netImage, 0, y, 20);
                                gfx.drawImage(netImage, 240, y, 24);
                            }
                            gfx.setClip(0, 0, 240, 297);
                        }
                        menuDirty = false;
                    }
                    if (subScreen == 93) {
                        drawHelpScreen();
                        drawSoftkeys(89, 33);
                    } else {
                        drawSubMenu();
                        drawSoftkeys(89, 86);
                    }
                    handleMenuInput();
                    break;
                case 8:
                    drawStatsScreen(gfx);
                    // After the last level (index 6), the main menu opens on the ending page.
                    // Stats are reset either way.
                    if (hasPressedKey()) {
                        setScreen(3);
                        if (levelIndex == 6) {
                            subScreen = 88;
                            scrollY = 265;
                            if (endingImage == null) {
                                try {
                                    endingImage = Image.createImage("/end_04.png");
                                } catch (Exception ex) {}
                            }
                        }
                        for (int i = 0; i < stats.length; i++) {
                            stats[i] = 0;
                        }
                    }
                    break;
                case 9:
                    effectTimers[25] = 0;
                    clearScreen(0, false);
                    Animation.all[18].draw(gfx, 120, 148, 25, 0, false);
                    // After 9 ticks a continue is spent, stats 0 to 2 return to their checkpoint
                    // values and the level restarts. restartLevel sets screen 4, so this runs only
                    // once.
                    if (screenTicks > 9) {
                        continuesUsed++;
                        addStat(4);
                        System.arraycopy(checkpointStats, 0, stats, 0, 3);
                        restartLevel();
                        restartLevel();
                    }
                    stopAllSounds();
                    break;
                case 10:
                    clearScreen(-16777216, false);
                    // Splash: text 1050 for 25 ticks, then text 1051 with animation 32. Screen 1
                    // follows after tick 50.
                    if (screenTicks < 25) {
                        drawWrappedText(gfx, 1050, 120, 40, 240, 1, 1000, 1000, 0, 0, 17, 1);
                        if (screenTicks == 7) {
                            ImageCache.images[0] = null;
                        }
                    } else {
                        drawWrappedText(gfx, 1051, 120, 40, 240, 1, 1000, 1000, 0, 0, 17, 5);
                        Animation.all[32].draw(gfx, 120, 179, 0, 0, false);
                        drawText(gfx, 1052, 120, 150, 17, 0, 0);
                        if (screenTicks == 31) {
                            Level.activeEvent = -1;
                        }
                    }
                    if (screenTicks > 50) {
                        setScreen(1);
                    }
                    break;
                default:
                    break;
            }
            screenTicks++;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the map, then the actors, then the overlays, so overlays cover actors. Exceptions are
     * dropped, so a bad frame only loses its drawing.
     */
    private static void drawGame() {
        try {
            renderMap(cameraX, cameraY);
            Actor.drawAll(gfx, cameraX, cameraY);
            drawOverlays();
        } catch (Exception ex) {}
    }

    public static void setEffectTimer(int timer, int value) {
        effectTimers[timer] = value;
    }

    /**
     * Type 1 is an animation: anim id, sequence, frame (negative values act as a delay), world x
     * and y. Type 2 is a line: color and two world points. Type 3 is a beam with the same
     * parameters. Type 4 is a popup: text id, world x and y, and align.
     */
    public static void addDrawCommand(int type, int id, int param1, int param2, int param3, int param4) {
        if (drawCommandCount < maxDrawCommands) {
            drawCommands[drawCommandCount][0] = type;
            drawCommands[drawCommandCount][1] = id;
            drawCommands[drawCommandCount][2] = param1;
            drawCommands[drawCommandCount][3] = param2;
            drawCommands[drawCommandCount][4] = param3;
            drawCommands[drawCommandCount][5] = param4;
            drawCommandCount++;
        }
    }

    /**
     * Removes a row by copying the last row's values into index. When a row was moved it returns
     * index - 1, so the caller's loop increment visits the moved row. Removing the last row
     * returns index, which already ends the loop. Example: with 5 rows, removing row 1 copies row
     * 4 into it and returns 0.
     */
    private static int removeDrawCommand(int index) {
        drawCommandCount--;
        if (index < drawCommandCount) {
            System.arraycopy(drawCommands[drawCommandCount], 0, drawCommands[index], 0, drawCommands[drawCommandCount].length);
            index--;
        }
        return index;
    }

    /**
     * Width of the first '|'-separated line, used to size popups.
     */
    private static int textWidthUntilBar(String text, int font) {
        int end = text.indexOf('|');
        if (end == -1) {
            end = text.length();
        }
        return textWidth(text, 0, end, font);
    }

    /**
     * Popup whose bottom edge sits at world y, shifted by the 19-pixel top bar. Its height grows
     * 11 pixels per line plus 8. Align 1 puts the box's right edge at x, and other values put its
     * left edge there. A box wholly off screen is skipped, and one partly off is pushed back
     * inside.
     */
    public static void drawPopup(int textId, int x, int y, int align) {
        String text = getString(textId);
        wrapText(textId, 240, 2);
        int lines = (lineBreakCount - 1) / 2;
        int width = textWidthUntilBar(text, 2) + 10;
        int height = lines * (FONT_HEIGHTS[2] + 2) + 8;
        int top = y - (height + cameraY);
        int left;
        if (align == 1) {
            left = x - (width + cameraX);
            if (left + width < 0) {
                return;
            }
            if (left < 0) {
                left = 0;
            }
        } else {
            left = x - cameraX;
            if (left > 240) {
                return;
            }
            if (left + width > 240) {
                left = 240 - width;
            }
        }
        gfx.setColor(16777215);
        gfx.fillRoundRect(left, top + 19, width, height, 5, 5);
        gfx.setColor(0);
        gfx.drawRoundRect(left, top + 19, width, height, 5, 5);
        drawWrappedText(gfx, textId, left + 5, top + 4 + 19, 240, 1, 1000, 1000, 2, 0, 4, 3);
    }

    /**
     * Converts to screen coordinates at call time, so the bar shows where the point was then.
     * drawOverlays draws it once.
     */
    public static void showHealthBar(int x, int y, int value, int extra) {
        effectTimers[6] = 1;
        healthBar[0] = x - cameraX;
        healthBar[1] = y - cameraY + 19;
        healthBar[2] = value;
        healthBar[3] = extra;
    }

    /**
     * The color runs from red to green as the bar fills. Example: 20 of 40 gives level 127, color
     * (128, 127, 0). maxWidth must be non-zero.
     */
    public static void drawBar(Graphics g, int x, int y, int maxWidth, int width) {
        Animation.setClip(g, 0, 19, 240, 297);
        int level = 255 * width / maxWidth;
        g.setColor(255 - level, level, 0);
        g.fillRect(x, y, width, 6);
        g.setColor(-16777216);
        g.drawRect(x, y, maxWidth, 6);
    }

    /**
     * Draws every overlay after the map and actors, in a fixed order so later ones cover earlier
     * ones. Most slots are cleared once drawn, but some stay while the pause screen (7) is shown,
     * so the frozen picture redraws the same way. The show flags let letterbox bars and dialogs
     * hide the HUD, timer and skip hint.
     */
    private static void drawOverlays() {
        boolean showHud = true;
        boolean showHudInfo = true;
        boolean showSkipHint = true;
        boolean showTimer = true;
        // Slot 0 blacks out the whole screen for that many frames and skips everything else.
        if (effectTimers[0] > 0) {
            if (screen != 7) {
                effectTimers[0]--;
            }
            clearScreen(-16777216, false);
            return;
        }
        if (effectTimers[6] > 0) {
            drawBar(gfx, healthBar[0] - 20, healthBar[1], 40, 40 * healthBar[2] / 100);
            if (screen != 7) {
                effectTimers[6] = 0;
            }
        }
        // A red double border blinks on every fifth frame during a frenzy.
        if (frenzyActive && screen != 7 && frameCount % 5L == 0L) {
            gfx.setColor(16711680);
            gfx.drawRect(0, 19, 239, 235);
            gfx.drawRect(1, 20, 237, 233);
        }
        if (drawCommandCount > 0) {
            for (int i = 0; i < drawCommandCount; i++) {
                switch (drawCommands[i][0]) {
                    case 1: {
                        // A negative frame counts up as a start delay before the animation shows.
                        if (drawCommands[i][3] < 0) {
                            drawCommands[i][3]++;
                            break;
                        }
                        int animId = drawCommands[i][1];
                        Animation anim = Animation.all[animId];
                        int palette = 0;
                        // Palette 1 is used for animation 5 on side-scroll levels and for
                        // animation 8 when Level.currentId is 6.
                        if (sideScrollLevel && animId == 5) {
                            palette = 1;
                        } else if (Level.currentId == 6 && animId == 8) {
                            palette = 1;
                        }
                        anim.drawFrame(gfx, drawCommands[i][4] - cameraX, drawCommands[i][5] - cameraY + 19, false, false,
                                anim.frameIndex(drawCommands[i][2], drawCommands[i][3]), palette, true);
                        if (7 != screen) {
                            drawCommands[i][3]++;
                        }
                        // The command ends after its last frame.
                        if (drawCommands[i][3] >= anim.frameCount(drawCommands[i][2])) {
                            drawCommands[i][3] = 0;
                            i = removeDrawCommand(i);
                        }
                        break;
                    }
                    case 2:
                        gfx.setColor(drawCommands[i][1]);
                        gfx.drawLine(drawCommands[i][2] - cameraX, drawCommands[i][3] - cameraY + 19, drawCommands[i][4] - cameraX, drawCommands[i][5] - cameraY + 19);
                        if (7 != screen) {
                            i = removeDrawCommand(i);
                        }
                        break;
                    case 3:
                        gfx.setColor(drawCommands[i][1]);
                        Actor.player.drawBeam(gfx, drawCommands[i][2] - cameraX, drawCommands[i][3] - cameraY + 19, drawCommands[i][4] - cameraX, drawCommands[i][5] - cameraY + 19);
                        if (7 != screen) {
                            i = removeDrawCommand(i);
                        }
                        break;
                    case 4:
                        drawPopup(drawCommands[i][1], drawCommands[i][2], drawCommands[i][3], drawCommands[i][4]);
                        if (7 != screen) {
                            i = removeDrawCommand(i);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Letterbox: black bars of slot 1's height at the top and bottom, with edge lines. The HUD
        // and timer are hidden.
        if (effectTimers[1] > 0) {
            showTimer = false;
            int barHeight = effectTimers[1];
            gfx.setColor(-16777216);
            Animation.setClip(gfx, 0, 0, 240, 297);
            gfx.fillRect(0, 0, 240, barHeight);
            gfx.fillRect(0, 297 - barHeight, 240, barHeight);
            gfx.setColor(-9993830);
            gfx.drawLine(0, barHeight - 1, 240, barHeight - 1);
            int bottom = 297 - (barHeight - 1);
            gfx.drawLine(0, bottom, 240, bottom);
            effectTimers[1] = 0;
            showHud = false;
            if (gameState == 0 && scriptIndex == -1) {
                drawSoftkeys(33, 97);
            } else if (effectTimers[9] <= 0) {
                drawSoftkeys(33, 25);
            }
            softkeyCornerDirty = false;
        }
        // Dialog frame: a bottom panel showing sequence 16 of animation 18 (frame 1 for style 10)
        // and a black top band. The text box sits at the bottom for style 10 and at the top
        // otherwise. Styles 14, 15 and 11, or a matching gadgetIcon, add an icon at the top right
        // while slot 26 is set or the style is 15.
        if (effectTimers[9] > 0) {
            int style = effectTimers[9];
            Animation.setClip(gfx, 0, 0, 240, 297);
            Animation anim = Animation.all[18];
            gfx.setColor(0);
            int frameColor = -12566464;
            gfx.fillRect(0, 242, 240, 61);
            gfx.setColor(frameColor);
            drawScanlines(243, 120, true);
            gfx.drawLine(0, 284, 240, 284);
            // Style 15 uses a wider inset for the bar under the panel: 62 instead of 31.
            int inset = style == 15 ? 62 : 31;
            gfx.drawRect(inset, 284, 238 - (inset << 1), 10);
            drawScanlines(294, 120, true);
            gfx.setColor(0);
            gfx.drawLine(0, 294, inset, 294);
            gfx.drawLine(240 - inset - 2, 294, 240, 294);
            gfx.fillRect(inset + 1, 284, 237 - (inset << 1), 4);
            gfx.setColor(frameColor);
            gfx.drawRect(3, 246, 35, 36);
            anim.draw(gfx, 8, 248, 16, style == 10 ? 1 : 0, true);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 49);
            drawScanlines(0, 120, true);
            drawScanlines(49, 120, true);
            if (style == 14 || style == 15 || gadgetIcon == 14 || style == 11 || gadgetIcon == 11) {
                int iconFrame = 19;
                if (style != 11 && gadgetIcon != 11) {
                    gadgetIcon = 14;
                } else {
                    gadgetIcon = 11;
                    iconFrame = 17;
                }
                if (effectTimers[26] > 0 || style == 15) {
                    gfx.setColor(frameColor);
                    gfx.drawRect(200, 6, 35, 36);
                    anim.draw(gfx, 205, 7, iconFrame, 0, true);
                }
            }
            int textX;
            int textY;
            if (style == 10) {
                textX = 46;
                textY = 252;
                gfx.setColor(2368548);
                gfx.fillRoundRect(42, 250, 190, 32, 5, 5);
                gfx.setColor(5526099);
                gfx.drawRoundRect(42, 250, 190, 32, 5, 5);
            } else {
                textX = 8;
                textY = 10;
                gfx.setColor(2368548);
                gfx.fillRoundRect(4, 8, 190, 32, 5, 5);
                gfx.setColor(5526099);
                gfx.drawRoundRect(4, 8, 190, 32, 5, 5);
            }
            // Shows pageStep lines starting at textPage, limited to textReveal characters.
            drawWrappedText(gfx, dialogText, textX, textY + 1, 188, textPage, textReveal, pageStep, 0, 5, 4, 1);
            effectTimers[9] = 0;
            showHud = false;
            showHudInfo = false;
            if (style == 15) {
                if (MAX_CONTINUES[difficulty] - continuesUsed > 0) {
                    drawSoftkeys(18, 24);
                } else {
                    drawSoftkeys(18, 33);
                }
            } else if (scriptIndex >= 0 && !scriptSkippable) {
                drawSoftkeys(27, 97);
            } else {
                drawSoftkeys(27, 25);
            }
            showSkipHint = false;
            softkeyCornerDirty = false;
        }
        if (showHud) {
            gfx.setClip(0, 0, 240, 302);
            drawHud(gfx);
        }
        if (softkeyCornerDirty) {
            gfx.setColor(0);
            gfx.setClip(0, 0, 240, 297);
            gfx.fillRect(0, 287, 8, 8);
            softkeyCornerDirty = false;
        }
        if (effectTimers[10] > 0) {
            switch (effectTimers[10]) {
                case 1:
                    Animation.all[24].draw(gfx, 120, 148, 11, screenTicks, false);
                    break;
                default:
                    break;
            }
            effectTimers[10] = 0;
        }
        // Item counter for slot 11 (goal 5) or slot 20 (goal 3). While fewer items than the goal
        // are collected, or while a slot value above 1 counts down, the icon is drawn, alternating
        // frames on that countdown.
        if (showHudInfo && (effectTimers[11] > 0 || effectTimers[20] > 0)) {
            int animId = -1;
            Animation anim = null;
            int blink = 0;
            int required = 0;
            if (effectTimers[11] > 0) {
                if (effectTimers[11] > 1) {
                    blink = effectTimers[11]--;
                }
                animId = 5;
                anim = Animation.all[26];
                required = 5;
            } else if (effectTimers[20] > 0) {
                if (effectTimers[20] > 1) {
                    blink = effectTimers[20]--;
                }
                animId = 11;
                anim = Animation.all[22];
                required = 3;
            }
            if (Actor.player.collected < required || blink > 0) {
                anim.draw(gfx, 214, 47, animId, blink % 2, true);
                String count = new StringBuffer().append(Actor.player.collected).append("/").append(required).toString();
                drawString(gfx, count, 224, 39, 64, 0, 2);
            }
        }
        if (effectTimers[5] > 0) {
            wrapText(dialogText, 240, 0);
            // The top bar is sized to the wrapped text: lines * 16 + 21. Example: 2 lines give a
            // 53-pixel bar.
            int barHeight = (lineBreakCount - 1) / 2 * (FONT_HEIGHTS[0] + 3) + 2 + 19;
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, barHeight);
            gfx.setColor(-1);
            gfx.drawLine(0, barHeight - 1, 240, barHeight - 1);
            drawWrappedText(gfx, dialogText, 120, (barHeight >> 1) - (FONT_HEIGHTS[0] >> 1), 240, 1, 1000, 1000, 0, 0, 1, 3);
            effectTimers[5]--;
            showHudInfo = false;
        }
        // A key in mask 131072 dismisses both checkpoint messages and runs handleCheckpoint.
        if (isPressed(131072) && (effectTimers[12] > 0 || effectTimers[13] > 0)) {
            effectTimers[12] = 0;
            effectTimers[13] = 0;
            clearKeys();
            handleCheckpoint();
        } else if (effectTimers[12] > 0) {
            int titleId = 37;
            if (effectTimers[21] > 0) {
                titleId = 55;
            }
            if (effectTimers[16] == 0) {
                drawText(gfx, titleId, 120, 18, 3, 0, 0);
            }
            int textId = effectTimers[12];
            // Shows either the plain message or the number of items still needed (5 or 3 minus
            // those collected). At zero, the count turns into message 41 or 56.
            if (effectTimers[14] <= 0 && effectTimers[21] <= 0) {
                drawWrappedText(gfx, textId, 3, 251, 240, 1, textReveal, 4, 0, 0, 4, 3);
            } else {
                int remaining = 0;
                int doneTextId = 0;
                if (effectTimers[14] > 0) {
                    remaining = 5 - Actor.player.collected;
                    doneTextId = 41;
                } else if (effectTimers[21] > 0) {
                    remaining = 3 - Actor.player.collected;
                    doneTextId = 56;
                }
                if (remaining > 0) {
                    String prefix = getString(35);
                    String suffix = getString(36);
                    String message = new StringBuffer().append(prefix).append(remaining).append(" ").append(suffix).toString();
                    drawString(gfx, message, 3, 251, 64, 0, 0);
                } else {
                    drawWrappedText(gfx, doneTextId, 3, 251, 240, 1, 1000, 4, 0, 0, 4, 3);
                }
            }
            drawSoftkeys(27, 25);
            showSkipHint = false;
            softkeyCornerDirty = false;
        } else if (effectTimers[13] > 0) {
            drawText(gfx, 38, 120, 18, 3, 0, 0);
            int textId = effectTimers[13];
            drawWrappedText(gfx, textId, 3, 251, 240, 1, textReveal, 4, 0, 0, 4, 3);
            drawSoftkeys(27, 25);
            showSkipHint = false;
            softkeyCornerDirty = false;
        }
        if (effectTimers[23] > 0) {
            Animation.all[18].draw(gfx, 120, 137, 31, 0, true);
            int textId = 33;
            if (stateParam == 15) {
                textId = 78;
            } else if (stateParam == 20) {
                textId = 82;
            }
            drawText(gfx, textId, 120, 112, 3, 0, 0);
        }
        if (effectTimers[17] > 0) {
            Animation anim = Animation.all[18];
            if (messageTicks < 20) {
                anim.draw(gfx, 120, 137, stateParam, messageTicks % 3, true);
            } else {
                anim.draw(gfx, 120, 137, stateParam, 1, true);
            }
            int textId = 33;
            if (stateParam == 15) {
                textId = 64;
            } else if (stateParam == 20) {
                textId = 65;
            }
            drawText(gfx, textId, 120, 112, 3, 0, 0);
        }
        if (showHudInfo && effectTimers[22] > 0 && effectTimers[17] == 0) {
            Animation anim = Animation.all[27];
            int count = Level.inventory[3][0];
            if (count > 0) {
                String label = new StringBuffer().append("x").append(count).toString();
                anim.draw(gfx, 10, 48, 5, 0, true);
                drawString(gfx, label, 18, 37, 64, 0, 2);
            } else {
                effectTimers[22] = 0;
            }
        }
        if (showSkipHint && scriptSkippable) {
            Animation.all[18].draw(gfx, 120, 255, 32, 0, false);
            drawSoftkeys(33, 25);
        }
        // Shows the countdown in slot 19 as m:ss, which is cleared after drawing except on level
        // 6. Otherwise it shows elapsed time from levelTicks / 10. Example: 1234 ticks give 123 s,
        // shown as 2:03.
        if (showHudInfo && effectTimers[19] > 0 && showTimer && effectTimers[24] >= -1) {
            int minutes = effectTimers[19] / 60;
            int seconds = effectTimers[19] % 60;
            String time = new StringBuffer().append(minutes).append(":").append(seconds).toString();
            if (seconds < 10) {
                time = new StringBuffer().append(minutes).append(":0").append(seconds).toString();
            }
            drawString(gfx, time, 120, 4, 3, 3, 0);
            if (levelIndex != 6) {
                effectTimers[19] = 0;
            }
        } else if (showHudInfo && effectTimers[19] <= 0 && levelIndex != 6 && showTimer) {
            long elapsed = levelTicks / 10L;
            int minutes = (int) elapsed / 60;
            int seconds = (int) elapsed % 60;
            String time = new StringBuffer().append(minutes).append(":").append(seconds).toString();
            if (seconds < 10) {
                time = new StringBuffer().append(minutes).append(":0").append(seconds).toString();
            }
            drawString(gfx, time, 120, 4, 3, 3, 1);
        }
        // Health bar from slot 24, 140 pixels at full health for this difficulty. Example: at
        // difficulty 1, health 140 of 280 gives 140 * 140 / 280 + 1 = 71 pixels.
        if (showHudInfo && effectTimers[24] > 0) {
            int health = effectTimers[24];
            drawString(gfx, "Jamie", 120, 216, 3, 3, 0);
            gfx.setColor(16711680);
            gfx.fillRect(50, 231, health * 140 / BOSS_HEALTH[difficulty] + 1, 7);
            gfx.setColor(0);
            gfx.drawRect(49, 230, 142, 8);
            gfx.setColor(-7625282);
            gfx.drawRect(48, 229, 144, 10);
            gfx.drawRect(47, 228, 146, 12);
        }
        // Fade: bars grow from the top and bottom over steps 0 to 6, and 148 * step / 6 covers
        // half of the 297-pixel screen at step 6. After that, a white middle line shrinks by 24
        // pixels at each end per step. Slot value 1 runs the steps upward and 2 runs them
        // downward. At the end the slot becomes -1. Keys are discarded while the fade runs.
        if (effectTimers[25] > 0) {
            int step;
            if (effectTimers[25] == 1) {
                step = fadeStep;
            } else {
                step = 11 - fadeStep;
            }
            int height = 148 * step / 6;
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, height);
            gfx.fillRect(0, 297 - height, 240, 297);
            if (step >= 6) {
                int inset = 120 * (step - 6) / 5;
                gfx.setColor(16777215);
                gfx.drawLine(inset, 148, 240 - inset, 148);
            }
            if (screen != 7) {
                fadeStep++;
            }
            if (fadeStep >= 11) {
                fadeStep = 0;
                effectTimers[25] = -1;
            }
            clearKeys();
        }
    }

    /**
     * Help has two pages chosen by scrollY. Each page shows an arrow toward the other and is
     * centered on y 148.
     */
    private static void drawHelpScreen() {
        clearScreen(-16777216, false);
        int textId = 94;
        gfx.setColor(-1);
        drawText(gfx, 93, 120, 6, 17, 0, 0);
        if (scrollY == 0) {
            gfx.fillTriangle(120, 294, 123, 289, 117, 289);
        } else {
            textId = 95;
            gfx.fillTriangle(120, 25, 123, 30, 117, 30);
        }
        wrapText(textId, 240, 0);
        int top = 148 - (lineBreakCount - 1) / 2 * (FONT_HEIGHTS[0] + 2) / 2;
        drawWrappedText(gfx, textId, 120, top, 240, 1, 1000, 1000, 0, 0, 17, 2);
    }

    /**
     * Draws the menu screen for currentMenu and subScreen: the main menu's pages (scrolling text,
     * help, ending, high scores, or the title with the current entry), the list menus, or the
     * promo pages.
     */
    private static void drawMenuScreen() {
        promoScreenActive = false;
        Animation.setClip(gfx, 0, 0, 240, 297);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 297);
        clearScreen(-16777216, false);
        if (currentMenu == MAIN_MENU) {
            if (subScreen == 1026) {
                clearScreen(-16777216, false);
                drawText(gfx, 1026, 120, 6, 17, 0, 0);
                drawScrollingText(1047, 40, 257, 4);
                drawSoftkeys(89, 33);
            } else if (subScreen == 93) {
                drawHelpScreen();
                drawSoftkeys(89, 33);
            } else if (subScreen == 88) {
                clearScreen(-16777216, false);
                drawText(gfx, 88, 120, 40, 17, 3, 0);
                gfx.drawImage(endingImage, 120, 70, 17);
                drawScrollingText(1047, 190, 272, 4);
                drawSoftkeys(89, 33);
            } else if (subScreen == 1028) {
                clearScreen(-16777216, false);
                drawText(gfx, 87, 120, 40, 17, 0, 0);
                drawText(gfx, 1031 + menuIndex, 120, 64, 17, 0, 0);
                Animation.all[30].draw(gfx, 120, 69, 4, (int) frameCount, false);
                int y = 100;
                int total = 0;
                // Best scores per level for the difficulty in menuIndex, followed by their sum.
                for (int level = 0; level < LEVEL_MENU.length; level++) {
                    drawText(gfx, LEVEL_MENU[level], 5, y, 20, 0, 0);
                    int score = getScore(level, menuIndex);
                    drawString(gfx, new StringBuffer().append(score).toString(), 235, y, 24, 0, 0);
                    total += score;
                    y += 15;
                }
                gfx.setColor(16777215);
                gfx.drawLine(5, y, 235, y);
                y += 15;
                drawText(gfx, 49, 5, y, 20, 0, 0);
                drawString(gfx, new StringBuffer().append(total).toString(), 235, y, 24, 0, 0);
                drawSoftkeys(89, 33);
            } else {
                Animation anim = Animation.all[30];
                anim.draw(gfx, 120, 108, 0, 0, false);
                anim.draw(gfx, 120, 151, 2, (int) frameCount, false);
                int palette = 0;
                if (currentMenu[menuIndex] == 1058) {
                    palette = 3;
                    // Blinks a marker next to the promo entry until the promo pages have been
                    // visited.
                    if (saveData[0] == 0 && frameCount % 8L < 4L) {
                        anim.draw(gfx, 190, 273, 3, 0, false);
                    }
                }
                drawText(gfx, currentMenu[menuIndex], 120, 263, 17, 0, palette);
                drawText(gfx, 1060, 120, 285, 17, 0, 0);
                drawSoftkeys(33, 86);
            }
        } else if (currentMenu != PROMO_LINKS_MENU && currentMenu != PROMO_MENU && currentMenu != PROMO_INFO_MENU) {
            if (currentMenu == CONFIRM_MENU) {
                clearScreen(-16777216, false);
            } else {
                Animation.all[30].drawFrame(gfx, 120, 108, false, false, 0, 1, false);
            }
            if (currentMenu == CONFIRM_MENU) {
                drawWrappedText(gfx, confirmAction == 1024 ? 1061 : 92, 120, 118, 240, 1, 1000, 1000, 0, 0, 33, 6);
            } else {
                int titleId = 33;
                if (currentMenu == DIFFICULTY_MENU) {
                    titleId = 1029;
                } else if (currentMenu == LEVEL_MENU) {
                    titleId = 1030;
                }
                drawText(gfx, titleId, 120, 8, 17, 0, 0);
                int y = 134;
                int count = visibleMenuCount();
                for (int i = 0; i < count; i++) {
                    int palette = 1;
                    if (i == menuIndex) {
                        palette = 5;
                    }
                    if (currentMenu == DIFFICULTY_MENU) {
                        int statusId;
                        // Under each difficulty: text 1039 when saveData[4] marks it finished,
                        // otherwise text 1035 + index.
                        if ((saveData[4] & 1 << i) != 0) {
                            statusId = 1039;
                        } else {
                            statusId = 1035 + i;
                        }
                        drawText(gfx, currentMenu[i], 120, y, 17, 0, palette);
                        y += 14;
                        drawText(gfx, statusId, 120, y, 17, 0, palette);
                    } else {
                        drawText(gfx, currentMenu[i], 120, y, 17, 0, palette);
                    }
                    y += 15;
                }
            }
            drawSoftkeys(89, 86);
        } else {
            promoScreenActive = true;
            clearScreen(-16777216, false);
            boolean hasLink = PROMO_URLS[promoIndex] != null && !PROMO_URLS[promoIndex].equals("") && currentMenu == PROMO_LINKS_MENU;
            if (promoIndex < 3) {
                gfx.drawImage(promoImages[promoIndex], 120, 60, 17);
                drawWrappedText(gfx, PROMO_LINKS_MENU[promoIndex], 120, 239, 240, 1, 1000, 1000, 0, 0, 17, 2);
                // The link label blinks in 4-frame phases, but only when a URL is configured and
                // the links menu is active.
                if (hasLink && (frameCount / 4L & 1L) == 0L) {
                    gfx.setColor(-65536);
                    gfx.fillRect(60, 129, 120, 30);
                    drawWrappedText(gfx, 1059, 120, 131, 240, 1, 1000, 1000, 0, 0, 17, 2);
                }
            } else {
                Animation.all[31].draw(gfx, 120, 40, 0, 0, false);
                drawWrappedText(gfx, 1056, 120, 123, 206, 1, 1000, 1000, 0, 0, 17, 2);
                if (hasLink && (frameCount / 4L & 1L) == 0L) {
                    String label = getString(1057);
                    int width = textWidth(label, 0, label.length(), 0) + 5;
                    gfx.setColor(-65536);
                    gfx.setClip(0, 0, 240, 297);
                    gfx.fillRect(120 - width / 2, 180, width, 12);
                    drawText(gfx, 1057, 120, 181, 17, 0, 0);
                }
            }
            int arrowX = 6;
            int arrowHeight = promoImages[3].getHeight();
            int arrowWidth = promoImages[3].getWidth() / 2;
            // The side markers move 2 pixels outward during frames 3 to 5 and inward during frames
            // 9 to 11 of a 12-frame cycle.
            long phase = frameCount % 12L;
            if (phase >= 3L && phase < 6L) {
                arrowX -= 2;
            } else if (phase >= 9L) {
                arrowX += 2;
            }
            // Each side shows one half of promoImages[3]: the left clip shows its right half, and
            // the right clip its left half.
            gfx.setClip(arrowX, 130, arrowWidth + 1, arrowHeight);
            gfx.drawImage(promoImages[3], arrowX - arrowWidth, 130, 20);
            gfx.setClip(240 - arrowX - arrowWidth, 130, arrowWidth, arrowHeight);
            gfx.drawImage(promoImages[3], 240 - arrowX - arrowWidth, 130, 20);
            gfx.setClip(0, 0, 240, 297);
            if (currentMenu == PROMO_MENU) {
                gfx.setColor(-16777216);
                gfx.fillRoundRect(69, 122, 102, 48, 4, 4);
                gfx.setColor(-1);
                gfx.drawRoundRect(69, 122, 102, 48, 4, 4);
                int y = 132;
                for (int i = 0; i < currentMenu.length; i++) {
                    gfx.setColor(-16777216);
                    gfx.fillRect(70, y - 3, 100, 14);
                    gfx.setColor(-10066330);
                    gfx.drawRect(70, y - 3, 100, 14);
                    int palette = 1;
                    if (i == menuIndex) {
                        palette--;
                    }
                    drawText(gfx, currentMenu[i], 120, y, 17, 0, palette);
                    y += 18;
                }
            } else if (currentMenu == PROMO_INFO_MENU) {
                wrapText(1063, 240, 0);
                int height = (lineBreakCount - 1) / 2 * (FONT_HEIGHTS[0] + 2);
                gfx.setColor(-16777216);
                gfx.fillRect(-1, 114, 242, height);
                gfx.setColor(-1);
                gfx.drawRect(-1, 114, 242, height);
                drawWrappedText(gfx, 1063, 120, 118, 240, 1, 1000, 1000, 0, 0, 17, 0);
            }
            if (isPressed(786432)) {
                subScreen = 0;
            }
            if (currentMenu == PROMO_MENU) {
                drawSoftkeys(89, 86);
            } else if (currentMenu == PROMO_INFO_MENU) {
                drawSoftkeys(91, 86);
            } else {
                drawSoftkeys(97, hasLink ? 1062 : 33);
            }
        }
        if (subScreen == 0) {
            drawCheatNames(5, 5);
        }
    }

    /**
     * Draws a gray line with a bright spot at center that fades over 35 pixels on each side, with
     * shades going from 208 down to 68 in steps of 4.
     */
    private static void drawScanlines(int position, int center, boolean horizontal) {
        scanlineOffset += 3;
        if (scanlineOffset > 337) {
            scanlineOffset = -40;
        }
        gfx.setColor(64, 64, 64);
        if (horizontal) {
            gfx.drawLine(0, position, 240, position);
            int distance = 0;
            for (int shade = 208; shade > 64; shade -= 4) {
                gfx.setColor(shade, shade, shade);
                int left = center - distance;
                gfx.drawLine(left, position, left, position);
                int right = center + distance;
                gfx.drawLine(right, position, right, position);
                distance++;
            }
        } else {
            gfx.drawLine(position, 0, position, 297);
            int distance = 0;
            for (int shade = 208; shade > 64; shade -= 4) {
                gfx.setColor(shade, shade, shade);
                int top = center - distance;
                gfx.drawLine(position, top, position, top);
                int bottom = center + distance;
                gfx.drawLine(position, bottom, position, bottom);
                distance++;
            }
        }
    }

    private static void drawSubMenu() {
        Animation.setClip(gfx, 0, 0, 240, 236);
        drawText(gfx, 22, 120, 50, 17, 1, 0);
        charSpacing = 0;
        int top;
        if (currentMenu == pauseMenu) {
            // Centers the pause items, 15 pixels each, in the 178 pixels below y 72. With 6 items
            // the list starts at 72 + (178 - 90) / 2 = 116.
            top = 72 + (178 - 15 * currentMenu.length) / 2;
        } else {
            int promptId;
            int promptY;
            // A continue confirmation with no continues left shows prompt 98, placed higher up.
            if (confirmAction == 24 && MAX_CONTINUES[difficulty] - continuesUsed <= 0) {
                promptId = 98;
                promptY = 98;
            } else {
                promptId = 92;
                promptY = 118;
            }
            top = 158;
            drawWrappedText(gfx, promptId, 120, promptY, 240, 1, 1000, 1000, 3, 0, 17, 1);
        }
        for (int i = 0; i < currentMenu.length; i++) {
            int palette = 0;
            if (i == menuIndex) {
                palette = 1;
            }
            drawText(gfx, currentMenu[i], 120, top + 15 * i, 17, 3, palette);
        }
        charSpacing = 1;
        if (subScreen == 0) {
            drawCheatNames(5, 5);
        }
    }

    /**
     * Fills either the whole 240 by 299 screen or only the 236-pixel game area below the 19-pixel
     * top bar.
     */
    private static void clearScreen(int color, boolean gameArea) {
        gfx.setColor(color);
        if (gameArea) {
            Animation.setClip(gfx, 0, 19, 240, 236);
            gfx.fillRect(0, 19, 240, 236);
            return;
        }
        Animation.setClip(gfx, 0, 0, 240, 299);
        gfx.fillRect(0, 0, 240, 299);
    }

    /**
     * leftId is drawn at the bottom left and rightId at the bottom right. Text 25 always moves to
     * the right side, and such a swap marks the bottom-left corner for blacking by drawOverlays.
     */
    private static void drawSoftkeys(int rightId, int leftId) {
        if (leftId == 25) {
            int swap = rightId;
            rightId = leftId;
            leftId = swap;
            softkeyCornerDirty = true;
        }
        Animation.setClip(gfx, 0, 0, 240, 297);
        drawText(gfx, leftId, 2, 286, 20, 0, 0);
        drawText(gfx, rightId, 240, 286, 24, 0, 0);
    }

    /**
     * A system pause stops sound, and run skips frames until showNotify.
     */
    public final void hideNotify() {
        paused = true;
        stopAllSounds();
    }

    /**
     * Resuming blanks 9 frames and drops keys. It opens the pause screen if play was running past
     * its first tick without a script. Menus get their cursor reset, and the promo pages return to
     * the promo menu.
     */
    public final void showNotify() {
        blankFrames = 10;
        blankOnResume = true;
        paused = false;
        clearKeys();
        if (screen == 4 && screenTicks > 1 && scriptIndex < 0) {
            menuIndex = 0;
            setScreen(7);
            menuDirty = true;
        } else if (screen == 7) {
            if (subScreen != 93) {
                if (currentMenu == CONFIRM_MENU) {
                    menuIndex = 1;
                } else {
                    menuIndex = 0;
                }
            }
            menuDirty = true;
        } else if (screen == 3) {
            if (currentMenu != PROMO_LINKS_MENU && currentMenu != PROMO_INFO_MENU) {
                if (currentMenu == PROMO_MENU) {
                    menuIndex = 0;
                }
            } else {
                currentMenu = PROMO_MENU;
                menuIndex = 0;
            }
        }
        // Coming back from a URL request, the screen is cleared and repainted at once.
        if (pendingUrl != null) {
            clearScreen(-16777216, false);
            repaint();
            serviceRepaints();
        }
        pendingUrl = null;
    }

    /**
     * /sound holds a count byte, then for each sound a 2-byte size and its data. Sound i is kept
     * only if bit i of mask is set, and the others are skipped. Earlier sounds are released first.
     */
    private static void loadSounds(long mask) {
        try {
            releaseSounds();
            DataInputStream stream = new DataInputStream(openCompressedResource("/sound"));
            int count = stream.readUnsignedByte();
            sounds = new InputStream[count];
            for (int i = 0; i < count; i++) {
                System.gc();
                int size = stream.readUnsignedShort();
                if ((1L << i & mask) != 0L) {
                    sounds[i] = new ByteArrayInputStream(readBytes(stream, size));
                } else {
                    stream.skip(size);
                }
            }
            stream.close();
        } catch (Exception ex) {}
    }

    private static void releaseSounds() {
        if (soundPlayer != null) {
            SoundPlayer.stop();
        }
        sounds = null;
    }

    /**
     * Negative ids do nothing, so playSound(-1) is a silent no-op.
     */
    public static void playSound(int id) {
        if (soundEnabled && id >= 0) {
            try {
                SoundPlayer.play(id, 1);
            } catch (Exception ex) {}
        }
    }

    private static void stopAllSounds() {
        try {
            if (soundPlayer != null) {
                SoundPlayer.stop();
            }
        } catch (Exception ex) {}
    }

    /**
     * Reads four font animations from /font into animation group 2, then prepares that group.
     */
    private static void loadFonts() {
        try {
            resStream = openCompressedResource("/font");
            dataStream = new DataInputStream(resStream);
            fonts = new Animation[4];
            for (int i = 0; i < 4; i++) {
                fonts[i] = new Animation();
                fonts[i].load(dataStream);
                fonts[i].setGroup(2);
            }
            Animation.prepareGroup(2, 128);
            dataStream = null;
            resStream = null;
            System.gc();
        } catch (Exception ex) {}
    }

    /**
     * Space and unknown characters are 4 pixels wide. Printable ASCII uses glyph ch - 33.
     * Characters in the accented list use glyph index + 94, after the 94 ASCII glyphs.
     */
    private static int charWidth(int ch, int font) {
        if (ch != 32) {
            if (ch >= 33 && ch < 127) {
                return fonts[font].frameWidth(ch - 33) + charSpacing;
            }
            int index = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00e3\u00c3\u00ef"
                    .indexOf(ch);
            if (index >= 0) {
                return fonts[font].frameWidth(index + 126 - 33 + 1) + charSpacing;
            }
        }
        return 4;
    }

    /**
     * Sums widths for characters start to end - 1, stopping at the end of text.
     */
    private static int textWidth(String text, int start, int end, int font) {
        int width = 0;
        for (int i = start; i < end && i < text.length(); i++) {
            width += charWidth(text.charAt(i), font);
        }
        return width;
    }

    /**
     * /string is a list of sections: an id byte, then a modified-UTF string whose 2-byte length
     * prefix is also used to skip unwanted sections. Set 0 fills baseStrings and other sets fill
     * pageStrings. Set 1 also puts the MIDlet version over the x.x.x placeholder in text 1047,
     * which is pageStrings[23].
     */
    private static void loadStrings(int set) {
        try {
            DataInputStream stream = new DataInputStream(openCompressedResource("/string"));
            while (stream.readUnsignedByte() != set) {
                stream.skip(stream.readUnsignedShort());
            }
            String data = stream.readUTF();
            if (set == 0) {
                baseStrings = splitString(data, 126);
            } else {
                pageStrings = splitString(data, 126);
                if (set == 1) {
                    String version = GloftSCDA.instance.getAppProperty("MIDlet-Version");
                    if (version != null) {
                        int index = getString(1047).indexOf("x.x.x");
                        pageStrings[23] = new StringBuffer().append(getString(1047).substring(0, index)).append(version)
                                .append(getString(1047).substring(index + 5)).toString();
                    }
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Works in two passes: the first counts the parts and the second cuts them. A trailing
     * separator gives no empty last part, consecutive separators give an empty part, and empty
     * text gives an empty array. Example with a comma as separator: a,,b gives a, an empty part,
     * and b.
     */
    public static String[] splitString(String text, int separator) {
        int count = 0;
        int length = text.length();
        int index;
        for (int pos = 0; pos < length; pos = index + 1) {
            index = text.indexOf(separator, pos);
            count++;
            if (index == -1) {
                break;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int searchFrom = 0;
        int part = 0;
        while (searchFrom < length) {
            int end = text.indexOf(separator, searchFrom);
            // indexOf returns -1 when no separator is left. That is below start, so the rest of
            // the text becomes the last part.
            if (end < start) {
                end = length;
            }
            parts[part] = text.substring(start, end);
            start = searchFrom = end + 1;
            part++;
        }
        return parts;
    }

    // Fills lineBreaks with start/end character pairs for each wrapped line of a string
    private static void wrapText(int textId, int maxWidth, int font) {
        // The cache is keyed on the text id alone, so the width and font of the earlier wrap stay
        // in effect until a different id is wrapped or unloadLevel resets slot 0.
        if (textId == lineBreaks[0]) {
            return;
        }
        lineBreaks[0] = textId;
        // Paragraphs are split at '|' and words at spaces. Positions are rebuilt by adding back
        // one character for each separator.
        String[] paragraphs = splitString(getString(textId), 124);
        lineBreakCount = 1;
        int offset = 0;
        int slot = 1;
        for (int p = 0; p < paragraphs.length; p++) {
            // An empty paragraph becomes a -2 pair; its '|' is still counted through p.
            if (paragraphs[p].length() == 0) {
                lineBreaks[slot] = -2;
                lineBreaks[slot + 1] = -2;
                slot += 2;
            } else {
                int lineStart = 0;
                String[] words = splitString(paragraphs[p], 32);
                int lineWidth = 0;
                int chars = 0;
                for (int w = 0; w < words.length; w++) {
                    chars += words[w].length();
                    // Every word, including the first, adds a space width. A line breaks when the
                    // next word plus its space would exceed maxWidth.
                    lineWidth += charWidth(32, font) + textWidth(words[w], 0, words[w].length(), font);
                    if (w <= words.length - 2) {
                        if (lineWidth + charWidth(32, font) + textWidth(words[w + 1], 0, words[w + 1].length(), font) > maxWidth) {
                            lineWidth = 0;
                            // p counts the '|' separators before this paragraph, and chars + w
                            // counts the word characters and spaces so far. Example: 'ab cd' on
                            // one line gives start 0 and end 5.
                            lineBreaks[slot] = offset + p + lineStart;
                            lineBreaks[slot + 1] = offset + p + chars + w;
                            lineStart = chars + w + 1;
                            slot += 2;
                        }
                    } else {
                        lineBreaks[slot] = offset + p + lineStart;
                        lineBreaks[slot + 1] = offset + p + chars + w;
                        slot += 2;
                    }
                }
                offset += paragraphs[p].length();
            }
        }
        lineBreakCount = slot;
    }

    /**
     * Draws lineCount lines starting at line firstLine (1-based) of the wrapped text, spending
     * maxChars characters, where each line costs its length plus one. If the budget runs out
     * mid-line, that line is cut and false is returned; otherwise the result is true. Example:
     * with lines of 10 and 8 characters and a budget of 15, the first line and 4 characters of the
     * second are drawn.
     */
    public static boolean drawWrappedText(Graphics graphics, int textId, int x, int y, int maxWidth, int firstLine, int maxChars,
            int lineCount, int font, int palette, int anchor, int lineGap) {
        if (textId < 0) {
            return true;
        }
        wrapText(textId, maxWidth, font);
        if (firstLine > 1) {
            // Converts a line number to its slot: line n starts at slot 2n - 1.
            firstLine = (firstLine << 1) - 1;
        }
        int end = Math.min(firstLine - 1 + (lineCount << 1), lineBreakCount);
        for (int line = firstLine; line < end; line += 2) {
            if (lineBreaks[line + 1] - lineBreaks[line] + 1 >= maxChars) {
                drawTextRange(graphics, textId, lineBreaks[line], lineBreaks[line] + maxChars, x, y, anchor, font, palette);
                return false;
            }
            int lineEnd = drawTextRange(graphics, textId, lineBreaks[line], lineBreaks[line + 1], x, y, anchor, font, palette);
            maxChars -= lineBreaks[line + 1] - lineBreaks[line] + 1;
            if (lineEnd != -1) {
                y += FONT_HEIGHTS[font] + lineGap;
            }
        }
        return true;
    }

    /**
     * Scrolls text upward by speed pixels per frame within the band from top to bottom, drawing
     * only lines that can be visible. Once the last line has passed top, scrollY resets to bottom
     * and the text starts over.
     */
    private static void drawScrollingText(int textId, int top, int bottom, int speed) {
        wrapText(textId, 240, 0);
        gfx.setClip(0, top, 240, bottom - top);
        int lineHeight = FONT_HEIGHTS[0] + 3;
        int firstLine = (top - scrollY) / lineHeight;
        if (firstLine < 1) {
            firstLine = 1;
        } else if (firstLine > (lineBreakCount - 1) / 2) {
            scrollY = bottom;
            return;
        }
        int lineCount = firstLine + (bottom - top + lineHeight) / lineHeight;
        int lineY = scrollY + (firstLine - 1) * lineHeight;
        drawWrappedText(gfx, textId, 120, lineY, 240, firstLine, 1000, lineCount, 0, 0, 17, 3);
        scrollY -= speed;
    }

    public static int drawText(Graphics graphics, int textId, int x, int y, int anchor, int font, int palette) {
        return drawTextRange(graphics, textId, 0, 1000, x, y, anchor, font, palette);
    }

    /**
     * Literal strings go through baseStrings slot 34 so they can use the same drawTextRange path
     * as text ids.
     */
    private static int drawString(Graphics graphics, String text, int x, int y, int anchor, int font, int palette) {
        baseStrings[34] = text;
        return drawTextRange(graphics, 34, 0, 1000, x, y, anchor, font, palette);
    }

    /**
     * Draws characters start to end - 1. Anchor bit 1 centers on x and bit 8 right-aligns; the
     * vertical anchor bits have no effect. '|' starts a new line at the starting x. Returns the x
     * after the last character.
     */
    private static int drawTextRange(Graphics graphics, int textId, int start, int end, int x, int y, int anchor, int font, int palette) {
        String text = getString(textId);
        if (text == null) {
            return x;
        }
        if ((anchor & 9) != 0) {
            int width = textWidth(text, start, end, font);
            if ((anchor & 1) != 0) {
                x -= width + 1 >> 1;
            } else {
                x -= width;
            }
        }
        int lineStartX = x;
        for (int i = start; i < end && i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '|') {
                x = lineStartX;
                y = y + FONT_HEIGHTS[font] + 5;
            } else {
                int glyph = -1;
                if (ch != ' ') {
                    if (ch >= '!' && ch < '\u007f') {
                        glyph = ch - 33;
                        fonts[font].drawModule(graphics, glyph, palette, x, y, 0);
                    } else if ((glyph = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00e3\u00c3\u00ef"
                            .indexOf(ch)) >= 0) {
                        glyph = glyph + 126 - 33 + 1;
                        // Accented glyphs are drawn 2 pixels higher.
                        fonts[font].drawModule(graphics, glyph, palette, x, y - 2, 0);
                    }
                }
                if (glyph >= 0) {
                    x += fonts[font].frameWidth(glyph) + charSpacing;
                } else {
                    x += 4;
                }
            }
        }
        return x;
    }

    /**
     * Id -1 gives null, which drawTextRange treats as nothing to draw.
     */
    public static String getString(int id) {
        if (id == -1) {
            return null;
        }
        String[] table;
        if (id >= 1024) {
            id %= 1024;
            table = pageStrings;
        } else {
            table = baseStrings;
        }
        return table[id];
    }

    /**
     * Takes a checkpoint: every actor saves its state, stats 0 to 2 are copied, and the tile undo
     * log is emptied, so restartLevel returns to this point.
     */
    public static void resetLevelActors() {
        Actor.activeCount = 0;
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor.actors[i].saveCheckpoint();
        }
        System.arraycopy(stats, 0, checkpointStats, 0, 3);
        changedTileCount = 0;
    }

    /**
     * Rewinds to the last checkpoint with sound muted, so the replayed ticks are silent. It
     * restores tiles and then actor states, runs three ticks, clears the overlays and queued
     * effects, and finally restores the sound setting.
     */
    private static void restartLevel() {
        boolean sound = soundEnabled;
        soundEnabled = false;
        scriptSkippable = false;
        setViewport(0, 0, mapWidth * 20, mapHeight * 20);
        clearKeys();
        setState((byte) 0, 0);
        scriptIndex = -1;
        Actor.activeActors.removeAllElements();
        Actor.activeCount = 0;
        restoreTiles();
        frenzyActive = false;
        frenzyMeter = 0;
        frenzyUses = 0;
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor.actors[i].restoreCheckpoint();
        }
        setScreen(4);
        Actor.triggered = false;
        Actor.triggerActor = null;
        levelFlag = false;
        cameraAnchor = null;
        Actor.updateOnScreen(cameraX, cameraY);
        updateGameLogic();
        updateGameLogic();
        updateGameLogic();
        fullRedraw = true;
        setEffectTimer(5, 0);
        setEffectTimer(17, 0);
        setEffectTimer(23, 0);
        setEffectTimer(26, 0);
        effectTimers[12] = 0;
        effectTimers[13] = 0;
        effectTimers[16] = 0;
        effectTimers[19] = 0;
        effectTimers[14] = 0;
        effectTimers[21] = 0;
        drawCommandCount = 0;
        cameraTargetX = 0;
        soundEnabled = sound;
    }

    /**
     * Drops all level data, actors, caches, tilesets, buffers and pageStrings, and resets the
     * camera, frenzy and continue state. Fonts and baseStrings stay loaded.
     */
    private static void unloadLevel() {
        for (int i = 0; i < Actor.slotIds.length; i++) {
            Actor.slotIds[i] = -1;
        }
        netImage = null;
        frenzyMeter = 0;
        sideScrollLevel = false;
        levelFlag = false;
        cameraMode = 0;
        for (int i = 0; i < 27; i++) {
            effectTimers[i] = 0;
        }
        cameraTarget = null;
        cameraAnchor = null;
        tileLayers = null;
        frameCount = 0L;
        levelTicks = 0L;
        tileTransforms = null;
        tileFlags = null;
        for (int i = 1; i >= 0; i--) {
            tilesetIds[i] = null;
            tilesetFiles[i] = null;
            tileMaps[i] = null;
            tilesetAnimations[i] = null;
            tilesetImages[i] = null;
            tilesetTypes[i] = 0;
        }
        tileBufferGraphics = null;
        tileBuffer = null;
        hudInitialized = false;
        hudImage = null;
        hudGraphics = null;
        healthFlash = false;
        messageTicks = 0;
        // Setting slot 0 to -1 invalidates the wrapText cache.
        lineBreaks[0] = -1;
        lineBreakCount = 1;
        for (int i = 0; i < 8; i++) {
            Actor.cachedSprites[i] = null;
        }
        frenzyActive = false;
        frenzyUses = 0;
        continuesUsed = 0;
        cameraTarget = null;
        Actor.player = null;
        Actor.activeActors = null;
        Actor.effectList = null;
        Actor.removedActors.removeAllElements();
        Actor.focusActor = null;
        Actor.lockedActor = null;
        Actor.linkedActor = null;
        Actor.heldActor = null;
        Actor.triggered = false;
        Actor.triggerActor = null;
        Actor.actors = null;
        Animation.all = null;
        Animation.releaseGroup(1);
        Animation.releaseGroup(0);
        Animation.releaseGroup(3);
        Animation.images = null;
        for (int i = ImageCache.images.length - 1; i >= 0; i--) {
            ImageCache.images[i] = null;
        }
        for (int i = 11; i >= 0; i--) {
            Actor.spriteCache[i] = null;
        }
        for (int i = 3; i >= 0; i--) {
            Actor.iconCache[i] = null;
        }
        levelData = null;
        scripts = null;
        pageStrings = null;
        Actor.actorState = null;
        Actor.activeCount = 0;
        scriptIndex = -1;
        scriptSkippable = false;
        promoImages = new Image[4];
    }

    // Loads the level in small steps so the loading screen keeps animating
    private static void loadLevelStep(int level) {
        // Each call does one step and returns, and break loading exits early. loadStep doubles as
        // the percentage shown, which is why it jumps (3 to 6, then 17 to 21 to 25, and up to 78
        // for images). In most steps a failure leaves loadStep unchanged, so the step runs again
        // next frame.
        loading: {
            try {
                System.gc();
                if (loadStep < 2) {
                    loadStep++;
                } else if (loadStep == 2) {
                    stats = null;
                    checkpointStats = null;
                    releaseSounds();
                    loadStep++;
                } else if (loadStep == 3) {
                    unloadLevel();
                    loadStep = 6;
                } else if (loadStep == 6) {
                    fonts = null;
                    Animation.releaseGroup(2);
                    loadFonts();
                    levelIndex = level;
                    // Levels 2 and 6 are side-scrolling.
                    if (levelIndex == 2 || levelIndex == 6) {
                        sideScrollLevel = true;
                    }
                    loadStep = 7;
                } else if (loadStep == 7) {
                    resStream = openCompressedResource("/maps");
                    loadStep = 8;
                } else {
                    if (loadStep < 10) {
                        dataStream = new DataInputStream(resStream);
                        // /maps holds records of an id byte, a 2-byte size and the data; records
                        // for other levels are skipped. The matching record stays open for the
                        // following steps.
                        while (true) {
                            int id = dataStream.readUnsignedByte();
                            int size = dataStream.readUnsignedShort();
                            if (id == level) {
                                loadStep = 10;
                                break loading;
                            }
                            dataStream.skip(size);
                        }
                    }
                    if (loadStep < 14) {
                        // These bits are forced on so their resources load for every level. The
                        // same resulting mask is then used for both images and animations.
                        long requiredBits = 545522464L;
                        imageMask = dataStream.readLong() | requiredBits;
                        animMask = dataStream.readLong() | requiredBits;
                        imageMask = animMask;
                        mapWidth = dataStream.readUnsignedShort();
                        mapHeight = dataStream.readUnsignedShort();
                        dataStream.skip(4L);
                        tileLayers = new byte[2][];
                        int tileCount = mapWidth * mapHeight;
                        tileLayers[1] = readBytes(dataStream, tileCount);
                        tileLayers[0] = readBytes(dataStream, tileCount);
                        // Two cells share each transform byte, and an odd cell count rounds up.
                        // Example: 25 by 20 = 500 cells take 250 bytes.
                        tileTransforms = readBytes(dataStream, (tileCount >> 1) + tileCount % 2);
                        tileFlags = readBytes(dataStream, tileCount);
                        loadStep = 14;
                    } else if (loadStep < 15) {
                        // For each layer, layer 1 first: tileset ids and file names (made into
                        // /name.png), then a short array mapping tile index to tileset cell, read
                        // from a byte length that is halved.
                        for (int layer = 1; layer >= 0; layer--) {
                            int count = dataStream.readUnsignedByte();
                            tilesetIds[layer] = new int[count];
                            tilesetFiles[layer] = new String[count];
                            for (int i = 0; i < count; i++) {
                                tilesetIds[layer][i] = dataStream.readUnsignedByte();
                                tilesetFiles[layer][i] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".png")
                                        .toString();
                            }
                            int mapSize = dataStream.readUnsignedShort() >> 1;
                            tileMaps[layer] = new short[mapSize];
                            for (int i = 0; i < mapSize; i++) {
                                tileMaps[layer][i] = dataStream.readShort();
                            }
                        }
                        loadStep = 15;
                    } else if (loadStep < 16) {
                        dataStream.close();
                        dataStream = null;
                        resStream = null;
                        loadStep = 16;
                    } else if (loadStep < 17) {
                        loadStep = 17;
                    } else if (loadStep < 25) {
                        // Step 17 loads layer 1's first tileset image, and step 21 loads layer 0's
                        // and then computes both column counts. Step 25 moves on.
                        int layer = loadStep == 17 ? 1 : 0;
                        tilesetImages[layer] = Image.createImage(tilesetFiles[layer][0]);
                        if (loadStep != 17) {
                            tilesetColumns[0] = (byte) (tilesetImages[0].getWidth() / 20);
                            tilesetColumns[1] = (byte) (tilesetImages[1].getWidth() / 20);
                        }
                        loadStep += 4;
                    } else if (loadStep < 30) {
                        loadStep = 30;
                    } else if (loadStep < 31) {
                        loadStep = 31;
                    } else if (loadStep < 32) {
                        loadStep = 32;
                    } else if (loadStep < 33) {
                        resStream = openCompressedResource("/image");
                        dataStream = new DataInputStream(resStream);
                        loadStep = 33;
                    } else if (loadStep < 34) {
                        int count = dataStream.readUnsignedShort();
                        Animation.images = new Image[count];
                        Animation.all = new Animation[count];
                        loadStep = 34;
                    } else if (loadStep < 78) {
                        // Loads one image per frame until Animation.loadImage returns false or the
                        // step reaches 78.
                        loadStep++;
                        if (!Animation.loadImage(dataStream, imageMask)) {
                            loadStep = 78;
                        }
                    } else if (loadStep < 79) {
                        dataStream.close();
                        dataStream = null;
                        resStream = null;
                        loadStep = 79;
                    } else if (loadStep < 80) {
                        resStream = openCompressedResource("/anim");
                        dataStream = new DataInputStream(resStream);
                        loadStep = 80;
                    } else if (loadStep < 88) {
                        Animation.loadAnimations(dataStream, animMask);
                        loadStep = 88;
                    } else if (loadStep < 89) {
                        dataStream.close();
                        dataStream = null;
                        resStream = null;
                        loadStep = 89;
                    } else if (loadStep < 90) {
                        resStream = openCompressedResource("/actors");
                        dataStream = new DataInputStream(resStream);
                        loadStep = 90;
                    } else {
                        if (loadStep < 91) {
                            // /actors uses the same id, size and data records as /maps. Actor.load
                            // reads this level's actors, and each actor gets 12 ints of
                            // actorState.
                            while (true) {
                                int id = dataStream.readUnsignedByte();
                                int size = dataStream.readUnsignedShort();
                                if (id == level) {
                                    Actor.load(dataStream);
                                    Actor.actorState = new int[Actor.actors.length * 12];
                                    loadStep = 91;
                                    break loading;
                                }
                                dataStream.skip(size);
                            }
                        }
                        if (loadStep < 92) {
                            int count = dataStream.readUnsignedShort();
                            levelData = new byte[count][];
                            for (int i = 0; i < count; i++) {
                                levelData[i] = readBytes(dataStream, dataStream.readUnsignedShort());
                            }
                            loadStep = 92;
                        } else if (loadStep < 93) {
                            // Scripts: a count, then for each script an entry count and its
                            // entries as short arrays whose byte length is halved. A string-set
                            // byte follows.
                            int scriptCount = dataStream.readUnsignedByte();
                            scripts = new short[scriptCount][][];
                            for (int s = 0; s < scriptCount; s++) {
                                int entryCount = dataStream.readUnsignedByte();
                                scripts[s] = new short[entryCount][];
                                for (int e = 0; e < entryCount; e++) {
                                    int size = dataStream.readUnsignedShort() >> 1;
                                    scripts[s][e] = new short[size];
                                    for (int i = 0; i < size; i++) {
                                        scripts[s][e][i] = dataStream.readShort();
                                    }
                                }
                            }
                            levelStringSet = dataStream.readUnsignedByte();
                            loadStep = 93;
                        } else if (loadStep < 94) {
                            dataStream.close();
                            dataStream = null;
                            resStream = null;
                            loadStep = 94;
                        } else if (loadStep < 95) {
                            loadStrings(levelStringSet);
                            loadStep = 95;
                        } else if (loadStep < 96) {
                            initOffscreen();
                            stats = new int[6];
                            checkpointStats = new int[6];
                            loadStep = 96;
                        } else if (loadStep < 97) {
                            Animation.prepareGroup(1, 128);
                            Animation.prepareGroup(0, 512);
                            Animation.prepareGroup(3, 1024);
                            // Draws every frame of the listed sequences once, off screen at (-50,
                            // -80).
                            if (!sideScrollLevel) {
                                int groupCount = preloadAnims.length;
                                for (int g = 0; g < groupCount; g++) {
                                    int sequenceCount = preloadSequences[g].length;
                                    int animId = preloadAnims[g];
                                    Animation anim = Animation.all[animId];
                                    for (int s = 0; s < sequenceCount; s++) {
                                        int sequence = preloadSequences[g][s];
                                        int frames = anim.frameCount(sequence);
                                        for (int f = 0; f < frames; f++) {
                                            anim.draw(gfx, -50, -80, sequence, f, true);
                                        }
                                    }
                                }
                            }
                            loadStep = 97;
                        } else if (loadStep < 98) {
                            // Both sound sets add bit 16 + levelIndex, the id that initLevel
                            // plays.
                            if (sideScrollLevel) {
                                loadSounds(0x7e23L | 1L << 16 + levelIndex);
                            } else {
                                loadSounds(0x8000000000006fdfL | 1L << 16 + levelIndex);
                            }
                            loadStep = 98;
                        } else if (loadStep < 99) {
                            netImage = Image.createImage("/net.png");
                            loadStep = 99;
                        } else {
                            // Steps 99 and 100 only advance the count. Step 101 makes paint start
                            // the level.
                            loadStep++;
                        }
                    }
                }
            } catch (Exception ex) {}
        }
        System.gc();
    }

    /**
     * Loads menu images, animations and sounds. During the intro (screen 0) the mask also has bit
     * 32, so resource 32, drawn by the splash as Animation.all[32], is loaded; setScreen(1) frees
     * it. The sound mask keeps bits 0, 15 and 63.
     */
    private static void loadMenuAssets() {
        try {
            long mask = screen == 0 ? 7516192768L : 3221225472L;
            resStream = openCompressedResource("/menuimage");
            dataStream = new DataInputStream(resStream);
            int count = dataStream.readUnsignedShort();
            Animation.images = new Image[count];
            Animation.all = new Animation[count];
            // Loads images until loadImage reports that none are left for the mask.
            while (Animation.loadImage(dataStream, mask)) {}
            dataStream.close();
            dataStream = null;
            resStream = openCompressedResource("/menuanim");
            dataStream = new DataInputStream(resStream);
            Animation.loadAnimations(dataStream, mask);
            dataStream.close();
            dataStream = null;
            resStream = null;
            Animation.prepareGroup(0, 512);
            loadSounds(-9223372036854743039L);
        } catch (Exception ex) {}
    }

    /**
     * Starts script index. Each listed actor is tagged with its slot and flag 0x40000000, and all
     * but the leader stop. A script that includes the player can be skipped, and its leader
     * becomes the camera target with mode 1, which updateCameraFollow does not move.
     */
    public static void playScript(int index, boolean keepPositions, boolean offsetPath) {
        scriptIndex = index;
        scriptStep = -1;
        scriptFinished = false;
        scriptSkippable = false;
        skippingScript = false;
        short[][] script = scripts[index];
        boolean hasPlayer = false;
        int offsetX = 0;
        int offsetY = 0;
        for (int i = 0; i < script.length; i++) {
            short[] entry = script[i];
            Actor actor = Actor.actors[entry[0]];
            actor.scriptSlot = i;
            actor.flags |= 0x40000000;
            if (i != 0) {
                actor.stopMoving();
            }
            if (actor == Actor.player) {
                hasPlayer = true;
                scriptSkippable = true;
                if ((actor.state == 11 || actor.state == 12 || actor.state == 13) && !sideScrollLevel) {
                    actor.setAnimation(0);
                    actor.refreshAnimation();
                }
            } else if (actor.type == 41) {
                if (actor.params[0] == 5) {
                    gadgetIcon = 14;
                } else if (actor.params[0] == 4) {
                    gadgetIcon = 11;
                }
            }
            // The offset is taken before the code below overwrites entry 1's stored position with
            // the actor's current one.
            if (i == 1 && offsetPath) {
                offsetX = actor.x - entry[2];
                offsetY = actor.y - entry[3];
            }
            // The leader is moved to the script's start unless keepPositions is set. Every other
            // actor writes its current position into the script, which is changed in place for
            // later runs.
            if (!keepPositions && i == 0) {
                actor.x = entry[2];
                actor.y = entry[3];
            } else {
                entry[2] = (short) actor.x;
                entry[3] = (short) actor.y;
            }
        }
        if (hasPlayer) {
            setCameraTarget(Actor.actors[script[0][0]], 1, false);
        }
        if (offsetPath) {
            for (int i = 0; i < script.length; i++) {
                short[] entry = script[i];
                // Shifts every waypoint by the offset. Example: actor 1 at (300, 200) with a
                // scripted start of (280, 200) moves every point 20 pixels right.
                for (int k = 5; k < entry.length; k += 4) {
                    entry[k + 1] += offsetX;
                    entry[k + 2] += offsetY;
                }
            }
        }
        effectTimers[26] = 0;
    }

    /**
     * Returns 0x20 when that flag is set and 0x40 is clear, and 0 otherwise. The x >= 0 and y >= 0
     * checks are needed because integer division rounds -5 / 20 to 0.
     */
    public static int tileFlagsAt(int x, int y) {
        int column = x / 20;
        int row = y / 20;
        if (column < mapWidth && x >= 0) {
            if (row < mapHeight && y >= 0) {
                int flags = tileFlags[row * mapWidth + column] & 0x60;
                if (flags != 0 && (flags & 0x40) == 0) {
                    return flags;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Sets or clears 0x40 on the whole tiles covering the rectangle. Sizes are truncated to whole
     * tiles, so a width of 50 pixels covers 2 columns, and the area must lie inside the map.
     */
    public static void setTileFlag(int x, int y, int width, int height, boolean clear) {
        int column = x / 20;
        int index = y / 20 * mapWidth + column;
        int rows = height / 20;
        int columns = width / 20;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (clear) {
                    tileFlags[index + c] &= ~0x40;
                } else {
                    tileFlags[index + c] |= 0x40;
                }
            }
            index += mapWidth;
        }
    }

    /**
     * Cell value with bits 0x60 removed, or -1 outside the map. A cell inside the map can never
     * give -1, because 0x60 is always cleared.
     */
    public static byte tileValueAt(int x, int y) {
        int column = x / 20;
        int row = y / 20;
        if (column < mapWidth && x >= 0) {
            if (row < mapHeight && y >= 0) {
                return (byte) (tileFlags[row * mapWidth + column] & ~0x60);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Writes value into a block of rows by columns, keeping each cell's 0x60 flags. Old values go
     * to the undo log except when the new or old byte is 16; restoreTiles clears cells left at 16
     * instead. At most 128 logged changes fit per checkpoint.
     */
    public static void fillTiles(int x, int y, int rows, int columns, byte value) {
        int column = x / 20;
        int rowStart = y / 20 * mapWidth + column;
        for (int r = 0; r < rows; r++) {
            int index = rowStart;
            for (int c = 0; c < columns; c++) {
                byte previous = tileFlags[index];
                if (value != 16 && previous != 16) {
                    changedTileIndices[changedTileCount] = (short) index;
                    changedTileValues[changedTileCount] = previous;
                    changedTileCount++;
                }
                tileFlags[index] = (byte) (value | tileFlags[index] & 0x60);
                index++;
            }
            rowStart += mapWidth;
        }
    }

    /**
     * Undoes logged changes newest first, so a cell changed twice ends with its oldest value. Then
     * every cell equal to 16 becomes 0.
     */
    private static void restoreTiles() {
        while (changedTileCount-- > 0) {
            try {
                tileFlags[changedTileIndices[changedTileCount]] = changedTileValues[changedTileCount];
            } catch (Exception ex) {}
        }
        changedTileCount = 0;
        for (int i = tileFlags.length - 1; i >= 0; i--) {
            if (tileFlags[i] == 16) {
                tileFlags[i] = 0;
            }
        }
    }

    /**
     * The ring buffer is 260 pixels, or 13 tiles, because a 240-pixel or 236-pixel view spans up
     * to 13 tile columns or rows. Example: camera x 10 covers columns 0 to 12 inclusive.
     */
    private static void initOffscreen() {
        tileBufferWidth = 260;
        tileBufferHeight = 260;
        viewX = 0;
        viewY = 19;
        viewWidth = 240;
        viewHeight = 236;
        tileBuffer = Image.createImage(tileBufferWidth, tileBufferHeight);
        tileBufferGraphics = tileBuffer.getGraphics();
        hudImage = Image.createImage(240, 50);
        hudGraphics = hudImage.getGraphics();
        hudGraphics.setColor(0);
        hudGraphics.fillRect(0, 0, 240, 50);
        topBarImage = Image.createImage(240, 20);
        topBarGraphics = topBarImage.getGraphics();
        topBarGraphics.setColor(0);
        topBarGraphics.fillRect(0, 0, 240, 50);
        fullRedraw = true;
    }

    // Redraws the tiles that scrolled into view and blits the wrapping tile buffer
    private static void renderMap(int x, int y) {
        int left = x / 20;
        int top = y / 20;
        int right = (x + viewWidth) / 20;
        int bottom = (y + viewHeight) / 20;
        if (fullRedraw) {
            fullRedraw = false;
            renderTileRange(left, top, right, bottom);
            drawnLeft = left;
            drawnTop = top;
            drawnRight = right;
            drawnBottom = bottom;
        } else {
            // Only columns that entered the view are drawn: moving left draws left..drawnLeft-1,
            // and moving right draws drawnRight+1..right. Camera jumps rely on fullRedraw, which a
            // camera snap sets.
            if (drawnLeft != left || drawnRight != right) {
                int from;
                int to;
                if (drawnLeft >= left && drawnRight >= right) {
                    from = left;
                    to = drawnLeft - 1;
                } else {
                    from = drawnRight + 1;
                    to = right;
                }
                renderTileRange(from, top, to, bottom);
                drawnLeft = left;
                drawnRight = right;
            }
            if (drawnTop != top || drawnBottom != bottom) {
                int from;
                int to;
                if (drawnTop >= top && drawnBottom >= bottom) {
                    from = top;
                    to = drawnTop - 1;
                } else {
                    from = drawnBottom + 1;
                    to = bottom;
                }
                renderTileRange(left, from, right, to);
                drawnTop = top;
                drawnBottom = bottom;
            }
        }
        // Buffer positions of the view's corners. Adding the size first keeps the result
        // non-negative for coordinates down to -260. One, two or four pieces are copied, depending
        // on whether the view wraps horizontally, vertically or both. Example: x 100 gives src 100
        // and end 80, so 160 pixels come from 100 onward and 80 from 0.
        int srcX = (x + tileBufferWidth) % tileBufferWidth;
        int srcY = (y + tileBufferHeight) % tileBufferHeight;
        int endX = (x + viewWidth) % tileBufferWidth;
        int endY = (y + viewHeight) % tileBufferHeight;
        if (endX > srcX) {
            if (endY > srcY) {
                Animation.drawRegion(gfx, tileBuffer, srcX, srcY, viewWidth, viewHeight, 0, viewX, viewY);
                return;
            }
            Animation.drawRegion(gfx, tileBuffer, srcX, srcY, viewWidth, viewHeight - endY, 0, viewX, viewY);
            Animation.drawRegion(gfx, tileBuffer, srcX, 0, viewWidth, endY, 0, viewX, viewY + viewHeight - endY);
            return;
        }
        if (endY > srcY) {
            Animation.drawRegion(gfx, tileBuffer, srcX, srcY, viewWidth - endX, viewHeight, 0, viewX, viewY);
            Animation.drawRegion(gfx, tileBuffer, 0, srcY, endX, viewHeight, 0, viewX + viewWidth - endX, viewY);
            return;
        }
        Animation.drawRegion(gfx, tileBuffer, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, viewX, viewY);
        Animation.drawRegion(gfx, tileBuffer, srcX, 0, viewWidth - endX, endY, 0, viewX, viewY + viewHeight - endY);
        Animation.drawRegion(gfx, tileBuffer, 0, srcY, endX, viewHeight - endY, 0, viewX + viewWidth - endX, viewY);
        Animation.drawRegion(gfx, tileBuffer, 0, 0, endX, endY, 0, viewX + viewWidth - endX, viewY + viewHeight - endY);
    }

    /**
     * Draws map tiles from left to right and top to bottom, inclusive, into their ring buffer
     * positions; cells outside the map are black. Layer 1 goes under layer 0, and layer 0 is
     * skipped on cells with flag 0x40.
     */
    private static void renderTileRange(int left, int top, int right, int bottom) {
        int startX = (left * 20 + tileBufferWidth) % tileBufferWidth;
        int bufferY = (top * 20 + tileBufferHeight) % tileBufferHeight;
        int width = mapWidth;
        int height = mapHeight;
        for (int row = top; row <= bottom; row++) {
            int bufferX = startX;
            for (int column = left; column <= right; column++) {
                int tile;
                if (column >= 0 && column < width && row >= 0 && row < height) {
                    tile = row * width + column;
                } else {
                    tile = -1;
                }
                Animation.setClip(tileBufferGraphics, bufferX, bufferY, 20, 20);
                if (tile >= 0) {
                    byte transforms = tileTransforms[tile >> 1];
                    int flags = tileFlags[tile] & 0x60;
                    for (int layer = 1; layer >= 0; layer--) {
                        int cell = tileLayers[layer][tile] & 0xff;
                        if (cell != 255) {
                            int transform = 0;
                            // Transform bits: even cells use the high nibble and odd cells the low
                            // one, with layer 1 taking the upper pair. Example: an even cell on
                            // layer 0 tests 0x20 for transform 1 and 0x10 for transform 2.
                            int bit = 1 << 5 - ((tile & 1) << 2) + (layer << 1);
                            if ((transforms & bit) != 0) {
                                transform = 1;
                            }
                            if ((transforms & bit >> 1) != 0) {
                                transform |= 2;
                            }
                            int image = tileMaps[layer][cell] & 0xff;
                            byte columns = tilesetColumns[layer];
                            int srcY = image / columns * 20;
                            int srcX = image % columns * 20;
                            if (layer != 0 || (flags & 0x40) == 0) {
                                Animation.drawRegion(tileBufferGraphics, tilesetImages[layer], srcX, srcY, 20, 20, transform, bufferX, bufferY);
                            }
                        } else if (layer > 0) {
                            tileBufferGraphics.setColor(0);
                            tileBufferGraphics.fillRect(bufferX, bufferY, 20, 20);
                        }
                    }
                } else {
                    tileBufferGraphics.setColor(0);
                    tileBufferGraphics.fillRect(bufferX, bufferY, 20, 20);
                }
                bufferX += 20;
                if (bufferX >= tileBufferWidth) {
                    bufferX -= tileBufferWidth;
                }
            }
            bufferY += 20;
            if (bufferY >= tileBufferHeight) {
                bufferY -= tileBufferHeight;
            }
        }
    }

    public static void addCameraShake(int delta) {
        cameraShake += delta;
    }

    public static void setCameraTarget(Actor target, int mode, boolean snap) {
        cameraMode = mode;
        cameraTarget = target;
        cameraSnap = snap || cameraSnap;
    }

    /**
     * Centers the view on a world point, using half the view size (120 and 118). A negative
     * coordinate leaves that axis unchanged.
     */
    public static void moveCamera(int x, int y) {
        if (x >= 0) {
            cameraX = x - 120;
            cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        }
        if (y >= 0) {
            cameraY = y - 118;
            cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
        }
    }

    /**
     * Only these five tile values stop the camera's downward search; actors stand on them too.
     */
    static boolean isWalkableTile(int value) {
        // -1 is also what tileValueAt returns below the map, so the camera's downward search stops
        // there.
        if (value != -127 && value != -1 && value != -125 && value != -124 && value != 2) {
            return false;
        }
        return true;
    }

    /**
     * Computes cameraTargetX and cameraTargetY for actor by state without moving the camera.
     * Side-scroll levels center vertically and either keep the actor 30 pixels from the left
     * (auto-scroll outside scripts) or center it. Elsewhere one group of states puts the actor 188
     * pixels down with a lead of 192 or 48 pixels, most others look down for a walkable tile and
     * put it 196 pixels down, and states 16, -29 and 15 keep the previous target.
     */
    public static void updateCamera(Actor actor) {
        int state = actor.state;
        if (sideScrollLevel) {
            cameraTargetY = actor.y - 118;
            if (Actor.player.autoScroll) {
                if (scriptIndex < 0) {
                    cameraTargetX = actor.x - 30;
                } else {
                    cameraTargetX = cameraX;
                }
            } else {
                cameraTargetX = actor.x - 120;
            }
        } else if (state != 17 && state != 35 && state != 19 && state != -8 && state != 66 && state != 82 && state != 83 && state != 76
                && state != 77 && state != 103 && state != -20 && state != 40) {
            if (state != 68 && state != 69 && state != -28 && state != 64) {
                if (state == 128) {
                    cameraTargetY = actor.y - 94;
                    cameraTargetX = actor.x - 120;
                } else if (state != 65 && state != 66 && state != 83) {
                    if (state != 16 && state != -29 && state != 15) {
                        // Starts at the tile row below the actor and walks down to the first
                        // walkable tile. Example: actor y 105 starts at 120, and a walkable tile
                        // at 140 gives a target of 140 - 196 = -56 before clamping.
                        cameraTargetY = (actor.y / 20 + 1) * 20;
                        cameraTargetX = actor.x;
                        while (!isWalkableTile(tileValueAt(cameraTargetX, cameraTargetY))) {
                            cameraTargetY += 20;
                        }
                        cameraTargetY -= 196;
                        // Facing left keeps the actor 192 pixels from the view's left edge; facing
                        // right keeps it 48 pixels from that edge.
                        if (actor.facingLeft) {
                            cameraTargetX = actor.x - 192;
                        } else {
                            cameraTargetX = actor.x - 48;
                        }
                    }
                } else {
                    cameraTargetY = actor.y - 188;
                    cameraTargetX = actor.x - 120;
                }
            } else {
                cameraTargetY = actor.y - 118 + 20;
                cameraTargetX = actor.x - 120;
            }
        } else {
            cameraTargetY = actor.y - 188;
            if (actor.facingLeft) {
                cameraTargetX = actor.x - 192;
            } else {
                cameraTargetX = actor.x - 48;
            }
        }
        cameraTargetX = clamp(cameraTargetX, cameraMinX, cameraMaxX);
        cameraTargetY = clamp(cameraTargetY, cameraMinY, cameraMaxY);
    }

    /**
     * In mode 0, moves the camera toward cameraTarget; in other modes it only flags the view
     * dirty.
     */
    private static void updateCameraFollow() {
        if (0 == cameraMode) {
            if (cameraAnchor != null) {
                Actor player = Actor.player;
                // With an anchor flagged 0x20, the view is locked to the 240-pixel block holding
                // the player's center. The lock updates while player.isGrounded() is true or both
                // minimums are 0. Example: center x 500 gives left 480, so cameraMinX = cameraMaxX
                // = 480, and the camera has 4 pixels of vertical play.
                if ((cameraAnchor.flags & 0x20) != 0 && (player.isGrounded() || cameraMinX == 0 && cameraMinY == 0)) {
                    int centerX = player.x + player.flipOffset((player.bounds[0] + player.bounds[2]) / 2);
                    int left = centerX - centerX % 240;
                    int centerY = player.y + (player.bounds[1] + player.bounds[3]) / 2;
                    if (player.state == -29 || player.state == 15 || player.state == 16) {
                        centerY -= 20;
                    }
                    int top = centerY - centerY % 240;
                    int right = left + 240;
                    int bottom = top + 240;
                    if (right - 240 != cameraMaxX || bottom - 236 != cameraMaxY) {
                        setViewport(left, top, right, bottom);
                    }
                }
            }
            if (cameraMaxY - cameraMinY > 0 || cameraMaxX - cameraMinX > 0) {
                updateCamera(cameraTarget);
                if (cameraSnap) {
                    cameraSnap = false;
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    fullRedraw = true;
                } else {
                    // Horizontal: when farther than 16 pixels, speed builds by 4 per tick up to 16
                    // (4, 8, 12, 16). When closer, the camera covers half the gap each tick.
                    int dx = cameraTargetX - cameraX;
                    if (Math.abs(dx) > 16) {
                        int step = 16 * dx / Math.abs(dx);
                        if (Math.abs(cameraVelX) < Math.abs(step)) {
                            cameraVelX += 4 * step / Math.abs(step);
                        } else {
                            cameraVelX = step;
                        }
                    } else {
                        cameraVelX = dx / 2;
                    }
                    // Vertical: up to 40 pixels per tick, building by 4, except when the target is
                    // in state 128, where it goes straight to full speed.
                    int dy = cameraTargetY - cameraY;
                    if (Math.abs(dy) > 40) {
                        int step = 40 * dy / Math.abs(dy);
                        if (Math.abs(cameraVelY) < Math.abs(step) && cameraTarget.state != 128) {
                            cameraVelY += 4 * step / Math.abs(step);
                        } else {
                            cameraVelY = step;
                        }
                    } else {
                        cameraVelY = dy / 2;
                    }
                    cameraX += cameraVelX;
                    cameraY += cameraVelY;
                }
                cameraMoved = true;
                viewDirty = true;
            }
            cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
            cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
            // Shake from addCameraShake is added after clamping and then cleared, so it lasts one
            // tick.
            cameraY += cameraShake;
            cameraShake = 0;
            // An anchor with flag 4 carries the camera along with its vertical velocity, but not
            // above y 0.
            if (cameraAnchor != null && (cameraAnchor.flags & 4) != 0) {
                cameraY += cameraAnchor.velocityY;
                if (cameraY < 0) {
                    cameraY = 0;
                    return;
                }
            }
        } else {
            cameraMoved = true;
            viewDirty = true;
        }
    }

    /**
     * Moves the camera straight toward (x, y), at most maxStep on the longer axis, with the other
     * axis scaled to match. Example: a gap of (30, 10) with step 6 moves by (6, 2). Returns true
     * only on a call that moves nothing, which comes one call after arriving.
     */
    public static boolean moveCameraTowards(int x, int y, int maxStep) {
        int dx = x - cameraX;
        int dy = y - cameraY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX >= absY) {
            if (absX > maxStep) {
                absY = maxStep * absY / absX;
                absX = maxStep;
            }
        } else if (absY > maxStep) {
            absX = maxStep * absX / absY;
            absY = maxStep;
        }
        int stepX;
        if (dx < 0) {
            stepX = -absX;
        } else {
            stepX = absX;
        }
        int stepY;
        if (dy < 0) {
            stepY = -absY;
        } else {
            stepY = absY;
        }
        cameraX += stepX;
        cameraY += stepY;
        if (stepX == 0 && stepY == 0) {
            return true;
        }
        return false;
    }

    /**
     * Camera bounds for the top-left corner: the world rectangle minus the view size (240 by 236).
     * When the bounds change, the camera snaps and follows at once.
     */
    public static void setViewport(int left, int top, int right, int bottom) {
        int maxX = right - 240;
        int maxY = bottom - 236;
        if (cameraMinX != left || cameraMaxX != maxX || cameraMinY != top || cameraMaxY != maxY) {
            cameraMinX = left;
            cameraMaxX = maxX;
            cameraMinY = top;
            cameraMaxY = maxY;
            cameraSnap = true;
            if (cameraTarget != null) {
                updateCameraFollow();
            }
            cameraMoved = true;
            viewDirty = true;
        }
    }

    /**
     * Number of the 240-pixel block holding a point: row * 100 + column. Example: (500, 260) gives
     * 102.
     */
    public static int screenIndex(int x, int y) {
        return y / 240 * 100 + x / 240;
    }

    /**
     * readFully throws on a short stream, so a truncated resource makes the caller's step fail.
     */
    public static byte[] readBytes(DataInputStream stream, int length) throws Exception {
        byte[] data = new byte[length];
        stream.readFully(data);
        return data;
    }

    /**
     * If min exceeds max, the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Inclusive range, accepted in either order. Example: (5, 3) becomes 3..5 and returns value %
     * 3 + 3.
     */
    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        }
        if (high < low) {
            int swap = low;
            low = high;
            high = swap;
        }
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % (high - low + 1) + low;
    }

    /**
     * Index of the highest set bit, found by binary search over the masks from keyCodeToMask.
     * Example: 131072 gives 17, and 0 gives 0.
     */
    private static int highestBit(int value) {
        int bit;
        int limit;
        if (value >= 65536) {
            bit = 16;
            limit = 16777216;
        } else {
            bit = 0;
            limit = 256;
        }
        if (value >= limit) {
            bit += 8;
            limit = limit << 4;
        } else {
            limit = limit >> 4;
        }
        if (value >= limit) {
            bit += 4;
            limit = limit << 2;
        } else {
            limit = limit >> 2;
        }
        if (value >= limit) {
            bit += 2;
            limit = limit << 1;
        } else {
            limit = limit >> 1;
        }
        if (value >= limit) {
            bit++;
        }
        return bit;
    }

    // Fixed-point square root by Newton iteration
    public static int sqrtApprox(int value) {
        int guess = value;
        while (true) {
            // Newton step toward x * x = value * 256, so with value in 8.8 fixed point the result
            // is too: 1024 (4.0) converges to 512 (2.0). It stops when a step changes the guess by
            // less than 256. value must be positive.
            int next = guess + value / guess * 256 >> 1;
            if ((guess >= next ? guess - next : next - guess) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    /**
     * Octagonal estimate (246 * max + 102 * min) / 256, built from shifts. Example: (3, 4) gives
     * (984 + 306) >> 8 = 5.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        return (max << 8) - (max << 3) - (max << 1) + (min << 6) + (min << 5) + (min << 2) + (min << 1) >> 8;
    }

    /**
     * Estimates max + 3/8 of min using shifts. Example: (30, 40) gives 70 - 15 - 7 + 3 = 51.
     */
    public static int approxMagnitude(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx > dy ? dy : dx;
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Takes degrees and returns a table value, folding the angle into 0..90 with a sign. Example:
     * the sine of 210 becomes -SIN_TABLE[30], and the cosine of 120 also becomes -SIN_TABLE[30].
     */
    public static int tableSin(int angle, boolean sine) {
        int sign = 1;
        if (angle > 360 || angle < -360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (sine) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) {
                angle = 180 - angle;
            }
            return SIN_TABLE[angle] * sign;
        }
        if (angle > 180) {
            angle = 360 - angle;
        }
        if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
        }
        return SIN_TABLE[90 - angle] * sign;
    }

    /**
     * Whole degrees from 0 to 359, with 0 along +x and 90 along +y. The base angle is the first of
     * 1 to 89 whose TAN_TABLE entry exceeds dy * 65536 / dx, or 90 if none does. The quadrant then
     * follows from the signs.
     */
    public static int angleOf(int dx, int dy) {
        boolean negativeX = false;
        boolean negativeY = false;
        if (dx < 0) {
            dx = -dx;
            negativeX = true;
        }
        if (dy < 0) {
            dy = -dy;
            negativeY = true;
        }
        if (dx == 0) {
            if (negativeY) {
                return 270;
            }
            return 90;
        }
        if (dy == 0) {
            if (negativeX) {
                return 180;
            }
            return 0;
        }
        int ratio = (dy << 16) / dx;
        int angle;
        for (angle = 1; angle < 90 && ratio >= TAN_TABLE[angle]; angle++) {}
        if (!negativeX) {
            if (!negativeY) {
                return angle;
            }
            return 360 - angle;
        }
        if (!negativeY) {
            return 180 - angle;
        }
        return 180 + angle;
    }

    /**
     * Stat 3 counts a frenzy use toward the limit before being incremented, stat 5 records the
     * start time, and stat 6 computes the score. Any other index is just incremented.
     */
    public static void addStat(int stat) {
        switch (stat) {
            case 3:
                if (++frenzyUses > MAX_FRENZY[difficulty]) {
                    setState((byte) 15, 73);
                }
                break;
            case 5:
                stats[5] = (int) (System.currentTimeMillis() / 1000L);
                return;
            case 6: {
                // Final score: elapsed seconds, and stat 0 reduced by stat 1. Each stat is then
                // multiplied by its factor and by 2^difficulty, or by 0 with cheat bit 0x80. Stats
                // 3 and 4 are capped at -1000 before the multiplier. The time bonus is 4000 under
                // 180 s and 2000 otherwise. Example: at difficulty 2, stat 3 at 7 gives -1400,
                // capped to -1000, times 4 is -4000.
                stats[5] = (int) (System.currentTimeMillis() / 1000L - stats[5]);
                stats[0] -= stats[1];
                statScores = new int[6];
                int multiplier = 1;
                for (int i = 0; i < difficulty; i++) {
                    multiplier *= 2;
                }
                if ((cheatFlags & 0x80) != 0) {
                    multiplier = 0;
                }
                statScores[0] = stats[0] * SCORE_FACTORS[0] * multiplier;
                statScores[1] = stats[1] * SCORE_FACTORS[1] * multiplier;
                statScores[2] = stats[2] * SCORE_FACTORS[2] * multiplier;
                int penalty = stats[3] * SCORE_FACTORS[3];
                if (penalty < -1000) {
                    penalty = -1000;
                }
                statScores[3] = penalty * multiplier;
                int alarmPenalty = stats[4] * SCORE_FACTORS[4];
                if (alarmPenalty < -1000) {
                    alarmPenalty = -1000;
                }
                statScores[4] = alarmPenalty * multiplier;
                int timeBonus = 2000;
                if (stats[5] < 180) {
                    timeBonus = 4000;
                }
                statScores[5] = timeBonus * multiplier;
                return;
            }
            default:
                break;
        }
        stats[stat]++;
    }

    /**
     * Six stat rows 16 pixels apart starting at y 67, each with a count and a score, then their
     * total. Prompt 50 blinks every 4 frames.
     */
    private static void drawStatsScreen(Graphics g) {
        Animation.setClip(g, 0, 0, 240, 297);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 297);
        drawText(g, 54, 120, 27, 1, 0, 0);
        Animation.setClip(g, 0, 0, 240, 297);
        g.setColor(-12303292);
        g.drawRoundRect(7, 47, 224, 224, 2, 2);
        drawText(g, 42, 120, 51, 17, 0, 0);
        int total = 0;
        for (int i = 0; i < 6; i++) {
            int y = 35 + (i + 2) * 16;
            drawText(g, 43 + i, 15, y, 20, 0, 0);
            drawString(g, new StringBuffer().append(stats[i]).toString(), 178, y, 24, 0, 0);
            String score = new StringBuffer().append(statScores[i]).toString();
            total += statScores[i];
            drawString(g, score, 222, y, 24, 0, 0);
        }
        Animation.setClip(g, 0, 0, 240, 297);
        g.drawLine(7, 163, 231, 163);
        drawText(g, 49, 15, 171, 20, 0, 0);
        drawString(g, new StringBuffer().append(total).toString(), 222, 171, 24, 0, 0);
        if ((frameCount / 4L & 1L) == 0L) {
            drawWrappedText(g, 50, 120, 215, 240, 1, 1000, 1000, 0, 0, 17, 0);
        }
    }

    /**
     * The bottom HUD image goes under the game area, which ends at y 255, and the top bar goes at
     * the top.
     */
    private static void drawHud(Graphics g) {
        g.drawImage(hudImage, 0, 255, 0);
        g.setClip(0, 0, 240, 297);
        g.drawImage(topBarImage, 0, 0, 0);
    }

    /**
     * Draws into the HUD images, not the screen. The first call draws the base frames 0 and 30,
     * with the flag set first so the nested calls do not recurse. Element 2 turns value out of max
     * into a frame, rounding up: max 100 over 11 frames gives 10 per frame, so 35 shows frame 4.
     * Element 100 is a red bar, 48 pixels long for 100.
     */
    public static void drawHudValue(int element, int value, int max) {
        if (!hudInitialized) {
            hudInitialized = true;
            drawHudValue(0, 0, 0);
            drawHudValue(30, 0, 0);
        }
        Animation anim = Animation.all[18];
        switch (element) {
            case 2: {
                int perFrame = max / (anim.frameCount(element) - 1);
                value = (value + perFrame - 1) / perFrame;
                break;
            }
            case 30:
                anim.draw(topBarGraphics, 120, 0, element, 0, true);
                return;
            case 100:
                hudGraphics.setColor(-16777216);
                hudGraphics.fillRect(187, 10, 48, 2);
                hudGraphics.setColor(16711680);
                hudGraphics.fillRect(187, 10, value * 48 / 100, 2);
                return;
            default:
                break;
        }
        anim.draw(hudGraphics, 120, 0, element, value >= 0 ? value : 0, false);
    }

    /**
     * A flash shows frame amount / 8 of element 13, at least 1 for a positive amount. Otherwise
     * element 14 and the health gauge are redrawn. Example: amount 20 shows frame 2.
     */
    public static void updateHealthHud(int amount, boolean flash) {
        healthFlash = flash;
        if (healthFlash && Actor.player.health > 0) {
            int frame = amount / 8;
            if (amount > 0 && frame == 0) {
                frame = 1;
            } else if (amount < 0) {
                frame = 0;
            }
            if (frame > 0) {
                drawHudValue(13, frame, 28);
                return;
            }
            drawHudValue(14, 0, 0);
            drawHudValue(2, Actor.player.health, Actor.player.maxHealth);
            return;
        }
        drawHudValue(14, 0, 0);
        drawHudValue(2, Actor.player.health, Actor.player.maxHealth);
    }

    /**
     * Called when a checkpoint message is dismissed. Actor type 24 with params[0] of 4 ends the
     * level; otherwise play resumes unless a slot 13 message remains.
     */
    private static void handleCheckpoint() {
        if (checkpointActor != 0) {
            Actor actor = Actor.actors[checkpointActor];
            if (actor.type == 24 && actor.params[0] == 4) {
                setState((byte) 9, 0);
                checkpointActor = 0;
                return;
            }
            if (effectTimers[13] <= 0) {
                setState((byte) 0, 0);
            }
        }
    }

    /**
     * Past the end of the input, every read returns 255.
     */
    private static int lzmaReadByte() {
        if (lzmaInputPos == lzmaInputLength) {
            return 255;
        }
        return lzmaInput[lzmaInputPos++] & 0xff;
    }

    /**
     * The range starts at 2^32 - 1 and the code takes in the first five bytes. The first byte of
     * an LZMA stream is always 0, so code still fits in 32 bits.
     */
    private static void lzmaInit(byte[] input, int length) {
        lzmaInput = input;
        lzmaInputLength = length;
        lzmaInputPos = 0;
        lzmaCode = 0L;
        lzmaRange = 4294967295L;
        for (int i = 0; i < 5; i++) {
            lzmaCode = lzmaCode << 8 | lzmaReadByte();
        }
    }

    /**
     * Decodes one bit with an 11-bit probability (out of 2048) and moves it 1/32 of the way toward
     * the decoded bit. It normalizes by shifting in a byte whenever range drops below 2^24.
     */
    private static int lzmaDecodeBit(int index) {
        long bound = (lzmaRange >> 11) * lzmaProbs[index];
        if (lzmaCode < bound) {
            lzmaRange = bound;
            int delta = 2048 - lzmaProbs[index];
            lzmaProbs[index] += delta >> 5;
            if (lzmaRange < 16777216L) {
                lzmaCode = lzmaCode << 8 | lzmaReadByte();
                lzmaRange <<= 8;
            }
            return 0;
        }
        lzmaRange -= bound;
        lzmaCode -= bound;
        lzmaProbs[index] -= lzmaProbs[index] >> 5;
        if (lzmaRange < 16777216L) {
            lzmaCode = lzmaCode << 8 | lzmaReadByte();
            lzmaRange <<= 8;
        }
        return 1;
    }

    /**
     * Literal after a match: bits follow the byte at distance rep0, using the upper probability
     * sets, until a decoded bit differs. Plain decoding then continues. Returns 256 to 511, which
     * is the byte plus a leading 1.
     */
    private static int lzmaDecodeMatched(int base, byte matchByte) {
        int symbol = 1;
        do {
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = lzmaDecodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                for (; symbol < 256; symbol = symbol << 1 | lzmaDecodeBit(base + symbol)) {}
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Eight-bit literal read through a bit tree. The result is 256 to 511 because it keeps the
     * marker bit.
     */
    private static int lzmaDecodeLiteral(int base) {
        int symbol = 1;
        while ((symbol = symbol << 1 | lzmaDecodeBit(base + symbol)) < 256) {}
        return symbol;
    }

    /**
     * Reads bits most significant first and subtracts the leading 1. Example: bits 1, 0, 1 with
     * bits 3 give 0b1101 - 8 = 5.
     */
    private static int lzmaBitTree(int base, int bits) {
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = (symbol << 1) + lzmaDecodeBit(base + symbol);
        }
        return symbol - (1 << bits);
    }

    /**
     * Length coder layout: the choice bit at base and choice2 at base + 1; low 3-bit trees per
     * posState at base + 2, mid trees at base + 130, and one high 8-bit tree at base + 258. These
     * give 0..7, 8..15 or 16..271.
     */
    private static int lzmaDecodeLength(int base, int posState) {
        if (lzmaDecodeBit(base + 0) == 0) {
            return lzmaBitTree(base + 2 + (posState << 3), 3);
        }
        if (lzmaDecodeBit(base + 1) == 0) {
            return 8 + lzmaBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + lzmaBitTree(base + 258, 8);
    }

    /**
     * Bit tree read least significant bit first, used for the low bits of distances.
     */
    private static int lzmaReverseBitTree(int base, int bits) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < bits; i++) {
            int bit = lzmaDecodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * Reads count bits at a fixed probability of one half, for the middle bits of large distances.
     */
    private static int lzmaDirectBits(int count) {
        long range = lzmaRange;
        long code = lzmaCode;
        int result = 0;
        for (int i = count; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | lzmaReadByte();
            }
        }
        lzmaRange = range;
        lzmaCode = code;
        return result;
    }

    // LZMA decoder writing into lzmaOutput
    private static void lzmaDecode(int probSize, int literalContextBits, int literalPosBits, int posBits, byte[] input, int outSize) {
        int length = input.length;
        // Probability layout: match flags at 0, rep flags from 192 to 240, position slots at 432,
        // special distances at 688, alignment at 802, lengths at 818 and 1332, and literals from
        // 1846 with 768 per literal context.
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        short[] probs = lzmaProbs;
        int state = 0;
        int afterMatch = 0;
        int previousByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        // decompress passes exactly probCount * 2, so this check passes on its calls.
        if (probSize < probCount * 2) {
            return;
        }
        for (int i = 0; i < probCount; i++) {
            probs[i] = 1024;
        }
        lzmaInit(input, length);
        while (outPos < outSize) {
            int posState = outPos & posMask;
            // posState is the low posBits bits of the output position. A 0 bit here means a
            // literal.
            if (lzmaDecodeBit(0 + (state << 4) + posState) == 0) {
                // The literal context comes from lp position bits and the top lc bits of the
                // previous byte.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((previousByte & 0xff) >> 8 - literalContextBits));
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Set after any match, when state is 7 or more, so the literal is decoded against
                // the byte at distance rep0.
                if (afterMatch != 0) {
                    previousByte = lzmaDecodeMatched(literalBase, lzmaOutput[outPos - rep0]) & 0xff;
                    afterMatch = 0;
                } else {
                    previousByte = lzmaDecodeLiteral(literalBase) & 0xff;
                }
                lzmaOutput[outPos++] = (byte) previousByte;
                continue;
            }
            afterMatch = 1;
            int matchLength;
            if (lzmaDecodeBit(192 + state) == 1) {
                if (lzmaDecodeBit(204 + state) == 0) {
                    // Short rep: one byte copied from distance rep0.
                    if (lzmaDecodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        previousByte = lzmaOutput[outPos - rep0] & 0xff;
                        lzmaOutput[outPos++] = (byte) previousByte;
                        continue;
                    }
                } else {
                    int distance;
                    // Rep matches 1 to 3 move the chosen distance to rep0 and shift the others
                    // down.
                    if (lzmaDecodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (lzmaDecodeBit(228 + state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                matchLength = lzmaDecodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // New match: the stored distances shift down and the length is read. A 6-bit slot
                // chosen by the length (capped at 3) then gives the distance, and slots 4 and up
                // add direct or reverse-coded low bits. rep0 is decoded minus one and incremented
                // afterwards.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                matchLength = lzmaDecodeLength(818, posState);
                int posSlot = lzmaBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6);
                if (posSlot >= 4) {
                    int directBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << directBits;
                    if (posSlot < 14) {
                        rep0 = base + lzmaReverseBitTree(688 + base - posSlot - 1, directBits);
                    } else {
                        rep0 = base + (lzmaDirectBits(directBits - 4) << 4) + lzmaReverseBitTree(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }
                rep0++;
            }
            // Match lengths start at 2, and the copy stops early if the output is full.
            matchLength += 2;
            do {
                previousByte = lzmaOutput[outPos - rep0] & 0xff;
                lzmaOutput[outPos++] = (byte) previousByte;
            } while (--matchLength > 0 && outPos < outSize);
        }
    }

    /**
     * Header: byte 0 holds lc + 9 * lp + 45 * pb, and bytes 5 to 8 hold the little-endian output
     * size. Example: 93 gives pb 2, lp 0 and lc 3, so 1846 + 768 * 8 = 7990 probabilities. The
     * output is left in lzmaOutput for the caller.
     */
    private static void decompress(byte[] data) throws Exception {
        byte[] header = new byte[13];
        byte[] payload = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);
        int[] properties = new int[5];
        for (int i = 0; i < 5; i++) {
            properties[i] = header[i] & 0xff;
        }
        int outSize = 0;
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xff) << (i << 3);
        }
        int remainder = properties[0];
        int posBits = 0;
        for (; remainder >= 45; remainder -= 45) {
            posBits++;
        }
        int literalPosBits = 0;
        for (; remainder >= 9; remainder -= 9) {
            literalPosBits++;
        }
        int literalContextBits = remainder;
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        lzmaOutput = new byte[outSize];
        lzmaProbs = new short[probCount];
        lzmaDecode(probCount * 2, literalContextBits, literalPosBits, posBits, payload, outSize);
        lzmaProbs = null;
        lzmaInput = null;
        System.gc();
    }

    /**
     * A resource is a 4-byte big-endian length followed by the LZMA data. Any failure returns
     * null; callers wrap the result in a DataInputStream, whose first read then throws inside
     * their own try.
     */
    private static InputStream openCompressedResource(String name) {
        try {
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            stream.close();
            decompress(data);
            ByteArrayInputStream result = new ByteArrayInputStream(lzmaOutput);
            lzmaOutput = null;
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Eight layers of 20 rows, with two end insets per row. Each inset is a random 0..49, plus 20
     * per layer, plus the square of the distance from row 10, so rows away from the middle start
     * farther in.
     */
    private static void initIntroLines() {
        introLines = new int[320];
        int index = 0;
        for (int layer = 0; layer < 8; layer++) {
            for (int row = 0; row < 20; row++) {
                int distance = row - 10;
                if (distance < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                introLines[index++] = Math.abs(random.nextInt() % 50) + layer * 20 + curve;
                introLines[index++] = Math.abs(random.nextInt() % 50) + layer * 20 + curve;
            }
        }
    }

    /**
     * Draws the first layers layers, each as one horizontal line per row starting at y 138. shrink
     * pushes both ends outward by 10 pixels per unit.
     */
    private static void drawIntroLines(Graphics g, int layers, int shrink) {
        int index = 0;
        for (int layer = 0; layer < layers; layer++) {
            g.setColor(introColors[layer]);
            for (int row = 0; row < 20; row++) {
                int left = introLines[index++] - shrink * 10;
                int right = 240 - introLines[index++] + shrink * 10;
                if (left < right) {
                    g.drawLine(left, 138 + row, right, 138 + row);
                }
            }
        }
    }

    /**
     * Frames 1 to 4 add two layers each while shrink drops from 14 to 2. Frames 5 to 8 redraw 2 to
     * 8 layers, with shrink equal to the layer count. After frame 9 the lines are freed, and
     * returning false hands over to the logo.
     */
    private static boolean drawIntro(Graphics g) {
        if (introFrame == 0) {
            clearScreen(0, false);
        }
        if (introFrame == 0) {
            initIntroLines();
        }
        if (introFrame >= 1 && introFrame <= 9) {
            clearScreen(0, false);
        }
        if (introFrame >= 1 && introFrame <= 4) {
            int layers = introFrame * 2;
            drawIntroLines(g, layers, 2 * (9 - layers));
        }
        if (introFrame >= 5 && introFrame <= 8) {
            int layers = (introFrame - 4) * 2;
            drawIntroLines(g, layers, layers);
        }
        if (introFrame > 9) {
            introLines = null;
            clearScreen(0, false);
            return false;
        }
        return true;
    }

    /**
     * Reads record 1 into saveData, creating the store if it is missing. Any error leaves saveData
     * as it was.
     */
    public static void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("SC4", true);
            if (store.getNumRecords() != 0) {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Writes saveData as record 1, adding the record the first time.
     */
    private static void saveSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("SC4", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, 89);
            } else {
                store.setRecord(1, saveData, 0, 89);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * 24-bit best score for a level and difficulty, using the same layout as the write in
     * updateGameLogic.
     */
    private static int getScore(int level, int difficultyLevel) {
        int offset = (level + 7 * difficultyLevel) * 3 + 5;
        return (saveData[offset] << 16 & 0xff0000 | saveData[offset + 1] << 8 & 0xff00 | saveData[offset + 2] & 0xff) & 0xffffff;
    }
}
