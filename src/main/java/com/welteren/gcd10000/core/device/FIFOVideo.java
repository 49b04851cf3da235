package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNode;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Received video frames waiting for the decoder; the oldest gives way when it is full.
 */
public class FIFOVideo extends ConcurrentLinkedDeque<VideoNode> {
	private final int mMaxFrame;

	public FIFOVideo(int maxFrame) {
		mMaxFrame = maxFrame;
	}

	@Override
	public void addLast(VideoNode node) {
		if (size() >= mMaxFrame) {
			pollFirst();
		}
		super.addLast(node);
	}

	public VideoNode removeHead() {
		return pollFirst();
	}

	public int getSize() {
		return size();
	}

	public void removeAll() {
		clear();
	}
}
