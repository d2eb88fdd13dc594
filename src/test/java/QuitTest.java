/*
 * Checks that the quit entry asks first: the right soft key cancels back onto Quit, and the left
 * soft key stops the game loop and destroys the MIDlet, after which the emulator shows its
 * launcher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAsksThenEndsTheLoopAndDestroysTheMIDlet() {
        Phone.start();
        Phone.toMainMenu(false);
        // Kept before quitting, because GloftSCDA.instance becomes null once the MIDlet is
        // destroyed.
        GloftSCDA midlet = GloftSCDA.instance;
        Phone.choose(21);
        assertSame(GameCanvas.CONFIRM_MENU, GameCanvas.currentMenu);
        // -7 returns to the menu on quit.
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(GameCanvas.MAIN_MENU, GameCanvas.currentMenu);
        assertEquals(21, GameCanvas.currentMenu[GameCanvas.menuIndex]);
        Phone.press(Phone.SELECT, Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", () -> GloftSCDA.instance == null);
        assertFalse(GameCanvas.running);
        // The emulator then has another current MIDlet, its launcher, in place of the game.
        Phone.waitFor("the launcher", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
