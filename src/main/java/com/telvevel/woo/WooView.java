/*
 * Draws the current contents of a shared sample buffer as a scrolling waveform on a SurfaceView. A
 * low-priority render thread runs from surfaceCreated to surfaceDestroyed and repeatedly redraws.
 * setDataSource must be called before surfaceChanged, which sizes the line array and sample stride
 * and only then marks the view ready.
 */
package com.telvevel.woo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WooView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "WooView";

    private ViewThread thread;

    private volatile boolean running = false;
    private boolean ready = false;
    private short[] data;
    private Paint paint;
    private float k;
    private float[] lines;
    private int h;
    private int w;
    private float step;

    public WooView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(0xe000ff80);
        paint.setStyle(Paint.Style.STROKE);

        getHolder().addCallback(this);
    }

    public void setDataSource(short[] buffer) {
        this.data = buffer;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.w = width;
        this.h = height;

        this.step = 1.5f;
        // Four floats, two endpoints, per segment of 1.5 pixels; for example a width of 480 gives
        // 320 segments and 1280 floats.
        this.lines = new float[(int) (w / step * 4)];

        // Samples advanced per segment; the cap of 0.3 stretches the waveform so that only the
        // start of the buffer is shown. The highest index read stays below data.length/4.
        this.k = (float) data.length / lines.length;
        if (k > 0.3) {
            k = 0.3f;
        }

        ready = true;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        thread = new ViewThread(getHolder());
        thread.setPriority(Thread.MIN_PRIORITY);
        running = true;
        thread.start();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
            }
        }
    }

    protected void onDraw(Canvas c) {
        c.drawColor(Color.BLACK);
        if (ready) {
            for (int i = 1; i < lines.length / 4; i++) {
                lines[i * 4 + 0] = step * (i - 1);
                // Centers the trace vertically and scales full-scale samples to 20% of the height
                // in each direction.
                lines[i * 4 + 1] = h / 2 + h * 0.2f * data[(int) ((i - 1) * k)] / Short.MAX_VALUE;
                lines[i * 4 + 2] = step * i;
                lines[i * 4 + 3] = h / 2 + h * 0.2f * data[(int) (i * k)] / Short.MAX_VALUE;
            }
            c.drawLines(lines, paint);
        }
    }

    class ViewThread extends Thread {

        private SurfaceHolder holder;

        public ViewThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        public void run() {
            // The canvas is unlocked and posted only if lockCanvas returned one.
            Canvas c = null;
            while (running) {
                try {
                    c = holder.lockCanvas();
                    // Drawing under the holder's lock keeps it from overlapping surface changes
                    // that use that lock.
                    synchronized (holder) {
                        onDraw(c);
                    }

                } finally {
                    if (c != null)
                        holder.unlockCanvasAndPost(c);
                }
            }
        }
    }

}
