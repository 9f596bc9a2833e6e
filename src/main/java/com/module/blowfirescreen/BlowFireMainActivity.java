/*
 * Shows a flame image whose size follows the loudness picked up by the microphone, and plays a
 * wind sound when the input is loud. A guide animation plays first; message 10001 ends it and
 * starts a RecordThread. That thread reads PCM bytes about every 50 ms, computes the mean square
 * of each buffer and sends it as message 10002 to FireHandler on the main thread, which maps it to
 * a scale level and animates the flame. onPause stops and drops the recorder, and onResume builds
 * a new one unless the guide is still running. Resume and back presses are announced on EventBus
 * as plain strings.
 */
package com.module.blowfirescreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.yanzhenjie.permission.PermissionActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class BlowFireMainActivity extends Activity {

    private static final String TAG = "BlowFireMainActivity";

    /**
     * Screen size is read once in initView; only screenHeight feeds the flame scale.
     */
    public int screenHeight;
    public int screenWidth;
    public ImageView fireView;
    public ImageView guideView;
    public AnimationDrawable fireAnimation;
    public AnimationDrawable guideAnimation;
    public MediaPlayer windPlayer;
    public RecordThread recordThread;
    public FireHandler handler = new FireHandler();
    public float density;
    /**
     * Divides screenHeight in the scale formula, so scale = screenHeight / 3000 * level.
     */
    public float scaleFactor = 3000F;
    /**
     * Compared against the mean-square volume in message 10002; above it the wind sound starts.
     */
    public int windThreshold = 3500;

    /**
     * Upper bounds of the six volume bands used by the level mapping in FireHandler.
     */
    public int level1Limit = 1000;
    public int level2Limit = 2000;
    public int level3Limit = 3000;
    public int level4Limit = 4000;
    public int level5Limit = 5000;
    public int level6Limit = 6000;

    /**
     * Shows the guide and schedules message 10001 for 3000 ms later, which hides the guide and
     * starts recording and the flame.
     */
    public static void showGuide(BlowFireMainActivity activity) {
        Log.d(TAG, "showGuide: ");
        activity.guideView.setVisibility(View.VISIBLE);
        activity.guideView.setImageDrawable(activity.guideAnimation);
        activity.guideAnimation.start();
        Message message = new Message();
        message.what = 10001;
        activity.handler.sendMessageDelayed(message, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_blowfire);
        initView();
        initAnimation();

        // post runs after layout, so the measured size is real rather than 0; the pivot goes to
        // the bottom centre so the flame grows upward from its base.
        fireView.post(new Runnable() {
            @Override
            public void run() {
                final float ivHeight = fireView.getMeasuredHeight();
                final float ivWidth = fireView.getMeasuredWidth();
                Log.d(TAG, "run: ivHeight = " + ivHeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: ");
                        fireView.setPivotY(ivHeight);
                        fireView.setPivotX(ivWidth / 2);
                        // 申请录音权限，有未授予的权限时交给 PermissionActivity 处理
                        BlowFireMainActivity activity = BlowFireMainActivity.this;
                        b.g.b.a_2 request = new b.g.b.a_2(new b.g.b.i.a_2(activity));
                        request.b = new String[]{"android.permission.RECORD_AUDIO"};
                        // The granted and denied actions are attached before the request is
                        // dispatched by either branch below.
                        request.d = new AudioPermissionGrantedAction(activity);
                        request.c = new AudioPermissionDeniedAction(activity);
                        // Below API 23 permissions are granted at install time, so no runtime
                        // check is made.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            request.b();
                        } else {
                            // Collects only the permissions that are not yet granted; if none are
                            // missing, the request completes directly without opening
                            // PermissionActivity.
                            ArrayList<String> deniedList = new ArrayList<>(1);
                            for (String permission : request.b) {
                                if (ContextCompat.checkSelfPermission(request.a.a, permission) != PackageManager.PERMISSION_GRANTED) {
                                    deniedList.add(permission);
                                }
                            }
                            request.e = deniedList.toArray(new String[deniedList.size()]);
                            if (request.e.length > 0) {
                                // The request object is handed over through a static field, while
                                // the intent carries only the permission names.
                                PermissionActivity.b = request;
                                Intent intent = new Intent(request.a.a, PermissionActivity.class);
                                intent.putExtra("KEY_INPUT_PERMISSIONS", request.e);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                request.a.a.startActivity(intent);
                            } else {
                                request.b();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Drops a pending guide end so leaving does not start recording and the flame afterwards.
        handler.removeMessages(10001);
        handler.sendEmptyMessage(10003);
        super.onBackPressed();
    }

    private void initView() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        screenWidth = wm.getDefaultDisplay().getWidth();
        fireView = findViewById(R.id.id_main_fire);
        guideView = findViewById(R.id.id_main_iv_guide);
        // Created but not started; it is started by onResume or by message 10001.
        recordThread = new RecordThread();
        density = getResources().getDisplayMetrics().density;
        Log.d(TAG, "init: dpi = " + density);
    }

    private void initAnimation() {
        fireAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.flowfire);
        fireView.setImageDrawable(fireAnimation);
        guideAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.flow_guide);
        guideView.setImageDrawable(guideAnimation);
        // Starting the guide here makes onResume's isRunning check skip recording while the guide
        // plays.
        guideAnimation.start();
        AssetFileDescriptor fd = null;
        // Any failure is only printed, leaving windPlayer null or unprepared; later uses check for
        // null.
        try {
            fd = getAssets().openFd("firewind.mp3");
            windPlayer = new MediaPlayer();
            windPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            windPlayer.setLooping(false);
            windPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fireAnimation != null) {
            fireAnimation.stop();
        }
        if (recordThread != null) {
            // Clearing the flag ends the read loop in run after its current read and sleep.
            recordThread.isRunning = false;
            Log.d("RecordThread", "pause: isRun = " + recordThread.isRunning);
            if (recordThread.audioRecord != null) {
                // Stop and release run only in this state.
                if (recordThread.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    recordThread.audioRecord.stop();
                    recordThread.audioRecord.release();
                }
            }
            // Dropped because a Thread cannot be started twice; onResume creates a fresh one.
            recordThread = null;

        }
        // Leaving during the guide ends it here, so onResume starts recording.
        if (handler.hasMessages(10001)) {
            handler.removeMessages(10001);
            guideAnimation.stop();
            guideView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sending through the handler delivers the resume event after onResume has returned.
        handler.sendEmptyMessage(10000);
        // While the guide runs, recording waits for message 10001.
        if (!guideAnimation.isRunning()) {
            if (recordThread == null) {
                recordThread = new RecordThread();
            }
            recordThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (windPlayer != null) {
            windPlayer.release();
            windPlayer = null;
        }
    }

    /**
     * Created on the main thread, so every message, including samples sent from RecordThread, is
     * handled there; codes are 10000 resume, 10001 guide end, 10002 volume, 10003 back.
     */
    public class FireHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    EventBus.getDefault().post("EVENT_BLOWFIRE_ONRESUME");
                    break;
                case 10001:
                    Log.d(TAG, "handleMessage: end guide anmi");
                    if (guideAnimation != null) {
                        guideAnimation.stop();
                    }
                    guideView.setVisibility(View.INVISIBLE);
                    if (recordThread == null) {
                        recordThread = new RecordThread();
                    }
                    // RecordThread.start ignores the call if this thread has already started.
                    recordThread.start();

                    fireAnimation.start();
                    break;
                case 10002:
                    // The value is the Float mean square computed in RecordThread.run.
                    float voice = (float) msg.obj;
                    Log.d(TAG, "handleMessage: voice = " + voice);
                    Log.d(TAG, "handleMessage: screenWidth = " + screenWidth);
                    Log.d(TAG, "handleMessage: screenHeight = " + screenHeight);
                    if (guideAnimation != null && !guideAnimation.isRunning()) {
                        fireAnimation.start();
                    }
                    // Starts the sound only if it is not already playing; with looping off it
                    // plays once through per trigger.
                    if (voice > windThreshold) {
                        if (windPlayer != null && !windPlayer.isPlaying()) {
                            windPlayer.start();
                        }
                    }
                    float singleLevel;
                    // Maps volume to a size level. For example, 1500 gives 500, 3500 gives 5500,
                    // and 5500 stays 5500. Values below 0, above 6000, or NaN fall through to 6000.
                    if (voice >= 0 && voice <= level1Limit) {
                        singleLevel = voice;
                    } else if (voice > level1Limit && voice <= level2Limit) {
                        singleLevel = voice - level1Limit;
                    } else if (voice > level2Limit && voice <= level3Limit) {
                        singleLevel = voice - level2Limit;
                    } else if (voice > level3Limit && voice <= level4Limit) {
                        singleLevel = voice + level2Limit;
                    } else if (voice > level4Limit && voice <= level5Limit) {
                        singleLevel = voice + level1Limit;
                    } else if (voice > level5Limit && voice <= level6Limit) {
                        singleLevel = voice;
                    } else {
                        singleLevel = level6Limit;
                    }
                    // While wind plays, banding is replaced by voice + 2000; for example 3600
                    // becomes 5600.
                    if (windPlayer != null && windPlayer.isPlaying()) {
                        singleLevel = voice + level2Limit;
                    }

                    // For example, screenHeight 1920 and singleLevel 500 give 1920 / 3000 * 500 =
                    // 320.
                    float scale = screenHeight / scaleFactor * singleLevel;
                    // Both calls share the view's animator, so X and Y scale together over 840 ms
                    // at a constant rate.
                    fireView.animate().scaleX(scale).setInterpolator(new LinearInterpolator()).setDuration(840);
                    fireView.animate().scaleY(scale).setInterpolator(new LinearInterpolator()).setDuration(840);
                    break;
                case 10003:
                    EventBus.getDefault().post("EVENT_BLOWFIRE_ONBACK");
                    break;

            }
        }
    }

    public class RecordThread extends Thread {
        /**
         * Recording is mono 16-bit PCM at this rate.
         */
        public int sampleRate = 44100;
        /**
         * The minimum size from getMinBufferSize, used both for the recorder and for each read
         * buffer.
         */
        public int bufferSize;
        public volatile boolean isRunning = false;
        public AudioRecord audioRecord;

        public RecordThread() {
            initRecorder();
        }

        public final void initRecorder() {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        }

        @Override
        public void start() {
            // The guard stops a second super.start on the same thread, which the platform rejects.
            if (!isRunning) {
                Log.d("RecordThread", "start: isRun = " + isRunning);
                super.start();
                isRunning = true;
            }
        }

        @Override
        public void run() {
            super.run();

            try {
                isRunning = true;
                Log.d("RecordThread", "run: isRun = " + isRunning);
                if (audioRecord != null) {
                    // A recorder that failed to initialise, for example while the microphone was
                    // busy, is rebuilt once before recording.
                    if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        audioRecord.release();
                        initRecorder();
                    }

                }
                // On a recorder that is still uninitialised this throws IllegalStateException, and
                // the outer catch ends the thread.
                audioRecord.startRecording();
                byte[] buffer = new byte[bufferSize];
                while (isRunning) {
                    // Fills at most bufferSize bytes; the result is the byte count, or a negative
                    // error code.
                    int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                    // 累加采样平方和，按读取长度求平均作为音量
                    int squareSum = 0;
                    // Sums the whole buffer, including bytes left over from earlier reads when the
                    // read returned fewer than bufferSize.
                    int len = buffer.length;
                    for (int i = 0; i < len; i++) {
                        squareSum += buffer[i] * buffer[i];
                    }
                    Message message = new Message();
                    // If read returns 0, this is NaN when squareSum is 0 and Infinity otherwise; both
                    // map to level 6000.
                    message.obj = (float) squareSum / bufferReadResult;
                    message.what = 10002;
                    // Hands the sample to the main thread, since the flame view may only be
                    // touched there.
                    handler.sendMessage(message);
                    try {
                        // The pause throttles updates to at most about 20 per second, plus read
                        // time.
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
