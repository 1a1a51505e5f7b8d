/*
 * A RelativeLayout that builds one BackgroundDelegate around itself; callers style its background
 * through getDelegate, which always returns that same instance.
 */
package com.norrira.library.util.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose background the delegate paints.
 */
public class BaseLayout extends RelativeLayout {

    private final BackgroundDelegate delegate = new BackgroundDelegate(this);

    public BaseLayout(Context context) {
        super(context);
    }

    public BackgroundDelegate getDelegate() {
        return delegate;
    }
}
