/*
 * Tests WooView's drawing with Robolectric's native graphics, so pixels can be read back. One test
 * fills the activity's buffer1 and calls onDraw on a bitmap canvas directly. The other gives the
 * view a proxy SurfaceHolder that hands out a small canvas and counts posts. That test checks that
 * frames are posted only between surfaceCreated and surfaceDestroyed.
 */
package com.telvevel.woo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WooViewTest {

    /** The holder that the view in drawsBetweenSurfaceCreatedAndDestroyed hands its thread. */
    private static SurfaceHolder holder;

    @Test
    public void drawsTheActivityBufferAsGreenLinesOnBlack() throws Exception {
        WooActivity activity = Robolectric.buildActivity(WooActivity.class).create().get();
        Field buffer = WooActivity.class.getDeclaredField("buffer1");
        buffer.setAccessible(true);
        // Every sample is set to Short.MAX_VALUE, so all of them sit at the same full-scale
        // height.
        Arrays.fill((short[]) buffer.get(activity), Short.MAX_VALUE);

        WooView view = activity.findViewById(R.id.wooView);
        // This size matches the 300 by 200 bitmap the view then draws into.
        view.surfaceChanged(view.getHolder(), 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(bitmap));

        // Full-scale samples sit 0.2 of the height below the middle.
        int line = bitmap.getPixel(150, 140);
        // The middle is y = 100, and 0.2 of the 200-pixel height adds 40, giving 140. The pixel
        // must be clearly green with no red.
        assertTrue(Color.green(line) > 0x40 && Color.red(line) == 0 && Color.blue(line) < Color.green(line));
        // The middle row and a row near the top stay at the black background.
        assertEquals(Color.BLACK, bitmap.getPixel(150, 100));
        assertEquals(Color.BLACK, bitmap.getPixel(150, 10));
    }

    @Test
    public void drawsBetweenSurfaceCreatedAndDestroyed() throws Exception {
        AtomicInteger posted = new AtomicInteger();
        Canvas canvas = new Canvas(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        posted.incrementAndGet();
                    }
                    // lockCanvas returns the fixed test canvas; every other method returns null.
                    return method.getName().equals("lockCanvas") ? canvas : null;
                });
        WooView view = new WooView(RuntimeEnvironment.getApplication(), null) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        // The data source is 100 silent samples, enough to draw a frame.
        view.setDataSource(new short[100]);
        view.surfaceChanged(holder, 0, 30, 20);

        view.surfaceCreated(holder);
        // Waits up to 10 s for the first posted frame.
        long end = System.nanoTime() + 10_000_000_000L;
        while (posted.get() == 0 && System.nanoTime() < end) {
            Thread.sleep(1);
        }
        view.surfaceDestroyed(holder);
        int frames = posted.get();
        assertTrue(frames > 0);
        // The count must not change for 20 ms after surfaceDestroyed returns, which shows drawing
        // has stopped by then.
        Thread.sleep(20);
        assertEquals(frames, posted.get());
    }
}
