/*
 * Loops a GIF decoded with Movie. setGifResource decodes a raw resource and resets the clock. Each
 * onDraw picks the frame for the time since the first draw, modulo the movie's length, stretches
 * it to the view and invalidates again, so drawing repeats every frame.
 */
package com.welvelio.adsplugin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource in a loop.
 */
public class GifView extends View {
    private Movie movie;
    private long startTime;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software layer, because Movie does not draw on a hardware-accelerated canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        startTime = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        // A GIF that reports zero duration is treated as one second long, which also avoids a
        // modulo by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - startTime) % duration));
        // Each axis is scaled on its own, so the GIF fills the view without keeping its aspect
        // ratio; e.g. a 100x50 GIF in a 300x300 view scales by 3 and 6.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        invalidate();
    }
}
