package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the banner ad view of the ad service, which is not rebuilt here: a plain grey box
 * that shows where the banner sits.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    /**
     * Only sets the text Ad; the real view fetches and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
