/*
 * Plays into the level at index 2 through the phone helpers and checks, with no key pressed, that
 * the player moves right by itself before and after a dialog, and that the camera catches up to
 * follow it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SideScrollTest {
    @Test
    public void onLevelThreeThePlayerRunsByItselfWithTheCameraBehind() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.type("060317");
        Phone.moveTo(1024);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.choose(1042);
        Phone.waitForPlay();
        assertEquals(2, GameCanvas.levelIndex);
        assertTrue(GameCanvas.sideScrollLevel && Actor.player.autoScroll);
        // With no key pressed, the player has run on from its start at 40, up to the dialog.
        assertTrue(Actor.player.x > 40);
        Phone.waitFor("the dialog", () -> GameCanvas.gameState == 10);
        Phone.closeDialog();
        // Records x after the dialog closes, so the six idle frames below prove the run went on
        // without input.
        int x = Actor.player.x;
        Phone.frames(6);
        assertTrue(Actor.player.x > x);
        // No key is held; the camera keeps the player 30 px from the left edge.
        Phone.waitFor("the camera", () -> Math.abs(GameCanvas.cameraX - (Actor.player.x - 30)) <= 8);
    }
}
