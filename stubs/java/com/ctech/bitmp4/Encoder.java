/*
 * Stand-in for the bitmp4 library (bitmaps to an MP4 video), which no registry here serves: the
 * encoder base. startEncode starts the encoder's own thread, which takes the added frames in
 * order until notifyLastFrameAdded, then finishes the file and calls the finish listener.
 */
package com.ctech.bitmp4;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class Encoder {
    public interface EncodeFinishListener {
        void onEncodeFinished();
    }

    /** Queued after the last frame. */
    private static final Object END = new Object();

    private final LinkedBlockingQueue<Object[]> frames = new LinkedBlockingQueue<Object[]>();
    private EncodeFinishListener encodeFinishListener;
    protected String outputFilePath;
    protected int width;
    protected int height;
    private int frameDelay = 100;

    public void setEncodeFinishListener(EncodeFinishListener listener) {
        encodeFinishListener = listener;
    }

    public void setOutputFilePath(String path) {
        outputFilePath = path;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Delay in ms of the frames added from now on. */
    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public void addFrame(Bitmap bitmap) {
        frames.add(new Object[] {bitmap, frameDelay});
    }

    public void notifyLastFrameAdded() {
        frames.add(new Object[] {END, 0});
    }

    public void startEncode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Object[] frame = frames.take(); frame[0] != END; frame = frames.take()) {
                        onAddFrame((Bitmap) frame[0], (Integer) frame[1]);
                    }
                    onStop();
                } catch (Exception e) {
                    Log.d("fiveseconds", "encoding failed", e);
                }
                if (encodeFinishListener != null) {
                    encodeFinishListener.onEncodeFinished();
                }
            }
        }, "Encoder").start();
    }

    /** Encodes one frame shown for delay ms; called on the encoder's thread. */
    protected abstract void onAddFrame(Bitmap bitmap, int delay) throws IOException;

    /** Writes out the file after the last frame; called on the encoder's thread. */
    protected abstract void onStop() throws IOException;
}
