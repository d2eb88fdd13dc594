/*
 * Plays one MIDI track at a time from GameCanvas.sounds on a polling thread. Callers post requests
 * through play() and stop(), which only write the volatile request fields; run() reads them on
 * each pass. On each pass run() does one of four things: it stops the current Player on a stop
 * request, holds off while the game is paused, swaps in a new Player built from the requested
 * source, or sleeps. currentTrack records what was last started and drops back to -1 once the
 * Player is no longer started, which is what lets a lower-numbered track through again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Playback thread that polls the static request fields about every 10 ms. The other methods only
 * set those fields; only run() touches the Player.
 */
public final class SoundPlayer implements Runnable {

    /**
     * The run loop keeps polling while this is true; run() sets it when it starts.
     */
    public static boolean running;
    /**
     * Loop count for the next track: as setLoopCount defines, 1 plays once and -1 repeats without
     * end.
     */
    public static volatile int volume = 1;

    /**
     * Index into GameCanvas.sounds that waits to be started, or -1 when nothing waits; play() sets
     * it and clearRequest() resets it.
     */
    public static volatile int pendingTrack = -1;
    /**
     * Index the Player was last started with, or -1 once the Player is not started; only run()
     * writes it.
     */
    public static int currentTrack = -1;
    public static volatile boolean stopRequested = false;

    public static Player player = null;

    /**
     * Only records the request; the run loop starts it later. vol is passed to setLoopCount, not
     * used as a loudness level.
     */
    public static synchronized void play(int track, int vol) {
        pendingTrack = track;
        volume = vol;
    }

    /** Clears the request for track, unless a newer play() has replaced it. */
    private static synchronized void clearRequest(int track) {
        if (pendingTrack == track) pendingTrack = -1;
    }

    /**
     * Stops, frees and closes the Player but keeps the reference, so the caller replaces or nulls
     * it afterwards; a closed Player no longer reports STARTED, so currentTrack is cleared on the
     * next pass.
     */
    private static void stopPlayer() {
        if (player == null) return;
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception ex) {
        }
    }

    public static void stop() {
        stopRequested = true;
    }

    public final void run() {
        running = true;
        while (running) {
            // Both request fields are copied once so the rest of the pass works on one request
            // even if play() runs meanwhile.
            int track = pendingTrack;
            int vol = volume;

            // Once the player is no longer started, currentTrack is cleared so the same track can
            // be requested again.
            if (player == null || player.getState() != Player.STARTED) {
                currentTrack = -1;
            }
            // A stop request is served before any pending track; with a Player present the pass
            // ends there and pendingTrack is left in place to start on a later pass.
            if (stopRequested) {
                if (player != null) {
                    try {
                        stopPlayer();
                        stopRequested = false;
                        continue;
                    } catch (Exception ex) {
                        stopRequested = false;
                    }
                }
                stopRequested = false;
            }
            // While GloftSCDA.instance is set and GameCanvas.paused is true, no track is started
            // and a stop is re-requested on every pass.
            if (GloftSCDA.instance != null && GameCanvas.paused) {
                try {
                    Thread.sleep(10L);
                    Thread.yield();
                    stop();
                } catch (Exception ex) {
                    continue;
                }
                continue;
            }
            if (track != -1) {
                try {
                    if (player != null) {
                        // Track numbers act as priorities: with track 5 started, play(3) or
                        // play(5) is dropped, while play(7) stops it and starts 7.
                        if (player.getState() == Player.STARTED && currentTrack >= track) {
                            // While a track plays, a request for the same or a lower track number
                            // is dropped.
                            clearRequest(track);
                            continue;
                        }
                        stopPlayer();
                    }
                    // A missing source leaves player null, so the stopped Player is never reused.
                    if (GameCanvas.sounds[track] != null) {
                        // Drop the old player and collect garbage before building the next one, to
                        // free memory.
                        player = null;
                        System.gc();
                        // The sources are shared and reused, so each one is rewound before a new
                        // player reads it.
                        GameCanvas.sounds[track].reset();
                        player = Manager.createPlayer(GameCanvas.sounds[track], "audio/midi");
                        // realize and prefetch bring the Player through its states in order, and
                        // setLoopCount has to come before start because it is not allowed on a
                        // started Player.
                        player.realize();
                        player.prefetch();
                        player.setLoopCount(vol);
                        player.start();
                        currentTrack = track;
                    } else {
                        player = null;
                    }
                } catch (Exception ex) {
                    // Any failure is only logged with the track number, and the loop goes on.
                    System.out.println(new StringBuffer("exceptie").append(ex).append(track).toString());
                }
                // Only clear the request if no newer play() arrived while this track was starting.
                // A track that fails to start is cleared too, and not retried.
                clearRequest(track);
                continue;
            }
            try {
                // Nothing to do on this pass, so the thread waits about 10 ms before polling
                // again.
                Thread.sleep(10L);
                Thread.yield();
            } catch (Exception ex) {
            }
        }
    }
}
