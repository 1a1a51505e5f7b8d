/*
 * Shows text from one template node: the constructor applies id, line mode, alignment, color and
 * text, while applyScale sizes the view through LayoutApplier and scales its font.
 */
package com.norrira.library.ad.cache;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import com.norrira.library.util.ColorUtils;
import com.norrira.library.util.StringUtil;
import com.norrira.library.util.view.BaseTextView;

import java.util.HashMap;

public class TemplateLabel extends BaseTextView {
    public LayoutApplier.ViewProperties props = new LayoutApplier.ViewProperties();

    public TemplateLabel(Context context, HashMap<String, Object> data) {
        super(context);
        props.fill(context, data);
        if (props.id != null) {
            setId(props.id);
        }

        if (props.textSingleLine != null) {
            setSingleLine(props.textSingleLine);
        } else {
            setSingleLine(false);
        }

        // "left" or "right" in textAlign wins over textCenterHorizontal, and vertical centering
        // combines with either; e.g. "right" plus textCenterVertical gives RIGHT |
        // CENTER_VERTICAL, and with nothing set gravity stays 0.
        int gravity = 0;
        if (StringUtil.isEqual(props.textAlign, "left")) {
            gravity |= Gravity.LEFT;
        } else if (StringUtil.isEqual(props.textAlign, "right")) {
            gravity |= Gravity.RIGHT;
        } else if (props.textCenterHorizontal != null && props.textCenterHorizontal) {
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        if (props.textCenterVertical != null && props.textCenterVertical) {
            gravity |= Gravity.CENTER_VERTICAL;
        }
        setGravity(gravity);

        if (props.textColor != null) {
            setTextColor(ColorUtils.parseColor(props.textColor));
        }

        setText(props.text);
    }

    public void applyScale(float scale) {
        LayoutApplier.apply(getContext(), this, props, scale);
        // The size is used as pixels after scaling, e.g. 14 at scale 2 is 28 px, with no density
        // conversion.
        if (props.textSize != null) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (props.textSize * scale));
        }
    }
}
