/*
 * Drives WooActivity under Robolectric with a fake accelerometer. Tests reach the activity's
 * private threads, sample buffers, AudioTrack, sensor listener and freq method by reflection. They
 * check that tilt changes the samples, that pause and resume stop and restart the audio work, and
 * how the pitch is clamped. The synthesizer and writer threads run in real time, so the tilt test
 * waits on the wall clock rather than idling the looper.
 */
package com.telvevel.woo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvevel.android.utils.LogoSplash;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class WooActivityTest {

    private Sensor accelerometer;
    private ActivityController<WooActivity> controller;
    private WooActivity activity;

    @Before
    public void start() {
        // The sensor is added to the manager before the activity is built, so it is already
        // present during start-up. Later tests check that the activity's listener is registered
        // with this same manager.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        controller = Robolectric.buildActivity(WooActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void pause() {
        // Only a still-resumed activity is paused, because some tests pause or destroy it
        // themselves and a second pause would be out of order.
        if (activity.isResumed()) {
            controller.pause();
        }
    }

    @Test
    public void launchShowsTheWooViewUnderTheAppName() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame holds exactly one child, the WooView.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof WooView);
        assertEquals(R.id.wooView, content.getChildAt(0).getId());
        assertEquals("Woo", activity.getTitle().toString());
    }

    @Test
    public void logoSplashClosesAfterTheDefaultTimeout() {
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof LogoSplash);
        assertTrue(splash.isShowing());
        ImageView picture = splash.findViewById(R.id.logoPicture);
        assertEquals(R.drawable.logo, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // The timer starts when the splash is laid out, a few frames into the launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LogoSplash.DEFAULT_TIMEOUT - 100));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(splash.isShowing());
    }

    @Test
    public void samplesFollowTheTilt() throws Exception {
        // Both calls keep x at 0.5 g and z at 1 g and change only y. With y at 0 the buffer
        // averages under 10 zero crossings.
        tilt(0.5f, 0);
        assertTrue("few zero crossings when flat", poll(() -> meanCrossings() < 10));
        // The sign is dropped: tilting down the y axis raises the pitch too.
        tilt(0.5f, -1);
        // The threads pick up the new tilt on their own schedule, so the check polls for up to 20
        // s rather than asserting once.
        assertTrue("many zero crossings when tilted", poll(() -> meanCrossings() > 30));
    }

    @Test
    public void pauseEndsTheThreadsInSilenceAndResumeStartsNewOnes() throws Exception {
        Thread synthesizer = (Thread) field("synthesizer");
        Thread writer = (Thread) field("writer");
        AudioTrack track = (AudioTrack) field("track");
        // setup() has already resumed the activity, so the track is playing before pause.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        controller.pause();
        // After pause returns, both threads must have ended, not merely been asked to stop.
        assertFalse(synthesizer.isAlive());
        assertFalse(writer.isAlive());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertFalse(shadowOf(sensorManager()).hasListener((SensorEventListener) field("listener")));
        // Every sample in both buffers must be zero after pause, so nothing left over is heard on
        // resume.
        for (String name : new String[] {"buffer1", "buffer2"}) {
            for (short sample : (short[]) field(name)) {
                assertEquals(0, sample);
            }
        }

        // Resume stores new Thread objects, so the fields are read again. The track variable keeps
        // the old reference, which shows the same AudioTrack plays again.
        controller.resume();
        assertTrue(((Thread) field("synthesizer")).isAlive());
        assertTrue(((Thread) field("writer")).isAlive());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertTrue(shadowOf(sensorManager()).hasListener((SensorEventListener) field("listener")));

        // The full teardown releases the track, so its state becomes STATE_UNINITIALIZED, whereas
        // pause only stopped it.
        controller.pause().stop().destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void frequencyIsClampedTo20And1200Hertz() throws Exception {
        Method freq = WooActivity.class.getDeclaredMethod("freq", float.class);
        freq.setAccessible(true);
        // Inputs below 0 and above 1 clamp to 20 and 1200 Hz. An input of 0.5 gives 610, the
        // midpoint (20 + 1200) / 2.
        assertEquals(20f, (float) freq.invoke(activity, -1f), 0f);
        assertEquals(610f, (float) freq.invoke(activity, 0.5f), 0.01f);
        assertEquals(1200f, (float) freq.invoke(activity, 2f), 0f);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Tilt is given in multiples of standard gravity, with z fixed at one g.
     */
    private void tilt(float x, float y) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {x * SensorManager.STANDARD_GRAVITY,
                        y * SensorManager.STANDARD_GRAVITY, SensorManager.STANDARD_GRAVITY})
                .build());
    }

    /** Zero crossings per buffer, over 50 looks at the buffer that the threads rewrite. */
    private double meanCrossings() {
        try {
            short[] buffer = (short[]) field("buffer1");
            int crossings = 0;
            for (int look = 0; look < 50; look++) {
                // The clone takes a snapshot, so each count comes from one state of the buffer
                // while the threads keep writing it.
                short[] copy = buffer.clone();
                for (int i = 1; i < copy.length; i++) {
                    // A crossing is a change of sign between neighbours, with 0 counted as
                    // non-negative. For example, samples -3, 0, 5, -1 give two crossings.
                    if ((copy[i - 1] < 0) != (copy[i] < 0)) {
                        crossings++;
                    }
                }
                Thread.sleep(1);
            }
            // The total is averaged over the 50 looks; for example, 1600 crossings gives 32, which
            // passes the tilted check.
            return crossings / 50.0;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns true as soon as the condition holds, checking every 10 ms. Returns false once 20 s
     * have passed, so the assertion message names the failing case.
     */
    private static boolean poll(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * The field is read from the current activity on every call, so fields replaced on resume are
     * seen.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field field = WooActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }
}
