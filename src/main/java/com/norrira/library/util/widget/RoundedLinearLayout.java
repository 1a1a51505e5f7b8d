/*
 * A LinearLayout that builds one BackgroundDelegate around itself at construction; callers set
 * fill, border and corners through getDelegate, which always returns that same instance.
 */
package com.norrira.library.util.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.norrira.library.util.view.BackgroundDelegate;

/**
 * A LinearLayout whose background the delegate paints.
 */
public class RoundedLinearLayout extends LinearLayout {

    private final BackgroundDelegate delegate = new BackgroundDelegate(this);

    public RoundedLinearLayout(Context context) {
        super(context);
    }

    public BackgroundDelegate getDelegate() {
        return delegate;
    }
}
