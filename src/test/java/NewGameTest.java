/*
 * Walks a new game from the difficulty menu through the loading screen into level 1 on Normal, and
 * checks what that choice writes to the save data. With a level now unlocked, a second new game
 * must be confirmed first: the right soft key cancels, and the left soft key clears the unlocked
 * levels and reopens the difficulty menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameChoosesDifficultyLoadsAndAsksFirstOnceProgressIsSaved() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.choose(1024);
        assertSame(GameCanvas.DIFFICULTY_MENU, GameCanvas.currentMenu);
        // The difficulty menu opens on Easy, so one DOWN picks Normal (difficulty 1).
        Phone.press(Phone.DOWN, Phone.SELECT);
        // The loading screen counts its percentage up, then level 1 starts.
        Phone.waitFor("loading", () -> GameCanvas.screen == 5 && GameCanvas.loadStep > 10);
        Phone.waitForPlay();
        assertEquals(0, GameCanvas.levelIndex);
        assertNotNull(Actor.player);
        assertEquals(1, GameCanvas.difficulty);
        // Starting a game stores the chosen difficulty in byte 2 and unlocks level 1 in byte 1.
        assertEquals(1, GameCanvas.saveData[2]);
        assertEquals(1, GameCanvas.saveData[1]);
        // With a level unlocked, new game asks first: -7 returns, -6 confirms and clears progress.
        Phone.leaveLevel();
        // Leaving put the cursor on Levels (1025), so UP moves to New game (1024).
        Phone.press(Phone.UP, Phone.SELECT);
        assertSame(GameCanvas.CONFIRM_MENU, GameCanvas.currentMenu);
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(GameCanvas.MAIN_MENU, GameCanvas.currentMenu);
        assertEquals(1024, GameCanvas.currentMenu[GameCanvas.menuIndex]);
        Phone.press(Phone.SELECT, Phone.SOFT_LEFT);
        assertSame(GameCanvas.DIFFICULTY_MENU, GameCanvas.currentMenu);
        // Confirming resets the unlocked-level count to 0 before any new level is played.
        assertEquals(0, GameCanvas.saveData[1]);
        assertTrue(GameCanvas.screen == 3);
    }
}
