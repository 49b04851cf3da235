package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Video frames read from a local record file waiting for the decoder; the oldest gives way when it is full.
 */
public class FIFOVideoByLocalPlayBack extends ConcurrentLinkedDeque<VideoNodeByLocalPlayBack> {
	private final int mMaxFrame;

	public FIFOVideoByLocalPlayBack(int maxFrame) {
		mMaxFrame = maxFrame;
	}

	@Override
	public void addLast(VideoNodeByLocalPlayBack node) {
		if (size() >= mMaxFrame) {
			pollFirst();
		}
		super.addLast(node);
	}

	public VideoNodeByLocalPlayBack removeHead() {
		return pollFirst();
	}

	public int getSize() {
		return size();
	}

	public void removeAll() {
		clear();
	}
}
