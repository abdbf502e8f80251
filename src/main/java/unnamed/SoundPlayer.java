/*
 * Plays one background track at a time and cached one-shot sound effects through the Mobile Media
 * API. requestMusic only records the track and a pending flag; playback starts when updateState
 * runs its state machine (0 stopped, 1 playing, 2 paused), which creates, realizes, prefetches and
 * starts the track player. pause and resume close and recreate that player. Effects are cached per
 * id and need both musicEnabled and sfxEnabled; musicEnabled starts false, so nothing plays until
 * setMusicEnabled(true).
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer {
    private static Player currentPlayer;
    /**
     * Effect players cached by sound id, so valid ids are 0 to 5.
     */
    private static Player[] players = new Player[6];
    private static int currentIndex = -1;
    /**
     * pendingMusic stays set after a start, so the track restarts from 0 each time it ends;
     * pendingSfx is cleared on start, so such a track plays once.
     */
    private static boolean pendingMusic = false;
    private static boolean pendingSfx = false;
    private static boolean sfxEnabled = true;
    private static boolean musicEnabled = false;
    private static boolean paused = false;
    // 0 = stopped, 1 = playing, 2 = paused
    private static int playState = 0;
    private static PlayerListener listener = new MediaEndListener();

    private static void closeCurrent() {
        if (currentPlayer != null) {
            currentPlayer.close();
            currentPlayer = null;
        }
    }

    /**
     * Creates the track player only when not paused, music is enabled, a track is chosen and no
     * player exists; createPlayer returns null on failure, so currentPlayer can stay null.
     */
    private static void startCurrent() {
        if (paused || !musicEnabled || currentIndex < 0) {
            return;
        }
        try {
            if (currentPlayer != null) {
                return;
            }
            currentPlayer = createPlayer(AudioResources.MUSIC_FILES[currentIndex], AudioResources.MUSIC_TYPES[currentIndex]);
        } catch (Exception e) {
            if (currentPlayer != null) {
                currentPlayer.close();
                currentPlayer = null;
            }
            e.printStackTrace();
        }
    }

    /**
     * Must be called after requestMusic, stop or resume for their effect to reach the player.
     */
    public static void updateState() {
        switch (playState) {
            case 0:
                closeCurrent();
                currentIndex = -1;
                pendingMusic = false;
                break;
            case 1:
                startCurrent();
                if (paused) {
                    playState = 2;
                } else {
                    try {
                        if (currentPlayer != null) {
                            // Realize must come before prefetch; each call moves the player
                            // forward only as far as its current state allows.
                            if (currentPlayer.getState() == Player.UNREALIZED) {
                                currentPlayer.realize();
                            }
                            if (currentPlayer.getState() == Player.REALIZED) {
                                currentPlayer.prefetch();
                            }
                        }
                    } catch (Exception ex) {
                        if (currentPlayer != null) {
                            currentPlayer.close();
                            currentPlayer = null;
                        }
                        ex.printStackTrace();
                    }
                    // A started player is not in PREFETCHED, so this does nothing while a track
                    // plays; when a track reaches its end the player returns to PREFETCHED, and a
                    // still-pending music request restarts it.
                    if (musicEnabled && currentPlayer != null && currentPlayer.getState() == Player.PREFETCHED
                            && (pendingMusic || pendingSfx)) {
                        try {
                            currentPlayer.setMediaTime(0L);
                            currentPlayer.start();
                            pendingSfx = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 2:
                // While paused the player keeps being closed; once unpaused the state goes back to
                // 1, and the next call recreates and starts it.
                if (!paused) {
                    playState = 1;
                } else {
                    closeCurrent();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignores negative ids and the track already current; isMusic true makes the track loop, false
     * plays it once.
     */
    public static void requestMusic(int musicId, boolean isMusic) {
        if (musicId < 0 || musicId == currentIndex) {
            return;
        }
        currentIndex = musicId;
        // The old track's player is closed, so startCurrent creates the new one.
        closeCurrent();
        if (isMusic) {
            pendingMusic = true;
        } else {
            pendingSfx = true;
        }
        playState = 1;
    }

    /**
     * Runs updateState at once, which closes the player and clears currentIndex, so the same id
     * can be requested again.
     */
    public static void stop() {
        playState = 0;
        updateState();
    }

    /**
     * Leaves playState unchanged; a later updateState in state 1 sees the pause and moves to state
     * 2.
     */
    public static void pause() {
        paused = true;
        closeCurrent();
    }

    /**
     * Recreates the player but does not start it; the next updateState calls start it, and a
     * once-only track already started will not replay.
     */
    public static void resume() {
        paused = false;
        startCurrent();
    }

    /**
     * The first call per id creates, realizes and attaches the listener; every call prefetches and
     * starts. If creation returns null, the exception is printed and the slot stays null, so the
     * next call tries again.
     */
    public static void playSound(int soundId) {
        try {
            if (!musicEnabled || !sfxEnabled) {
                return;
            }
            if (players[soundId] == null) {
                players[soundId] = createPlayer(AudioResources.SOUND_FILES[soundId], AudioResources.SOUND_TYPES[soundId]);
                players[soundId].realize();
                players[soundId].addPlayerListener(listener);
            }
            players[soundId].prefetch();
            players[soundId].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from /res/snd/ plus fileName and returns null on any failure.
     */
    private static Player createPlayer(String fileName, String mediaType) {
        try {
            InputStream stream = Runtime.getRuntime().getClass()
                    .getResourceAsStream(new StringBuffer("/res/snd/").append(fileName).toString());
            return Manager.createPlayer(stream, mediaType);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    static void setSfxEnabled(boolean enabled) {
        sfxEnabled = enabled;
    }
}
