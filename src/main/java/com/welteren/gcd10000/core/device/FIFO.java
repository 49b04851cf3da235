package com.welteren.gcd10000.core.device;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Received audio frames (head and payload) waiting to be played.
 */
public class FIFO extends ConcurrentLinkedDeque<byte[]> {

	/** Queues a copy of the first size bytes of data. */
	public void addLast(byte[] data, int size) {
		byte[] copy = new byte[size];
		System.arraycopy(data, 0, copy, 0, size);
		addLast(copy);
	}

	public byte[] removeHead() {
		return pollFirst();
	}

	public void removeAll() {
		clear();
	}
}
