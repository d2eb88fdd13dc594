/*
 * Plays from a fresh memory store to the last level on the hardest difficulty with the all-levels
 * cheat, then finishes it. It checks that unlocks stop at their caps, that the ending screen loads
 * its image and that the right soft key then returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LastLevelTest {
    @Test
    public void finishingLevelSevenShowsTheEndingAndUnlocksTheNextDifficulty() {
        Phone.start();
        Phone.toMainMenu(false);
        // All levels and difficulties are open with the first cheat: level 7 on Expert.
        Phone.type("060317");
        Phone.newGame(3);
        Phone.leaveLevel();
        // 1025 is the Levels entry of the main menu, and 1046 is the level menu entry that the
        // assertion below shows to load level index 6.
        Phone.choose(1025);
        Phone.choose(1046);
        Phone.waitForPlay();
        assertEquals(6, GameCanvas.levelIndex);
        Phone.toCheckpoint();
        Phone.toStats();
        // Unlocks are capped: 7 levels and 4 difficulties.
        assertEquals(7, GameCanvas.saveData[1]);
        assertEquals(4, GameCanvas.saveData[3]);
        // Only bit 8 of this save byte is asserted to be set; the other bits may hold anything.
        assertEquals(8, GameCanvas.saveData[4] & 8);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the ending", () -> GameCanvas.screen == 3 && GameCanvas.subScreen == 88);
        assertNotNull(GameCanvas.endingImage);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> GameCanvas.subScreen == 0);
    }
}
