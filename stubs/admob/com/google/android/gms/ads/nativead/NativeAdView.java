// AdMob stand-in (see ../AdRequest): the ad row's root view; it holds the asset views it is given.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setHeadlineView(View view) {}
    public void setBodyView(View view) {}
    public void setAdvertiserView(View view) {}
    public void setIconView(View view) {}
    public void setMediaView(MediaView view) {}
    public void setCallToActionView(View view) {}
    public void setNativeAd(NativeAd ad) {}
}
