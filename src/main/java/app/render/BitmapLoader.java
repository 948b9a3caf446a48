/*
 * Decodes images into bitmaps sized for GL textures: either a packaged resource downsampled by
 * powers of two, or a file in the app's files directory scaled to an exact size. File loads keep
 * soft references to the full decode (key "name|") and to each scaled result (key "name|w|h").
 * Repeat requests can therefore return the same bitmap until memory pressure clears it. Resources
 * whose decoded sides are not powers of two are rejected, and the powers table is built lazily on
 * the first resource load.
 */
package app.render;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

class BitmapLoader {
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    /**
     * Keys 1, 2, 4 and so on up to 2^20, each mapped to itself; a lookup of any other size returns
     * 0.
     */
    SparseIntArray powersOfTwo;
    Bitmap loadScaledResource(int resource, int maxSize) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(App.getContext().getResources(), resource, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        if (powersOfTwo == null) {
            powersOfTwo = buildPowersOfTwo();
        }


        int inSampleSize = 1;
        // Doubles until both sides fit maxSize: a 1000x500 image with maxSize 256 goes 1, 2, 4,
        // giving 250x125.
        while (imageWidth / inSampleSize > maxSize || imageHeight / inSampleSize > maxSize) {
            inSampleSize *= 2;
            Log.d("TMP", "inSampleSize=" + inSampleSize);
        }
        Bitmap bitmap = null;
        try {
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), resource, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Decoded sides must be powers of two up to 2^20, or the bitmap is dropped and null is
        // returned; the error reports the original, undecoded size.
        if (bitmap != null && (powersOfTwo.get(bitmap.getWidth()) <= 0 || powersOfTwo.get(bitmap.getHeight()) <= 0)) {
            App.getMainActivity().getMyAnalitics().sendError(new Throwable("Wrong image size:(" + imageWidth + "," + imageHeight + ")!"));
            bitmap = null;
        }
        return bitmap;
    }

    Bitmap createBitmap(int width, int height, Bitmap.Config conf) {
        Bitmap dynamicResult = null;
        try {
            // A zero-size request returns null without calling createBitmap; any failure,
            // including running out of memory, is reported and yields null.
            if (width == 0 || height == 0) {
                Log.e("UM", "width:" + width + "  height:" + height);
                return null;
            }
            Log.d("UM", "start create Bitmap" + width + "*" + height);
            dynamicResult = Bitmap.createBitmap(width, height, conf);
            Log.d("UM", "end create Bitmap" + width + "*" + height + "  " + dynamicResult);
            return dynamicResult;
        } catch (Throwable e) {
            App.getMainActivity().getMyAnalitics().sendError(e, "createBitmap");
        }
        return dynamicResult;
    }

    Bitmap loadScaledFile(Context context, String resourceFile, int width, int height) {
        Bitmap resultBitmap = null;
        try {
            // width and height are the exact output size. The result may be the very bitmap held
            // in the cache, so callers share it.
            if (width == 0 || height == 0) {
                Log.e("UM", "width:" + width + "  height:" + height);
                return null;
            }
            if (bitmapCache == null) {
                bitmapCache = new HashMap<>();
            }
            SoftReference<Bitmap> bitmapRef = bitmapCache.get(resourceFile + "|" + width + "|" + height);
            resultBitmap = bitmapRef != null ? bitmapRef.get() : null;
            if (resultBitmap != null) {
                return resultBitmap;
            }
            Bitmap preResult = null;
            bitmapRef = bitmapCache.get(resourceFile + "|");
            preResult = bitmapRef != null ? bitmapRef.get() : null;
            PackageManager m = context.getPackageManager();
            String s = context.getPackageName();
            PackageInfo p = null;
            try {
                p = m.getPackageInfo(s, 0);
                String apkPath = p.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("UM", "Error Package name not found ", e);
            }
            File resourceFileFile = new File(context.getFilesDir() + "/" + resourceFile);
            // Tries sample sizes 1, 2, 3 and upward, moving to the next size only when decoding
            // runs out of memory. A decode that returns null ends the call with null, and reaching
            // 100 gives up. A missing or unreadable file throws out to the outer catch, which also
            // returns null.
            for (int inSampleSize = 1; preResult == null; inSampleSize++) {
                if (inSampleSize == 100) {   // no more then 100x scale
                    Log.e("UM", "preResult==null");
                    return null;
                }
                try (FileInputStream input = new FileInputStream(resourceFileFile)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = inSampleSize;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    preResult = BitmapFactory.decodeStream(input, null, options);
                    if (preResult != null) {
                        // The full decode is cached only on success, so a later call for another
                        // size of the same file skips decoding.
                        bitmapCache.put(resourceFile + "|", new SoftReference<>(preResult));
                    }
                } catch (OutOfMemoryError e) {
                    continue;
                }

                if (preResult == null) return null;
            }
            try {
                resultBitmap = Bitmap.createScaledBitmap(preResult, width, height, true);
                // The cached result is always mutable. An immutable scaled bitmap is replaced by a
                // mutable copy and the original is recycled, unless it is the cached full decode
                // itself, as at the decoded size.
                if (!resultBitmap.isMutable()) {
                    Bitmap oldResultBitmap = resultBitmap;
                    resultBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);

                    if (oldResultBitmap != preResult) oldResultBitmap.recycle();
                    Log.e("TMP", "bitmap not mutable!!! start make copy...");
                }
                bitmapCache.put(resourceFile + "|" + width + "|" + height, new SoftReference<>(resultBitmap));
            } catch (Throwable e) {
                // return whatever was built before the failure
            }


            return resultBitmap;
        } catch (Throwable e) {
            // any other failure yields no bitmap
        }
        return null;
    }

    /**
     * Builds the table used by loadScaledResource: 1 plus the twenty doubled values from 2 through
     * 1048576.
     */
    SparseIntArray buildPowersOfTwo() {
        SparseIntArray powersOfTwo = new SparseIntArray();
        int val = 1;
        powersOfTwo.put(1, 1);
        for (int i = 0; i < 20; i++) {
            powersOfTwo.put(val *= 2, val);
        }
        return powersOfTwo;
    }



}
