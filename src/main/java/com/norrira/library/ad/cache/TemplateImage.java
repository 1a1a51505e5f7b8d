/*
 * Shows an image from one template node. The constructor fills the node's properties, picks a
 * scale type and loads the source from the bitmap cache or a drawable resource. applyScale later
 * sizes the view through LayoutApplier and then derives a wrapped side from the image's aspect
 * ratio.
 */
package com.norrira.library.ad.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.norrira.library.R;
import com.norrira.library.util.ResourceUtils;
import com.norrira.library.util.StringUtil;
import com.norrira.library.util.view.BaseImageView;

import java.util.HashMap;

public class TemplateImage extends BaseImageView {
    public LayoutApplier.ViewProperties props = new LayoutApplier.ViewProperties();

    public TemplateImage(Context context, HashMap<String, Object> data) {
        super(context);
        props.fill(context, data);

        if (props.id != null) {
            setId(props.id);
        }

        // "scale_fit" keeps the whole image inside the bounds, "scale_fill" crops to fill them,
        // and any other or missing value stretches to the exact bounds.
        if (StringUtil.isEqual(props.scale, "scale_fit")) {
            setScaleType(ScaleType.FIT_CENTER);
        } else if (StringUtil.isEqual(props.scale, "scale_fill")) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_XY);
        }

        // A cached entry for src wins. Otherwise a src that is not an http or https address is
        // used as a drawable name and set only when a positive resource id is found; a remote src
        // missing from the cache is not loaded here.
        if (props.src != null) {
            if (BitmapCache.getInstance().contains(props.src)) {
                setImageBitmap(BitmapCache.getInstance().getBitmap(props.src));
            } else if (!props.src.startsWith("http://") && !props.src.startsWith("https://")) {
                // Local sources are looked up as drawable resources by name
                int resID = ResourceUtils.getStaticIntField(props.src, R.drawable.class);
                if (resID > 0) {
                    setImageResource(resID);
                }
            }
        }
    }

    public void applyScale(float scale) {
        LayoutApplier.apply(getContext(), this, props, scale);
        // Must follow apply, which sets the width or height that adjustToContent reads.
        adjustToContent();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Resolves a wrap_content side from the fixed side and the drawable's aspect ratio
    private void adjustToContent() {
        // Adjusts only when one side is a positive size and the other wraps; e.g. width 300 with a
        // 200 x 100 drawable gives rate 2 and height 150. The view must already have layout
        // params; without a drawable, nothing changes.
        boolean mustAdjust = false;

        if (getLayoutParams().width > 0 && getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            mustAdjust = true;
        }
        if (getLayoutParams().height > 0 && getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
            mustAdjust = true;
        }

        if (mustAdjust) {
            int curWidth = getLayoutParams().width;
            int curHeight = getLayoutParams().height;
            if (getDrawable() != null) {
                float w = getDrawable().getIntrinsicWidth();
                float h = getDrawable().getIntrinsicHeight();
                float rate = w / h;
                if (curHeight == LayoutParams.WRAP_CONTENT) curHeight = (int) (curWidth / rate);
                if (curWidth == LayoutParams.WRAP_CONTENT) curWidth = (int) (curHeight * rate);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                if (params != null) {
                    params.width = curWidth;
                    params.height = curHeight;
                    setLayoutParams(params);
                }
            }
        }
    }
}
