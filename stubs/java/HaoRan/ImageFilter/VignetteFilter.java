/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: darker towards the
 * corners (unchanged within half the way out, black-ish at the corners).
 */
package HaoRan.ImageFilter;

public class VignetteFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray;
        int w = image.getWidth(), h = image.getHeight();
        double cx = w / 2.0, cy = h / 2.0, max = Math.hypot(cx, cy);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double d = Math.max(0, Math.hypot(x - cx, y - cy) / max - 0.5) * 2;
                double k = 1 - 0.85 * d * d;
                int c = p[y * w + x];
                p[y * w + x] = Image.rgb(c, Image.red(c) * k, Image.green(c) * k, Image.blue(c) * k);
            }
        }
        return image;
    }
}
