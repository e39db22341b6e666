/*
 * Stand-in for the HaoRan ImageFilter library, which no registry here serves: a filter turns an
 * Image's pixels into the filtered ones.
 */
package HaoRan.ImageFilter;

public interface IImageFilter {
    Image process(Image image);
}
