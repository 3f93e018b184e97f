package com.lanvino.common.controller.billing;

/** Items that can be bought in the app, with their store product ids. */
public enum EBillingItem {
	G729Codec("g729_codec"),
	IMPSFeature("imps_feature");

	private final String mProductId;

	EBillingItem(String productId) {
		mProductId = productId;
	}

	public String getProductId() {
		return mProductId;
	}
}
