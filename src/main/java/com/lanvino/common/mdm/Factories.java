/*
 * Hands out one shared factory for HTTP connections. All connections made through it store cookies
 * in one cookie manager kept by that factory. The factory installs that manager as the
 * process-wide default cookie handler on each connection request, so cookies set by one response
 * are sent on later requests. clearCookies empties the same store.
 */
package com.lanvino.common.mdm;

import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

/** Factories of the app's network clients. */
public final class Factories {
    private static final HttpClientFactory sHttpClientFactory = new HttpClientFactory();

    private Factories() {
    }

    public static HttpClientFactory getHttpClientFactory() {
        return sHttpClientFactory;
    }

    /** Makes HTTP connections that share one cookie store. */
    public static final class HttpClientFactory {
        /**
         * A null store makes CookieManager keep cookies in memory, and ACCEPT_ORIGINAL_SERVER
         * accepts only cookies whose domain matches the responding host.
         */
        private final CookieManager mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

        HttpClientFactory() {
        }

        public CpcHttpConnection newHttpConnection(URL url) throws IOException {
            // The default handler is process-wide, so it is set again whenever other code has
            // replaced it.
            if (CookieHandler.getDefault() != mCookieManager) {
                CookieHandler.setDefault(mCookieManager);
            }
            return new CpcHttpConnection((HttpURLConnection) url.openConnection());
        }

        public void clearCookies() {
            mCookieManager.getCookieStore().removeAll();
        }
    }
}
