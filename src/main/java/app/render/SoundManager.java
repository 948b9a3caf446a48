/*
 * Keeps one looping music player and a lazily built, shared sound-effect player, and sets music
 * loudness to the music stream's current level times a stored music volume. The music volume is
 * saved as a whole percentage and read back in the constructor.
 */
package app.render;

import android.media.AudioAttributes;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public class SoundManager {
    private static int maxStreams = 2;
    private static int poolSize = 5;
    private static SamplePlayer samplePlayer;
    static float systemVolumeRatio;
    private MediaPlayer musicPlayer;
    private float musicVolume;

    SoundManager() {
        readSystemVolume();
        Integer intVolume = SettingsStore.readIntOrNull("musicVolumeInteger", App.getContext());
        if (intVolume == null) {
            float md = SettingsStore.readFloat("musicVolume", App.getContext());
            // Falls back to the older float setting, using 0.1 when it is zero, negative or NaN;
            // setMusicVolume then saves it under the integer key, e.g. 0.35 becomes 35.
            if (!(md > 0.0f)) {
                md = 0.1f;
            }
            setMusicVolume(md);
            return;
        }
        this.musicVolume = intVolume / 100.0f;
    }

    static void readSystemVolume() {
        AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Ratio of current to maximum music-stream volume, e.g. 7 of 15 gives about 0.467;
            // left unchanged if the audio service is unavailable.
            systemVolumeRatio = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public static int loadSound(int resourceId) {
        return getSamplePlayer().loadSound(resourceId, 1, 0);
    }

    float getSystemVolume() {
        return systemVolumeRatio;
    }

    static SamplePlayer getSamplePlayer() {
        if (samplePlayer == null) {
            samplePlayer = new SamplePlayer(maxStreams, poolSize);
        }
        return samplePlayer;
    }

    public void setMusicVolume(float f) {
        this.musicVolume = f;
        SettingsStore.writeInt("musicVolumeInteger", App.getContext(), (int) (f * 100.0f));
        if (this.musicPlayer != null) {
            // Effective level is the product, e.g. system 0.5 times music 0.4 gives 0.2.
            float volume = systemVolumeRatio * this.musicVolume;
            this.musicPlayer.setVolume(volume, volume);
        }
    }

    public void playMusic(int resourceId) {
        stopMusic();
        this.musicPlayer = MediaPlayer.create(App.getContext(), resourceId);
        // Audio attributes on API 24 and newer; the stream-type setter on older releases.
        if (Build.VERSION.SDK_INT >= 24) {
            this.musicPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        } else {
            this.musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        float volume = systemVolumeRatio * this.musicVolume;
        this.musicPlayer.setVolume(volume, volume);
        this.musicPlayer.start();
        this.musicPlayer.setLooping(true);
    }

    public void playSoundEffect(int sound, float volume, int priority) {
        // Effects are skipped entirely while the music stream is at zero.
        if (systemVolumeRatio != 0.0f) {
            try {
                samplePlayer.playSound(sound, volume, priority);
            } catch (Throwable th) {
                th.printStackTrace();
                Log.e("ERROR", "cant play sound " + sound);
            }
        }
    }

    public void stopMusic() {
        if (this.musicPlayer != null) {
            try {
                // stop() throws IllegalStateException in states where it cannot stop; catching it
                // lets release still run.
                this.musicPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            this.musicPlayer.release();
            this.musicPlayer = null;
        }
    }
}
