package com.welvelio.adsplugin.views;

import android.text.style.URLSpan;
import android.view.View;

/**
 * A link span that hands its clicks to a callback instead of opening the URL itself.
 */
public class ClickableUrlSpan extends URLSpan {
    private final View.OnClickListener listener;

    public ClickableUrlSpan(String url, View.OnClickListener listener) {
        super(url);
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // super.onClick is not called, so the URL is never opened here; the listener has to be
        // non-null.
        listener.onClick(widget);
    }
}
