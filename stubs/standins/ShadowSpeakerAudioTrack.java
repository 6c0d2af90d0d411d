/*
 * Stand-in for the phone's speaker, a device: a Robolectric shadow of AudioTrack, applied to every
 * run through robolectric.properties. Robolectric's own AudioTrack takes no 16-bit sample arrays,
 * so a static track written with shorts never becomes ready and cannot play. This shadow takes
 * them, keeps each track's clip, and when a track plays keeps the clip as played and prints one
 * line with its length.
 */
package standins;

import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeakerAudioTrack extends ShadowAudioTrack {
    private static final List<short[]> PLAYED_CLIPS = new CopyOnWriteArrayList<>();

    private short[] clip = new short[0];

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        short[] written = new short[clip.length + sizeInShorts];
        System.arraycopy(clip, 0, written, 0, clip.length);
        System.arraycopy(audioData, offsetInShorts, written, clip.length, sizeInShorts);
        clip = written;
        return sizeInShorts;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        PLAYED_CLIPS.add(clip);
        System.out.println("[speaker] plays a clip of " + clip.length + " samples");
    }

    /** The clips of every track that played, oldest first. */
    public static List<short[]> getPlayedClips() {
        return PLAYED_CLIPS;
    }

    @Resetter
    public static void resetPlayedClips() {
        PLAYED_CLIPS.clear();
    }
}
