/*
 * Keeps the screen it was built for and, when the permission request runs it after a refusal,
 * finishes that screen so the request does not leave it open.
 */
package com.module.blowfirescreen;

import b.g.b.PermissionAction;

/**
 * Runs when the microphone permission is refused: the screen cannot work without it and closes.
 */
public class AudioPermissionDeniedAction implements PermissionAction {

    private final BlowFireMainActivity activity;

    public AudioPermissionDeniedAction(BlowFireMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
