/*
 * Base for native-style ad content: fixes the Native style on AdBase, keeps the size setSize
 * records for subclasses to lay out their views with, and leaves attach and detach doing nothing
 * by default.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.ViewGroup;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.models.rest.NorriraModels;

public abstract class AbstractAdContent extends AdBase {
    protected AdSettings size;

    public AbstractAdContent(Context context, NorriraModels.Adobj content) {
        super(context, content, AdMaterial.AdStyle.Native);
    }

    public void setSize(int prefW, int prefH) {
        this.size = new AdSettings(prefW, prefH);
    }

    public void attach(ViewGroup container) {}

    public void detach(ViewGroup container) {}
}
