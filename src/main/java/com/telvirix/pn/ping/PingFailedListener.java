/*
 * Registered via PingManager.registerPingFailedListener; pingFailed takes no arguments and returns
 * nothing.
 */
package com.telvirix.pn.ping;

public interface PingFailedListener {

	void pingFailed();

}
