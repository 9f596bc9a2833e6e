/*
 * Shows a full-screen, translucent loading window that dims what lies behind it and plays a frame
 * animation centred on screen. It closes itself in one of two ways: a 5-second timeout that also
 * sets the static timedOut flag and posts LOADING_TIMEOUT, or a STOP_LOADING string arriving over
 * the default EventBus. It also posts plain strings on resume and destroy, so other code can
 * follow its lifecycle on the same bus.
 */
package com.lornelio.common.loading;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadingActivity extends Activity {

    /**
     * Set to true only by the timeout and never reset here, so once set it stays true for later
     * instances in the same process.
     */
    public static boolean timedOut;
    public Handler handler = new Handler();
    /**
     * Posted through handler 5000 ms after onCreate, so it runs on the main thread; the
     * isFinishing check stops it from posting LOADING_TIMEOUT after STOP_LOADING has already
     * closed the activity.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                Log.i("ads", "timeout0");
                timedOut = true;
                EventBus.getDefault().post("LOADING_TIMEOUT");
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Paired with the unregister in onDestroy; without it onMessageEvent never receives
        // STOP_LOADING.
        EventBus.getDefault().register(this);

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        window.setAttributes(params);

        // 设置FLAG_DIM_BEHIND，使窗口背后按dimAmount变暗
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout lrLayout = new RelativeLayout(this);
        lrLayout.setLayoutParams(rParam);

        ImageView imageView = new ImageView(this);
        float density = getResources().getDisplayMetrics().density;
        // Turns the 117 x 109 dp image size into pixels, and adding 0.5 rounds to the nearest
        // pixel; at density 2.0, 117 * 2 + 0.5 = 234.5 becomes 234.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int) (117 * density + 0.5f), (int) (109 * density + 0.5f));
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        lrLayout.addView(imageView, imageParams);
        setContentView(lrLayout);
        LoadingAnimationDrawable frameAnimation = new LoadingAnimationDrawable(LoadingActivity.this);
        imageView.setBackground(frameAnimation);
        frameAnimation.start();
        handler.postDelayed(timeoutRunnable, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending timeout so it cannot fire after destruction and post LOADING_TIMEOUT
        // late.
        handler.removeCallbacks(timeoutRunnable);
        EventBus.getDefault().post("LOADING_ACTIVITY_DESTROYED");
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // Subscribing to String means every String posted on the default bus arrives here,
        // including this activity's own posts; anything other than STOP_LOADING is ignored.
        if ("STOP_LOADING".equals(event)) {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post("LOADING_ACTIVITY_ONRESUME");
    }
}
