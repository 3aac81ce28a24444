/*
 * Builds the slide entirely in code: a FrameLayout holding a full-size ImageView with a padded
 * text band anchored to its bottom edge. It then hands the root and the image to the base class,
 * which binds and shows them. Only the two library ids tie this layout to the library.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * A welcome slide: the image fills the slide and the description is written in large centred
 * letters on a dark band at the bottom. The band carries the library's description_layout id,
 * so DescriptionAnimation slides it in.
 */
public class CustomSliderTextView extends BaseSliderView {

    public CustomSliderTextView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        Context context = getContext();
        FrameLayout root = new FrameLayout(context);

        ImageView image = new ImageView(context);
        root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout band = new LinearLayout(context);
        band.setId(com.daimajia.slider.library.R.id.description_layout);
        // Alpha 0x99 is 153 of 255, about 60% opaque black, so the image stays visible behind the
        // text.
        band.setBackgroundColor(0x99000000);
        band.setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels for the current screen; at density 2.0 this gives 24 px on
        // every side, truncated by the cast.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        band.setPadding(padding, padding, padding, padding);

        TextView description = new TextView(context);
        // The library's description id on the text view.
        description.setId(com.daimajia.slider.library.R.id.description);
        description.setText(getDescription());
        description.setTextColor(Color.WHITE);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        description.setTypeface(Typeface.DEFAULT_BOLD);
        description.setGravity(Gravity.CENTER);
        band.addView(description);

        // Added after the image, so the FrameLayout draws the band on top of it.
        root.addView(band, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Passes the same ImageView that fills the root, so the picture shown by the base class
        // appears in the full-size layer under the band.
        bindEventAndShow(root, image);
        return root;
    }
}
