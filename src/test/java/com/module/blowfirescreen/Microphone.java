/*
 * Fake AudioRecord source for the screens' recording thread, installed through Robolectric's
 * ShadowAudioRecord hook. Tests put one amplitude per reading into a blocking queue, and the
 * thread waits in readInByteArray until one arrives, so test and thread move in step. hear ties a
 * reading to the main looper's work, and isRecording checks whether any thread still takes from
 * the queue.
 */
package com.module.blowfirescreen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * The microphone for the screens' RecordThread, one reading at a time: each read waits for the
 * next amplitude and fills the buffer with it, so the volume the thread posts is its square.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    public final BlockingQueue<Byte> amplitudes = new LinkedBlockingQueue<>();

    public Microphone() {
        ShadowAudioRecord.setSource(this);
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, amplitudes.take());
            return sizeInBytes;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    /** One reading: waits until its volume is posted, handles it and lets the fire's animation end. */
    public void hear(int amplitude) throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Runs everything already queued first, so isIdle below turns false only for the message
        // this reading causes.
        mainLooper.idle();
        amplitudes.put((byte) amplitude);
        // Polls for up to 500 × 10 ms = 5 s for the recording thread to post its volume to the
        // main looper.
        for (int i = 0; i < 500 && mainLooper.isIdle(); i++) {
            Thread.sleep(10);
        }
        mainLooper.idleFor(Duration.ofMillis(900));
    }

    /**
     * After a pause: wakes a reader that still waits for a reading, then tells whether any thread
     * goes on reading.
     */
    public boolean isRecording() throws InterruptedException {
        // The first 0 wakes a reader still blocked from before the pause. After the clear, the
        // second 0 stays queued unless some thread is still reading, so an empty queue means
        // recording goes on.
        amplitudes.put((byte) 0);
        Thread.sleep(200);
        amplitudes.clear();
        amplitudes.put((byte) 0);
        Thread.sleep(200);
        boolean read = amplitudes.isEmpty();
        amplitudes.clear();
        shadowOf(Looper.getMainLooper()).idle();
        return read;
    }
}
