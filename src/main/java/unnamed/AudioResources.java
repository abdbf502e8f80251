/*
 * Lists the music and sound file names, each with a parallel array of MIME types matched by index
 * position.
 */
package unnamed;

public interface AudioResources {

    String[] MUSIC_FILES = {"bg.mid", "youWin.mid", "youLose.mid"};
    String[] SOUND_FILES = {"InfFire.wav", "ArcFire.wav", "CalFire.wav", "TrebFire.wav"};
    String[] MUSIC_TYPES = {"audio/midi", "audio/midi", "audio/midi"};
    String[] SOUND_TYPES = {"audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav"};
}
