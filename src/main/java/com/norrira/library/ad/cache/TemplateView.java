/*
 * Holds one template node as a container and attaches its built sub views as children, so their
 * relative rules can later resolve against each other.
 */
package com.norrira.library.ad.cache;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrira.library.util.view.BaseLayout;

import java.util.HashMap;

public class TemplateView extends BaseLayout {
    public LayoutApplier.ViewProperties props = new LayoutApplier.ViewProperties();

    public TemplateView(Context context, HashMap<String, Object> data) {
        super(context);
        props.fill(context, data);

        if (props.id != null) {
            setId(props.id);
        }

        for (View subView : props.subViews) {
            // Each child starts at wrap content, and attaching it here gives it the parent that
            // apply's sibling lookup needs.
            addView(subView, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void applyScale(float scale) {
        LayoutApplier.apply(getContext(), this, props, scale);
    }
}
