// AdMob stand-in: the native-ad API is not served by any registry, so this plain stand-in holds only the
// members the app calls. It loads no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
