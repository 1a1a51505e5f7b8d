/*
 * Maps a parsed template's per-view properties onto Android views. ViewProperties.fill reads one
 * node of the template tree, given as a HashMap, into typed fields. It also recursively builds
 * child TemplateView, TemplateImage and TemplateLabel objects from the node's "sub_views" list,
 * and each of those classes keeps its own ViewProperties. LayoutApplier.apply later turns those
 * fields into RelativeLayout sizes, rules, margins, border and background settings for one view at
 * a given scale, then calls applyScale on each child, so one call on the root walks the whole
 * tree. AdSlot names the ad roles that the loader resolves to bind tags.
 */
package com.norrira.library.ad.cache;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.norrira.library.util.ColorUtils;
import com.norrira.library.util.DensityUtils;
import com.norrira.library.util.Logger;
import com.norrira.library.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutApplier {
    /**
     * Scales and applies one view's properties. Sizes and margins are recomputed from the stored
     * unscaled values each time, so calling again with a new scale replaces earlier sizes rather
     * than compounding them; relative rules are only ever added, never cleared. When the view has
     * no layout params yet, only the border, background and sub-view steps run.
     */
    public static void apply(Context context, View v, LayoutApplier.ViewProperties properties, float scale) {
        // Existing params must be RelativeLayout.LayoutParams, since this cast throws for any
        // other type.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // A positive width is scaled and rounded up, e.g. 33 at scale 0.5 gives 16.5 and then 17
        // px; zero means wrap content; a negative or absent width leaves the current value
        // untouched.
        if (lp != null && properties.width != null && properties.width > 0)
            lp.width = (int) Math.ceil(properties.width * scale);
        if (lp != null && properties.width != null && properties.width == 0)
            lp.width = LayoutParams.WRAP_CONTENT;
        // Height follows the same rules as width: positive is scaled with ceil, zero wraps,
        // anything else is left alone.
        if (lp != null && properties.height != null && properties.height > 0)
            lp.height = (int) Math.ceil(properties.height * scale);
        if (lp != null && properties.height != null && properties.height == 0)
            lp.height = LayoutParams.WRAP_CONTENT;
        // Placement flags add a rule only when true; false or absent adds nothing and does not
        // remove a rule added by an earlier call.
        if (lp != null && properties.centerHorizontal != null && properties.centerHorizontal)
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        if (lp != null && properties.centerVertical != null && properties.centerVertical)
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        if (lp != null && properties.alignParentLeft != null && properties.alignParentLeft)
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        if (lp != null && properties.alignParentTop != null && properties.alignParentTop)
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        if (lp != null && properties.alignParentRight != null && properties.alignParentRight)
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        if (lp != null && properties.alignParentBottom != null && properties.alignParentBottom)
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Relative rules hold a template id, not an Android id: the sibling whose props.id matches
        // is looked up in this view's parent and its real view id is used. If no sibling matches,
        // the rule is skipped without any message.
        if (lp != null && properties.toLeft != null) {
            View relatedView = findInParent(v, properties.toLeft);
            if (relatedView != null) lp.addRule(RelativeLayout.LEFT_OF, relatedView.getId());
        }
        if (lp != null && properties.above != null) {
            View relatedView = findInParent(v, properties.above);
            if (relatedView != null) lp.addRule(RelativeLayout.ABOVE, relatedView.getId());
        }
        if (lp != null && properties.toRight != null) {
            View relatedView = findInParent(v, properties.toRight);
            if (relatedView != null) lp.addRule(RelativeLayout.RIGHT_OF, relatedView.getId());
        }
        if (lp != null && properties.below != null) {
            View relatedView = findInParent(v, properties.below);
            if (relatedView != null) lp.addRule(RelativeLayout.BELOW, relatedView.getId());
        }
        if (lp != null && properties.alignLeft != null) {
            View relatedView = findInParent(v, properties.alignLeft);
            if (relatedView != null) lp.addRule(RelativeLayout.ALIGN_LEFT, relatedView.getId());
        }
        if (lp != null && properties.alignTop != null) {
            View relatedView = findInParent(v, properties.alignTop);
            if (relatedView != null) lp.addRule(RelativeLayout.ALIGN_TOP, relatedView.getId());
        }
        if (lp != null && properties.alignRight != null) {
            View relatedView = findInParent(v, properties.alignRight);
            if (relatedView != null) lp.addRule(RelativeLayout.ALIGN_RIGHT, relatedView.getId());
        }
        if (lp != null && properties.alignBottom != null) {
            View relatedView = findInParent(v, properties.alignBottom);
            if (relatedView != null) lp.addRule(RelativeLayout.ALIGN_BOTTOM, relatedView.getId());
        }
        // All four margins are written on every call and a side with no value is reset to 0, e.g.
        // only marginTop 10 at scale 2 gives margins 0, 20, 0, 0.
        if (lp != null) {
            int left = 0, top = 0, right = 0, bottom = 0;
            if (properties.marginLeft != null) {
                left = (int) Math.ceil(properties.marginLeft * scale);
            }
            if (properties.marginTop != null) {
                top = (int) Math.ceil(properties.marginTop * scale);
            }
            if (properties.marginRight != null) {
                right = (int) Math.ceil(properties.marginRight * scale);
            }
            if (properties.marginBottom != null) {
                bottom = (int) Math.ceil(properties.marginBottom * scale);
            }
            lp.setMargins(left, top, right, bottom);
        }


        // Borders are applied only to the three template view classes, each through its delegate.
        // Radius and border width are scaled and rounded up, then passed through
        // DensityUtils.dpToPx, whereas size and margins are used as scaled values directly; e.g.
        // radius 3 at scale 1.5 becomes 4.5, then 5, before conversion.
        if (properties.bounds != null) {
            if (v instanceof TemplateView) {
                if (properties.bounds.color != null) {
                    ((TemplateView) v).getDelegate().setBorderColor(ColorUtils.parseColor(properties.bounds.color));
                }
                if (properties.bounds.radius != null) {
                    ((TemplateView) v).getDelegate().setCornerRadius(DensityUtils.dpToPx(context, (float) Math.ceil(properties.bounds.radius * scale)));
                }
                if (properties.bounds.width != null) {
                    ((TemplateView) v).getDelegate().setBorderWidth(DensityUtils.dpToPx(context, (float) Math.ceil(properties.bounds.width * scale)));
                }
            }
            if (v instanceof TemplateImage) {
                if (properties.bounds.color != null) {
                    ((TemplateImage) v).getDelegate().setBorderColor(ColorUtils.parseColor(properties.bounds.color));
                }
                if (properties.bounds.radius != null) {
                    ((TemplateImage) v).getDelegate().setCornerRadius(DensityUtils.dpToPx(context, (float) Math.ceil(properties.bounds.radius * scale)));
                }
                if (properties.bounds.width != null) {
                    ((TemplateImage) v).getDelegate().setBorderWidth(DensityUtils.dpToPx(context, (float) Math.ceil(properties.bounds.width * scale)));
                }
            }
            if (v instanceof TemplateLabel) {
                if (properties.bounds.color != null) {
                    ((TemplateLabel) v).getDelegate().setBorderColor(ColorUtils.parseColor(properties.bounds.color));
                }
                if (properties.bounds.radius != null) {
                    ((TemplateLabel) v).getDelegate().setCornerRadius(DensityUtils.dpToPx(context, (float) Math.ceil(properties.bounds.radius * scale)));
                }
                if (properties.bounds.width != null) {
                    ((TemplateLabel) v).getDelegate().setBorderWidth(DensityUtils.dpToPx(context, (float) Math.ceil(properties.bounds.width * scale)));
                }
            }
        }

        // The color is set on the delegate rather than on the view itself, and only for the three
        // template classes.
        if (properties.backgroundColor != null) {
            if (v instanceof TemplateImage) {
                ((TemplateImage) v).getDelegate().setBackgroundColor(ColorUtils.parseColor(properties.backgroundColor));
            }
            if (v instanceof TemplateLabel) {
                ((TemplateLabel) v).getDelegate().setBackgroundColor(ColorUtils.parseColor(properties.backgroundColor));
            }
            if (v instanceof TemplateView) {
                ((TemplateView) v).getDelegate().setBackgroundColor(ColorUtils.parseColor(properties.backgroundColor));
            }
        }

        // Setting the params back makes the view pick up the new size, rules and margins; changing
        // fields on the params object alone does not request a new layout.
        if (lp != null) v.setLayoutParams(lp);

        // Children are scaled only after this view's params are set, through applyScale, which
        // calls back into this method; each child's relative rules resolve against its own
        // siblings. Entries of any other class are skipped.
        for (View subView : properties.subViews) {
            if (subView instanceof TemplateView) {
                ((TemplateView) subView).applyScale(scale);
            }
            if (subView instanceof TemplateImage) {
                ((TemplateImage) subView).applyScale(scale);
            }
            if (subView instanceof TemplateLabel) {
                ((TemplateLabel) subView).applyScale(scale);
            }
        }
    }

    /**
     * Finds a sibling of child by template id. The parent is cast and used directly, so the child
     * must already be attached; a null parent makes findChildById throw.
     */
    private static View findInParent(View child, int viewID) {
        return findChildById((ViewGroup) child.getParent(), viewID);
    }

    /**
     * Scans only direct children in index order and returns the first template view whose props.id
     * equals viewID, or null. Plain Android views and views without an id never match, and deeper
     * descendants are not searched.
     */
    private static View findChildById(ViewGroup parent, int viewID) {
        for (int n = 0; n < parent.getChildCount(); n++) {
            View child = parent.getChildAt(n);
            if (child instanceof TemplateView && ((TemplateView) child).props.id != null && ((TemplateView) child).props.id == viewID) {
                return child;
            }
            if (child instanceof TemplateImage && ((TemplateImage) child).props.id != null && ((TemplateImage) child).props.id == viewID) {
                return child;
            }
            if (child instanceof TemplateLabel && ((TemplateLabel) child).props.id != null && ((TemplateLabel) child).props.id == viewID) {
                return child;
            }
        }
        return null;
    }

    /**
     * Holds one template node's settings. Each field stays null until fill finds its key, and the
     * readers treat null as "not specified", so an unset width differs from a width of 0, which
     * means wrap content. subViews holds the child views built from "sub_views"; they are created
     * here but attached to a parent only by TemplateView.
     */
    public static class ViewProperties {
        public Integer id = null;
        public String description = null;
        public String backgroundColor = null;
        public String bind = null;
        public String text = null;
        public String textColor = null;
        public String textFont = null;
        public Integer textSize = null;
        public String textAlign = null;
        public Boolean textCenterVertical = null;
        public Boolean textCenterHorizontal = null;
        public Boolean textSingleLine = null;
        public String src = null;
        /**
         * Image scale mode text read by TemplateImage, separate from the float scale passed to
         * apply.
         */
        public String scale = null;
        public Integer marginLeft = null;
        public Integer marginRight = null;
        public Integer marginTop = null;
        public Integer marginBottom = null;
        public Integer width = null;
        public Integer height = null;
        public Integer below = null;
        public Integer above = null;
        public Integer toLeft = null;
        public Integer toRight = null;
        public Integer alignLeft = null;
        public Integer alignRight = null;
        public Integer alignTop = null;
        public Integer alignBottom = null;
        public Boolean alignParentLeft = null;
        public Boolean alignParentRight = null;
        public Boolean alignParentTop = null;
        public Boolean alignParentBottom = null;
        public Boolean centerHorizontal = null;
        public Boolean centerVertical = null;
        public LayoutApplier.ViewProperties.BoundsProperties bounds = null;
        public ArrayList<View> subViews = new ArrayList<>();

        /**
         * Copies recognised keys from one template node into the fields; other keys are ignored
         * and a null map leaves everything unset. Each value is cast to the field's type, so a
         * value of another type throws. The catch below then logs it, and the keys after it in
         * this fixed order are not read, which leaves the object partly filled.
         */
        public void fill(Context context, HashMap<String, Object> data) {
            if (data == null) return;
            try {
                if (data.containsKey("id"))
                    this.id = (Integer) data.get("id");
                if (data.containsKey("background_color"))
                    this.backgroundColor = (String) data.get("background_color");
                if (data.containsKey("description"))
                    this.description = (String) data.get("description");
                if (data.containsKey("bind"))
                    this.bind = (String) data.get("bind");
                if (data.containsKey("margin_left"))
                    this.marginLeft = (Integer) data.get("margin_left");
                if (data.containsKey("margin_right"))
                    this.marginRight = (Integer) data.get("margin_right");
                if (data.containsKey("margin_top"))
                    this.marginTop = (Integer) data.get("margin_top");
                if (data.containsKey("margin_bottom"))
                    this.marginBottom = (Integer) data.get("margin_bottom");
                if (data.containsKey("width"))
                    this.width = (Integer) data.get("width");
                if (data.containsKey("height"))
                    this.height = (Integer) data.get("height");
                if (data.containsKey("text_color"))
                    this.textColor = (String) data.get("text_color");
                if (data.containsKey("text_size"))
                    this.textSize = (Integer) data.get("text_size");
                if (data.containsKey("text_font"))
                    this.textFont = (String) data.get("text_font");
                if (data.containsKey("text_align"))
                    this.textAlign = (String) data.get("text_align");
                if (data.containsKey("text_center_vertical"))
                    this.textCenterVertical = (Boolean) data.get("text_center_vertical");
                if (data.containsKey("text_center_horizontal"))
                    this.textCenterHorizontal = (Boolean) data.get("text_center_horizontal");
                if (data.containsKey("text_single_line"))
                    this.textSingleLine = (Boolean) data.get("text_single_line");
                if (data.containsKey("text"))
                    this.text = (String) data.get("text");
                if (data.containsKey("src"))
                    this.src = (String) data.get("src");
                if (data.containsKey("scale"))
                    this.scale = (String) data.get("scale");
                if (data.containsKey("below"))
                    this.below = (Integer) data.get("below");
                if (data.containsKey("above"))
                    this.above = (Integer) data.get("above");
                if (data.containsKey("to_left"))
                    this.toLeft = (Integer) data.get("to_left");
                if (data.containsKey("to_right"))
                    this.toRight = (Integer) data.get("to_right");
                if (data.containsKey("align_left"))
                    this.alignLeft = (Integer) data.get("align_left");
                if (data.containsKey("align_right"))
                    this.alignRight = (Integer) data.get("align_right");
                if (data.containsKey("align_top"))
                    this.alignTop = (Integer) data.get("align_top");
                if (data.containsKey("align_bottom"))
                    this.alignBottom = (Integer) data.get("align_bottom");
                if (data.containsKey("align_parent_left"))
                    this.alignParentLeft = (Boolean) data.get("align_parent_left");
                if (data.containsKey("align_parent_right"))
                    this.alignParentRight = (Boolean) data.get("align_parent_right");
                if (data.containsKey("align_parent_top"))
                    this.alignParentTop = (Boolean) data.get("align_parent_top");
                if (data.containsKey("align_parent_bottom"))
                    this.alignParentBottom = (Boolean) data.get("align_parent_bottom");
                if (data.containsKey("center_horizontal"))
                    this.centerHorizontal = (Boolean) data.get("center_horizontal");
                if (data.containsKey("center_vertical"))
                    this.centerVertical = (Boolean) data.get("center_vertical");
                // A "bounds" entry always creates a BoundsProperties, even when it has none of
                // color, radius or width; a null entry throws on containsKey and ends the fill.
                if (data.containsKey("bounds")) {
                    HashMap<String, Object> boundsData = (HashMap<String, Object>) data.get("bounds");
                    this.bounds = new BoundsProperties();
                    if (boundsData.containsKey("color")) {
                        this.bounds.color = (String) boundsData.get("color");
                    }
                    if (boundsData.containsKey("radius")) {
                        this.bounds.radius = (Integer) boundsData.get("radius");
                    }
                    if (boundsData.containsKey("width")) {
                        this.bounds.width = (Integer) boundsData.get("width");
                    }
                }
                // Each item becomes a child view of the class named by its "type": "View", "Image"
                // or "Label"; any other or missing type is skipped. Each constructor calls fill on
                // its item, so nested "sub_views" build the whole subtree here, depth first; e.g.
                // a View holding one Label and one Image yields two subViews entries, in list
                // order.
                if (data.containsKey("sub_views")) {
                    ArrayList<HashMap<String, Object>> subViewData =
                            (ArrayList<HashMap<String, Object>>) data.get("sub_views");
                    for (HashMap<String, Object> subViewDataItem : subViewData) {
                        if (subViewDataItem.containsKey("type") && StringUtil.isEqual((String) subViewDataItem.get("type"), "View")) {
                            TemplateView view = new TemplateView(context, subViewDataItem);
                            if (view != null) {
                                subViews.add(view);
                            }
                        }
                        if (subViewDataItem.containsKey("type") && StringUtil.isEqual((String) subViewDataItem.get("type"), "Image")) {
                            TemplateImage view = new TemplateImage(context, subViewDataItem);
                            if (view != null) {
                                subViews.add(view);
                            }
                        }
                        if (subViewDataItem.containsKey("type") && StringUtil.isEqual((String) subViewDataItem.get("type"), "Label")) {
                            TemplateLabel view = new TemplateLabel(context, subViewDataItem);
                            if (view != null) {
                                subViews.add(view);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("Layout properties fill failed with exception " + e);
            }
        }

        /**
         * Border settings: color goes through ColorUtils.parseColor, while radius and width are
         * unscaled numbers that apply scales and converts. A null member is skipped.
         */
        public static class BoundsProperties {
            public String color;
            public Integer radius;
            public Integer width;
        }
    }

    /**
     * Ad roles that TemplateLoader.findView maps one to one to bind tags such as "AD_TITLE"; a
     * view fills a role when its props.bind equals that tag.
     */
    public enum AdSlot {
        Title,
        SubTitle,
        Content,
        LogoImage,
        ExtImage,
        DefaultBackground,
        Background,
    }
}
