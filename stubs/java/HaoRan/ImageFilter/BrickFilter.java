/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: the image as a brick
 * wall, each brick (a twelfth of the width, every other row shifted by half a brick) filled with
 * its average colour, grey mortar between them.
 */
package HaoRan.ImageFilter;

public class BrickFilter implements IImageFilter {
    public Image process(Image image) {
        int[] p = image.colorArray;
        int w = image.getWidth(), h = image.getHeight();
        int bw = Math.max(4, w / 12), bh = Math.max(2, bw / 2), cols = w / bw + 2;
        int[] brick = new int[p.length];
        long[][] sum = new long[(h / bh + 1) * cols][4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int row = y / bh, id = row * cols + (x + row % 2 * bw / 2) / bw, c = p[y * w + x];
                brick[y * w + x] = id;
                sum[id][0] += Image.red(c);
                sum[id][1] += Image.green(c);
                sum[id][2] += Image.blue(c);
                sum[id][3]++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, row = y / bh;
                long[] s = sum[brick[i]];
                p[i] = y % bh == 0 || (x + row % 2 * bw / 2) % bw == 0
                        ? (p[i] & 0xff000000) | 0xc0c0c0
                        : Image.rgb(p[i], s[0] / s[3], s[1] / s[3], s[2] / s[3]);
            }
        }
        return image;
    }
}
