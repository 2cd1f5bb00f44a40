package de.quavitec.fmg.mucapp.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An {@link ImageView} filling the full width it is given, its height following the image's aspect ratio within the
 * height it is given (see {@link FullWidthUnlimitedHeightImageView} for one whose height may grow past an exact one).
 */
public class FullWidthImageView extends ImageView {

    public FullWidthImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = getDrawable();

        int origW = -1;
        int origH = -1;
        if (d != null) {
            origW = d.getIntrinsicWidth();
            origH = d.getIntrinsicHeight();
        }
        if (d == null || origW <= 0 || origH <= 0
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        int newHeight = (int) (origH * ((float) newWidth / (float) origW));
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            newHeight = Math.min(newHeight, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(newWidth, newHeight);
    }
}
