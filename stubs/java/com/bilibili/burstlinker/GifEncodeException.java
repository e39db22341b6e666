/*
 * Stand-in for the BurstLinker GIF encoder library, which no registry here serves: the checked
 * exception its encoder throws when a GIF cannot be written.
 */
package com.bilibili.burstlinker;

public class GifEncodeException extends Exception {
    public GifEncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
