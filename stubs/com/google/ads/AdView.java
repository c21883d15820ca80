// Stand-in for Google AdMob's AdView (the old com.google.ads SDK is not served here): a plain view
// that shows where the banner goes; it loads no ad and reaches no network.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinHeight((int) (adSize.height * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void loadAd(AdRequest request) {
        setText("banner place");
    }

    public void destroy() {
        setText(null);
        setVisibility(View.GONE);
    }
}
