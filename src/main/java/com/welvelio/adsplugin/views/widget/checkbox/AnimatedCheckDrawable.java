/*
 * Draws an animated square checkbox in the area set by the base class. At progress 0 it shows a
 * bordered box in the unchecked colour, at 1 a filled box with a checkmark cut out of it, and
 * values in between run a two-phase animation. Each drawCheck call works in an offscreen layer: it
 * fills a rounded box, then erases the hole or checkmark with white DST_OUT paint before restoring
 * the layer. updateBounds sets both the area and the stroke width, so it must run before drawing.
 */
package com.welvelio.adsplugin.views.widget.checkbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class AnimatedCheckDrawable extends BaseCheckDrawable {

    /**
     * DST_OUT removes the destination wherever the source is opaque, so drawing in white with it
     * punches transparent holes instead of painting white.
     */
    private PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * The checkmark's start, corner and end points as fractions of the area size; at size 100 the
     * corner lands at (43.9, 61.1) before the x/y offset.
     */
    private float checkXs[] = {0.31481f, 0.43915f, 0.68783f};
    private float checkYs[] = {0.475f, 0.61111f, 0.3545f};

    private Path checkPath;
    private RectF backgroundBounds;
    private RectF innerBounds;

    public AnimatedCheckDrawable(Context context, int checkedColor, int uncheckedColor) {
        super(context, checkedColor, uncheckedColor);

        // Mitre joins keep the checkmark's corner sharp.
        paint.setStrokeJoin(Paint.Join.MITER);
        checkPath = new Path();
        backgroundBounds = new RectF();
        innerBounds = new RectF();
    }

    @Override
    public void updateBounds(RectF checkBounds) {
        super.updateBounds(checkBounds);
        // The stroke scales with the area, e.g. a 100 px wide area gives a 6.8 px stroke.
        paint.setStrokeWidth(checkBounds.width() * 0.068f);
    }

    @Override
    protected void drawCheck(Canvas canvas, float progress, float x, float y, float size, View view) {

        // the box covers 56% of the area and is centered in it
        float boxSize = 0.56f * size;
        // At size 100 the box is 56 wide with a 22 margin on each side.
        float margin = (size - boxSize) / 2.0f;

        backgroundBounds.left = margin + x;
        backgroundBounds.right = backgroundBounds.left + boxSize;
        backgroundBounds.top = margin + y;
        backgroundBounds.bottom = backgroundBounds.top + boxSize;

        updateDisabledFilter(view);

        // The layer confines the DST_OUT erasing to the checkbox's own pixels; without it the hole
        // would also clear whatever lies beneath on the canvas.
        int restoreTo = canvas.saveLayer(backgroundBounds, null, Canvas.ALL_SAVE_FLAG);

        // The exact 0 and 1 tests below depend on the interpolator returning those values at the
        // ends.
        float interpolatedProgress = interpolator.getInterpolation(progress);

        if (interpolatedProgress == 0.0f) {

            // Unchecked: the erased inner rectangle is inset by 6.4% of size, so at size 100 a 6.4
            // px frame with a 5 px corner radius surrounds a 43.2 px hole.
            paint.setColor(uncheckedColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(backgroundBounds, size * (1 / 20.0f), size * (1 / 20.0f), paint);

            paint.setXfermode(clearXfermode);
            innerBounds.set(backgroundBounds);
            float innerInset = size * 0.064f;
            innerBounds.inset(innerInset, innerInset);
            // The disabled filter is cleared before erasing because it would scale the white's
            // alpha to 0.2, leaving the hole only partly erased.
            paint.setColorFilter(null);
            paint.setColor(0xffffffff);
            canvas.drawRect(innerBounds, paint);
            paint.setXfermode(null);

        } else if (interpolatedProgress == 1.0f) {

            paint.setColor(checkedColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(backgroundBounds, size * (1 / 20.0f), size * (1 / 20.0f), paint);

            checkPath.reset();
            checkPath.moveTo(checkXs[0] * size, checkYs[0] * size);
            checkPath.lineTo(checkXs[1] * size, checkYs[1] * size);
            checkPath.lineTo(checkXs[2] * size, checkYs[2] * size);
            // Path points are relative to the area, so they are shifted to its top-left corner.
            checkPath.offset(x, y);

            paint.setXfermode(clearXfermode);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColorFilter(null);
            paint.setColor(0xffffffff);
            canvas.drawPath(checkPath, paint);
            paint.setXfermode(null);

        } else {

            // The area and the box share a centre, so scaling about it keeps the box centred.
            float scaleCenterX = bounds.centerX();
            float scaleCenterY = bounds.centerY();

            // The colour moves linearly from unchecked to checked with the eased progress.
            paint.setColor(blendColors(interpolatedProgress, uncheckedColor, checkedColor));

            if (interpolatedProgress <= 0.5f) {

                // First phase: as scaleProgress goes from 0 to 1 the box shrinks from scale 1 to
                // 0.84, e.g. eased progress 0.25 gives scaleProgress 0.5 and scale 0.92.
                float scaleProgress = interpolatedProgress / 0.5f;
                float scale = 1f - ((1f - 0.84f) * (scaleProgress));
                canvas.scale(scale, scale, scaleCenterX, scaleCenterY);

                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(backgroundBounds, size * (1 / 20.0f), size * (1 / 20.0f), paint);

                innerBounds.set(backgroundBounds);
                float innerInset = size * 0.064f;
                innerBounds.inset(innerInset, innerInset);
                // innerInset becomes the hole's remaining half-width, so at scaleProgress 1 the
                // hole closes completely; at size 100 that is 28 - 6.4 = 21.6, while the growing
                // radius rounds the hole as it shrinks.
                innerInset = (backgroundBounds.width() / 2.0f) - innerInset;
                innerBounds.inset(innerInset * (scaleProgress), innerInset * (scaleProgress));
                paint.setXfermode(clearXfermode);
                paint.setColorFilter(null);
                paint.setColor(0xffffffff);
                float radius = innerBounds.width() / 2.0f * (scaleProgress);
                canvas.drawRoundRect(innerBounds, radius, radius, paint);
                paint.setXfermode(null);

            } else {

                // Second phase: the box grows back from 0.84 to 1 and both checkmark arms extend
                // from the corner point; at scaleProgress 0 they have zero length, and at 1 they
                // match the full checkmark.
                float scaleProgress = (interpolatedProgress - 0.5f) / 0.5f;
                float scale = 0.84f + ((1f - 0.84f) * scaleProgress);
                canvas.scale(scale, scale, scaleCenterX, scaleCenterY);

                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(backgroundBounds, size * (1 / 20.0f), size * (1 / 20.0f), paint);

                checkPath.reset();
                float checkX1 = checkXs[1] + ((checkXs[0] - checkXs[1]) * (scaleProgress));
                float checkY1 = checkYs[1] + ((checkYs[0] - checkYs[1]) * (scaleProgress));
                float checkX2 = checkXs[1] + ((checkXs[2] - checkXs[1]) * (scaleProgress));
                float checkY2 = checkYs[1] + ((checkYs[2] - checkYs[1]) * (scaleProgress));
                checkPath.moveTo(checkX1 * size, checkY1 * size);
                checkPath.lineTo(checkXs[1] * size, checkYs[1] * size);
                checkPath.lineTo(checkX2 * size, checkY2 * size);
                checkPath.offset(x, y);

                paint.setXfermode(clearXfermode);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColorFilter(null);
                paint.setColor(0xffffffff);
                canvas.drawPath(checkPath, paint);
                paint.setXfermode(null);

            }

        }

        canvas.restoreToCount(restoreTo);
    }

}
