package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.LocalAudioNode;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Audio frames read from a local record file waiting to be played.
 */
public class FIFOLocalPlay extends ConcurrentLinkedDeque<LocalAudioNode> {

	public LocalAudioNode removeHead() {
		return pollFirst();
	}

	public void removeAll() {
		clear();
	}
}
