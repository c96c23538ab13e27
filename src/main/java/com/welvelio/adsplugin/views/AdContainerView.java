/*
 * A FrameLayout that carries one ad slot's settings (native id, name, position, refresh time,
 * animator) through plain setters and getters. It keeps its own copy of the window visibility from
 * the system callback, so callers can ask isWindowVisible, and a last-active timestamp that
 * refreshLastActive updates. Exceptions thrown while laying out its children are logged and
 * dropped.
 */
package com.welvelio.adsplugin.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.welvelio.adsplugin.animation.AbstractAnimator;

public class AdContainerView extends FrameLayout {
    private String nativeId;
    private String name;
    private int position;
    private long refreshTime;
    private long lastActiveTime;
    /**
     * Starts as INVISIBLE, so isWindowVisible reports false until the window first reports its
     * visibility.
     */
    private int visibility = View.INVISIBLE;
    private AbstractAnimator animator;


    public AdContainerView(Context context) {
        super(context);
    }

    /**
     * GONE and INVISIBLE both give false; only a last callback value of VISIBLE gives true.
     */
    public boolean isWindowVisible() {
        return visibility == View.VISIBLE;
    }

    public void setTracking(boolean flag) {

    }

    /**
     * Wall-clock milliseconds, read back through getLastActiveTime.
     */
    public void refreshLastActive() {
        lastActiveTime = System.currentTimeMillis();
    }

    public AbstractAnimator getAnimator() {
        return animator;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public String getName() {
        return name;
    }

    public String getNativeId() {
        return nativeId;
    }

    public int getPosition() {
        return position;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A child that throws during layout does not crash the layout pass. The trace and message
        // are logged, and the children keep whatever positions they had.
        try {
            super.onLayout(changed, left, top, right, bottom);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MyFrameLayout", String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Only records the value for isWindowVisible; this does not change the view's own
        // visibility.
        this.visibility = visibility;
    }

    public void setAnimator(AbstractAnimator animator) {
        this.animator = animator;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }
}
