package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

/** Codecs, each with its media type and the settings that enable it on Wi-Fi and on cell networks. */
public enum ECodecType {
	G711u(EMediaType.Audio, ESetting.CodecWifiG711u, ESetting.CodecCellG711u),
	G711a(EMediaType.Audio, ESetting.CodecWifiG711a, ESetting.CodecCellG711a),
	G722(EMediaType.Audio, ESetting.CodecWifiG722, ESetting.CodecCellG722),
	G729(EMediaType.Audio, ESetting.CodecWifiG729, ESetting.CodecCellG729),
	Opus(EMediaType.Audio, ESetting.CodecWifiOpus, ESetting.CodecCellOpus),
	H264(EMediaType.Video, ESetting.CodecWifiH264, ESetting.CodecCellH264),
	VP8(EMediaType.Video, ESetting.CodecWifiVP8, ESetting.CodecCellVP8);

	private final EMediaType mMediaType;
	private final ESetting mWifiSetting;
	private final ESetting mCellSetting;

	ECodecType(EMediaType mediaType, ESetting wifiSetting, ESetting cellSetting) {
		mMediaType = mediaType;
		mWifiSetting = wifiSetting;
		mCellSetting = cellSetting;
	}

	public EMediaType getMediaType() {
		return mMediaType;
	}

	public ESetting getWifiSetting() {
		return mWifiSetting;
	}

	public ESetting getCellSetting() {
		return mCellSetting;
	}

	/** The codec a codec-enable setting belongs to, or null for any other setting. */
	public static ECodecType getCodecType(ESetting setting) {
		for (ECodecType c : values()) {
			if (c.mWifiSetting == setting || c.mCellSetting == setting) {
				return c;
			}
		}
		return null;
	}

	/** True when the setting enables a codec on Wi-Fi. */
	public static boolean isWifi(ESetting setting) {
		for (ECodecType c : values()) {
			if (c.mWifiSetting == setting) {
				return true;
			}
		}
		return false;
	}
}
