// Stand-in for AdMob's banner view: a loaded ad is a plain grey placeholder banner saying "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here; AdMob's AdView is a ViewGroup.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
    }

    /** Loads an ad: shows the placeholder banner, unless ads are off. */
    public void loadAd(AdRequest request) {
        if (!MobileAds.adsDisabled) {
            setBackgroundColor(Color.LTGRAY);
            setTextColor(Color.BLACK);
            setText("Ad");
        }
    }
}
