/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: the image in grey,
 * toned towards a colour given as 0xBBGGRR (the callers' 0x0000FF is red), light (0..255) the
 * strength of the tone.
 */
package HaoRan.ImageFilter;

public class ColorToneFilter implements IImageFilter {
    private final int r, g, b, light;

    public ColorToneFilter(int color, int light) {
        r = color & 0xff;
        g = (color >> 8) & 0xff;
        b = (color >> 16) & 0xff;
        this.light = light;
    }

    public Image process(Image image) {
        int[] p = image.colorArray;
        double k = light / 255.0;
        for (int i = 0; i < p.length; i++) {
            double y = 0.299 * Image.red(p[i]) + 0.587 * Image.green(p[i]) + 0.114 * Image.blue(p[i]);
            p[i] = Image.rgb(p[i], y + (r - 128) * k, y + (g - 128) * k, y + (b - 128) * k);
        }
        return image;
    }
}
