/*
 * Robolectric tests of the zf blow-to-fire screen, opened through start2; when it is done it
 * starts the screen named by NEXT and finishes. Here the screen asks Android for the microphone
 * itself with request code 10005. A refusal with a rationale shows PermissionUtils' settings
 * dialog, whose return arrives as request 10004; a refusal without one, or a return still refused,
 * shows a permission_deny_tips toast and moves on. The shared Microphone feeds amplitudes to the
 * recording thread.
 */
package com.zf.blowfirescreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.module.blowfirescreen.Microphone;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlowFireMainActivityTest {

    private static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
    /** Where the screen goes on to. */
    private static final Class<?> NEXT = com.module.blowfirescreen.BlowFireMainActivity.class;

    private Microphone microphone;
    private ActivityController<BlowFireMainActivity> controller;
    private BlowFireMainActivity activity;

    @Before
    public void setUp() {
        // Installs itself as the AudioRecord source for this test.
        microphone = new Microphone();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause();
        }
        // Wakes a recording thread that may still be blocked in a read, so it can notice the pause
        // and end.
        microphone.amplitudes.offer((byte) 0);
    }

    /** Opens the screen as a caller does, through start2. */
    private void open(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start2 starts this screen from the caller with the next screen's class, and the captured
        // intent is what the screen is then built from.
        BlowFireMainActivity.start2(NEXT, caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(BlowFireMainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(BlowFireMainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ImageView guideView() {
        return activity.findViewById(R.id.id_main_iv_guide);
    }

    private ImageView fireView() {
        return activity.findViewById(R.id.id_main_fire);
    }

    private float level() {
        // Same 3000 divisor as the module test, with the height taken from the default display;
        // level 600 on a 1200-pixel display reads as scaleX 240.
        return fireView().getScaleX() / (activity.getWindowManager().getDefaultDisplay().getHeight() / 3000F);
    }

    /** The guide shows, ends three seconds later, and recording starts. */
    private void assertGuideRuns() throws InterruptedException {
        assertEquals(View.VISIBLE, guideView().getVisibility());
        idleFor(3000);
        assertEquals(View.INVISIBLE, guideView().getVisibility());
        assertTrue(((AnimationDrawable) fireView().getDrawable()).isRunning());
        // Once recording runs, 40² = 1600 maps to level 600.
        microphone.hear(40);
        assertEquals(600, level(), 1);
    }

    private void assertWentNext() {
        assertEquals(NEXT.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void refuse(boolean rationale) {
        // Drops Android's own permission dialog, which the request started.
        shadowOf(activity).clearNextStartedActivities();
        // Chooses the refusal path: true leads to the settings dialog, and false goes straight to
        // the toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, rationale);
        // 10005 is the code the screen's own request used, as the grant test checks.
        activity.onRequestPermissionsResult(10005, RECORD_AUDIO, new int[]{PackageManager.PERMISSION_DENIED});
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the click posted to the main looper, such as starting settings or the next
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start2OpensScreenWithGuidePlaying() {
        open(true);

        assertTrue(((AnimationDrawable) guideView().getDrawable()).isRunning());
        assertTrue(fireView().getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void grantedPermissionShowsGuideThenRecordsAndFireFollowsLoudness() throws InterruptedException {
        open(true);

        // Nothing is requested when the permission is already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertGuideRuns();
        microphone.hear(20);
        assertEquals(400, level(), 1);
    }

    @Test
    public void missingPermissionIsRequestedThenGranted() throws InterruptedException {
        open(false);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10005, request.requestCode);
        assertArrayEquals(RECORD_AUDIO, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        activity.onRequestPermissionsResult(10005, RECORD_AUDIO, new int[]{PackageManager.PERMISSION_GRANTED});
        assertGuideRuns();
    }

    @Test
    public void refusalWithRationaleOffersSettingsAndGrantedThereShowsGuide() throws InterruptedException {
        open(false);
        refuse(true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_deny_tips), shadowOf(dialog).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings page comes back through request code 10004 and is aimed at this app's own
        // details page.
        assertEquals(10004, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.intent.getData());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        // The result is CANCELED, yet the guide runs, so it is the permission now held, not the
        // result code, that decides.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertGuideRuns();
    }

    @Test
    public void settingsDialogCancelGoesNext() {
        open(false);
        refuse(true);

        click(DialogInterface.BUTTON_NEGATIVE);
        assertWentNext();
    }

    @Test
    public void backFromSettingsStillRefusedToastsAndGoesNext() {
        open(false);
        refuse(true);
        click(DialogInterface.BUTTON_POSITIVE);

        // The same return without a grant ends in the toast and then NEXT.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.permission_deny_tips), ShadowToast.getTextOfLatestToast());
        assertWentNext();
    }

    @Test
    public void refusalWithoutRationaleToastsAndGoesNext() {
        open(false);
        refuse(false);

        // Without a rationale, no dialog is ever shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.permission_deny_tips), ShadowToast.getTextOfLatestToast());
        assertWentNext();
    }

    @Test
    public void loudBlowHoldsLevelAtVolumePlus2000ForThreeSeconds() throws InterruptedException {
        open(true);
        idleFor(3000);

        // 70² = 4900 is a loud blow, so the level is 4900 + 2000. The next reading, 40² = 1600,
        // still gets the +2000 because the three-second hold is running. After hear's 900 ms waits
        // plus 1500 ms, about 3.3 s have passed, and 1600 maps to 600 again.
        microphone.hear(70);
        assertEquals(4900 + 2000, level(), 1);
        microphone.hear(40);
        assertEquals(1600 + 2000, level(), 1);
        idleFor(1500);
        microphone.hear(40);
        assertEquals(600, level(), 1);
    }

    @Test
    public void backStartsNextScreenAndCloses() {
        open(true);

        // Back skips the rest of the screen and goes on to NEXT.
        activity.onBackPressed();
        assertWentNext();
    }

    @Test
    public void pauseStopsRecordingAndResumeStartsItAgain() throws InterruptedException {
        open(true);
        idleFor(3000);
        microphone.hear(40);

        controller.pause();
        // Pausing stops the fire's animation and the recording thread, and resuming starts a new
        // reader, so amplitude 20 again gives level 400.
        assertFalse(((AnimationDrawable) fireView().getDrawable()).isRunning());
        assertFalse(microphone.isRecording());

        controller.resume();
        microphone.hear(20);
        assertEquals(400, level(), 1);
    }

    @Test
    public void leavingDuringGuideRecordsOnlyAfterComingBack() throws InterruptedException {
        open(true);
        idleFor(1000);

        // Pausing one second into the three-second guide must keep the guide's end from starting
        // recording while the screen is away; only after resume does a reading move the fire.
        controller.pause();
        idleFor(3000);
        assertFalse(microphone.isRecording());

        controller.resume();
        microphone.hear(40);
        assertEquals(600, level(), 1);
    }
}
