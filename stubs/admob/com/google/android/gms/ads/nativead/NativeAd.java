// AdMob stand-in (see ../AdRequest): the loaded-ad type; this stand-in never makes one.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener { void onNativeAdLoaded(NativeAd ad); }

    /**
     * Only getDrawable is declared here, while AdMob's NativeAd.Image also has getUri and
     * getScale.
     */
    public abstract static class Image { public abstract Drawable getDrawable(); }

    public abstract String getHeadline();
    public abstract String getBody();
    public abstract String getAdvertiser();
    public abstract String getCallToAction();
    public abstract Image getIcon();
    public abstract MediaContent getMediaContent();
    public abstract void destroy();
}
