// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd (library not served
// here); the app only declares a field of this type.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAd {
}
