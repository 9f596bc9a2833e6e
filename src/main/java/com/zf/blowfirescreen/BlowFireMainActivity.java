/*
 * Runs a blow-into-the-microphone screen. Once the record-audio permission is settled and a
 * three-second guide animation has played, a background thread reads microphone audio, turns each
 * buffer into a volume number and posts it to a main-thread Handler, which maps that number to a
 * scale for a flame image anchored at its bottom edge. Permission denial or Back leads on to the
 * activity class stored by start2. Handler message codes link the steps: 10001 ends the guide and
 * starts recording, 10002 carries a volume, and 10003 ends the hold that follows a loud blow.
 * onPause stops recording and drops the thread, and onResume builds a new one.
 */
package com.zf.blowfirescreen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * 吹火苗主界面
 */
public class BlowFireMainActivity extends Activity {

    /**
     * Display height in pixels, read once in onCreate and multiplied into every flame scale, so
     * the flame's size depends on the screen.
     */
    private int screenHeight;

    private ImageView fireView;
    private AnimationDrawable fireAnimation;
    private AnimationDrawable guideAnimation;
    private ImageView guideView;
    /**
     * Created while the activity is constructed on the main thread, so every message, including
     * those posted by the recording thread, is handled on the main thread where the views may be
     * changed.
     */
    private BlowHandler handler = new BlowHandler();
    /**
     * Replaced by a new instance after each pause, because a Thread object can be started only
     * once.
     */
    private RecordThread recordThread;

    /**
     * 控制火焰放大缩小基准值
     */
    private float scaleBase = 3000;
    /**
     * 臨界值
     */
    private int blowThreshold = 3500;

    /**
     * Edges of the volume ranges used by the piecewise mapping in handleMessage, and also the
     * amounts added to or subtracted from readings within those ranges.
     */
    private int bound1000 = 1000;
    private int bound2000 = 2000;

    private int bound3000 = 3000;
    private int bound4000 = 4000;

    private int bound5000 = 5000;
    private int bound6000 = 6000;

    /**
     * 吹气超过上限后是否处于保持状态
     */
    private boolean isHolding = false;

    /**
     * The thread is only built here; recording begins when onResume or the guide-end message calls
     * start.
     */
    private void initViews() {
        fireView = findViewById(R.id.id_main_fire);
        guideView = findViewById(R.id.id_main_iv_guide);
        recordThread = new RecordThread();
    }

    /**
     * Both calls go to the view's one ViewPropertyAnimator, so X and Y scale animate together
     * toward the same target over 840 ms. With readings arriving about every 50 ms, each call
     * retargets the animation from the current scale before it finishes.
     */
    private void scaleFire(float scale) {
        fireView.animate().scaleX(scale).setInterpolator(new LinearInterpolator()).setDuration(840);
        fireView.animate().scaleY(scale).setInterpolator(new LinearInterpolator()).setDuration(840);
    }

    /**
     * Kept static so start2 can hand the target to the instance it launches; goNext and
     * onBackPressed read it, so it must be set through start2 before this activity opens.
     */
    private static Class nextActivity;

    public static void start2(Class next, Context context) {
        nextActivity = next;
        Intent intent = new Intent(context, BlowFireMainActivity.class);
        context.startActivity(intent);
    }

    /**
     * The guide animation already starts here, before the permission check; showGuide sets the
     * drawable again and restarts it.
     */
    private void loadDrawables() {
        fireAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.flowfire);
        fireView.setImageDrawable(fireAnimation);

        guideAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.flow_guide);
        guideView.setImageDrawable(guideAnimation);

        guideAnimation.start();
    }

    /**
     * Request code 10005 is matched in onRequestPermissionsResult; when the permission is already
     * held, the guide is shown at once.
     */
    private void checkPermission() {
        if (!PermissionUtils.hasPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO})) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 10005);
        } else {
            showGuide();
        }
    }

    /**
     * The guide lasts a fixed 3000 ms: the delayed 10001 message ends it and starts recording, and
     * onPause cancels that message if the user leaves first.
     */
    private void showGuide() {
        Log.d("BlowFireMainActivity", "showGuide: ");
        guideView.setVisibility(View.VISIBLE);
        guideView.setImageDrawable(guideAnimation);
        guideAnimation.start();
        Message msg = new Message();
        // 引导动画结束
        msg.what = 10001;
        handler.sendMessageDelayed(msg, 3000);
    }

    /**
     * finish removes this screen, so Back from the next activity does not return here.
     */
    private void goNext() {
        startActivity(new Intent(BlowFireMainActivity.this, nextActivity));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10004 is the request code passed to showSettingsDialog; on return the permission is
        // checked again, since the user may or may not have granted it in settings.
        switch (requestCode) {
            // 从设置页返回
            case 10004:
                if (!PermissionUtils.hasPermissions(BlowFireMainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    //拒绝
                    Toast.makeText(this, getResources().getString(R.string.permission_deny_tips), Toast.LENGTH_SHORT).show();
                    goNext();
                } else {
                    showGuide();
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back also moves on to the stored next activity; super then finishes this one.
        startActivity(new Intent(this, nextActivity));
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_main);

        screenHeight = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        initViews();
        loadDrawables();
        //设置火的缩放中心
        fireView.post(new Runnable() {
            @Override
            public void run() {
                // Because this runs inside post, the view has been measured, so these are its
                // laid-out sizes.
                final float ivHeight = fireView.getMeasuredHeight();
                final float ivWidth = fireView.getMeasuredWidth();
                Log.d("BlowFireMainActivity", "run: ivHeight = " + ivHeight);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("BlowFireMainActivity", "run: ");
                        // A pivot at the bottom centre keeps the flame's base fixed while it grows
                        // upward and to both sides.
                        fireView.setPivotY(ivHeight);
                        fireView.setPivotX(ivWidth / 2);

                        // The permission check, and so the guide and recording, starts only after
                        // the pivot is set.
                        checkPermission();
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        fireAnimation.stop();
        // pause only clears the loop flag; the worker stops and releases its recorder on its next
        // loop check, so the reference is dropped and onResume builds a new thread.
        if (recordThread != null) {
            recordThread.pause();
            recordThread = null;
        }
        // Leaving during the guide ends it here, so recording starts at the next onResume and not
        // while the screen is away.
        if (handler.hasMessages(10001)) {
            handler.removeMessages(10001);
            guideAnimation.stop();
            guideView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 请求录音权限
            case 10005:
                if (PermissionUtils.hasPermissions(BlowFireMainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    //同意
                    showGuide();
                } else {
                    //拒绝
                    if (PermissionUtils.shouldShowRationale(BlowFireMainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        // When a rationale should be shown, a settings dialog opens with request
                        // code 10004, which onActivityResult handles; the listener given here
                        // dismisses the dialog and moves on.
                        PermissionUtils.showSettingsDialog(BlowFireMainActivity.this,
                                10004,

                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        goNext();
                                    }
                                });
                    } else {
                        //不允许提示
                        Toast.makeText(this, getResources().getString(R.string.permission_deny_tips), Toast.LENGTH_SHORT).show();
                        goNext();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the guide is playing, recording is left to the 10001 message; otherwise a thread
        // is started here, for example when returning after a pause.
        if (!guideAnimation.isRunning()) {
            if (recordThread == null) {
                recordThread = new RecordThread();
            }
            recordThread.start();
        }

    }

    private class BlowHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 音量数据
                case 10002 : {
                    // Mean of the squared signed bytes from RecordThread, so at most 16384 for a
                    // full read.
                    float vlm = (float) msg.obj;

                    if (!guideAnimation.isRunning()) {
                        fireAnimation.start();
                    }

                    // A reading above 3500 starts a hold that lasts 3000 ms and is ended by
                    // message 10003; loud readings during a hold schedule nothing more.
                    if (vlm > blowThreshold && !isHolding) {
                        isHolding = true;
                        sendEmptyMessageDelayed(10003, 3000);
                    }

                    // The raw reading is kept for the hold case. The mapping folds 1000–3000 down
                    // into 0–1000 and lifts 3000–5000 into 5000–6000: 1500 becomes 500, 2500
                    // becomes 500, 3500 becomes 5500 and exactly 3000 becomes 1000.
                    final float rawVlm = vlm;

                    //对音量进行适度仿射放大
                    if (vlm >= 0 && vlm <= bound1000) {
                        //连续
                        vlm = vlm;
                    } else if (vlm > bound1000 && vlm <= bound2000) {
                        //缩小
                        vlm = vlm - bound1000;
                    } else if (vlm > bound2000 && vlm <= bound3000) {
                        //缩小
                        vlm = vlm - bound2000;
                    } else if (vlm > bound3000 && vlm <= bound4000) {
                        //提升
                        vlm = vlm + bound2000;
                    } else if (vlm > bound4000 && vlm <= bound5000) {
                        // 4000–5000 gains 1000, so 4500 becomes 5500, the same result that 3500
                        // gets from the range above.
                        vlm = vlm + bound1000;
                    } else if (vlm > bound5000 && vlm <= bound6000) {
                        // 5000–6000 is unchanged; the final else turns readings above 6000,
                        // negative or NaN readings into 6000, since those fail every range test.
                        vlm = vlm;
                    } else {
                        //默认大火
                        vlm = bound6000;
                    }

                    // During a hold the mapping is discarded: raw 3600 gives 5600, and this value
                    // has no 6000 cap.
                    if (isHolding) {
                        vlm = rawVlm + bound2000;
                    }

                    // screenHeight is an int but scaleBase is a float, so the factor is
                    // fractional: on a 1920-pixel screen it is 0.64, turning a mapped 500 into
                    // scale 320 and 6000 into 3840.
                    float scale = vlm * (screenHeight / scaleBase);

                    scaleFire(scale);

                    break;
                }

                // 引导动画结束
                case 10001 : {
                    Log.d("BlowFireMainActivity", "handleMessage: end guide anmi");
                    guideAnimation.stop();
                    guideView.setVisibility(View.INVISIBLE);

                    if (recordThread == null) {
                        recordThread = new RecordThread();
                    }
                    // If onResume already started this thread, start's isRun check makes this call
                    // do nothing.
                    recordThread.start();

                    fireAnimation.start();
                    break;
                }

                // 保持状态结束
                case 10003 : {
                    // Only clears the flag; the next reading above 3500 can start a new hold.
                    isHolding = false;
                    break;
                }
            }
        }
    }


    private class RecordThread extends  Thread {
        private final String threadName = "RecordThread";

        /**
         * 8000 Hz mono 16-bit matches the format given to getMinBufferSize, so bufferSize is the
         * smallest size in bytes that AudioRecord accepts for it.
         */
        private int sampleRate = 8000;

        private int bufferSize;
        private AudioRecord recorder;
        /**
         * Volatile because pause writes it on the main thread while the loop in run reads it on
         * this thread.
         */
        private volatile boolean isRun = false;

        public RecordThread() {
            super();
            //录音组件
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        }



        /**
         * Returns at once; the loop exits after its current read and sleep, and only then are the
         * recorder stopped and released.
         */
        public void pause() {
            isRun = false;
            Log.d(threadName, "pause: isRun = " + isRun);
        }



        @Override
        public void run() {
            super.run();
            try {
                isRun = true;
                Log.d(threadName, "run: isRun = " + isRun);
                recorder.startRecording();
                byte[] buffer = new byte[bufferSize];

                while (isRun) {

                    // read returns the number of bytes read or a negative error code; an error
                    // code makes the computed volume zero or below.
                    int bufferReadResult = recorder.read(buffer, 0, bufferSize);
                    // Each signed byte from -128 to 127 squares to at most 16384, and the whole
                    // buffer is summed whatever this read returned, so the int sum stays in range
                    // for buffers under 131072 bytes.
                    int squareSum = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < buffer.length; i++) {
                        squareSum += buffer[i] * buffer[i];
                    }
                    // 平方和除以读取长度，得到音量大小。
                    Message message = new Message();
                    // For example, 1600 bytes each of value 40 or -40 give a sum of 2,560,000 and
                    // a volume of 1600.
                    message.obj = (float) squareSum / bufferReadResult;
                    message.what = 10002;
                    BlowFireMainActivity.this.handler.sendMessage(message);

                    try {
                        // Paces readings to about one per 50 ms plus read time, which also sets
                        // how often scaleFire is retargeted.
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                //记得停止
                recorder.stop();
                recorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void start() {
            // Guards against a second Thread.start on this object, which would throw
            // IllegalThreadStateException; once the flag is set, repeated calls from the main
            // thread are ignored.
            if (!isRun) {
                Log.d(threadName, "start: isRun = " + isRun);
                super.start();
                this.isRun = true;
            }
        }
    }
}
