/*
 * Drives the game through Phone calls after newGame(1). It records the checkpoint restart x and
 * checks that one hazard hit leaves 75 health. It then dies twice: once to check that soft left
 * restarts at that x with full health and one continue used, and once to check that soft right
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void hazardKillsThenContinueRestartsAtCheckpointOrMenuLeaves() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.newGame(1);
        Phone.toCheckpoint();
        int restartX = Actor.actorState[0];
        // Standing in the hazard takes a quarter of the health at a time, until game over.
        Phone.holdUntil(Phone.RIGHT, "the hazard", () -> Actor.player.health < 100);
        assertEquals(75, Actor.player.health);
        Phone.dieOnTheHazard();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the restart", () -> GameCanvas.screen == 4 && GameCanvas.continuesUsed == 1);
        assertEquals(restartX, Actor.player.x);
        assertEquals(100, Actor.player.health);
        assertEquals(1, GameCanvas.stats[4]);
        Phone.dieOnTheHazard();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
    }
}
