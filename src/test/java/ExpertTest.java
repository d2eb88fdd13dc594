/*
 * Types 060317 on the main menu before newGame(3), then checks that the first frenzy ends the run
 * with dialog 73 and that only one continue is allowed. Restarting the level from the pause menu
 * resets the used count, so the test spends the one continue again on the hazard. At the following
 * game over, soft left is ignored and soft right returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpertTest {
    @Test
    public void expertAllowsNoFrenzyAndOneContinue() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.type("060317");
        Phone.newGame(3);
        // The first frenzy is already one too many: the run ends with dialog 73.
        Phone.holdUntil(Phone.SELECT, "the frenzy", () -> GameCanvas.gameState == 15);
        assertEquals(73, GameCanvas.dialogText);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the restart", () -> GameCanvas.screen == 4 && GameCanvas.continuesUsed == 1);
        // With none left, restart from the pause menu reloads the level, which resets the count.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(24);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor("loading", () -> GameCanvas.screen == 5);
        Phone.waitForPlay();
        assertEquals(0, GameCanvas.continuesUsed);
        Phone.toCheckpoint();
        Phone.dieOnTheHazard();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the restart", () -> GameCanvas.screen == 4 && GameCanvas.continuesUsed == 1);
        // That was the only continue: at game over -6 does nothing and -7 leaves.
        Phone.dieOnTheHazard();
        Phone.press(Phone.SOFT_LEFT);
        // Twelve frames after soft left with the screen still 6 show that the press did nothing.
        Phone.frames(12);
        assertEquals(6, GameCanvas.screen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
    }
}
