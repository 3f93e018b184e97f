package com.lanvino.common.util.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lanvino.common.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CookieUtils {
	private final static String LOG_TAG = "CookiesUtil";
	private static boolean initalized = false;
	/**
	 * Get cookies for the specified url.
	 * 
	 * @param url
	 *            The url to retrieve cookies for.
	 * @return All cookies for the specified url, null if the cookie manager
	 *         is not initialized, or an empty string if the url is empty or
	 *         the cookies could not be read.
	 */
	public static String getCookies(String url) {
		if (url == null || url.trim().equals("")) {
			return "";
		}
		synchronized (LOG_TAG) {
			CookieManager cookieManager = CookieManager.getInstance();
			if (!initalized || cookieManager == null) {
				Log.w(LOG_TAG, "getCookies: cookieManager not initalized");
				return null;
			}
			try {
				URL u = new URL(url);
				return cookieManager.getCookie(u.getProtocol() + "://" + u.getHost());
			} catch (Exception e) {
				Log.w(LOG_TAG, "Could not get cookies for " + url, e);
				return "";
			}
		}
	}

	/**
	 * Set a cookie for the specified url.
	 * 
	 * @param url
	 *            The url to set a cookie for.
	 * @param cookie
	 *            The cookie to be set.
	 * @return false if the cookie manager is not initialized, true otherwise.
	 * 
	 */
	public static boolean setCookie(String url, String cookie) {
		synchronized (LOG_TAG) {
			CookieManager cookieManager = CookieManager.getInstance();
			Log.v(LOG_TAG, "Setting cookie for " + url);

			if (!initalized || cookieManager == null) {

				Log.w(LOG_TAG, "getCookies: cookieManager not initalized");
				return false;
			}
			try {
				URL u = new URL(url);
				url = u.getProtocol() + "://" + u.getHost();
				// Unset previous cookie to avoid multi-cookies:
				String cookieList[] = cookie.split(";");
				for (String c : cookieList)
					if (c.contains("=")) {
						String name = c.split("=")[0].trim();
						cookieManager.setCookie(url, name + "=; Expires=Fri, 12 Feb 2010 00:00:00 PST");
					}
				cookieManager.setCookie(url, cookie);
				Log.v(LOG_TAG, "Setting cookie \"" + cookie + "\" for " + url);
				CookieSyncManager.getInstance().sync();
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "Unable to set cookie, url:" + url + " is not valid. " + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Set cookies for the specified url.
	 *
	 * @param url
	 *            The url to set the cookies for.
	 * @param cookies
	 *            The cookies to be set.
	 * @return false if the cookie manager is not initialized, true otherwise.
	 *
	 */
	public static boolean setCookies(String url, List<String> cookies) {
		synchronized (LOG_TAG) {
			CookieManager cookieManager = CookieManager.getInstance();
			Log.v(LOG_TAG, "Setting cookies for " + url);

			if (!initalized || cookieManager == null) {

				Log.w(LOG_TAG, "getCookies: cookieManager not initalized");
				return false;
			}
			try {
				URL u = new URL(url);
				url = u.getProtocol() + "://" + u.getHost();
				// Unset previous cookie to avoid multi-cookies:
				for (String cookie : cookies) {
					String cookieList[] = cookie.split(";");
					for (String c : cookieList) {
						if (c.contains("=")) {
							String name = c.split("=")[0].trim();
							cookieManager.setCookie(url, name + "=; Expires=Fri, 12 Feb 2010 00:00:00 PST");
						}
					}

					cookieManager.setCookie(url, cookie);
					Log.v(LOG_TAG, "Setting cookie \"" + cookie + "\" for " + url);
				}
				CookieSyncManager.getInstance().sync();
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "Unable to set cookie, url:" + url + " is not valid. " + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Clears all cookies from the cookie manager.
	 * 
	 * @return false if the cookie manager is not initialized, true otherwise.
	 */
	public static boolean removeAllCookies() {
		synchronized (LOG_TAG) {
			Log.v(LOG_TAG, "Clear all cookies");
			CookieManager cookieManager = CookieManager.getInstance();
			if (!initalized || cookieManager == null)
				return false;
			cookieManager.removeAllCookie();
		}
		return true;
	}

	/**
	 * This method instantiates the cookie manager.
	 * 
	 * @param context
	 *            The context used to create the cookie sync manager.
	 */
	public static void createCookieManager(Context context) {
		synchronized (LOG_TAG) {
			// CookieSyncManager enables the cookies to be retrieved from the
			// WebViews
			CookieSyncManager.createInstance(context);
			CookieManager.getInstance().setAcceptCookie(true);
			initalized = true;
		}
	}

}
