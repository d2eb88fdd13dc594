/*
 * Starts an easy game, waits for the level music to stop, then holds select until the frenzy meter
 * fills and frenzy begins. It checks that the frenzy count stat reaches 1 and that SoundPlayer
 * starts track 9. It also checks that the meter drains over six frames while frenzy lasts and that
 * the run keeps playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class FrenzyTest {
    @Test
    public void holdingFireFillsTheMeterWhichSetsOffFrenzyAndDrains() {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.newGame(0);
        // The level's music would hold back the lower-numbered frenzy sound, so it ends first.
        Phone.waitFor("the music to end", () -> SoundPlayer.player == null || SoundPlayer.player.getState() != Player.STARTED);
        // keyPressed without a matching keyReleased keeps select held across frames until the
        // release below.
        Phone.display().keyPressed(Phone.SELECT);
        Phone.waitFor("charging", () -> GameCanvas.frenzyMeter > 0);
        assertFalse(GameCanvas.frenzyActive);
        Phone.waitFor("the frenzy", () -> GameCanvas.frenzyActive);
        Phone.display().keyReleased(Phone.SELECT);
        assertEquals(1, GameCanvas.stats[3]);
        Phone.waitFor("the frenzy sound", () -> SoundPlayer.currentTrack == 9);
        int meter = GameCanvas.frenzyMeter;
        // Six frames give the meter time to fall below the value read when frenzy began.
        Phone.frames(6);
        assertTrue(GameCanvas.frenzyActive && GameCanvas.frenzyMeter < meter);
        // Easy allows any number of frenzies: the run goes on.
        assertEquals(0, GameCanvas.gameState);
    }
}
