/*
 * Builds an ad view tree from template JSON, then scales it and finds its ad slots. load parses
 * the "content" object into a TemplateView tree and adds a full-size background image. layout
 * reads the reference size from the same JSON to get a scale factor and applies it from the root
 * down. findAdViews searches the tree by bind tag for each AdSlot. The root's own size and margins
 * are applied only if it already has layout params when layout runs.
 */
package com.norrira.library.ad.cache;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrira.library.util.JsonUtils;
import com.norrira.library.util.Logger;
import com.norrira.library.util.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class TemplateLoader {
    /**
     * Result of findAdViews; a field stays null when no view has the matching tag and type.
     */
    public static class AdViews {
        public TextView title;
        public TextView subTitle;
        public TextView content;
        public ImageView logo;
        public ImageView extImage;
        public ImageView background;
        public View defaultBackground;
    }

    /**
     * Returns the root TemplateView, or null when the JSON cannot be parsed or has no "content"
     * object, since getJSONObject throws for a missing key; errors are logged, not thrown. The
     * tree stays unscaled until layout is called.
     */
    public static ViewGroup load(Context context, String json) {
        TemplateView rootView = null;
        try {
            JSONObject root = new JSONObject(json);
            int referWidth = 0, referHeight = 0;
            if (root.has("refer_width")) {
                referWidth = root.getInt("refer_width");
            }
            if (root.has("refer_height")) {
                referHeight = root.getInt("refer_height");
            }
            JSONObject content = root.getJSONObject("content");
            if (content != null) {
                HashMap<String, Object> properties = new HashMap<>();
                JsonUtils.toMap(content, properties);
                rootView = new TemplateView(context, properties);
            }
            if (rootView != null) {
                // Full-size background image bound to "AD_BG", placed beneath all other views
                TemplateImage backgroundView = new TemplateImage(context, null);
                backgroundView.setBackgroundColor(Color.TRANSPARENT);
                backgroundView.props.bind = "AD_BG";
                // With width and height left unset, apply keeps the MATCH_PARENT params given
                // below, and adjustToContent finds no positive side, so the view stays full size.
                backgroundView.props.marginBottom = 0;
                backgroundView.props.marginTop = 0;
                backgroundView.props.marginLeft = 0;
                backgroundView.props.marginRight = 0;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                rootView.addView(backgroundView, 0, lp);
                // Adding it to props.subViews as well is what lets applyScale reach it and
                // findViewByTag find it, since both walk subViews rather than the Android child
                // list.
                rootView.props.subViews.add(backgroundView);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Exception when load layout " + e);
        }

        return rootView;
    }

    /**
     * Scales the tree under targetView to fit targetWidth x targetHeight against the JSON's
     * reference size. Only a TemplateView target is scaled; errors are logged as warnings.
     */
    public static void layout(Context context, String json, View targetView, int targetWidth, int targetHeight) {
        try {
            JSONObject root = new JSONObject(json);
            int referWidth = 0, referHeight = 0;
            float scale = 1;
            if (root.has("refer_width")) {
                referWidth = root.getInt("refer_width");
            }
            if (root.has("refer_height")) {
                referHeight = root.getInt("refer_height");
            }
            // Both reference sides must be nonzero, otherwise scale stays 1. With both targets
            // positive, the smaller ratio keeps the whole template inside, e.g. 320 x 50 into 640
            // x 200 gives min(2, 4) = 2. With only one target, just that axis counts.
            if (referWidth * referHeight != 0) {
                if (targetWidth > 0 && targetHeight > 0) {
                    scale = Math.min((float) targetWidth / referWidth, (float) targetHeight / referHeight);
                } else if (targetWidth > 0) {
                    scale = (float) targetWidth / referWidth;
                } else if (targetHeight > 0) {
                    scale = (float) targetHeight / referHeight;
                }
            }
            if (targetView != null && targetView instanceof TemplateView) {
                ((TemplateView) targetView).applyScale(scale);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("Exception when layout template view");
        }
    }

    /**
     * Always returns an AdViews, empty for a null view. A tagged view of the wrong kind, such as
     * an image bound to "AD_TITLE", is left out; the default background accepts any view.
     */
    public static AdViews findAdViews(View view) {
        AdViews views = new AdViews();
        if (view == null) return views;

        View title = findView(view, LayoutApplier.AdSlot.Title);
        if (title != null && title instanceof TextView) {
            views.title = (TextView) title;
        }

        View subTitle = findView(view, LayoutApplier.AdSlot.SubTitle);
        if (subTitle != null && subTitle instanceof TextView) {
            views.subTitle = (TextView) subTitle;
        }

        View logo = findView(view, LayoutApplier.AdSlot.LogoImage);
        if (logo != null && logo instanceof ImageView) {
            views.logo = (ImageView) logo;
        }

        View extImage = findView(view, LayoutApplier.AdSlot.ExtImage);
        if (extImage != null && extImage instanceof ImageView) {
            views.extImage = (ImageView) extImage;
        }

        View content = findView(view, LayoutApplier.AdSlot.Content);
        if (content != null && content instanceof TextView) {
            views.content = (TextView) content;
        }

        View background = findView(view, LayoutApplier.AdSlot.Background);
        if (background != null && background instanceof ImageView) {
            views.background = (ImageView) background;
        }

        View defaultBackground = findView(view, LayoutApplier.AdSlot.DefaultBackground);
        if (defaultBackground != null) {
            views.defaultBackground = defaultBackground;
        }

        return views;
    }

    private static View findView(View root, LayoutApplier.AdSlot slot) {
        switch (slot) {
            case Title:
                return findViewByTag(root, "AD_TITLE");

            case SubTitle:
                return findViewByTag(root, "AD_SUBTITLE");

            case Content:
                return findViewByTag(root, "AD_CONTENT");

            case LogoImage:
                return findViewByTag(root, "AD_LOGO_IMG");

            case ExtImage:
                return findViewByTag(root, "AD_EXT_IMG");

            case DefaultBackground:
                return findViewByTag(root, "AD_DEFAULT_BG");

            case Background:
                return findViewByTag(root, "AD_BG");
        }
        return null;
    }

    /**
     * Searches depth first in subViews order and the first match wins, so a duplicated tag
     * resolves to the earliest view. Only TemplateView entries are descended into, so subViews of
     * a label or image are never searched, and a non-template view returns null.
     */
    private static View findViewByTag(View v, String tag) {
        if (v instanceof TemplateView) {
            if (StringUtil.isEqual(((TemplateView) v).props.bind, tag)) {
                return v;
            } else {
                for (View subView : ((TemplateView) v).props.subViews) {
                    View s = findViewByTag(subView, tag);
                    if (s != null) return s;
                }
            }
        }

        if (v instanceof TemplateLabel) {
            if (StringUtil.isEqual(((TemplateLabel) v).props.bind, tag)) {
                return v;
            }
        }

        if (v instanceof TemplateImage) {
            if (StringUtil.isEqual(((TemplateImage) v).props.bind, tag)) {
                return v;
            }
        }

        return null;
    }
}
