/*
 * Callbacks a GIF view receives: a load result with its first frame, then render notifications.
 */
package com.hzy.libnsgif;

import android.graphics.Bitmap;

public interface IGifView {

    void onLoadFinish(boolean isSuccess,Bitmap firstFrame);

    void onRender();
}
