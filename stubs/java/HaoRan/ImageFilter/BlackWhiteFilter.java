/* Stand-in for the HaoRan ImageFilter library, which no registry here serves: grey by luminance. */
package HaoRan.ImageFilter;

public class BlackWhiteFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray;
        for (int i = 0; i < p.length; i++) {
            double y = 0.299 * Image.red(p[i]) + 0.587 * Image.green(p[i]) + 0.114 * Image.blue(p[i]);
            p[i] = Image.rgb(p[i], y, y, y);
        }
        return image;
    }
}
