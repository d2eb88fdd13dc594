/*
 * Boots the game and follows it from the splash screen past the sound question to the main menu,
 * checking the menu and its first selected entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startGoesFromIntroThroughSplashAndSoundQuestionToMainMenu() {
        Phone.start();
        Phone.waitFor("the splash", () -> GameCanvas.screen == 10);
        Phone.toMainMenu(true);
        assertEquals(GameCanvas.MAIN_MENU, GameCanvas.currentMenu);
        // Nothing is unlocked yet, so the menu opens on new game.
        assertEquals(1024, GameCanvas.currentMenu[GameCanvas.menuIndex]);
    }
}
