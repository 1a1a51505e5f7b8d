/*
 * Wraps one ad object in an AdMaterial and holds the ad's view plus a prepared listener and a
 * content listener. The constructor builds the AdMaterial with the given style, and prepare asks
 * it to load images at the height and width fields. When the AdMaterial reports back through
 * onResult, the subclass gets onVisibilityChanged, then the prepared listener hears the outcome.
 * The color and image setters only forward to abstract apply methods, so each subclass decides
 * whether and when they take effect. A static registry lets code that holds only a key string find
 * a live ad between register and unregister.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.norrira.library.ad.AdMaterial;
import com.norrira.library.models.rest.NorriraModels;

import java.util.HashMap;

/**
 * 广告条目基类，持有广告素材控制器、视图与监听器
 */
public abstract class AdBase implements AdMaterial.ResultCallback {

    /**
     * Set only by prepare and read by onResult; stays null until prepare runs, and onResult checks
     * for that.
     */
    private PreparedListener preparedListener;
    private ContentListener contentListener;
    /**
     * Static map from getKey() to ad, so an ad can be found by key alone. Entries stay until
     * unregister() is called.
     * Holds strong references, so a registered ad and its views are not collected until
     * unregistered.
     */
    private static HashMap<String, AdBase> registry = new HashMap<String, AdBase>();
    /**
     * Created once in the constructor from the ad object and style and never replaced; subclasses
     * reach it through getController.
     */
    private AdMaterial controller;
    private View view;

    public AdBase(Context context, NorriraModels.Adobj adobj, AdMaterial.AdStyle style) {
        this.controller = new AdMaterial(adobj, style);

    }

    public AdMaterial getController() {
        return this.controller;
    }

    protected void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * Defaults passed to loadImages by prepare, height first. Subclasses change them before
     * calling prepare, e.g. TextBannerAd sets width to 85% of its size, so 720 becomes 612.
     */
    protected int height = 200, width = 720;

    public interface PreparedListener {
        void onPrepared(AdBase ad, boolean success);
    }

    /**
     * The callback is set before loading starts so the result of this load reaches onResult. A
     * second call replaces the earlier listener.
     */
    public void prepare(PreparedListener listener) {
        preparedListener = listener;
        controller.setCallback(this);
        controller.loadImages(height, width);
    }

    protected abstract void onVisibilityChanged(boolean isVisible);

    public interface ContentListener {
        void onAdContentSelected(AdBase ad, float xRatio, float yRatio);

        void onAdContentClosed(AdBase ad);
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public ContentListener getContentListener() {
        return contentListener;
    }

    public void setTextColors(int titleColor, int ctaColor, int descColor) {
        applyTextColors(titleColor, ctaColor, descColor);
    }

    public void setBackgroundColor(int bgColor) {
        applyBackgroundColor(bgColor);
    }

    public void setImageResource(int resId, ImageView.ScaleType scaleType) {
        applyImageResource(resId, scaleType);
    }

    protected abstract void applyTextColors(int titleColor, int ctaColor, int descColor);

    protected abstract void applyBackgroundColor(int bgColor);

    protected abstract void applyImageResource(int resId, ImageView.ScaleType scaleType);

    /**
     * The subclass hook runs before the listener, so the listener sees the view already updated
     * for the outcome.
     */
    @Override
    public void onResult(boolean success) {
        onVisibilityChanged(success);
        if (preparedListener != null) {
            preparedListener.onPrepared(this, success);
        }
    }

    /**
     * Derived from hashCode(), e.g. a hash of 12345 gives "12345"; two ads with the same hash
     * share one key.
     */
    public String getKey() {
        return hashCode() + "";
    }

    /**
     * A null key returns null without touching the map, and so does a key that was never
     * registered or was already unregistered.
     */
    public static AdBase findByKey(String key) {
        if (key == null)
            return null;
        return registry.get(key);
    }

    /**
     * Putting an ad under an existing key replaces the earlier entry. Register and unregister must
     * run on the same instance, since both recompute the key from it.
     */
    public void register() {
        registry.put(getKey(), this);
    }

    public void unregister() {
        registry.remove(getKey());
    }
}
