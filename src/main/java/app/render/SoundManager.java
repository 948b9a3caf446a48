package app.render;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public class SoundManager {
    private static int maxStreams = 2;
    private static int poolSize = 5;
    private static SoundManager2 soundPool;
    static float systemVolumeRatio;
    private MediaPlayer musicPlayer;
    private float musicVolume;

    SoundManager() {
        readSystemVolume();
        Integer intVolume = SettingsStore.readIntOrNull("musicVolumeInteger", App.getContext());
        if (intVolume == null) {
            float md = SettingsStore.readFloat("musicVolume", App.getContext());
            if (!(md > 0.0f)) {
                md = 0.1f;
            }
            setMusicVolume(md);
            return;
        }
        this.musicVolume = ((float) intVolume.intValue()) / 100.0f;
    }

    static void readSystemVolume() {
        AudioManager audioManager = (AudioManager) App.getContext().getSystemService("audio");
        if (audioManager != null) {
            systemVolumeRatio = (((float) audioManager.getStreamVolume(3)) * 1.0f) / ((float) audioManager.getStreamMaxVolume(3));
        }
    }

    public static int playSound(int resourceId) {
        return getSoundPool().loadSound(resourceId, 1, 0);
    }

    float getSystemVolume() {
        return systemVolumeRatio;
    }

    static SoundManager2 getSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundManager2(maxStreams, poolSize);
        }
        return soundPool;
    }

    public void setMusicVolume(float f) {
        this.musicVolume = f;
        SettingsStore.writeInt("musicVolumeInteger", App.getContext(), (int) (f * 100.0f));
        if (this.musicPlayer != null) {
            float systemRatio = systemVolumeRatio * this.musicVolume;
            float systemRatio2 = systemVolumeRatio * this.musicVolume;
            this.musicPlayer.setVolume(systemRatio, systemRatio2);
        }
    }

    public void playMusic(int resourceId) {
        stopMusic();
        this.musicPlayer = MediaPlayer.create(App.getContext(), resourceId);
        if (Build.VERSION.SDK_INT >= 24) {
            this.musicPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        } else {
            this.musicPlayer.setAudioStreamType(3);
        }
        float systemRatio = systemVolumeRatio * this.musicVolume;
        float systemRatio2 = systemVolumeRatio * this.musicVolume;
        this.musicPlayer.setVolume(systemRatio, systemRatio2);
        this.musicPlayer.start();
        this.musicPlayer.setLooping(true);
    }

    public void playSoundEffect(int sound, float volume, int rate) {
        if (systemVolumeRatio != 0.0f) {
            try {
                soundPool.playSound(sound, volume, rate);
            } catch (Throwable th) {
                th.printStackTrace();
                Log.e("ERROR", "cant play sound " + sound);
            }
        }
    }

    public void stopMusic() {
        if (this.musicPlayer != null) {
            try {
                this.musicPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            this.musicPlayer.release();
            this.musicPlayer = null;
        }
    }
}
