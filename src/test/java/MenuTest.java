/*
 * Exercises each main menu entry on a single running game that was started with sound on. The
 * tests share the game, so each must end back on the main menu with no sub-screen open, and the
 * @After check enforces that. The helpers walk() and next() press a key and read back the menu
 * position, so that the key-driven cycling can be compared as arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The jobs of the main menu, on one running game: each test starts and ends on the main menu.
 */
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.toMainMenu(true);
    }

    @After
    public void backOnMainMenu() {
        // Screen 3 is the menu screen, and subScreen 0 means no help, scores or about page is open
        // over it.
        assertEquals(3, GameCanvas.screen);
        assertSame(GameCanvas.MAIN_MENU, GameCanvas.currentMenu);
        assertEquals(0, GameCanvas.subScreen);
    }

    /**
     * Presses the key the given number of times and records the string id of the entry the cursor
     * lands on after each press.
     */
    private static int[] walk(int key, int steps) {
        int[] ids = new int[steps];
        for (int i = 0; i < steps; i++) {
            Phone.press(key);
            ids[i] = GameCanvas.currentMenu[GameCanvas.menuIndex];
        }
        return ids;
    }

    @Test
    public void upAndDownCycleTheMainMenuSkippingLevelsWhileNoneIsUnlocked() {
        Phone.moveTo(1024);
        // Index 2 is the sound toggle, whose id changes with its state, so it is read from the
        // menu rather than fixed.
        int sound = GameCanvas.MAIN_MENU[2];
        // Eight DOWN presses from 1024 visit seven entries and come back to the toggle. 1025
        // (Levels) never appears because the fresh store has no level unlocked.
        assertArrayEquals(new int[] {sound, 1058, 93, 1028, 1026, 21, 1024, sound}, walk(Phone.DOWN, 8));
        assertArrayEquals(new int[] {1024, 21, 1026}, walk(Phone.UP, 3));
        // From 1026, two presses pass 21 and land on 1024, which confirms that UP and DOWN are
        // inverse moves.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1024, GameCanvas.currentMenu[GameCanvas.menuIndex]);
    }

    @Test
    public void soundTogglePlaysOnlyWhileOnAndNotWhileHidden() {
        // The game started with sound on, so the toggle reads 19, and choosing it switches the
        // entry to 20 and stops the music.
        Phone.choose(19);
        assertEquals(20, GameCanvas.MAIN_MENU[2]);
        Phone.waitFor("the music to stop", () -> SoundPlayer.player == null || SoundPlayer.player.getState() != Player.STARTED);
        // Opening help would click: no sound is asked for while off.
        Phone.choose(93);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(5);
        // currentTrack stays -1 when no track has been asked for since the music stopped.
        assertEquals(-1, SoundPlayer.currentTrack);
        Phone.choose(20);
        assertEquals(19, GameCanvas.MAIN_MENU[2]);
        Phone.waitFor("the click", () -> SoundPlayer.currentTrack == 0);
        // Hidden, the game stops its sound and starts none.
        Display display = Display.getDisplay(GloftSCDA.instance);
        javax.microedition.lcdui.Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> GameCanvas.paused);
        GameCanvas.playSound(0);
        Phone.frames(5);
        assertEquals(-1, SoundPlayer.currentTrack);
        display.setCurrent(canvas);
        Phone.waitFor("the resume", () -> !GameCanvas.paused);
        GameCanvas.playSound(0);
        Phone.waitFor("the click", () -> SoundPlayer.currentTrack == 0);
        // A track that cannot start is dropped, not asked for again on every pass.
        GameCanvas.playSound(GameCanvas.sounds.length);
        // sounds.length is one past the last track index, so the request cannot start any track.
        Phone.waitFor("the failed track to be dropped", () -> SoundPlayer.pendingTrack == -1);
        // The first frames after a resume are blank and take no keys.
        Phone.frames(12);
    }

    @Test
    public void helpHasTwoPagesAndBacksOut() {
        Phone.choose(93);
        // The help page's sub-screen id is the same as its menu entry id, 93.
        assertEquals(93, GameCanvas.subScreen);
        assertEquals(0, GameCanvas.scrollY);
        Phone.press(Phone.DOWN);
        // Each key moves one page, and scrollY holds the page number, 0 or 1.
        assertEquals(1, GameCanvas.scrollY);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.scrollY);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void scoresShowEachDifficultyAndBackOut() {
        Phone.choose(1028);
        assertEquals(1028, GameCanvas.subScreen);
        // The scores page opens on the current difficulty's page, and menuIndex holds the page
        // number.
        assertEquals(GameCanvas.difficulty, GameCanvas.menuIndex);
        // Four difficulty pages, wrapping.
        assertArrayEquals(new int[] {1, 2, 3, 0}, new int[] {next(), next(), next(), next()});
        // Backing out leaves the cursor on the Scores entry.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1028, GameCanvas.currentMenu[GameCanvas.menuIndex]);
    }

    /**
     * Moves one step down and returns the new menuIndex, so that a sequence of steps can be
     * compared as one array.
     */
    private static int next() {
        Phone.press(Phone.DOWN);
        return GameCanvas.menuIndex;
    }

    @Test
    public void aboutScrollsCreditsWithTheVersion() {
        Phone.choose(1026);
        assertEquals(1026, GameCanvas.subScreen);
        String credits = GameCanvas.getString(1047);
        // The credits text gets its version filled in, so neither the version placeholder nor an
        // empty version may remain.
        assertTrue(credits, credits.contains("Version 1.0.0") && !credits.contains("x.x.x"));
        int top = GameCanvas.scrollY;
        Phone.frames(6);
        // The credits scroll upward on their own, so scrollY decreases as frames pass without any
        // key.
        assertTrue(GameCanvas.scrollY < top);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void moreGamesShowsPagesAndOpensOnlyLinkedOnes() {
        Vector opened = new Vector();
        // Records the text of every message the emulator reports, which is where an opened link's
        // address shows up.
        Message.addListener((level, title, text, throwable) -> opened.addElement(text));
        Phone.choose(1058);
        assertSame(GameCanvas.PROMO_LINKS_MENU, GameCanvas.currentMenu);
        // Entering the more-games page sets the promo flag in byte 0 of the save data.
        assertEquals(1, GameCanvas.saveData[0]);
        for (int i = 0; i < 4; i++) {
            assertNotNull(GameCanvas.promoImages[i]);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the link", () -> opened.size() == 1);
        assertTrue(opened.elementAt(0).toString().contains("http://localhost/asp2"));
        // The third page's property is empty: its link is inactive.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.frames(5);
        assertEquals(1, opened.size());
        // No link request is left pending for the inactive page.
        assertNull(GameCanvas.pendingUrl);
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(GameCanvas.PROMO_MENU, GameCanvas.currentMenu);
        // 18 on the promo menu returns to the main menu, which the @After check needs.
        Phone.choose(18);
    }

    @Test
    public void cheatsAreTypedOnTheMenuAndListed() {
        Phone.type("060317");
        // Bit 1 of cheatFlags belongs to the all-levels code.
        assertEquals(1, GameCanvas.cheatFlags & 1);
        // All levels are shown: Levels is no longer skipped and lists all seven.
        Phone.moveTo(1024);
        Phone.press(Phone.DOWN);
        assertEquals(1025, GameCanvas.currentMenu[GameCanvas.menuIndex]);
        Phone.press(Phone.SELECT);
        assertSame(GameCanvas.LEVEL_MENU, GameCanvas.currentMenu);
        Phone.press(Phone.UP);
        // UP from the first entry wraps to the last, and index 6 means seven levels are listed.
        assertEquals(6, GameCanvas.menuIndex);
        Phone.press(Phone.SOFT_RIGHT);
        // The second code scores the level zero; both are undone by typing them again.
        Phone.type("060318");
        // The second code adds bit 2. Bits 1 and 2 are asserted together with bit 0x80, which is
        // also set by then.
        assertEquals(0x80 | 2 | 1, GameCanvas.cheatFlags);
        Phone.type("060318060317");
        // Each code toggles its own bit, so typing both codes again clears bits 1 and 2 together.
        assertEquals(0, GameCanvas.cheatFlags & 3);
    }

    @Test
    public void newGameOffersAtLeastTwoDifficultiesWhileNoneIsUnlocked() {
        Phone.choose(1024);
        assertSame(GameCanvas.DIFFICULTY_MENU, GameCanvas.currentMenu);
        // Only two entries exist, so DOWN moves 0 → 1 and then wraps back to 0.
        assertArrayEquals(new int[] {1, 0}, new int[] {next(), next()});
        Phone.press(Phone.SOFT_RIGHT);
    }
}
