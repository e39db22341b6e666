/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: light of a lens
 * flare added to the image: a bright spot in the upper left quarter with a halo ring around it and
 * two ghost discs along the line through the centre.
 */
package HaoRan.ImageFilter;

public class LensFlareFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray;
        int w = image.getWidth(), h = image.getHeight();
        double fx = w / 4.0, fy = h / 4.0, size = Math.max(w, h) / 10.0;
        // ghosts: on the line from the flare through the centre, at 1.5 and 2.2 times its distance
        double g1x = fx + (w / 2.0 - fx) * 1.5, g1y = fy + (h / 2.0 - fy) * 1.5;
        double g2x = fx + (w / 2.0 - fx) * 2.2, g2y = fy + (h / 2.0 - fy) * 2.2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double d = Math.hypot(x - fx, y - fy) / size;
                double glow = 255 / (1 + d * d * 4);
                double ring = 90 * Math.exp(-Math.pow((d - 2.5) * 6, 2));
                double ghost = (Math.hypot(x - g1x, y - g1y) < size * 0.6 ? 40 : 0)
                        + (Math.hypot(x - g2x, y - g2y) < size * 0.9 ? 30 : 0);
                int c = p[y * w + x];
                p[y * w + x] = Image.rgb(c, Image.red(c) + glow + ring + ghost,
                        Image.green(c) + glow * 0.9 + ring * 0.7 + ghost, Image.blue(c) + glow * 0.7 + ring * 0.4 + ghost * 1.3);
            }
        }
        return image;
    }
}
