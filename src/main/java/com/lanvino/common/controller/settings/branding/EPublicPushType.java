package com.lanvino.common.controller.settings.branding;

/** Public push registration mode. */
public enum EPublicPushType {
	SingleAlternate, DualAlternate
}
