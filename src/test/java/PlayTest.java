/*
 * Plays the start of level 1 on Easy and checks the movement physics, the camera and the level
 * clock. It holds RIGHT while tapping UP for a running jump onto the first platform, walks off the
 * edge, and checks the fall back to the ground at y 259. It then checks the camera offset for both
 * facings and fills the effect list to see it empty again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playerWalksJumpsOntoPlatformFallsOffWhileTheCameraFollowsAndEffectsPlayOut() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.newGame(0);
        Actor player = Actor.player;
        assertEquals(259, player.y);
        assertEquals(100, player.health);
        assertTrue(GameCanvas.hudInitialized);
        long ticks = GameCanvas.levelTicks;
        // A running jump from the start lands on the first platform, whose top is y 200.
        Phone.display().keyPressed(Phone.RIGHT);
        // The tap comes while RIGHT is still held, so the jump carries the player forward.
        Phone.press(Phone.UP);
        // Landing on a top of y 200 leaves the player at y 199.
        Phone.waitFor("the landing", () -> player.y == 199 && player.isGrounded());
        // Walking off the edge starts a fall past x 160.
        Phone.waitFor("walking off the platform", () -> player.x > 160 && player.y > 199);
        Phone.waitFor("the fall", () -> player.y == 259 && player.isGrounded());
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.frames(8);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(0, player.state);
        // The camera follows, halving the gap each tick: facing right, the player stays 48 px from
        // the left.
        assertEquals(player.x - 48, GameCanvas.cameraX, 1);
        int x = player.x;
        Phone.hold(Phone.LEFT, 4);
        assertTrue(player.x < x && player.facingLeft);
        Phone.frames(12);
        // Facing left, the camera keeps the player 192 px from the left edge, which is 48 px from
        // the right edge of the 240 px screen. It clamps at 0, for example at x 150 it gives
        // max(0, -42) = 0.
        assertEquals(Math.max(0, player.x - 192), GameCanvas.cameraX, 1);
        // The clock runs: ten ticks a second.
        assertTrue(GameCanvas.levelTicks > ticks + 30);
        assertFalse(player.autoScroll);
        // Effect animations play out and leave the list, even a full one.
        for (int i = 0; i < GameCanvas.maxDrawCommands; i++) {
            // Fills every slot of the draw-command list with effect 1 at the player's position, so
            // that a full list must drain as well.
            GameCanvas.addDrawCommand(1, 5, 0, -4, player.x, player.y);
        }
        Phone.waitFor("the effects to end", () -> GameCanvas.drawCommandCount == 0);
    }
}
