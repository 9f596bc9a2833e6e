/*
 * Robolectric tests of the blow-to-fire screen. The screen asks for the microphone through the
 * permission library's PermissionActivity, runs a three-second guide, and then has a recording
 * thread turn microphone loudness into the fire's scale. Each test records EventBus strings, gives
 * MediaPlayer a fake one-second clip so the wind sound can play, and installs a Microphone whose
 * queued amplitudes feed the recording thread. Message 10001 is the guide's pending end, and
 * message 10002 carries a volume to the screen's handler.
 */
package com.module.blowfirescreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.yanzhenjie.permission.PermissionActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BlowFireMainActivityTest {

    private static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};

    private Microphone microphone;
    private final List<String> events = new ArrayList<>();
    private ActivityController<BlowFireMainActivity> controller;

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        // Gives every data source a 1000 ms duration and no preparation delay, so the wind player
        // can prepare and report that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Made for each test because its constructor installs it as the AudioRecord source,
        // replacing the previous test's instance.
        microphone = new Microphone();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Pausing stops the recording thread, as the pause test shows, before the wake-up below
        // lets a blocked reader leave.
        if (controller != null) {
            controller.pause();
        }
        // Lets a reader still waiting for a reading see that recording has stopped.
        microphone.amplitudes.offer((byte) 0);
    }

    private BlowFireMainActivity open(boolean granted) {
        if (granted) {
            // Granting before setup means the screen finds the permission already held and never
            // starts PermissionActivity.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(BlowFireMainActivity.class).setup();
        return controller.get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static float level(BlowFireMainActivity activity) {
        // Reads the level back from the fire's scale, which is level × screenHeight / 3000; with a
        // screen 1200 pixels high and level 600, scaleX is 240, and 240 / 0.4 = 600.
        return activity.fireView.getScaleX() / (activity.screenHeight / 3000F);
    }

    private static float levelFor(BlowFireMainActivity activity, float volume) {
        Message message = new Message();
        // Sends a volume through the handler's 10002 case, as the recording path does, but without
        // the microphone.
        message.what = 10002;
        message.obj = volume;
        activity.handler.sendMessage(message);
        // 900 ms lets the fire's scale animation reach its end before the scale is read, the same
        // wait Microphone.hear uses.
        idleFor(900);
        return level(activity);
    }

    @Test
    public void opensFullScreenWithGuideAndPostsResume() {
        BlowFireMainActivity activity = open(true);

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(activity.findViewById(R.id.id_main_fire), activity.fireView);
        assertSame(activity.findViewById(R.id.id_main_iv_guide), activity.guideView);
        assertTrue(activity.guideAnimation.isRunning());
        assertTrue(events.contains("EVENT_BLOWFIRE_ONRESUME"));
    }

    @Test
    public void grantedPermissionShowsGuideAtOnce() {
        BlowFireMainActivity activity = open(true);

        // No started activity means PermissionActivity was not needed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A pending 10001 is the guide's end still waiting, which shows the guide has begun.
        assertTrue(activity.handler.hasMessages(10001));
        assertEquals(View.VISIBLE, activity.guideView.getVisibility());
    }

    @Test
    public void missingPermissionIsAskedThroughPermissionActivityThenGranted() {
        BlowFireMainActivity activity = open(false);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        // The permission library passes the permissions it asks for under KEY_INPUT_PERMISSIONS.
        assertArrayEquals(RECORD_AUDIO, intent.getStringArrayExtra("KEY_INPUT_PERMISSIONS"));
        assertFalse(activity.handler.hasMessages(10001));

        // Built by hand from the captured intent, because Robolectric records started activities
        // but does not launch them.
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertArrayEquals(RECORD_AUDIO, shadowOf(permissionActivity).getLastRequestedPermission().requestedPermissions);
        // The grant must come first because the PermissionActivity used here checks the permission
        // again itself instead of reading grantResults.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        permissionActivity.onRequestPermissionsResult(1, RECORD_AUDIO, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(activity.handler.hasMessages(10001));
        // The static request is cleared once answered, so it cannot run a second time.
        assertNull(PermissionActivity.b);
        assertTrue(permissionActivity.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedPermissionClosesScreen() {
        BlowFireMainActivity activity = open(false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();

        // Nothing was granted, so the check fails and the denied action finishes the screen.
        permissionActivity.onRequestPermissionsResult(1, RECORD_AUDIO, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
        assertFalse(activity.handler.hasMessages(10001));
        assertTrue(permissionActivity.isFinishing());
    }

    @Test
    public void guideEndsAfterThreeSecondsAndRecordingStarts() throws InterruptedException {
        BlowFireMainActivity activity = open(true);

        // The guide lasts three seconds; this runs its pending 10001 message.
        idleFor(3000);

        assertEquals(View.INVISIBLE, activity.guideView.getVisibility());
        assertFalse(activity.guideAnimation.isRunning());
        assertTrue(activity.fireAnimation.isRunning());
        assertTrue(activity.recordThread.isRunning);
        // 40² = 1600 gives level 600, so the scale is 600 × height / 3000, which is above 1 on any
        // screen taller than 5 pixels.
        microphone.hear(40);
        assertTrue(activity.fireView.getScaleX() > 1);
    }

    @Test
    public void fireFollowsLoudness() throws InterruptedException {
        BlowFireMainActivity activity = open(true);
        idleFor(3000);

        microphone.hear(40);
        // Amplitude 40 gives volume 1600, which becomes level 600; amplitude 20 gives volume 400,
        // which stays level 400.
        assertEquals(600, level(activity), 1);
        microphone.hear(20);
        assertEquals(400, level(activity), 1);
        // With the pivot at the bottom centre, the fire grows upward from its base.
        assertEquals(activity.fireView.getHeight(), activity.fireView.getPivotY(), 0);
        assertEquals(activity.fireView.getWidth() / 2F, activity.fireView.getPivotX(), 0);
    }

    @Test
    public void loudBlowPlaysWindOnce() throws InterruptedException {
        BlowFireMainActivity activity = open(true);
        idleFor(3000);

        microphone.hear(70);
        // 70² = 4900 is above the loudness that starts the wind, which the band test places
        // between 3500 and 4500, so the level is the volume plus 2000.
        assertEquals(4900 + 2000, level(activity), 1);
        assertTrue(activity.windPlayer.isPlaying());
        assertFalse(activity.windPlayer.isLooping());
    }

    /** No permission answer comes, so no recording mixes microphone volumes in. */
    @Test
    public void volumeMapsToLevelByBandsAndWind() {
        BlowFireMainActivity activity = open(false);

        // Volume 1500 gives level 500, 3500 gives 5500, and 0 gives 0, none of them starting the
        // wind; 4500 gives 6500 and starts it.
        assertEquals(500, levelFor(activity, 1500F), 1);
        assertEquals(5500, levelFor(activity, 3500F), 1);
        assertEquals(0, levelFor(activity, 0F), 1);
        assertFalse(activity.windPlayer.isPlaying());
        assertEquals(4500 + 2000, levelFor(activity, 4500F), 1);
        assertTrue(activity.windPlayer.isPlaying());
    }

    @Test
    public void backDropsGuideEndPostsEventAndCloses() {
        BlowFireMainActivity activity = open(true);

        activity.onBackPressed();
        // Back removes the guide's pending end, so after three seconds the recording thread has
        // still not started running.
        assertFalse(activity.handler.hasMessages(10001));
        idleFor(3000);

        assertTrue(events.contains("EVENT_BLOWFIRE_ONBACK"));
        assertTrue(activity.isFinishing());
        assertFalse(activity.recordThread.isRunning);
    }

    @Test
    public void pauseStopsRecordingAndResumeStartsItAgain() throws InterruptedException {
        BlowFireMainActivity activity = open(true);
        idleFor(3000);
        microphone.hear(40);
        // Kept so the test can check that it died after the pause; since it is dead, the live
        // thread after resume must be a new one.
        BlowFireMainActivity.RecordThread first = activity.recordThread;

        controller.pause();
        assertNull(activity.recordThread);
        assertFalse(activity.fireAnimation.isRunning());
        // Checks that no reader, old or new, keeps taking amplitudes after the pause.
        assertFalse(microphone.isRecording());
        assertFalse(first.isAlive());

        controller.resume();
        microphone.hear(20);
        assertTrue(activity.recordThread.isAlive());
        assertTrue(activity.recordThread.isRunning);
        assertEquals(400, level(activity), 1);
    }

    @Test
    public void leavingDuringGuideRecordsAfterComingBack() throws InterruptedException {
        BlowFireMainActivity activity = open(true);
        idleFor(1000);

        // Pausing at one second, before the guide ends at three, must not start recording in the
        // background; recording begins only once the screen resumes.
        controller.pause();
        idleFor(3000);
        assertFalse(microphone.isRecording());

        controller.resume();
        microphone.hear(40);
        assertEquals(600, level(activity), 1);
    }
}
