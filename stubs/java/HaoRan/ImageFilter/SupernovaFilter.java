/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: a star bursting at
 * the centre, its glow in a colour given as 0xBBGGRR (the callers' 0x00FFFF is yellow) reaching
 * about radius pixels, with count white rays of fixed random strengths (the same for every frame).
 */
package HaoRan.ImageFilter;

import java.util.Random;

public class SupernovaFilter implements IImageFilter {
    private final int r, g, b, radius;
    private final double[] spokes;

    public SupernovaFilter(int color, int radius, int count) {
        r = color & 0xff;
        g = (color >> 8) & 0xff;
        b = (color >> 16) & 0xff;
        this.radius = radius;
        spokes = new double[count];
        Random random = new Random(count);
        for (int i = 0; i < count; i++) {
            spokes[i] = random.nextDouble();
        }
    }

    public Image process(Image image) {
        int[] p = image.colorArray;
        int w = image.getWidth(), h = image.getHeight(), n = spokes.length;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double u = (x - w / 2.0) / radius, v = (y - h / 2.0) / radius, l = Math.hypot(u, v);
                double t = (Math.atan2(u, v) / (2 * Math.PI) + 0.5) * n;
                int i = (int) t % n;
                double spoke = spokes[i] * (1 - (t - (int) t)) + spokes[(i + 1) % n] * (t - (int) t);
                double glow = Math.min(1, 0.9 / (l + 0.001)), ray = 255 * spoke * spoke * glow;
                int c = p[y * w + x];
                p[y * w + x] = Image.rgb(c, Image.red(c) * (1 - glow) + r * glow + ray,
                        Image.green(c) * (1 - glow) + g * glow + ray, Image.blue(c) * (1 - glow) + b * glow + ray);
            }
        }
        return image;
    }
}
