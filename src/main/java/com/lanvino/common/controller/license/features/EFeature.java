package com.lanvino.common.controller.license.features;

/** Features a licence can grant. */
public enum EFeature {
	Video,
	IMPS
}
