/*
 * Caches GL texture ids in three maps: bitmap textures keyed by the bitmap, resource textures by a
 * number built from the resource and its filters, and text textures by a style string. Each
 * texture loads on the first getTextureId call that finds no cached id and stores the id only if
 * the upload succeeds; release deletes the GL texture and drops the entry. Instances with equal
 * keys share one GL texture, so releasing one makes the others upload a fresh copy on next use. A
 * composite texture instead renders its parts into an offscreen pass once all of them can be
 * drawn.
 */
package app.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TextureManager {
    private HashMap<Bitmap, Integer> bitmapTextures = new HashMap<>();
    private SparseArray<Integer> resourceTextures = new SparseArray<>();
    private HashMap<String, Integer> stringTextures = new HashMap<>();

    public abstract class Texture {
        int magFilter;
        Bitmap.Config format = Bitmap.Config.ARGB_8888;
        int minFilter;
        /**
         * Text of the stack at construction, recorded for every texture.
         */
        String creationStack;

        abstract void load();

        Texture(int minFilter, int magFilter) {
            this.minFilter = minFilter;
            this.magFilter = magFilter;
            StringWriter sw = new StringWriter();
            new Throwable().printStackTrace(new PrintWriter(sw));
            this.creationStack = sw.toString();
        }

        public abstract Integer getTextureId();

        /**
         * Deletes the GL texture only when the id is positive; the glIsTexture checks and the
         * glGetError read only log diagnostics. Like any GLES20 call, this needs a current GL
         * context on the calling thread.
         */
        void release() {
            int textureId = getTextureId().intValue();
            if (textureId > 0) {
                if (!GLES20.glIsTexture(textureId)) {
                    Log.d("TMP", "texture remove.  Trouble. NotLoaded!!!");
                }
                int[] storage = new int[]{textureId};
                GLES20.glDeleteTextures(1, storage, 0);
                Log.d("TMP", "texture remove.  id=" + storage[0]);
                int errorCode = GLES20.glGetError();
                if (errorCode > 0) {
                    Log.d("TMP", "texture remove ERROR.  id=" + storage[0] + "  error=" + errorCode);
                }
                if (GLES20.glIsTexture(textureId)) {
                    Log.d("TMP", "texture remove ERROR.  id=" + storage[0] + "  stelLoaded!!!");
                }
            }
        }
    }

    public class BitmapTexture extends Texture {
        Bitmap bitmap;
        final Object lock = new Object();
        boolean generateMipmaps;

        public BitmapTexture(Bitmap bitmap) {
            this(bitmap, true);
        }

        public BitmapTexture(Bitmap bitmap, boolean generateMipmaps) {
            super(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            this.bitmap = bitmap;
            this.generateMipmaps = generateMipmaps;
        }

        @Override
        public Integer getTextureId() {
            // Keyed by the bitmap object, so textures made from the same bitmap reuse one id; if
            // the upload fails nothing is stored and this returns null.
            Integer storedTexture = TextureManager.this.bitmapTextures.get(this.bitmap);
            if (storedTexture != null) {
                return storedTexture;
            }
            load();
            return TextureManager.this.bitmapTextures.get(this.bitmap);
        }

        @Override
        void load() {
            Log.d("Loading", "loading texture from Bitmap");
            // The lock belongs to this instance, so it only serialises loads through this same
            // object.
            synchronized (this.lock) {
                int texture = TextureLoader.uploadTexture(this.bitmap, this.minFilter, this.magFilter, this.generateMipmaps);
                if (texture >= 0) {
                    TextureManager.this.bitmapTextures.put(this.bitmap, texture);
                }
            }
        }

        @Override
        void release() {
            // Only a loaded texture is deleted; getTextureId would load it first.
            if (TextureManager.this.bitmapTextures.get(this.bitmap) != null) super.release();
            TextureManager.this.bitmapTextures.remove(this.bitmap);
        }
    }

    public class CompositeTexture extends Texture {
        public ArrayList<SceneNode> parts;
        private OffscreenPass atlas;
        public boolean loaded;

        @Override
        public Integer getTextureId() {
            // Until every part can be drawn, each call retries the check and returns the atlas's
            // current texture id.
            if (!this.loaded) {
                load();
            }
            return this.atlas.textureId;
        }

        @Override
        void load() {
            checkParts();
        }

        public void checkParts() {
            // Stops at the first part canDraw rejects; the atlas is rendered once all parts pass,
            // and an empty parts list counts as ready.
            boolean loaded = true;
            Iterator it = this.parts.iterator();
            while (it.hasNext()) {
                if (!this.atlas.program.canDraw((SceneNode) it.next())) {
                    loaded = false;
                    break;
                }
            }
            if (loaded) {
                this.atlas.renderPass();
                this.loaded = true;
            }
        }

        protected CompositeTexture() {
            super(0, 0);
        }
    }

    public class ResourceTexture extends Texture {
        public int maxSize = 2048;
        Integer resourceId;

        public ResourceTexture(int resourceId) {
            this(Integer.valueOf(resourceId), GLES20.GL_LINEAR_MIPMAP_NEAREST, GLES20.GL_LINEAR);
        }

        public ResourceTexture(Integer resourceId, int minFilter, int magFilter) {
            super(minFilter, magFilter);
            this.resourceId = resourceId;
        }

        @Override
        public Integer getTextureId() {
            // The key is hashCode(), which adds the resource id to magFilter times 1000 and
            // minFilter times 1000000, so instances with the same resource and filters share an
            // entry.
            Integer storedTexture = TextureManager.this.resourceTextures.get(hashCode());
            if (storedTexture != null) {
                return storedTexture;
            }
            load();
            return TextureManager.this.resourceTextures.get(hashCode());
        }

        @Override
        void load() {
            Log.d("Loading", "loading texture:" + this.resourceId);
            // maxSize is read only here, at load time, so it must be set before the first
            // getTextureId call.
            int texture = TextureLoader.loadResourceTexture(this.resourceId.intValue(), this.minFilter, this.magFilter, this.maxSize);
            if (texture != -1) {
                TextureManager.this.resourceTextures.put(hashCode(), texture);
            }
        }

        @Override
        void release() {
            if (TextureManager.this.resourceTextures.get(hashCode()) != null) super.release();
            TextureManager.this.resourceTextures.remove(hashCode());
        }

        @Override
        public int hashCode() {
            return this.resourceId.intValue() + (this.magFilter * 1000) + (this.minFilter * 1000000);
        }
    }

    public class TextTexture extends Texture {
        String cacheKey;
        int fontSize;
        int color;
        String text;
        float textWidth;
        int textureSize;
        Integer totalFontSize;

        public TextTexture(String text, int fontSize, int color, float[] scale, Integer totalFontSize) {
            super(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            this.format = Bitmap.Config.ARGB_8888;
            this.totalFontSize = totalFontSize;
            this.text = text;
            // Any texture matching all four of text, font size, colour and total font size shares
            // this entry and GL texture.
            this.cacheKey = text + "|" + fontSize + "|" + color + "|" + totalFontSize;
            this.fontSize = fontSize;
            this.color = color;
            float textAspect = GameRenderer.getTextAspect(text, fontSize);
            // scale is an output parameter: the caller receives the text aspect in scale[0].
            scale[0] = textAspect;
            this.textWidth = textAspect;
            // smallest power of two above the text width, up to 4096
            for (int p = 0; p < 13; p++) {
                // For a text width of 300 the loop passes 1 through 256 and stops at p = 9, giving
                // 512; a width of exactly 256 also gives 512, since the test is strict.
                if (this.textWidth < (int) Math.round(Math.pow(2.0d, p))) {
                    this.textureSize = (int) Math.round(Math.pow(2.0d, p));
                    break;
                }
            }
        }

        @Override
        public Integer getTextureId() {
            Integer storedTexture = TextureManager.this.stringTextures.get(this.cacheKey);
            if (storedTexture != null) {
                return storedTexture;
            }
            load();
            return TextureManager.this.stringTextures.get(this.cacheKey);
        }

        @Override
        void load() {
            long t = System.currentTimeMillis();
            Log.d("Loading", "loading texture from String " + this.text);
            // Each load renders the text into a bitmap of textureSize and uploads it with mipmaps.
            int texture = TextureLoader.uploadTexture(GameRenderer.renderTextBitmap(this.text, this.fontSize, this.color, this.totalFontSize, this.textureSize, this.format), this.minFilter, this.magFilter, true);
            if (texture >= 0) {
                TextureManager.this.stringTextures.put(this.cacheKey, texture);
            }
            Log.d("TMP", "texture " + this.text + "  load time =" + (System.currentTimeMillis() - t));
        }

        @Override
        void release() {
            if (TextureManager.this.stringTextures.get(this.cacheKey) != null) super.release();
            TextureManager.this.stringTextures.remove(this.cacheKey);
        }
    }
}
