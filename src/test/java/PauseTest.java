/*
 * Drives the pause menu during level 1 on Easy: resuming, pausing after the canvas is hidden and
 * shown again, the sound toggle, a confirmed restart and a confirmed exit. Screen 7 is the pause
 * menu and screen 4 is play. The confirmation menu opens on its "no" entry, so "yes" always needs
 * an UP first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuResumesRestartsTogglesSoundAndConfirmsLeaving() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.newGame(0);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screen);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
        // The pause menu opens on its resume entry, so SELECT alone returns to play.
        Phone.press(Phone.SELECT);
        assertEquals(4, GameCanvas.screen);
        // Hidden and shown again during play, the game comes back paused.
        Phone.hold(Phone.RIGHT, 6);
        Display display = Display.getDisplay(GloftSCDA.instance);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.waitFor("hidden", () -> GameCanvas.paused);
        display.setCurrent(canvas);
        Phone.waitFor("the pause menu", () -> GameCanvas.screen == 7);
        // The frames right after a resume ignore keys, so the test waits them out before choosing
        // anything.
        Phone.frames(12);
        // Sound was refused at start, so entry 3 reads 20. Choosing it turns sound on and the
        // entry becomes 19, and choosing 19 turns it off again.
        Phone.choose(20);
        assertEquals(19, GameCanvas.pauseMenu[3]);
        Phone.choose(19);
        assertEquals(20, GameCanvas.pauseMenu[3]);
        // Restart goes back to the restart point and uses a continue.
        Phone.choose(24);
        assertSame(GameCanvas.CONFIRM_MENU, GameCanvas.currentMenu);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor("the restart", () -> GameCanvas.screen == 4 && GameCanvas.continuesUsed == 1);
        // The restart puts the player back at x 40, which differs from where the walk above left
        // it.
        assertEquals(40, Actor.player.x);
        // Leaving is asked first: no returns to the pause menu, yes goes to the main menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(18);
        // SELECT on the question's default answer declines and returns to the pause menu with the
        // cursor still on 18.
        Phone.press(Phone.SELECT);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
        assertEquals(18, GameCanvas.currentMenu[GameCanvas.menuIndex]);
        // SELECT opens the question again, and UP then SELECT answers yes.
        Phone.press(Phone.SELECT, Phone.UP, Phone.SELECT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
        assertTrue(GameCanvas.currentMenu == GameCanvas.MAIN_MENU);
    }
}
