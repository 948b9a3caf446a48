/*
 * Measures an audio clip's length in milliseconds with a throwaway MediaPlayer. The clip can be a
 * raw resource id (Integer), a path (String) or a File.
 */
package app.render;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

class SoundDuration {
    static long getSoundDuration(Context context, Object audio) {
        int milliseconds = 0;
        MediaPlayer mp = new MediaPlayer();

        try {
            // Exact class match: any other type sets no data source, so prepare throws and 0 is
            // returned, as for any failure.
            Class<?> srcClass = audio.getClass();
            if(srcClass == Integer.class) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd((Integer) audio);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (srcClass == String.class) {
                mp.setDataSource((String)audio);
            } else if (srcClass == File.class) {
                mp.setDataSource(((File)audio).getAbsolutePath());
            }

            mp.prepare();
            milliseconds = mp.getDuration();
        } catch(Exception ex) {
        } finally {
            // Released on every path, failures included.
            mp.release();
        }
        return milliseconds;
    }
}
