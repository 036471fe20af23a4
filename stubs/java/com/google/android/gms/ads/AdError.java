// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdError (library not served here).
package com.google.android.gms.ads;

public class AdError {
}
