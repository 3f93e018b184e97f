package com.lanvino.common.controller.settings.branding;

/** Media a codec carries. */
public enum EMediaType {
	Audio, Video
}
