// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (library not served here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
