/*
 * Runs the game twice in separate child JVMs that share a user.home, so that the file record store
 * written by the first run is read by the second. The parent passes the step name and the jad and
 * res properties on, and treats an exit code of 0 as a pass. The first run sets the promo flag,
 * starts a game on Normal and quits; the second checks that the menu, the difficulty and the save
 * bytes kept that progress.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Two runs of the game in two JVMs that share a home folder, and so the record store files.
 */
public class SavedProgressTest {
    @Test
    public void unlockedLevelDifficultyAndPromoFlagStayAcrossRuns() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        assertEquals(0, run(home, "first"));
        assertEquals(0, run(home, "second"));
    }

    private static int run(File home, String step) throws Exception {
        // Each child gets the same class path and headless AWT, and java.base is patched with the
        // path named by the res property.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--patch-module",
                "java.base=" + System.getProperty("res"), "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-Djad=" + System.getProperty("jad"), "-cp", System.getProperty("java.class.path"), "SavedProgressTest", step);
        builder.inheritIO();
        Process process = builder.start();
        // Waits for the child and returns its exit code, which main sets to 0 or 1.
        return process.waitFor();
    }

    /** One run: the first visits more games and starts a game on Normal, the second checks. */
    public static void main(String[] args) throws Exception {
        try {
            // "file" keeps the record store on disk under user.home, so it outlasts the JVM.
            Phone.start("file");
            Phone.toMainMenu(false);
            if (args[0].equals("first")) {
                Phone.choose(1058);
                Phone.press(Phone.SOFT_RIGHT);
                Phone.choose(18);
                // Starting on Normal saves difficulty 1 and unlocks level 1.
                Phone.newGame(1);
                Phone.press(Phone.SOFT_LEFT);
                // Entry 21 in the pause menu leaves the game, after the usual question.
                Phone.choose(21);
                Phone.press(Phone.UP, Phone.SELECT);
                Phone.waitFor("the end", () -> GloftSCDA.instance == null);
            } else {
                // The menu opens on the levels entry as a level is unlocked, Normal is chosen again.
                assertEquals(1025, GameCanvas.currentMenu[GameCanvas.menuIndex]);
                assertEquals(1, GameCanvas.difficulty);
                // The save layout: promo flag, unlocked levels, difficulty, unlocked difficulties.
                RecordStore store = RecordStore.openRecordStore("SC4", false);
                byte[] save = store.getRecord(1);
                // 89 bytes: 5 header bytes plus 3 score bytes for each of 7 levels on 4
                // difficulties (5 + 84).
                assertEquals(89, save.length);
                assertEquals(1, save[0]);
                assertEquals(1, save[1]);
                assertEquals(1, save[2]);
                assertEquals(0, save[3]);
            }
            // The exit code is the only result the parent sees, so success must exit with 0
            // explicitly.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, assertion errors included, ends the child with code 1, which fails the
            // parent's assertEquals.
            System.exit(1);
        }
    }
}
