/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: a blur of streaks
 * pointing at the centre, as if zooming during the shot; length is the streak in pixels at the
 * corners, shorter towards the centre.
 */
package HaoRan.ImageFilter;

public class ZoomBlurFilter implements IImageFilter {
    private static final int SAMPLES = 10;
    private final int length;

    public ZoomBlurFilter(int length) {
        this.length = length;
    }

    public Image process(Image image) {
        int[] p = image.colorArray, s = p.clone();
        int w = image.getWidth(), h = image.getHeight();
        double cx = w / 2.0, cy = h / 2.0, step = length / Math.hypot(cx, cy) / (SAMPLES - 1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double r = 0, g = 0, b = 0;
                for (int k = 0; k < SAMPLES; k++) {
                    double f = Math.max(0, 1 - k * step);
                    int c = s[(int) (cy + (y - cy) * f) * w + (int) (cx + (x - cx) * f)];
                    r += Image.red(c);
                    g += Image.green(c);
                    b += Image.blue(c);
                }
                p[y * w + x] = Image.rgb(s[y * w + x], r / SAMPLES, g / SAMPLES, b / SAMPLES);
            }
        }
        return image;
    }
}
