/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: a mutable
 * ARGB_8888 copy of a bitmap and its pixels as int[] (0xAARRGGBB), which the filters change in
 * place; copyPixelsFromBuffer writes them back into the bitmap that getImage returns.
 */
package HaoRan.ImageFilter;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap image;
    private final int width;
    private final int height;
    public final int[] colorArray;

    public Image(Bitmap bitmap) {
        image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        width = image.getWidth();
        height = image.getHeight();
        colorArray = new int[width * height];
        image.getPixels(colorArray, 0, width, 0, 0, width, height);
    }

    public Bitmap getImage() {
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void copyPixelsFromBuffer() {
        image.setPixels(colorArray, 0, width, 0, 0, width, height);
    }

    static int red(int c) {
        return (c >> 16) & 0xff;
    }

    static int green(int c) {
        return (c >> 8) & 0xff;
    }

    static int blue(int c) {
        return c & 0xff;
    }

    /** The alpha of like with the given channels, each clamped to 0..255. */
    static int rgb(int like, double r, double g, double b) {
        return (like & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }
}
