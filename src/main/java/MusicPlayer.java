/*
 * Plays MIDI tracks from an in-memory cache, one step per call: requestTrack and requestStop only
 * record the track and a command code, and processCommand acts on that code each time it is
 * called. Command 1 keeps or restarts a matching track, or closes the old player and queues
 * command 3, which builds a player from cached bytes. init must allocate the 18-slot cache before
 * loadTracks fills it from an archive.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer implements GameConfig {

    // Active player
    private static Player player = null;

    // Requested track, current track and pending command
    private static int index = -2;
    /**
     * Track of the last player started, -1 before any; index holds the requested one.
     */
    private static int current = -1;
    private static int command = 0;

    // Audio tracks
    private static byte[][] cacheData;
    private static int[] cacheLength;

    /**
     * Gives the last started track, which can differ from the requested one while a command is
     * pending.
     */
    public static int currentTrack() {
        return current;
    }

    public static void processCommand() {
        switch (command) {
            // Code -1, and code 0 with no case, leave everything unchanged.
            case -1:
                return;

            case 1:
                try {
                    // Keep playing if the requested track is already running
                    final boolean busy = player != null
                            && current == index
                            && player.getState() == Player.STARTED;
                    // Besides an already playing request, any playing track numbered 7 or lower
                    // also blocks the change, and the request is dropped.
                    if (busy || (current <= 7 && player != null
                            && player.getState() == Player.STARTED)) {
                        command = 0;
                        break;
                    }

                    // Restart if the same track is loaded
                    final boolean paused = player != null
                            && current == index
                            && player.getState() != Player.CLOSED;
                    // Same track loaded but not playing: stop then start restarts it.
                    if (paused) {
                        player.stop();
                        player.start();

                        command = 0;
                        break;
                    }

                    // Close the current player
                    if (player != null) {
                        player.stop();
                        player.deallocate();
                        player.close();

                        player = null;
                    }

                    // Start new track
                    command = 3;
                } catch (Exception ex) {
                    // After a failure, the new track is still attempted on the next call.
                    command = 3;
                    player = null;
                }
                break;

            case 2:
                try {
                    // Stop player
                    if (player != null) {
                        player.stop();
                        player.deallocate();
                        player.close();

                        player = null;
                        command = 0;
                    }
                } catch (Exception ex) {
                    player = null;
                    command = 0;
                }
                break;

            case 3:
                try {
                    // Start a new track
                    if (cacheData != null) {
                        // An empty cache slot creates no player, so nothing plays and current
                        // keeps its old value.
                        if (cacheData[index] != null) {
                            player = Manager.createPlayer(
                                    new ByteArrayInputStream(cacheData[index]),
                                    "audio/midi");
                        }
                    }

                    if (player != null) {
                        player.realize();
                        player.start();

                        // current changes only after start returns without an exception.
                        current = index;
                    }
                    command = 0;
                } catch (Exception ex) {
                    player = null;
                    command = 0;
                }
                break;
        }
    }

    /**
     * Releases the player at once, bypassing the command queue; an exception leaves player and
     * command as they were.
     */
    public static void stopPlayback() {
        // Release player
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();

                player = null;
                command = 0;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Overwrites any pending command, so only the latest request is acted on.
     */
    public static void requestTrack(int index) {
        MusicPlayer.index = index;
        command = 1;
    }

    public static void requestStop() {
        command = 2;
    }

    public static void init(int mode) {
        index = -1;

        // Allocate memory for track cache
        cacheData = new byte[18][];
        cacheLength = new int[18];
    }

    /**
     * Reads entries 0 to 17 of the archive into the cache, taking each length from lastSize; init
     * must run first because it allocates the arrays.
     */
    public static void loadTracks(String path, int mode) {
        try {
            GameEngine.openArchive(path);
            for (int si = 0; si < 18; si++) {
                cacheData[si] = GameEngine.readBytes(si);
                cacheLength[si] = GameEngine.lastSize;
            }
            GameEngine.closeArchive();
        } catch (Exception ex) {
        }
    }
}
