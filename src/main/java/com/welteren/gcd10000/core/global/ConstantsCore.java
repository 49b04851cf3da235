package com.welteren.gcd10000.core.global;

/**
 * Buffer sizes and decoder state shared by the SDK. The sizes hold until
 * DevicesManage.initMaxMemory sets them from the device's memory class.
 */
public class ConstantsCore {
	/** Largest single read from a P2P channel. */
	public static long lMaxMemory = 1024 * 100;
	/** Largest media frame (header and payload). */
	public static long lMaxVideoBuff = 655360L;
	/** H.264 decoder of each of the 16 decode locations. */
	public static int[] m_nInitH264DecoderMore = new int[16];
	/** H.265 decoder of each decode location, -1 when none is created. */
	public static int[] m_nInitH265DecoderMore = new int[16];
	/** Head of a local record file, filled by DevicesManage.initLocalHead. */
	public static byte[] LOCAL_FILE_HEAD = new byte[19];
}
