/*
 * Runs two tests in order on one game that a single setup started on Easy. The stats screen's six
 * scores are summed through total(), and the best scores are read from the "SC4" record store
 * through savedScore(). The second test relies on the first one leaving the game on the level
 * menu, so the name-ordered sorting below must keep "exit…" before "levelPass…".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 played to its exit on Easy, then again with the level-pass cheat, which follows on from
 * where the first test leaves the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.newGame(0);
    }

    /**
     * The sum of the first six entries of the stats table, as shown after a level ends.
     */
    private static int total() {
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += GameCanvas.statScores[i];
        }
        return total;
    }

    // The best score of a level and difficulty: three big-endian bytes from 5 + 3 * (level + 7 * difficulty).
    private static int savedScore(int level, int difficulty) throws Exception {
        // The store must already exist (the false argument), which the stats screen of the running
        // game ensures by saving first.
        RecordStore store = RecordStore.openRecordStore("SC4", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        // For example, level 0 on Normal (difficulty 1) starts at 5 + 3 * 7 = 26, and the last
        // slot, level 6 on difficulty 3, ends at byte 88, which fits the 89-byte record.
        int offset = 5 + 3 * (level + 7 * difficulty);
        // Each byte is masked with 0xff so that a stored byte of 128 or more is read as unsigned
        // and not as a negative number.
        return (save[offset] & 0xff) << 16 | (save[offset + 1] & 0xff) << 8 | save[offset + 2] & 0xff;
    }

    @Test
    public void exitShowsStatsSavesTheBestScoreAndUnlocksTheNextLevel() throws Exception {
        Phone.toCheckpoint();
        Phone.toStats();
        int total = total();
        // Easy, under three minutes: the time bonus of 4000 and nothing else.
        assertEquals(4000, total);
        assertEquals(total, savedScore(0, 0));
        assertEquals(2, GameCanvas.saveData[1]);
        // Leaving the stats goes to the level menu, already moved onto the newly unlocked second
        // entry.
        Phone.press(Phone.SELECT);
        Phone.waitFor("the level menu", () -> GameCanvas.screen == 3 && GameCanvas.currentMenu == GameCanvas.LEVEL_MENU);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void levelPassCheatScoresZeroAndTheBestScoreIsKept() throws Exception {
        Phone.type("060319");
        // On the level menu the first test left open, 1040 is the entry that starts level 1 again,
        // now with the cheat active.
        Phone.moveTo(1040);
        Phone.press(Phone.SELECT);
        Phone.waitForPlay();
        Phone.press(Phone.SOFT_LEFT);
        // SELECT takes whatever entry the pause menu opens on, and the wait below only passes if
        // that entry ends the level.
        Phone.press(Phone.SELECT);
        Phone.waitFor("the stats", () -> GameCanvas.screen == 8);
        assertEquals(0, total());
        // A zero result doesn't replace the 4000 saved by the previous test, because only a higher
        // score overwrites the slot.
        assertEquals(4000, savedScore(0, 0));
        // Scores are kept per difficulty: Normal's slot for level 1 is untouched.
        assertEquals(0, savedScore(0, 1));
        // Passing level 1 again doesn't unlock more: the count stays at two.
        assertTrue(GameCanvas.saveData[1] == 2);
    }
}
