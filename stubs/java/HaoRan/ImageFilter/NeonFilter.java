/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: the edges glow in
 * their own colours on black (per channel, twice the gradient to the right and lower neighbour).
 */
package HaoRan.ImageFilter;

public class NeonFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray, s = p.clone();
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, c = s[i], e = s[x < w - 1 ? i + 1 : i], d = s[y < h - 1 ? i + w : i];
                p[i] = Image.rgb(c, edge(Image.red(c), Image.red(e), Image.red(d)),
                        edge(Image.green(c), Image.green(e), Image.green(d)), edge(Image.blue(c), Image.blue(e), Image.blue(d)));
            }
        }
        return image;
    }

    private static double edge(int c, int e, int d) {
        return 2 * Math.sqrt((c - e) * (c - e) + (c - d) * (c - d));
    }
}
