/*
 * Turns accelerometer tilt into a continuous synthesized tone. The sensor listener stores the
 * absolute x and y acceleration, in units of gravity, in volatile fields. A synthesizer thread
 * reads those fields, fills PCM buffers and passes them to a writer thread, which streams them to
 * an AudioTrack. Two buffers cycle between an empty queue and a full queue, so neither thread runs
 * more than one buffer ahead of the other. onResume creates and starts both threads, and onPause
 * stops the synthesizer, which fades out, stops the writer and joins it before the track is
 * stopped.
 */
package com.telvevel.woo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Process;

import com.telvevel.android.utils.LogoSplash;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class WooActivity extends Activity {

    /**
     * Base thread with a volatile run flag that subclasses poll in their loops; terminate only
     * clears the flag, so a thread stops after its current iteration.
     */
    class CustomThread extends Thread {

        protected volatile boolean running;

        /**
         * Creates a thread with maximum priority
         */
        public CustomThread() {
            setPriority(Thread.MAX_PRIORITY);
            running = true;
        }

        /**
         * Stops the thread
         */
        public void terminate() {
            running = false;
        }

        /**
         * Waits for the termination of the thread
         */
        public void waitForTermination() {
            // Keeps retrying join after an interruption, so the method returns only once the
            // thread has ended.
            while (true) {
                try {
                    this.join();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    class WooSynthesizer extends CustomThread {

        WooSynthesizer() {
            super();
        }

        /**
         * Builds one buffer of samples scaled by the starting gain k. When k is not 1, the gain is
         * multiplied by 0.95 per sample, giving a fast fade. Blocks until the writer hands back an
         * empty buffer.
         */
        private void fill(float k) {
            try {
                short[] buffer = emptyBuffers.take();

                final float fx = freq(x);
                final float fy = freq(y);
                final float c = k == 1 ? 1 : 0.95f;

                for (int i = 0; i < buffer.length; i++) {
                    // The frequencies slide toward their targets by 0.4 and 0.1 per sample, so
                    // tilt changes glide instead of jumping.
                    freqX += freqX < fx ? 0.4 : -0.4;
                    freqY += freqY < fy ? 0.1 : -0.1;
                    // offX runs at freqX/128 Hz, about 7.8 Hz at the initial 1000, and is a slow
                    // oscillator that modulates the rate of offY.
                    offX += freqX / 128f / RATE * 2 * Math.PI;
                    offY += freqY / RATE * 2 * Math.PI * Math.sin(offX);
                    buffer[i] = (short) (Short.MAX_VALUE * Math.sin(offY) * k);
                    k *= c;
                }

                fullBuffers.put(buffer);

                // Wrapping the phases after each buffer keeps them small so float precision does
                // not drift.
                offX %= 2 * Math.PI;
                offY %= 2 * Math.PI;

            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            while (running) {
                fill(1);
            }
            // Fades out before telling the writer to stop. The two silent buffers then follow, so
            // the samples the writer takes during shutdown are silence rather than an abrupt cut.
            fill(0.99f);
            writer.terminate();
            fill(0);
            fill(0);
            // Joining the writer here means that once onPause has joined this thread, no more
            // writes reach the track.
            writer.waitForTermination();
        }
    }

    class WooWriter extends CustomThread {

        WooWriter() {
            super();
        }

        /**
         * Blocks until a full buffer is ready, writes it to the track, then returns it to the
         * empty queue for refilling.
         */
        private void write() {
            try {
                short[] buffer = fullBuffers.take();
                track.write(buffer, 0, buffer.length);
                emptyBuffers.put(buffer);

            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            while (running) {
                write();
            }
            // One extra write after the flag clears takes a buffer the synthesizer queued during
            // its shutdown.
            write();
        }
    }

    private static final String TAG = "WooActivity";

    private static final int RATE = 11025;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final float MIN_FREQ = 20;
    private static final float MAX_FREQ = 1200;

    private WooSynthesizer synthesizer;
    private WooWriter writer;
    private AudioTrack track;
    private volatile float x;
    private volatile float y;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    private float freq = 1000;
    private float freqX = 1000;
    private float freqY = 1000;

    private float offX;
    private float offY;

    private float off;

    private BlockingQueue<short[]> fullBuffers;
    private BlockingQueue<short[]> emptyBuffers;
    private short[] buffer1;
    private short[] buffer2;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        LogoSplash.show(this, R.drawable.logo);

        // getMinBufferSize returns bytes. Each short buffer of minSize/2 samples therefore holds
        // exactly that many bytes of 16-bit mono audio.
        int minSize = AudioTrack.getMinBufferSize(RATE, CHANNEL_CONFIG, FORMAT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, CHANNEL_CONFIG, FORMAT,
                minSize, AudioTrack.MODE_STREAM);

        // The capacity of 3 exceeds the two buffers ever created, so put never blocks on these
        // queues.
        emptyBuffers = new ArrayBlockingQueue<short[]>(3);
        fullBuffers = new ArrayBlockingQueue<short[]>(3);

        try {
            emptyBuffers.put(buffer1 = new short[minSize / 2]);
            emptyBuffers.put(buffer2 = new short[minSize / 2]);
        } catch (InterruptedException e) {
        }

        WooView wooView = findViewById(R.id.wooView);
        // The view reads buffer1 directly, so it shows samples as the synthesizer overwrites them.
        wooView.setDataSource(buffer1);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        off = 0;

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        track.release();
    }

    @Override
    protected void onResume() {
        super.onResume();

        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        // New thread objects are needed on every resume because a Java Thread cannot be started
        // twice.
        synthesizer = new WooSynthesizer();
        writer = new WooWriter();
        try {
            // This call changes the priority of the calling thread, here the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO); // TODO Not really sure
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }

        // The track plays before the threads start, so the writer's first write goes to a playing
        // stream.
        track.play();
        synthesizer.start();
        writer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        sensorManager.unregisterListener(listener);

        // Only the synthesizer is stopped directly; it stops and joins the writer itself.
        synthesizer.terminate();
        synthesizer.waitForTermination();

        track.stop();
    }

    /**
     * Maps tilt 0 to 20 Hz and 1 to 1200 Hz, clamped at both ends; for example 0.5 gives 610 Hz
     * and 1.2 gives 1436, clamped to 1200.
     */
    private float freq(float x) {
        x = MIN_FREQ + x * 1180;
        return x < MIN_FREQ ? MIN_FREQ : x > MAX_FREQ ? MAX_FREQ : x;
    }

    private SensorEventListener listener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Absolute values make tilting left or right give the same pitch; the values are
                // roughly 0 to 1 but can exceed 1 when the device is shaken.
                x = Math.abs(event.values[0] / SensorManager.STANDARD_GRAVITY);
                y = Math.abs(event.values[1] / SensorManager.STANDARD_GRAVITY);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
