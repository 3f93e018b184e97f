package com.lanvino.common.controller.collaboration.utils;

/** Where the screen share of the monitored conference is shown and who presents it. */
public class ScreenShareConfig {
	private final String mUrl;
	private final int mPresenterId;

	public ScreenShareConfig(String url, int presenterId) {
		mUrl = url;
		mPresenterId = presenterId;
	}

	public String getUrl() { return mUrl; }
	public int getPresenterId() { return mPresenterId; }
}
