package app.render;

import java.util.Random;

public class RandomPalette {
    static final float[] WHITE = new float[]{1, 1, 1, 1};
    private static Random random =new Random();
    /**
     * Components of 2 exceed the 0..1 colour range, which doubles the channel wherever the colour
     * is used as a multiplier.
     */
    public static float[][] palette = new float[][]{
            {2, 0, 0, 1},// дабл красный
            {0, 2, 0, 1},// дабл благородный зелёный
            {0, 0, 2, 1},// дабл синий
            {2, 2, 0, 1},// дабл желтый
            {0, 2, 2, 1},// дабл голубой
            {2, 0, 2, 1},// дабл дабл малиновый/фиолетовый
    };

    /**
     * A shared array is returned, so writing to it changes the palette for every caller.
     */
    public static float[] randomPaletteEntry(){
        return palette[random.nextInt(palette.length)];
    }

}
