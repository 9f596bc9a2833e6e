/*
 * Keeps the screen it was built for and, when run after a grant, hands it to the static showGuide;
 * in the tests this shows up as a pending 10001 message on that screen's handler.
 */
package com.module.blowfirescreen;

import b.g.b.PermissionAction;

/**
 * Runs when the microphone permission is granted: the guide starts, and recording follows it.
 */
public class AudioPermissionGrantedAction implements PermissionAction {

    private final BlowFireMainActivity activity;

    public AudioPermissionGrantedAction(BlowFireMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        BlowFireMainActivity.showGuide(activity);
    }
}
