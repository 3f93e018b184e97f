package com.lanvino.common.controller.settings.branding;

/** Video quality. Provisioned by ordinal: keep the order. */
public enum EVideoQualityLevel {
	Low, Medium, High, HD
}
