/*
 * Checks that the level menu lists only unlocked levels and that unlocking is driven by finishing
 * a level. The test starts a new game on Easy, leaves, and sees one entry. Then it passes level 1
 * with the level-pass cheat from the pause menu and loads level 2 from the enlarged menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void levelMenuShowsUnlockedLevelsAndLoadsThePickedOne() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.newGame(0);
        // Back on the menu, one level is unlocked: the menu opens on Levels, which lists one.
        Phone.leaveLevel();
        assertEquals(1, GameCanvas.saveData[1]);
        Phone.choose(1025);
        assertSame(GameCanvas.LEVEL_MENU, GameCanvas.currentMenu);
        // With a single entry, DOWN wraps straight back to index 0.
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        // Level 1 passed with the level-pass cheat unlocks level 2, which is offered next.
        Phone.press(Phone.SELECT);
        Phone.waitForPlay();
        Phone.press(Phone.SOFT_LEFT);
        Phone.type("060319");
        // Once the cheat is typed, the pause menu offers entry 23, which ends the level at once
        // and opens the stats.
        Phone.moveTo(23);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the stats", () -> GameCanvas.screen == 8);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the level menu", () -> GameCanvas.screen == 3 && GameCanvas.currentMenu == GameCanvas.LEVEL_MENU);
        // The level menu reopens on the newly unlocked entry, index 1.
        assertEquals(1, GameCanvas.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        // With two entries, DOWN wraps from 1 to 0 and then moves to 1 again, so level 2 is the
        // one selected.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForPlay();
        assertEquals(1, GameCanvas.levelIndex);
    }
}
