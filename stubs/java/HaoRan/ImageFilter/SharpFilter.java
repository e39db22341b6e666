/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: sharpening with the
 * kernel 5 at the centre, -1 at its four neighbours (the border stays).
 */
package HaoRan.ImageFilter;

public class SharpFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray, s = p.clone();
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x, n = s[i - w], so = s[i + w], we = s[i - 1], e = s[i + 1];
                p[i] = Image.rgb(s[i],
                        5 * Image.red(s[i]) - Image.red(n) - Image.red(so) - Image.red(we) - Image.red(e),
                        5 * Image.green(s[i]) - Image.green(n) - Image.green(so) - Image.green(we) - Image.green(e),
                        5 * Image.blue(s[i]) - Image.blue(n) - Image.blue(so) - Image.blue(we) - Image.blue(e));
            }
        }
        return image;
    }
}
