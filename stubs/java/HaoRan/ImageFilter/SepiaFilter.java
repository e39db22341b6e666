/* Stand-in for the HaoRan ImageFilter library, which no registry here serves: sepia tones. */
package HaoRan.ImageFilter;

public class SepiaFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray;
        for (int i = 0; i < p.length; i++) {
            int r = Image.red(p[i]), g = Image.green(p[i]), b = Image.blue(p[i]);
            p[i] = Image.rgb(p[i], 0.393 * r + 0.769 * g + 0.189 * b, 0.349 * r + 0.686 * g + 0.168 * b,
                    0.272 * r + 0.534 * g + 0.131 * b);
        }
        return image;
    }
}
