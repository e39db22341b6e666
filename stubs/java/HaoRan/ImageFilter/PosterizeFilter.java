/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: each channel cut
 * down to the given number of levels (2: 0 or 255).
 */
package HaoRan.ImageFilter;

public class PosterizeFilter implements IImageFilter {
    private final int steps;

    public PosterizeFilter(int levels) {
        steps = levels - 1;
    }

    public Image process(Image image) {
        int[] p = image.colorArray;
        for (int i = 0; i < p.length; i++) {
            p[i] = Image.rgb(p[i], level(Image.red(p[i])), level(Image.green(p[i])), level(Image.blue(p[i])));
        }
        return image;
    }

    private double level(int v) {
        return Math.round(v * steps / 255.0) * 255.0 / steps;
    }
}
