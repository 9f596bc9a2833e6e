/*
 * Builds the loading overlay's animation from two drawable frames of 150 ms each, so once started
 * it cycles every 300 ms until it is stopped.
 */
package com.lornelio.common.loading;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

/**
 * The loading overlay's frame animation, repeating its frames.
 */
public class LoadingAnimationDrawable extends AnimationDrawable {

    public LoadingAnimationDrawable(Context context) {
        addFrame(context.getResources().getDrawable(R.drawable.loading_1), 150);
        addFrame(context.getResources().getDrawable(R.drawable.loading_2), 150);
        setOneShot(false);
    }
}
