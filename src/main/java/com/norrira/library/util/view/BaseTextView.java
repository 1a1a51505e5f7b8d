/*
 * A TextView that builds one BackgroundDelegate around itself; callers style its background
 * through getDelegate, which always returns that same instance.
 */
package com.norrira.library.util.view;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView whose background the delegate paints.
 */
public class BaseTextView extends TextView {

    private final BackgroundDelegate delegate = new BackgroundDelegate(this);

    public BaseTextView(Context context) {
        super(context);
    }

    public BackgroundDelegate getDelegate() {
        return delegate;
    }
}
