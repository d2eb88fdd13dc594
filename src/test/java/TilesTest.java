/*
 * Starts a new game, edits tiles directly, and uses a soft-key menu restart to check which edits
 * survive, both with and without a checkpoint reached in between.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Map changes, as actors make them with fillTiles, are undone by a restart unless a checkpoint
 * came between; tiles set to 16 are never logged and come back empty.
 */
public class TilesTest {
    /**
     * Waits for continuesUsed to rise by one, not only for screen 4, so the tiles are read after a
     * restart has really happened.
     */
    private static void restart() {
        int used = GameCanvas.continuesUsed;
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(24);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor("the restart", () -> GameCanvas.screen == 4 && GameCanvas.continuesUsed == used + 1);
        Phone.frames(2);
    }

    @Test
    public void restartRestoresTheTilesChangedSinceTheCheckpoint() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.newGame(0);
        // Two floor tiles of the high platform, out of the player's way.
        GameCanvas.fillTiles(300, 160, 1, 1, (byte) 0);
        GameCanvas.fillTiles(320, 160, 1, 1, (byte) 16);
        assertEquals(0, GameCanvas.tileValueAt(300, 160));
        restart();
        assertEquals(2, GameCanvas.tileValueAt(300, 160));
        assertEquals(0, GameCanvas.tileValueAt(320, 160));
        GameCanvas.fillTiles(340, 160, 1, 1, (byte) 0);
        Phone.toCheckpoint();
        restart();
        // This edit came before the checkpoint, so the restart keeps the 0 instead of restoring
        // the old tile.
        assertEquals(0, GameCanvas.tileValueAt(340, 160));
    }
}
