/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: the left half
 * mirrored onto the right one (horizontal), or the top half onto the bottom one.
 */
package HaoRan.ImageFilter;

public class MirrorFilter implements IImageFilter {
    private final boolean horizontal;

    public MirrorFilter(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public Image process(Image image) {
        int[] p = image.colorArray;
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (horizontal && x >= w / 2) {
                    p[y * w + x] = p[y * w + w - 1 - x];
                } else if (!horizontal && y >= h / 2) {
                    p[y * w + x] = p[(h - 1 - y) * w + x];
                }
            }
        }
        return image;
    }
}
