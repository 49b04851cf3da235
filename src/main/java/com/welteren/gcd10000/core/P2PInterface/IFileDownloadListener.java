package com.welteren.gcd10000.core.P2PInterface;

/**
 * Progress of a file download from the device: the bytes saved by each step.
 */
public interface IFileDownloadListener {

	void updateFileDownProgress(String did, int length);
}
