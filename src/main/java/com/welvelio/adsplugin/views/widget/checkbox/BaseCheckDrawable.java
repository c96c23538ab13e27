/*
 * Holds the shared state and helpers for a checkbox painted straight onto a view's canvas: square
 * bounds, an anti-aliased paint, colours and a touch-feedback background. The background is a
 * RippleDrawable on API 21 and later, and a pressed-state circle before that. The call order is
 * updateBounds, then drawCheckbox on each frame; drawCheckbox lets the subclass's drawCheck paint
 * the box and then draws the background over it. attachToView, refreshDrawableState and setHotspot
 * keep the background in step with the view, and touch handling is off unless a subclass changes
 * it.
 */
package com.welvelio.adsplugin.views.widget.checkbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class BaseCheckDrawable {

    /**
     * Fixed once at class load; it picks the background type and how bounds and hotspots are
     * applied.
     */
    protected static final boolean HAS_RIPPLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    protected final Drawable background;
    protected final RectF bounds;
    protected final Paint paint;
    protected ColorFilter disabledFilter;
    protected final float density;

    protected int uncheckedColor;
    protected int borderColor;
    protected int checkedColor;
    protected int checkmarkColor;

    public BaseCheckDrawable(Context context, int checkedColor, int uncheckedColor) {
        density = context.getResources().getDisplayMetrics().density;
        bounds = new RectF();
        background = createBackground();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.checkedColor = checkedColor;
        this.uncheckedColor = uncheckedColor;
    }

    @SuppressLint("NewApi")
    private final Drawable createBackground() {
        if (HAS_RIPPLE) {

            // With no mask and no content the ripple is unbounded and can spill outside the view,
            // which the parent clipping changes in attachToView keep visible.
            return new RippleDrawable(ColorStateList.valueOf(0x40000000), null, null);

        } else {

            StateListDrawable bg = new StateListDrawable();

            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(0x22000000);
            bg.addState(new int[]{
                    android.R.attr.state_pressed
            }, circle);
            // The pressed entry must come first because StateListDrawable uses the first match,
            // and an empty state set matches every state.
            bg.addState(new int[0], new ColorDrawable(0));
            bg.setExitFadeDuration(240);
            bg.setEnterFadeDuration(240);

            return bg;

        }
    }

    private static ColorFilter createDisabledFilter() {
        // Red, green and blue pass unchanged while alpha is scaled by 0.2, so a disabled checkbox
        // fades, e.g. alpha 255 becomes 51.
        ColorMatrix cm = new ColorMatrix(new float[]{
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 0.2f, 0,
        });
        return new ColorMatrixColorFilter(cm);
    }

    public void setUncheckedColor(int color) {
        uncheckedColor = color;
    }

    public void setCheckedColor(int color) {
        checkedColor = color;
    }

    public void setCheckmarkColor(int color) {
        checkmarkColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void jumpDrawableToCurrentState() {
        background.jumpToCurrentState();
    }

    /**
     * At density 3.0 this is 96 px.
     */
    public int getIntrinsicWidth() {
        return dpToPx(32f);
    }

    public int getIntrinsicHeight() {
        return dpToPx(32f);
    }

    public int getCheckmarkColor() {
        return checkmarkColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void updateBounds(RectF checkBounds) {
        bounds.set(checkBounds);

        if (HAS_RIPPLE) {
            background.setBounds(
                    (int) bounds.left,
                    (int) bounds.top,
                    (int) bounds.right,
                    (int) bounds.bottom
            );
        } else {
            // The oval fills its bounds, so they are widened by (√2 - 1)/2 of the width on each
            // side to cover the square's corners; a 100 px box gets offset 20 and 140 px bounds.
            int offset = (int) ((bounds.width() * (1.414f - 1f)) / 2.0f);
            background.setBounds(
                    (int) (bounds.left - offset),
                    (int) (bounds.top - offset),
                    (int) (bounds.right + offset),
                    (int) (bounds.bottom + offset)
            );
        }
    }

    protected void attachToView(View view) {
        background.setCallback(view);
        // The feedback can extend past the view, so the direct parent stops clipping to padding
        // and to child bounds.
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipToPadding(false);
            ((ViewGroup) parent).setClipChildren(false);
        }
    }

    protected void detachFromView(View view) {
        // Clearing the callback and pending scheduled frames stops the background from
        // invalidating or animating a detached view.
        background.setCallback(null);
        view.unscheduleDrawable(background);
    }

    protected void updateDisabledFilter(View view) {
        if (view.isEnabled()) {
            paint.setColorFilter(null);
        } else {
            // Built on the first disabled draw and reused afterwards.
            if (disabledFilter == null) {
                disabledFilter = createDisabledFilter();
            }
            paint.setColorFilter(disabledFilter);
        }
    }

    public void drawCheckbox(Canvas canvas, float progress, View view) {
        // Uses the stored bounds, so updateBounds must have run; the background is drawn after the
        // check and lies on top of it.
        drawCheck(canvas, progress, bounds.left, bounds.top, bounds.width(), view);
        background.draw(canvas);
    }

    protected abstract void drawCheck(Canvas canvas, float progress, float x, float y, float size, View view);

    /**
     * Returning false means the checkbox consumes no touch events by default.
     */
    public boolean handleTouchEvent(MotionEvent event, InteractionListener listener) {
        return false;
    }

    protected void refreshDrawableState(View view) {
        int[] state = view.getDrawableState();
        // Passes the view's current drawable states to the background and invalidates so the
        // change is redrawn.
        background.setState(state);
        view.invalidate();
    }

    @SuppressLint("NewApi")
    protected void setHotspot(float x, float y) {
        if (HAS_RIPPLE) {
            // Only ripples use a hotspot; before API 21 the call is skipped.
            background.setHotspot(x, y);
        }
    }

    protected boolean isTouchHandled() {
        return false;
    }

    public boolean hasTouchFeedback() {
        return false;
    }

    protected boolean isBackgroundDrawable(Drawable who) {
        return who == background;
    }

    protected final int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 32 dp at
        // density 1.33 gives 42.56 + 0.5, which truncates to 43.
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Interpolates each ARGB channel linearly and truncates; ratio 0 gives the start colour, ratio
     * 1 the end colour, and ratio 0.5 from alpha 0 to 255 gives 127.
     */
    protected int blendColors(float ratio, int startColor, int endColor) {
        int a1 = Color.alpha(startColor);
        int r1 = Color.red(startColor);
        int g1 = Color.green(startColor);
        int b1 = Color.blue(startColor);

        int a2 = Color.alpha(endColor);
        int r2 = Color.red(endColor);
        int g2 = Color.green(endColor);
        int b2 = Color.blue(endColor);

        int a = (int) (a1 + (a2 - a1) * ratio);
        int r = (int) (r1 + (r2 - r1) * ratio);
        int g = (int) (g1 + (g2 - g1) * ratio);
        int b = (int) (b1 + (b2 - b1) * ratio);

        return Color.argb(a, r, g, b);
    }

}
