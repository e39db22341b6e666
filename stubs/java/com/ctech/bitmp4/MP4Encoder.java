/*
 * Stand-in for the bitmp4 library (bitmaps to an MP4 video), which no registry here serves: an
 * H.264 MP4 written by the served org.jcodec:jcodec. The delay of the first frame sets the frame
 * rate of the whole video. H.264 takes even sizes only: an odd width or height loses its last
 * column or row.
 */
package com.ctech.bitmp4;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

public class MP4Encoder extends Encoder {
    private SeekableByteChannel channel;
    private SequenceEncoder sequenceEncoder;

    @Override
    protected void onAddFrame(Bitmap bitmap, int delay) throws IOException {
        if (sequenceEncoder == null) {
            channel = NIOUtils.writableChannel(new File(outputFilePath));
            // a time scale of 1000 per second with delay units a frame: delay ms a frame
            sequenceEncoder = new SequenceEncoder(channel, Rational.R(1000, Math.max(1, delay)), Format.MOV, Codec.H264, null);
        }
        int w = width & ~1, h = height & ~1;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Picture picture = Picture.create(w, h, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            // jcodec keeps 8-bit samples as value - 128
            rgb[3 * i] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
        }
        sequenceEncoder.encodeNativeFrame(picture);
    }

    @Override
    protected void onStop() throws IOException {
        sequenceEncoder.finish();
        NIOUtils.closeQuietly(channel);
    }
}
