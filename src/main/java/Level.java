/**
 * Per-level state that GameCanvas reads while a level plays.
 */
public final class Level {
    public static int currentId;
    // -1 means no event is running.
    public static int activeEvent = -1;
    // inventory[3][0] is the item count GameCanvas shows beside its icon.
    public static int[][] inventory = new int[4][1];

    /**
     * Ties the level to GameCanvas.levelIndex and zeroes the event and every inventory count, so
     * nothing carries over from the previous level; levelIndex has to be set before this runs.
     */
    public static void init() {
        currentId = GameCanvas.levelIndex;
        activeEvent = -1;
        // Both loops use each row's own length, so a resized inventory is still fully cleared.
        for (int i = 0; i < inventory.length; i++) {
            for (int j = 0; j < inventory[i].length; j++) {
                inventory[i][j] = 0;
            }
        }
    }
}
