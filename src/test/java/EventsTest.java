/*
 * Walks the player right through the first level's three events and checks each one. The dialog
 * 1024 pages two lines per select press. Script 0 runs with a letterboxed leader, and soft right
 * skips it, placing both actors at their last points. The checkpoint shows message 1025 and stays
 * the restart point after the player walks on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventsTest {
    @Test
    public void dialogPagesScriptPlaysAndSkipsCheckpointBecomesRestartPoint() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.newGame(0);
        // The first trigger opens its dialog, paged two lines at a time with select.
        Phone.holdUntil(Phone.RIGHT, "the dialog", () -> GameCanvas.gameState == 10);
        assertEquals(1024, GameCanvas.dialogText);
        Phone.frames(2);
        // With lineBreakCount 9, lines is 4, and the dialog is expected to close after (4 + 1) / 2
        // = 2 presses.
        int lines = (GameCanvas.lineBreakCount - 1) / 2;
        assertTrue(lines > 2);
        int pages = 0;
        while (GameCanvas.gameState == 10) {
            assertEquals(1 + 2 * pages, GameCanvas.textPage);
            Phone.press(Phone.SELECT);
            pages++;
        }
        assertEquals((lines + 1) / 2, pages);
        // The second plays a script the player takes part in: letterboxed, skippable with -7.
        Phone.holdUntil(Phone.RIGHT, "the script", () -> GameCanvas.scriptIndex == 0);
        Actor leader = Actor.actors[GameCanvas.scripts[0][0][0]];
        assertTrue(GameCanvas.scriptSkippable && (leader.flags & 0x20) != 0);
        Phone.frames(3);
        int x = leader.x;
        assertTrue(x < 420);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, GameCanvas.scriptIndex);
        // Skipping puts each actor at its script's last point: 440 for the leader and 260 for the
        // player, as Packer writes script 0.
        assertEquals(440, leader.x);
        assertEquals(260, Actor.player.x);
        assertEquals(-1, Actor.player.scriptSlot);
        // The checkpoint shows its message until select, and is the restart point from then on.
        Phone.holdUntil(Phone.RIGHT, "the checkpoint", () -> GameCanvas.gameState == 3);
        assertEquals(1025, GameCanvas.effectTimers[12]);
        assertEquals(Actor.actors[GameCanvas.checkpointActor].type, 24);
        int restartX = Actor.actorState[0];
        // The stored restart x is expected within 20 px of the checkpoint actor.
        assertTrue(Math.abs(restartX - Actor.actors[GameCanvas.checkpointActor].x) < 20);
        Phone.press(Phone.SELECT);
        Phone.waitFor("play", () -> GameCanvas.gameState == 0);
        Phone.holdUntil(Phone.RIGHT, "walking on", () -> Actor.player.x > restartX + 40);
        assertEquals(restartX, Actor.actorState[0]);
    }
}
