/*
 * The frame animation of the Giphy search screen's promo images; all of it is AnimationDrawable's
 * (frames, setOneShot, start).
 */
package com.dralatra.android.fiveseconds;

import android.graphics.drawable.AnimationDrawable;

public class MyAnimationDrawable extends AnimationDrawable {
}
