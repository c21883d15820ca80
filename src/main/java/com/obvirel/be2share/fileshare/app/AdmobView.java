/*
 * Builds and tears down a banner ad inside a layout. showAdmob creates the ad view, starts its
 * load and attaches it to the layout with id adLayout. closeAdmob destroys the ad and clears its
 * parent layout.
 */
package com.obvirel.be2share.fileshare.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobView {
    public static void showAdmob(Activity context, View view){
        LinearLayout adLayout = (LinearLayout )view.findViewById(R.id.adLayout) ;
        AdView adView = new AdView(context, AdSize.BANNER, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.loadAd(new AdRequest());
        adLayout.addView(adView);
    }

    public static void closeAdmob(AdView adview){
        adview.destroy();
        ViewParent parent = adview.getParent() ;
        // Only a LinearLayout parent is cleared, and removeAllViews drops every child in it, not
        // just the ad.
        if(parent instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) parent ;
            layout.removeAllViews();
        }
    }
}
