/*
 * Plays short sound effects through one SoundPool while keeping its own list of playing streams.
 * loadSound registers a sample with a duration and returns the index that playSound takes as
 * sampleId. Each play first stops sounds whose duration has passed. At maxStreams it then either
 * evicts the lowest-priority sound or drops the new one. Finishing is judged by wall clock against
 * the stored duration.
 */
package app.render;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class SamplePlayer {
    private final ArrayList<SoundSample> samples=new ArrayList<>();
    /**
     * Copy-on-write, so stopExpired and playSound can read it by index while stop and start
     * change it.
     */
    private final CopyOnWriteArrayList<ActiveSound> activeSounds =new CopyOnWriteArrayList<>();
    private SoundPool soundPool;
    private int maxStreams;
    private float volume=1;

    class SoundSample {
        final int soundId;
        final int channel;
        /**
         * Milliseconds after which an active sound counts as finished; always positive once
         * loadSound has set it.
         */
        final int duration;

        SoundSample(int soundId, int channel, int duration) {
            this.soundId = soundId;
            this.channel = channel;
            this.duration = duration;
        }
    }
    class ActiveSound{
        SoundSample sample;
        int priority;
        int streamId;
        long startTime;

        ActiveSound(SoundSample sample, int priority) {
            this.sample = sample;
            this.priority = priority;
        }

        void stop() {
            SoundManager.getSamplePlayer().getSoundPool().stop(streamId);
            synchronized ( activeSounds) {
                activeSounds.remove(this);
            }
        }

        void start(float volume){
            synchronized ( activeSounds) {
                activeSounds.add(this);
                // Left and right volume are both volume scaled by SoundManager.systemVolumeRatio,
                // and the pool is reached through SoundManager.getSamplePlayer().
                streamId = SoundManager.getSamplePlayer().getSoundPool().play(sample.soundId, volume* SoundManager.systemVolumeRatio,volume*SoundManager.systemVolumeRatio, priority, 0, SamplePlayer.this.volume);
                startTime =System.currentTimeMillis();
            }
        }
    }
    SamplePlayer(int defaultMaxStreamsForLegacy, int maxStreamsForSoundPool) {
        // soundPool is always null here, so a pool is always created; maxStreamsForSoundPool is
        // used from API 14, and the SoundPool.Builder path from API 21.
        if(soundPool==null) {
            if (Build.VERSION.SDK_INT < 14) {
                maxStreams = defaultMaxStreamsForLegacy;
            } else {
                maxStreams = maxStreamsForSoundPool;
            }
            if (Build.VERSION.SDK_INT < 21) {
                createLegacySoundPool();
            } else {
                createSoundPool();
            }
        }
    }

    @SuppressLint("NewApi")
    private void createSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(maxStreams)
                .build();
    }

    private void createLegacySoundPool() {

        // Before API 21 the pool plays on the music stream; the last argument is the sample-rate
        // quality, 0 here.
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);

    }
    /**
     * Walks backwards because stop removes entries from the list while it is being scanned.
     */
    private void stopExpired(){
        for(int i=activeSounds.size()-1;i>=0;i--){
            ActiveSound as= activeSounds.get(i);
            if(System.currentTimeMillis()-as.startTime>as.sample.duration){
                as.stop();
            }
        }
    }

    int loadSound(int resId, int channel, int duration) {

        int loadedSound = getSoundPool().load(App.getContext(), resId, 0);
        // A non-positive duration is measured from the resource; if that also fails, it falls back
        // to 1000 ms.
        if (duration <= 0) {
            duration = (int) SoundDuration.getSoundDuration(App.getContext(), resId);
        }
        if (duration <= 0) {
            duration = 1000;
        }
        Log.d("load loadedSound", "duration=" + duration);
        SoundSample sample = new SoundSample(loadedSound, channel, duration);
        samples.add(sample);
        // The sample was just appended and is a new object, so indexOf returns the last index,
        // which is the id for playSound.
        return samples.indexOf(sample);
    }

    SoundPool getSoundPool() {
        return soundPool;
    }

    void playSound(int sampleId, float volume, int priority) {
        stopExpired();
        SoundSample sample = samples.get(sampleId);
        // The lowest priority is chosen for eviction, taking the first one found on ties. A new
        // sound with equal or higher priority replaces it; a lower one is not played. With
        // priorities 3, 1 and 2 playing, a new priority 1 stops the 1, while a new 0 is dropped.
        if (activeSounds.size() >= maxStreams) {
            ActiveSound soundCandidate = activeSounds.get(0);
            for (int i = 1; i < activeSounds.size(); i++) {
                if (activeSounds.get(i).priority < soundCandidate.priority) {
                    soundCandidate = activeSounds.get(i);
                }
            }
            if (soundCandidate.priority > priority) {
                return;
            } else {
                soundCandidate.stop();
            }
        }
        (new ActiveSound(sample, priority)).start(volume);
    }

}
