/*
 * Draws a checkbox through an AnimatedCheckDrawable and animates a progress value toward 1 or 0 on
 * each click. The view forwards its size, window attachment, drawable state and touch hotspot to
 * the drawable, and onDraw hands it the current progress.
 */
package com.welvelio.adsplugin.views.widget.checkbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A checkbox drawn by AnimatedCheckDrawable that toggles, with its animation, on each tap.
 */
public class SmoothCheckBox extends View {
    private final AnimatedCheckDrawable checkDrawable;
    private boolean checked;
    /**
     * 0 means unchecked and 1 means checked; values in between appear only while an animation
     * runs.
     */
    private float progress;

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkDrawable = new AnimatedCheckDrawable(context, Color.GREEN, Color.LTGRAY);
        // Without this, taps would not reach performClick.
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setColorOn(int color) {
        checkDrawable.setCheckedColor(color);
        invalidate();
    }

    public void setColorOff(int color) {
        checkDrawable.setUncheckedColor(color);
        invalidate();
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        // Animates from the current progress, so a tap mid-animation reverses from where it is,
        // e.g. from 0.4 back to 0, instead of jumping to the end value.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, checked ? 1f : 0f).setDuration(300);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
        // Click listeners run inside this super call, after checked has already flipped, so they
        // see the new state.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(checkDrawable.getIntrinsicWidth(), widthMeasureSpec),
                resolveSize(checkDrawable.getIntrinsicHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The drawable gets a centered square of the shorter side: for a 100x60 view it spans 20,0
        // to 80,60.
        int size = Math.min(w, h);
        checkDrawable.updateBounds(new RectF((w - size) / 2f, (h - size) / 2f, (w + size) / 2f, (h + size) / 2f));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkDrawable.attachToView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        checkDrawable.detachFromView(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        checkDrawable.refreshDrawableState(this);
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        checkDrawable.setHotspot(x, y);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the drawable's background here lets that background's invalidations redraw
        // this view.
        return checkDrawable.isBackgroundDrawable(who) || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        checkDrawable.drawCheckbox(canvas, progress, this);
    }
}
