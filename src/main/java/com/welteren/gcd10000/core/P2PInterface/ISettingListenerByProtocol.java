package com.welteren.gcd10000.core.P2PInterface;

/**
 * Replies for devices reached directly (p6s---HOST:PORT).
 */
public interface ISettingListenerByProtocol {

	void vRetGetDeviceStatus(String did, int status);
}
