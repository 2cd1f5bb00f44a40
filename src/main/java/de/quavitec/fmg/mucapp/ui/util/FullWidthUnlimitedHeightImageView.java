/*
 * An ImageView whose height follows the drawable's aspect ratio at the width the parent offers, so
 * the image fills the width with no fixed height limit. It falls back to normal ImageView
 * measuring when there is no drawable, when the drawable has no intrinsic size, when the width is
 * unspecified or when the height is exact.
 */
package de.quavitec.fmg.mucapp.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FullWidthUnlimitedHeightImageView extends ImageView {

    public FullWidthUnlimitedHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FullWidthUnlimitedHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullWidthUnlimitedHeightImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = getDrawable();

        int origW = -1;
        int origH = -1;
        if(d != null) {
            origW = d.getIntrinsicWidth();
            origH = d.getIntrinsicHeight();
        }
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a natural size,
        // such as colors, so no ratio can be computed.
        if(d == null || origW == -1 || origH == -1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if(wSpecMode == MeasureSpec.UNSPECIFIED || hSpecMode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int newWidth = wSpecSize;
            // Example: a 400x300 drawable at width 1080 gives factor 2.7 and height 810. Under an
            // AT_MOST limit of 600 the height is clamped to 600, and the aspect ratio is not kept.
            final float factor = (float)newWidth / (float)origW;
            int newHeight = (int)(origH * factor);
            if(hSpecMode == MeasureSpec.AT_MOST && newHeight > hSpecSize) {
                newHeight = hSpecSize;
            }
            setMeasuredDimension(newWidth, newHeight);
        }
    }
}
