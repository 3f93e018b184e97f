package com.lanvino.stubs.license;

/**
 * Stand-in for the vendor's licence server, which no registry serves: it takes a verification
 * request and always refuses it.
 */
public final class LicenseServer {

	/** The server's answer to one verification request. */
	public static final class Answer {
		public final boolean granted;
		public final String reason;

		Answer(boolean granted, String reason) {
			this.granted = granted;
			this.reason = reason;
		}
	}

	private LicenseServer() {
	}

	public static Answer verify(String licenseKey, String deviceId) {
		return new Answer(false, "licence refused for device " + deviceId);
	}
}
