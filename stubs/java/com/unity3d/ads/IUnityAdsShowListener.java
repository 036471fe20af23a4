// Stand-in for Unity Ads' com.unity3d.ads.IUnityAdsShowListener (library not served here); the app
// only declares a field of this type.
package com.unity3d.ads;

public interface IUnityAdsShowListener {
}
