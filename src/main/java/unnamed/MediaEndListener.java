package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Notifies SoundPlayer when a player reaches the end of its media.
 */
final class MediaEndListener implements PlayerListener {
    public final void playerUpdate(Player p, String event, Object data) {
        // "endOfMedia" is the PlayerListener END_OF_MEDIA event; any other event is ignored.
        if (event.equals("endOfMedia")) SoundPlayer.setSfxEnabled(true);
    }
}
