/*
 * Creates GLES 2.0 textures from bitmaps and returns the texture id. The bitmap is either a
 * packaged resource decoded by the main activity's BitmapLoader or one passed in. Each GL call is
 * followed by glGetError, and errors are only logged, so an id is returned even when a step fails.
 */
package app.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

class TextureLoader {

    static int loadResourceTexture(int resource, int minFilter, int magFilter, int maxSize) {
        Bitmap bitmap = null;
        try {
            // A failed load leaves bitmap null; a texture is still generated and configured, just
            // without image data.
            bitmap=App.getMainActivity().bitmapLoader.loadScaledResource(resource, maxSize);
        } catch (Error|Exception e) {
            App.getMainActivity().getMyAnalitics().sendError(e, "loadTexture");
        }
        return uploadTexture(bitmap, minFilter, magFilter);
    }

    static int uploadTexture(Bitmap bitmap, int minFilter, int magFilter) {
        // Recycles the bitmap after upload, so the caller must not use it afterwards.
        return uploadTexture(bitmap, minFilter, magFilter, true);
    }

    static int uploadTexture(Bitmap bitmap, int minFilter, int magFilter, boolean recycle) {
        // -2 marks an id that glGenTextures never wrote. 0 means no texture was created; the id is
        // then returned with nothing bound or set.
        int[] textures = {-2};
        // Reading the error first clears any flag left by earlier GL calls, so the checks below
        // report this function's own calls.
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            Log.d("GLES", "loadTexture start error:" + err);
        }
        GLES20.glGenTextures(1, textures, 0);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            Log.d("GLES", "glGenTextures.error:" + err);
        }
        int[] bitmapSize = {0, 0};

        if (textures[0]!= 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                Log.d("GLES", "glBindTexture.error:" + err);
            }
            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
            err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                Log.d("GLES", "glBindTexture.GL_TEXTURE_MIN_FILTERerror:" + err);
            }
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
            err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                Log.d("GLES", "glBindTexture.GL_TEXTURE_MAG_FILTER error:" + err);
            }
            // GLES 2.0 allows REPEAT wrapping and mipmaps only on textures whose sides are powers
            // of two, matching the size check in BitmapLoader.loadScaledResource.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_S error:" + err);
            }
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_T error:" + err);
            }
            // Load the bitmap into the bound texture.
            if (bitmap != null && !bitmap.isRecycled()) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0/*border*/);
                err = GLES20.glGetError();
                if (err != GLES20.GL_NO_ERROR) {
                    Log.d("GLES", "texImage2D.error:" + err);
                }
                bitmapSize[0] = bitmap.getWidth();
                bitmapSize[1] = bitmap.getHeight();
                if (recycle) bitmap.recycle();

                // Only these two min filters build a mip chain, and only after the image is
                // uploaded; other filters use level 0 alone.
                switch (minFilter) {
                    case GLES20.GL_LINEAR_MIPMAP_LINEAR:
                    case GLES20.GL_LINEAR_MIPMAP_NEAREST:
                        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                        err = GLES20.glGetError();
                        if (err != GLES20.GL_NO_ERROR) {
                            Log.d("GLES", "glGenerateMipmap error:" + err);
                        }
                }
            }
        }

        if(textures[0]>=0){
            Log.d("TMP", "texture loaded  id=" + textures[0] +"bitmapSize=" + bitmapSize[0] +"," + bitmapSize[1]);
        }else{
            Log.d("TMP", "texture not loaded  id=" + textures[0]);
        }

        return textures[0];
    }}
