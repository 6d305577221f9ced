/*
 * Keeps up to six MIDI players in parallel static arrays indexed by slot, with current holding the
 * slot now playing or -1. loadSound fills a free slot, playSound stops what plays before starting
 * another, and releaseSound closes a slot. Each call of stop resets current to -1, so at most one
 * slot counts as playing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI music through MMAPI players, one slot a sound. A slot is handed out even where the machine
 * cannot play, so the game never waits for sound; every failure is caught.
 */
public class SoundManager {
    public static String[] names = new String[6];
    public static Player[] players = new Player[6];
    public static boolean soundOn = true;
    public static int current = -1;

    public static int loadSound(String name) {
        int slot = 0;
        // Takes the first slot with no name. The name is stored before loading, so a slot whose
        // player failed to load stays taken; playSound later finds its null player and does
        // nothing.
        while (names[slot] != null) {
            slot++;
        }
        names[slot] = name;
        try {
            // The file comes from the class path root, so a name "title" reads "/title.mid";
            // realize and prefetch are done here so that start has less to do later.
            players[slot] = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
            players[slot].realize();
            players[slot].prefetch();
        } catch (Exception e) {
            GameCanvas.logError("loadSound error: " + name);
        }
        return slot;
    }

    /**
     * loopCount -1 loops for ever. What played before stops first.
     */
    public static void playSound(int slot, int loopCount) {
        // Stops the old sound before the checks, so a refused play, with sound off or a bad slot,
        // still silences what was playing.
        stop();
        if (!soundOn || slot < 0 || players[slot] == null) {
            return;
        }
        try {
            players[slot].setLoopCount(loopCount);
            players[slot].start();
            // Set only after start returns; if start throws, current stays -1 from stop.
            current = slot;
        } catch (Exception e) {
            GameCanvas.logError("playSound error: " + slot);
        }
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stop();
        }
    }

    public static void releaseSound(int slot) {
        if (slot < 0) {
            return;
        }
        // Stopping first keeps current from pointing at a player that is about to be closed.
        if (current == slot) {
            stop();
        }
        if (players[slot] != null) {
            players[slot].close();
        }
        players[slot] = null;
        names[slot] = null;
    }

    private static void stop() {
        if (current >= 0 && players[current] != null) {
            try {
                players[current].stop();
                // Rewinds, so the next play of this slot starts from the beginning.
                players[current].setMediaTime(0);
            } catch (Exception e) {
                GameCanvas.logError("stopSound error: " + current);
            }
        }
        current = -1;
    }
}
