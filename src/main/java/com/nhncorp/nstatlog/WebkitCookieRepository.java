package com.nhncorp.nstatlog;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * The cookies that the app's WebViews hold for one URL.
 */
public class WebkitCookieRepository implements CookieRepository {

    private final String url;

    @SuppressWarnings("deprecation")
    public WebkitCookieRepository(String url, Context context) {
        this.url = url;
        // Before API 21 the cookie manager needs the sync manager to exist.
        CookieSyncManager.createInstance(context);
    }

    @Override
    public String getCookie() {
        return CookieManager.getInstance().getCookie(url);
    }
}
