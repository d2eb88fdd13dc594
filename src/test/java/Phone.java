/*
 * Drives the game from a test: it boots the MIDlet in a headless MicroEmulator and sends key
 * events through the MIDlet's display access. It paces everything in game frames of 83 ms by
 * sleeping, and polls the game's static fields until they reach a state. Every key helper waits a
 * few frames after its events so that the game loop has taken them before the next call. The
 * higher-level helpers (toMainMenu, newGame, toCheckpoint, toStats, leaveLevel) must be called in
 * game order, because each one assumes the screen the previous one left.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, in this JVM and without a display, and presses its keys as
 * the phone delivers them. The test sees the game's static fields. One game frame is 83 ms.
 */
final class Phone {
    /**
     * Negative key codes for the arrows, the centre key and the two soft keys, as the game reads
     * them; digit keys use their character codes.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static void start() {
        // An in-memory record store, so each start begins without saved progress.
        start("memory");
    }

    static void start(String rms) {
        // The jad system property must name the descriptor whose properties the game reads; the
        // canvas is 240 × 320.
        Headless.main(new String[] {"--rms", rms, "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "GloftSCDA", "--propertiesjad", System.getProperty("jad")});
        // GameCanvas is touched only once the MIDlet exists, as its static initialiser needs it.
        waitFor("the intro", () -> GloftSCDA.instance != null && GameCanvas.screen == 0 && GameCanvas.screenTicks > 0);
    }

    /** Goes from the start through the splash and the sound question to the main menu. */
    static void toMainMenu(boolean sound) {
        // The splash can take longer than the default wait, so this wait allows 30 s.
        waitFor("the sound question", () -> GameCanvas.screen == 1, 30);
        // The left soft key accepts sound and the right soft key declines it.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the title", () -> GameCanvas.screen == 2);
        press(SELECT);
        waitFor("the main menu", () -> GameCanvas.screen == 3);
    }

    /** Moves down the current menu to the entry with this string id. */
    static void moveTo(int id) {
        // Stops after 10 presses, so a menu must reach the entry within 10 steps of the cursor;
        // menus that wrap are covered by this.
        for (int i = 0; i < 10 && GameCanvas.currentMenu[GameCanvas.menuIndex] != id; i++) {
            press(DOWN);
        }
        // The failure message names the id that was not found.
        assertTrue("menu entry " + id, GameCanvas.currentMenu[GameCanvas.menuIndex] == id);
    }

    static void choose(int id) {
        moveTo(id);
        press(SELECT);
    }

    /** From the main menu, a new game on this difficulty, until its level is in play. */
    static void newGame(int difficulty) {
        choose(1024);
        waitFor("the difficulty menu", () -> GameCanvas.currentMenu == GameCanvas.DIFFICULTY_MENU);
        // The difficulty menu opens on its first entry, so n DOWN presses select difficulty n.
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitForPlay();
    }

    /** Pages through the open dialog with select until it closes. */
    static void closeDialog() {
        // This loop has no time limit: a dialog that never closes will hang the test.
        while (GameCanvas.gameState == 10) {
            press(SELECT);
        }
    }

    /** From play, through the pause menu and its question, back to the main menu. */
    static void leaveLevel() {
        press(SOFT_LEFT);
        choose(18);
        // The question opens on "no", so UP is needed before SELECT to confirm.
        press(UP, SELECT);
        waitFor("the main menu", () -> GameCanvas.screen == 3);
    }

    /** Walks into the hazard and stands in it until game over, whose animation then ends. */
    static void dieOnTheHazard() {
        // Any loss of health from full (100) shows that the player has reached the hazard.
        holdUntil(RIGHT, "the hazard", () -> Actor.player.health < 100);
        waitFor("game over", () -> GameCanvas.screen == 6);
        // Game over is only checked after 16 ticks on its screen, once its animation has finished.
        waitFor("its animation", () -> GameCanvas.screenTicks > 16);
    }

    /** Waits until a level is in play and its opening fade, which ignores keys, is over. */
    static void waitForPlay() {
        // A level load can be slow, so this wait also allows 30 s. effectTimers[25] must have run
        // out, and gameState 0 means no dialog or message is open.
        waitFor("play", () -> GameCanvas.screen == 4 && GameCanvas.effectTimers[25] <= 0 && GameCanvas.gameState == 0, 30);
        frames(2);
    }

    /**
     * Walks right past the level's first dialog (paged through) and script (skipped) to its
     * checkpoint, and closes the checkpoint's message.
     */
    static void toCheckpoint() {
        // The steps must stay in this order: the dialog comes first, then the script, then the
        // checkpoint's message (gameState 3), each met while walking right.
        holdUntil(RIGHT, "the dialog", () -> GameCanvas.gameState == 10);
        closeDialog();
        holdUntil(RIGHT, "the script", () -> GameCanvas.scriptIndex >= 0);
        // The right soft key skips the running script.
        press(SOFT_RIGHT);
        holdUntil(RIGHT, "the checkpoint", () -> GameCanvas.gameState == 3);
        press(SELECT);
        waitFor("play", () -> GameCanvas.gameState == 0);
    }

    /** From the checkpoint on, through the hazard, to the exit's message and the stats. */
    static void toStats() {
        // The exit's message uses the same gameState 3 as the checkpoint's, so toCheckpoint must
        // already have been called or this would stop at the checkpoint.
        holdUntil(RIGHT, "the exit", () -> GameCanvas.gameState == 3);
        press(SELECT);
        waitFor("the stats", () -> GameCanvas.screen == 8);
    }

    static DisplayAccess display() {
        // Looked up again on each call from the current MIDlet instance, so it fails once the
        // MIDlet has ended.
        return MIDletBridge.getMIDletAccess(GloftSCDA.instance).getDisplayAccess();
    }

    /** A tap: the game sees the key pressed for one frame even if it comes between frames. */
    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            // The release follows at once; the game keeps the press for a frame, so a tap between
            // two frames is not lost.
            display().keyReleased(key);
            // Three frames (249 ms) per key let the game act on one key before the next arrives.
            frames(3);
        }
    }

    /** Types digits as key codes '0' to '9'. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code as an int, so '0' is sent as key code 48.
            press(digits.charAt(i));
        }
    }

    static void hold(int key, int frames) {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        // After the release, two frames let the game settle before the next action.
        frames(2);
    }

    /** Holds a key, repeating it as a phone does, until the condition holds. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        // Gives up after 30 s, measured on the wall clock rather than in frames.
        long end = System.currentTimeMillis() + 30000L;
        display().keyPressed(key);
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            frames(1);
            // One repeat event per frame keeps the key reported as held, as a phone's auto-repeat
            // would.
            display().keyRepeated(key);
        }
        display().keyReleased(key);
    }

    static void frames(int count) {
        // For example, frames(12) sleeps 996 ms.
        sleep(count * 83L);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Most waits allow 15 s.
        waitFor(what, condition, 15);
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            // Polls every 5 ms so that the state is seen soon after it is reached.
            sleep(5L);
        }
        // The frame that met the condition finishes, and a key tapped next is not taken as the
        // same press as one in that frame.
        frames(2);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that the helpers need no throws clause and the test fails
            // instead of carrying on.
            throw new RuntimeException(e);
        }
    }
}
