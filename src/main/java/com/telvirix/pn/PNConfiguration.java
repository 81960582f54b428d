package com.telvirix.pn;

/**
 * The interval is static, so every PNManager in the process shares one value.
 */
public class PNConfiguration {

	// Interval in seconds between two pings of the server, given by the server's heartbeat packet (0 = no ping)
	private static int defaultPingInterval = 0;

	public static void setDefaultPingInterval(int interval) {
		defaultPingInterval = interval;
	}

	public static int getDefaultPingInterval() {
		return defaultPingInterval;
	}
}
