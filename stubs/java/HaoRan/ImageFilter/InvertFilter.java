/* Stand-in for the HaoRan ImageFilter library, which no registry here serves: the negative. */
package HaoRan.ImageFilter;

public class InvertFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray;
        for (int i = 0; i < p.length; i++) {
            p[i] = p[i] ^ 0x00ffffff;
        }
        return image;
    }
}
