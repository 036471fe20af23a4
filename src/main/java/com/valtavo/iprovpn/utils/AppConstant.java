/*
 * Holds app-wide constant strings: two notification channel IDs, a preference key, a package
 * label, the API base URL and web page URLs. The page URLs are all built from one private site
 * root, and IS_DEBUG is a mutable static flag.
 */
package com.valtavo.iprovpn.utils;

public class AppConstant {
    public static final String NOTIFICATION_CHANNEL_ID = "com.valtavo.iprovpn";
    public static final String NOTIFICATION_CHANNEL_ID2 = "com.valtavo.iprovpn2";
    public static final String DISPLAY_FAVOURITE_ENABLE = "display_favourite_enable";
    public static final String MAX_PKG = "Year";

    public static boolean IS_DEBUG = true;


    public static final String BASE_URL = "https://api2.service-site.example/v1/";

    /**
     * Page paths are appended directly to this root, which ends with a slash, so they are written
     * without a leading slash.
     */
    private static final String SITE_DOMAIN = "https://service-site.example/";
    public static final String ABOUT_WEBVIEW_URL = SITE_DOMAIN + "about?device=ios";
    public static final String FAQ_WEBVIEW_URL = SITE_DOMAIN + "faq?device=ios";
    public static final String TERMS_WEBVIEW_URL = SITE_DOMAIN + "terms-of-service?device=ios";
    public static final String POLICY_WEBVIEW_URL = SITE_DOMAIN + "privacy-policy?device=ios";



    /**
     * The sign-up and upgrade constants resolve to the same page.
     */
    public static final String SIGN_UP_WEBVIEW_URL = SITE_DOMAIN + "buy-vpn";
    public static final String UPGRADE_WEBVIEW_URL = SITE_DOMAIN + "buy-vpn";


}
