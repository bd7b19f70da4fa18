// AdMob stand-in (see AdRequest).
package com.google.android.gms.ads;

public interface MediaContent {}
