/*
 * Robolectric tests of the loading overlay screen, which talks to the rest of the app over the
 * default EventBus using plain strings. Each test registers itself to record every posted string
 * and resets the static timedOut flag. It then builds the activity through to resumed, and checks
 * the dimmed window and running animation, closing on STOP_LOADING, and closing by itself after
 * five seconds of main-looper time.
 */
package com.lornelio.common.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private final List<String> events = new ArrayList<>();
    private ActivityController<LoadingActivity> controller;
    private LoadingActivity activity;

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        // timedOut is static and survives between tests in one run; clearing it before the build
        // keeps each test's assertions on it independent.
        LoadingActivity.timedOut = false;
        controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Only the stop test destroys the activity itself; the others are destroyed here.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    private static void idleFor(long seconds) {
        // Moves the paused main looper's clock forward and runs delayed messages that fall due, so
        // the five-second timeout is reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void opensDimmedOverlayWithRunningAnimation() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertEquals(0.5f, params.dimAmount, 0);
        ViewGroup layout = activity.findViewById(android.R.id.content);
        // The drawable is the background of the first child of the root view under
        // android.R.id.content.
        LoadingAnimationDrawable animation = (LoadingAnimationDrawable) ((ViewGroup) layout.getChildAt(0)).getChildAt(0).getBackground();
        assertTrue(animation.isRunning());
        assertTrue(animation.getNumberOfFrames() >= 2);
        assertFalse(animation.isOneShot());
        // The resume event is posted during setup, and it is seen because the test registered
        // before building.
        assertTrue(events.contains("LOADING_ACTIVITY_ONRESUME"));
    }

    @Test
    public void stopLoadingClosesAndNoTimeoutFollows() {
        // Any other string is ignored, and only STOP_LOADING makes the screen finish.
        EventBus.getDefault().post("SOMETHING_ELSE");
        assertFalse(activity.isFinishing());

        EventBus.getDefault().post("STOP_LOADING");
        assertTrue(activity.isFinishing());
        // Running the full five seconds after the stop shows that no timeout fires and no
        // LOADING_TIMEOUT is posted once the screen has been stopped.
        idleFor(5);
        assertFalse(LoadingActivity.timedOut);
        assertFalse(events.contains("LOADING_TIMEOUT"));

        controller.pause().stop().destroy();
        assertTrue(events.contains("LOADING_ACTIVITY_DESTROYED"));
    }

    @Test
    public void closesAfterFiveSecondsWithoutStop() {
        // Four seconds and then one more bracket the timeout: at 4 s the screen is still open, and
        // by 5 s it has timed out and is finishing.
        idleFor(4);
        assertFalse(activity.isFinishing());

        idleFor(1);
        assertTrue(LoadingActivity.timedOut);
        assertTrue(events.contains("LOADING_TIMEOUT"));
        assertTrue(activity.isFinishing());
    }
}
