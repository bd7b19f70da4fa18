// AdMob stand-in (see AdRequest): the error every load reports, since no ad is served here.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;
    public LoadAdError(String message) { this.message = message; }
    public String getMessage() { return message; }
}
