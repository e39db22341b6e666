package com.hzy.libnsgif;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the frames of a GIF file, in any order, with Glide's gif decoder. The whole file is read
 * into memory by load, so the file may be rewritten afterwards.
 */
public class GifDecoder {

    private StandardGifDecoder decoder;
    private Bitmap bitmap;
    private int curDelay;

    public boolean load(String path) {
        decoder = null;
        bitmap = null;
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            Log.d("fiveseconds", "cannot read gif " + path, e);
            return false;
        }
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            Log.d("fiveseconds", "not a gif " + path);
            return false;
        }
        decoder = new StandardGifDecoder(new Provider(), header, ByteBuffer.wrap(data));
        return true;
    }

    public int getFrameCount() {
        return decoder == null ? 0 : decoder.getFrameCount();
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    /**
     * Decodes frame index and returns its delay in ms. Frames are composed on the ones before them,
     * so going back starts again from frame 0.
     */
    public int decodeFrame(int index) {
        if (index < decoder.getCurrentFrameIndex()) {
            decoder.resetFrameIndex();
        }
        for (int i = decoder.getCurrentFrameIndex() + 1; i <= index; i++) {
            decoder.advance();
            bitmap = decoder.getNextFrame();
        }
        curDelay = decoder.getDelay(index);
        return curDelay;
    }

    public int decodeFirstFrame() {
        return decodeFrame(0);
    }

    /** The last decoded frame. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The delay in ms of the last decoded frame. */
    public int getCurDelay() {
        return curDelay;
    }

    // every frame gets a bitmap of its own, so callers may keep it
    private static class Provider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap) {
        }

        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        public void release(byte[] bytes) {
        }

        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        public void release(int[] array) {
        }
    }
}
