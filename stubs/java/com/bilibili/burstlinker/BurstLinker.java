/*
 * Stand-in for the BurstLinker GIF encoder library, which no registry here serves: an animated GIF
 * encoder that writes each connected bitmap as one frame with its delay, looping forever. The
 * encoding itself is done by the served com.squareup:gifencoder.
 */
package com.bilibili.burstlinker;

import android.graphics.Bitmap;

import com.squareup.gifencoder.DisposalMethod;
import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class BurstLinker {
    private OutputStream out;
    private GifEncoder encoder;
    private int width;
    private int height;

    /** Opens the GIF file at path with a canvas of width x height that loops forever. */
    public void init(int width, int height, String path) throws GifEncodeException {
        this.width = width;
        this.height = height;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            encoder = new GifEncoder(out, width, height, 0);
        } catch (IOException e) {
            throw new GifEncodeException("cannot start " + path, e);
        }
    }

    /**
     * Adds the bitmap as the next frame, drawn at (left, top) on the canvas (what lies outside the
     * canvas is cut off, what it leaves uncovered is black), shown for delayMs. Every quantizer
     * value gets gifencoder's median cut (its k-means takes seconds a frame); dither 0 takes the
     * nearest colour, any other value Floyd-Steinberg.
     */
    public void connect(Bitmap bitmap, int quantizer, int dither, int left, int top, int delayMs) throws GifEncodeException {
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int[] pixels = new int[bw * bh];
        bitmap.getPixels(pixels, 0, bw, 0, 0, bw, bh);
        int[] canvas = pixels;
        if (bw != width || bh != height || left != 0 || top != 0) {
            canvas = new int[width * height];
            for (int y = Math.max(0, top); y < Math.min(height, top + bh); y++) {
                for (int x = Math.max(0, left); x < Math.min(width, left + bw); x++) {
                    canvas[y * width + x] = pixels[(y - top) * bw + x - left];
                }
            }
        }
        ImageOptions options = new ImageOptions()
                .setColorQuantizer(MedianCutQuantizer.INSTANCE)
                .setDitherer(dither == 0 ? NearestColorDitherer.INSTANCE : FloydSteinbergDitherer.INSTANCE)
                .setDisposalMethod(DisposalMethod.DO_NOT_DISPOSE)
                .setDelay(delayMs, TimeUnit.MILLISECONDS);
        try {
            encoder.addImage(canvas, width, options);
        } catch (IOException e) {
            throw new GifEncodeException("cannot write frame", e);
        }
    }

    /** Ends the GIF and closes its file; nothing to do when init was never called. */
    public void release() throws GifEncodeException {
        if (encoder == null)
            return;
        try {
            encoder.finishEncoding();
            out.close();
        } catch (IOException e) {
            throw new GifEncodeException("cannot finish the gif", e);
        }
    }
}
