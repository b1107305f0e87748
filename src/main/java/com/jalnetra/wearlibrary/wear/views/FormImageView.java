/*
 * Shows one picture centred across a vertical form row, taken from a drawable resource, a decoded
 * byte range or a bitmap, and sizes it in dp through AndroidHelper. Taps on the picture reach the
 * row's listener.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

/**
 * Form row with a centred picture of a given size in dp.
 */
public class FormImageView extends FormView {

    private final ImageView imageView;

    public FormImageView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With FIT_CENTER and adjusted bounds the picture keeps its aspect ratio inside the square
        // box that the setImage methods give it.
        imageView.setAdjustViewBounds(true);
        addView(imageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * paddingDp is kept free around the picture.
     */
    public void setImage(int drawableRes, int sizeDp, int paddingDp) {
        imageView.setImageResource(drawableRes);
        AndroidHelper.setPaddingDp(imageView, paddingDp, paddingDp, paddingDp, paddingDp);
        // The padding sits inside the view's box, so the box grows by twice the padding. For
        // example, sizeDp 48 with paddingDp 4 gives a 56 dp square and leaves 48 dp for the
        // picture.
        AndroidHelper.setLayoutSizeDp(imageView, sizeDp + 2 * paddingDp, sizeDp + 2 * paddingDp);
    }

    /**
     * decodeByteArray returns null when the bytes do not decode to an image, and that null is
     * passed on unchanged to setImage(Bitmap, int).
     */
    public void setImage(byte[] data, int offset, int length, int sizeDp) {
        setImage(BitmapFactory.decodeByteArray(data, offset, length), sizeDp);
    }

    public void setImage(Bitmap bitmap, int sizeDp) {
        imageView.setImageBitmap(bitmap);
        // No padding is set here, so sizeDp is the whole box, including any padding the view
        // already has.
        AndroidHelper.setLayoutSizeDp(imageView, sizeDp, sizeDp);
    }

    public void setOnActionListener(final OnActionListener listener) {
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only taps on the picture itself reach the listener, not taps elsewhere in the
                // row.
                listener.onClick();
            }
        });
    }

    public interface OnActionListener {
        void onClick();
    }
}
