/*
 * An ImageView that builds one BackgroundDelegate around itself; callers style its background
 * through getDelegate, which always returns that same instance.
 */
package com.norrira.library.util.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * A ImageView whose background the delegate paints.
 */
public class BaseImageView extends ImageView {

    private final BackgroundDelegate delegate = new BackgroundDelegate(this);

    public BaseImageView(Context context) {
        super(context);
    }

    public BackgroundDelegate getDelegate() {
        return delegate;
    }
}
