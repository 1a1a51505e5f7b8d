/*
 * Base for focus-style ads: it fixes the style to Focus and stores the context and size its
 * subclasses use. attach and detach do nothing here; subclasses override them and call super
 * first.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.ViewGroup;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.models.rest.NorriraModels;

/**
 * Focus 基类，焦点图类广告基类
 */
public abstract class FocusBaseAd extends AdBase {

    protected Context context;
    protected AdSettings adSize;

    public FocusBaseAd(Context context, NorriraModels.Adobj adobj, AdSettings size) {
        super(context, adobj, AdMaterial.AdStyle.Focus);
        this.adSize = size;
        this.context = context;
    }

    /**
     * Empty hook; the shown subclasses add views to the container and start tracking them.
     */
    public void attach(ViewGroup container) {
    }

    public void detach(ViewGroup container) {
    }
}
