package com.lanvino.common.controller.settings.branding;

/** Media encryption (SRTP) mode. Provisioned by ordinal: keep the order. */
public enum EEncryptAudio {
	Never, Always, Optional
}
