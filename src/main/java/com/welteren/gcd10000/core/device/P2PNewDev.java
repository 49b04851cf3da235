/*
 * Keeps peer-to-peer sessions to devices through PPCS_APIs and moves commands, live and
 * remote-playback video and audio, talk-back audio, file downloads and local recordings between
 * the network, native decoders and registered listeners. Each connected device id has a P2PVO in
 * m_didMap and a ThreadReceiveAction that passes channel-0 command messages to
 * DevicesManage.receiveCommand by reflection. sendCommand writes commands and, for some codes,
 * starts or stops workers: a ThreadReadStream per device reads channel-1 frames, hands video to a
 * FIFODecode per "did_channel" key that holds one of 16 decoder slots, and hands audio to
 * ThreadPlayAudio. ThreadReadLocalStream replays recorded files with its own decode and audio
 * threads. init must run before connecting or sending commands.
 */
package com.welteren.gcd10000.core.device;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.utils.Utils;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.p2p.protocol.Protocol_APIs;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance, reached through getInstance. Its flags are plain fields read by several
 * worker threads, so a flag change shows up in a worker on that worker's next loop pass.
 */
public class P2PNewDev {
	private static final String TAG = P2PNewDev.class.getSimpleName();
	public static final byte CHANNEL_IOCTRL = 2;
	/**
	 * Returned for invalid arguments, for an unknown device id, and by the read helpers when a
	 * frame would overflow MAX_SIZE_BUF.
	 */
	public static final int RESULT_5000 = -5000;
	public static final int RESULT_DEFAULT = -1;
	/**
	 * MAX_SIZE_READ caps how many bytes one PPCS_Read may ask for; MAX_SIZE_BUF bounds a whole
	 * assembled frame, header plus payload, in the destination buffers.
	 */
	public static final int MAX_SIZE_READ = (int) ConstantsCore.lMaxMemory;
	public static final int MAX_SIZE_BUF = (int) ConstantsCore.lMaxVideoBuff;
	/**
	 * Created on the first getInstance call.
	 */
	private static P2PNewDev instance = null;// 单例模式
	/**
	 * Written into bytes 0-3 of every packet built by sendCommand.
	 */
	private static final byte[] bytSyncCode = Utils
			.intToByteArrayLittle(0xFF0001A3);
	/**
	 * Device id to session record. connectDev adds entries and disconnectDev removes them; every
	 * worker thread looks up its record here when it starts.
	 */
	private LinkedHashMap<String, P2PVO> m_didMap = new LinkedHashMap<String, P2PVO>();
	/**
	 * Key "did_channel" to its decode thread. ThreadReadStream creates an entry on the first video
	 * frame for a key that has a slot; deleteLocation and deleteChannel stop the thread and remove
	 * the entry.
	 */
	public ConcurrentHashMap<String, FIFODecode> m_fifoMap = new ConcurrentHashMap<String, FIFODecode>(
			16);
	/**
	 * Device id to its stream reader. There is at most one reader per device, because addLocation
	 * checks this map, and each reader removes its own entry when its run ends.
	 */
	public ConcurrentHashMap<String, ThreadReadStream> m_fifoReadStream = new ConcurrentHashMap<String, ThreadReadStream>(
			4);
	/**
	 * Loop condition for ThreadPlayAudio; deinit clears it to end the thread.
	 */
	private boolean m_playAudio = false;
	private ThreadPlayAudio m_threadPlayAudio = null;
	/**
	 * While true, live audio frames are not queued, and ThreadPlayAudio discards any it takes from
	 * the queue. Commands 402 and 406 set it back to true.
	 */
	public boolean m_isPlayControl = true;
	/**
	 * Loop condition for ThreadSendAudio, set by command 104 and cleared by command 106.
	 */
	private boolean m_sendAudio = false;
	private ThreadSendAudio m_threadSendAudio = null;

	/**
	 * Resolved in init and used by ThreadReceiveAction.receiveCommand; they stay null until init
	 * runs, or when the lookup fails.
	 */
	private Class clazz;
	private Method method;

	/**
	 * ThreadSendAudio keeps running while m_sendAudio is set, but captures and sends microphone
	 * audio only while this flag is also true.
	 */
	private boolean isSendAudio = false;// 发送声音的总开关
	private boolean m_bInitAudio = false;
	/**
	 * Live audio queue filled by ThreadReadStream. Each entry holds a RealMediaHeader followed by
	 * its payload.
	 */
	private FIFO m_fifoAudio = new FIFO();
	private AudioTrack m_AudioTrack = null;
	/**
	 * True from command 402 or 405 until command 406. It switches frame-time arithmetic, queue
	 * depth, pacing, flow control, recording timestamps and audio splitting to their
	 * remote-playback forms.
	 */
	private boolean m_isPlaybackFlag = false;
	/**
	 * Set by command 405. FIFODecode clears it at the first I-frame of a new position; command 406
	 * also clears it.
	 */
	public boolean m_isPlaybackSeek = false;
	/**
	 * During remote playback, FIFODecode stops taking frames from its queue while this is true.
	 */
	public boolean m_isPlaybackPauseByUser = false;

	/*****
	 * 录制本地文件
	 *****************/
	public boolean isRecording = false;
	public boolean isRecordPrepare = false;
	public boolean isStopRecording = false;
	/**
	 * Key "did_channel" to a decoder slot 0-15. Slots are unique, because a slot is given out only
	 * when containsValue finds it unused. FIFODecode uses the slot as its native decoder index
	 * and, as a string, as its FFmpeg channel name.
	 */
	public ConcurrentHashMap<String, Integer> m_locationList = new ConcurrentHashMap<String, Integer>(
			16);
	/**
	 * Holds one entry, "location", the slot where the next search starts, so slots are handed out
	 * round-robin. init puts 0 here; the slot searches unbox it and need that entry.
	 */
	public ConcurrentHashMap<String, Integer> m_locations = new ConcurrentHashMap<String, Integer>(
			4);
	/**
	 * Device, file path and channel of the current recording, set by startRecord.
	 */
	public String recordDid;
	public String recordFileName;
	public int recordChannel;
	/**
	 * The running download started by command 107. A second 107 is ignored while this is set;
	 * command 109 or the thread's normal end clears it.
	 */
	private ThreadReadFile threadReadFile;
	/**
	 * Reused by sendCommand and grown when a larger command is needed. Because it is shared,
	 * sendCommand is synchronized.
	 */
	private byte[] packet = new byte[1];

	public static P2PNewDev getInstance() {
		if (instance == null) {
			instance = new P2PNewDev();
		}
		return instance;
	}

	public void setSendAudio(boolean isSendAudio) {
		this.isSendAudio = isSendAudio;
	}

	public void setPlayControl(boolean isPlayControl) {
		this.m_isPlayControl = isPlayControl;
	}

	/**
	 * Must run before connectDev: ThreadReceiveAction calls through method, and addLocation reads
	 * the "location" entry. The audio playback thread starts only when none exists, so calling
	 * init again does not start a second one.
	 */
	public void init() {
		m_locations.put("location", 0);
		// 启动播放音频流线程
		if (m_threadPlayAudio == null) {
			m_playAudio = true;
			m_threadPlayAudio = new ThreadPlayAudio();
			DevicesManage.getInstance().cachedThreadPool
					.execute(m_threadPlayAudio);
		}
		String DEVICES_MANAGE = "com.welteren.gcd10000.core.global.DevicesManage";
		String RECEIVE_COMMAND = "receiveCommand";
		try {
			clazz = Class.forName(DEVICES_MANAGE);
			method = clazz.getMethod(RECEIVE_COMMAND, String.class,
					byte[].class);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only clears the loop flag; the playback thread leaves its loop after its current sleep and
	 * releases the AudioTrack itself through deinitAudioDev. Clearing the reference lets a later
	 * init start a new thread.
	 */
	public void deinit() {
		if (m_threadPlayAudio != null) {
			m_playAudio = false;
			m_threadPlayAudio = null;
		}
	}

	/**
	 * Returns 0 when a session is opened or already open, or else the negative PPCS result. The
	 * P2PVO is made on first use, so listeners registered earlier on a closed record stay with it.
	 */
	public int connectDev(String m_didConnect) {
		int ret = 0;
		P2PVO p2pvo = m_didMap.get(m_didConnect);
		if (p2pvo == null) {
			p2pvo = new P2PVO();
			p2pvo.did = m_didConnect;
			m_didMap.put(m_didConnect, p2pvo);
		}
		int handleSession = p2pvo.handleSession;
		// A handle of 0 or above means the session is still open, so nothing is opened again.
		if (handleSession >= 0) {
			return ret;
		}
		// The id prefix selects the connect call: characters 1-4 equal to "GLSP" (for example
		// "AGLSP..."), the first five equal to "KYPTP", or the first six equal to "SZWAAA" connect
		// through PPCS_ConnectByServer with a fixed init string; other ids use PPCS_Connect. The
		// length check above 5 keeps substring(0, 6) in range.
		if (p2pvo.did != null && p2pvo.did.length() > 5
				&& "GLSP".equalsIgnoreCase(p2pvo.did.substring(1, 5))) {
			handleSession = PPCS_APIs
					.PPCS_ConnectByServer(
							p2pvo.did,
							(byte) 1,
							0,
							"EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH");
		} else if (p2pvo.did != null && p2pvo.did.length() > 5
				&& "KYPTP".equalsIgnoreCase(p2pvo.did.substring(0, 5))) {
			handleSession = PPCS_APIs
					.PPCS_ConnectByServer(
							p2pvo.did,
							(byte) 1,
							0,
							"EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH");
		} else if (p2pvo.did != null && p2pvo.did.length() > 5
				&& "SZWAAA".equalsIgnoreCase(p2pvo.did.substring(0, 6))) {
			handleSession = PPCS_APIs
					.PPCS_ConnectByServer(
							p2pvo.did,
							(byte) 1,
							0,
							"EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:SZWP2PKEY@");
		} else {
			handleSession = PPCS_APIs.PPCS_Connect(p2pvo.did, (byte) 1, 0);
		}
		// The record is stored again under its did, which is the same key it was fetched or
		// created under.
		if (handleSession >= 0) {
			p2pvo.handleSession = handleSession;
			p2pvo.ppcsSession = new st_PPCS_Session();
			m_didMap.put(p2pvo.did, p2pvo);
			// isLoadThread marks that a receive thread was started and is also that thread's loop
			// condition. clearData and clear reset it, so the next successful connect starts a new
			// receive thread.
			if (!p2pvo.isLoadThread) {
				// 启动接收指令线程
				p2pvo.isLoadThread = true;
				p2pvo.receiveThread = new ThreadReceiveAction(p2pvo.did);
				DevicesManage.getInstance().cachedThreadPool
						.execute(p2pvo.receiveThread);
			}
		} else {
			ret = handleSession;
		}
		return ret;
	}

	/**
	 * Sends IO controls 2 and 4 with no data, closes the session and resets the record, but keeps
	 * it in m_didMap with its listeners; a new session opens only when connectDev is called
	 * afterwards. Ids with no open session are left as they are.
	 */
	public void reconnectDev(String did) {
		if (m_didMap.containsKey(did)) {
			P2PVO p2pvo = m_didMap.get(did);
			int handleSession = p2pvo.handleSession;
			if (handleSession >= 0) {
				sendIOCtrl(handleSession, 2, null, 0);
				sendIOCtrl(handleSession, 4, null, 0);
				PPCS_APIs.PPCS_Close(handleSession);
				p2pvo.clearData();
			}
		}
	}

	/**
	 * Like reconnectDev, but clear() also drops the listeners and the record is removed from
	 * m_didMap. Records with no open session are not removed.
	 */
	public void disconnectDev(String... dids) {
		if (dids != null && dids.length > 0) {
			for (String did : dids) {
				if (m_didMap.containsKey(did)) {
					P2PVO p2pvo = m_didMap.get(did);
					int handleSession = p2pvo.handleSession;
					if (handleSession >= 0) {
						sendIOCtrl(handleSession, 2, null, 0);
						sendIOCtrl(handleSession, 4, null, 0);
						PPCS_APIs.PPCS_Close(handleSession);
						p2pvo.clear();
						m_didMap.remove(p2pvo.did);
					}

				}
			}
		}

	}

	/**
	 * Builds an 8-byte header followed by the data and writes it on channel 2. Bytes 0-2 come from
	 * the 4-byte form of nIODataSize+4, byte 3 is then set to 3, bytes 4-5 hold the low 16 bits of
	 * the type, and bytes 6-7 hold the low 16 bits of the data size when data is given. For
	 * example type 2 with no data gives bytes 4-7 as 02 00 00 00. Negative arguments return
	 * RESULT_5000 without writing.
	 */
	public int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] pIOData,
			int nIODataSize) {
		if (nIODataSize < 0 || nIOCtrlType < 0) {
			return RESULT_5000;
		}
		int nSize = nIODataSize + 8;
		byte[] packet = new byte[nSize];// 组织发送的命令数据
		Arrays.fill(packet, (byte) 0);
		byte[] byt = Utils.intToByteArrayLittle(nIODataSize + 4);
		System.arraycopy(byt, 0, packet, 0, 4);
		packet[3] = 3;
		packet[4] = (byte) nIOCtrlType;
		packet[5] = (byte) (nIOCtrlType >>> 8);
		if (pIOData != null) {
			packet[6] = (byte) nIODataSize;
			packet[7] = (byte) (nIODataSize >>> 8);
			System.arraycopy(pIOData, 0, packet, 8, nIODataSize);
		}
		return PPCS_APIs.PPCS_Write(handleSession, CHANNEL_IOCTRL, packet,
				nSize);
	}

	/**
	 * Runs local side effects chosen by the command code, then writes a 16-byte header plus data
	 * on channel 0 and returns the PPCS_Write result. Codes 100, 101, 402, 406 and 107 read
	 * values[0], so callers must pass at least one value with them. The side effects stay in place
	 * when the write fails.
	 */
	public synchronized int sendCommand(String did, int nCommandCode,
			byte[] pCommandData, int nCommandDataSize, String... values) {
		int nRet = RESULT_5000;
		P2PVO p2pvo = m_didMap.get(did);
		if (p2pvo == null || nCommandDataSize < 0 || nCommandCode < 0) {
			return nRet;
		} else if (100 == nCommandCode) {
			// values[0] is a channel number or a "mask..." string; see addLocation.
			addLocation(did, values[0]);
		} else if (101 == nCommandCode) {
			deleteLocation(did, values[0]);
		} else if (402 == nCommandCode) {
			m_isPlaybackFlag = true;
			m_isPlayControl = true;
			addLocation(did, values[0]);
		} else if (406 == nCommandCode) {
			m_isPlaybackFlag = false;
			m_isPlayControl = true;
			m_isPlaybackSeek = false;
			deleteLocation(did, values[0]);
		} else if (405 == nCommandCode) {
			m_isPlaybackFlag = true;
			m_isPlaybackSeek = true;
		} else if (104 == nCommandCode) {
			// The thread name carries the device id; the thread reads it back from
			// m_threadSendAudio.
			m_sendAudio = true;
			m_threadSendAudio = new ThreadSendAudio();
			m_threadSendAudio.setName("ThreadSendAudio_" + did);
			m_threadSendAudio.start();
		} else if (106 == nCommandCode) {
			m_sendAudio = false;
		} else if (107 == nCommandCode) {
			// The download writes to the path given in values[0].
			if (threadReadFile == null) {
				threadReadFile = new ThreadReadFile(did, values[0]);
				DevicesManage.getInstance().cachedThreadPool
						.execute(threadReadFile);
			}
		} else if (109 == nCommandCode
				&& threadReadFile != null) {
			threadReadFile.isReadRun = false;
			threadReadFile = null;
		}

		// Layout: bytes 0-3 sync code, 4-5 the low 16 bits of the command code, 6-11 left zero
		// because nothing writes them, 12-15 data length, 16 onward the data. For example 8 bytes
		// of data give a 24-byte write.
		int nSize = 16 + nCommandDataSize;
		if (packet.length < nSize) {
			packet = new byte[nSize];
		}
		System.arraycopy(bytSyncCode, 0, packet, 0, 4);
		packet[4] = (byte) nCommandCode;
		packet[5] = (byte) (nCommandCode >>> 8);
		if (pCommandData != null) {
			byte[] byt = Utils.intToByteArrayLittle(nCommandDataSize);
			System.arraycopy(byt, 0, packet, 12, 4);
			System.arraycopy(pCommandData, 0, packet, 16, nCommandDataSize);
		} else {
			// No data: the reused packet's length field must not keep the last command's length.
			Arrays.fill(packet, 12, 16, (byte) 0);
		}
		nRet = PPCS_APIs.PPCS_Write(p2pvo.handleSession, (byte) 0, packet,
				nSize);
		if (nRet < 0) {
			Log.e(TAG, "send command failed,did=" + did + ",ret=" + nRet);
		}
		return nRet;
	}

	public void clearAudioData() {
		if (m_fifoAudio != null) {
			m_fifoAudio.removeAll();
		}
	}

	/**
	 * Makes sure a stream reader runs for did and gives the channel, or each channel in a mask, a
	 * decoder slot. If a reader is still ending (present but isReadRun false), this waits in 150
	 * ms steps until it removes itself, while holding the instance lock, so other synchronized
	 * calls wait too. An active reader is reused.
	 */
	private synchronized void addLocation(String did, String values) {
		while (m_fifoReadStream.containsKey(did)) {
			if (m_fifoReadStream.get(did).isReadRun) {
				break;
			}
			try {
				Thread.sleep(150);
				Log.e("test_location", "之前的码流接收线程还没有销毁： " + did);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!m_fifoReadStream.containsKey(did)) {
			ThreadReadStream threadReadStream = new ThreadReadStream(did);
			m_fifoReadStream.put(did, threadReadStream);
			DevicesManage.getInstance().cachedThreadPool
					.execute(threadReadStream);
		}

		// A value such as "mask0101" asks for several channels at once.
		if (values.contains("mask")) {
			addChannel(did, values);
		} else {
			String key = did + "_" + values;
			if (!m_locationList.containsKey(key)) {
				// The search tries 16 consecutive slots from the stored start, modulo 16, and
				// takes the first free one. For example with a start of 14 and slots 14 and 15 in
				// use, j reaches 16 and slot 0 is taken, leaving a start of 1. When all 16 are in
				// use the key gets no slot, and ThreadReadStream then drops that channel's frames.
				int value;
				int i = m_locations.get("location");
				for (int j = i; j < i + 16; j++) {
					if (!m_locationList.containsValue(j % 16)) {
						value = j % 16;
						m_locationList.put(key, value);
						m_locations.put("location", value + 1);
						break;
					}
				}
				Log.e("test_location", " addLocation  key=" + key + " location="
						+ m_locationList.get(key));
			}
		}
	}

	/**
	 * Releases the channel's slot or the mask's slots and stops their decode threads; each thread
	 * frees its native decoder on exit. When no remaining key contains did, the stream reader is
	 * also told to stop.
	 */
	private synchronized void deleteLocation(String did, String values) {
		if (values.contains("mask")) {
			deleteChannel(did, values);
		} else {
			String key = did + "_" + values;
			if (m_locationList.containsKey(key)) {
				Log.e("test_location", "  deleteLocation  key=" + key
						+ " location=" + m_locationList.get(key));
				m_locationList.remove(key);
			}
			// 停止解码线程,不使用的时候从Map集合中删除
			FIFODecode fifoDecode = m_fifoMap.get(key);
			// Only the flag is cleared here; the thread ends after its current step and releases
			// its resources itself.
			if (fifoDecode != null) {
				fifoDecode.isRunning = false;
				m_fifoMap.remove(key);
			}
		}
		// 该设备还有其他通道在使用时,不能停止码流接收线程
		boolean inUse = false;
		Set<String> keySet = ((AbstractMap<String, Integer>) m_locationList).keySet();
		for (String k2 : keySet) {
			if (k2.contains(did)) {
				inUse = true;
				break;
			}
		}
		if (!inUse) {
			ThreadReadStream ds = m_fifoReadStream.get(did);
			if (ds != null) {
				ds.isReadRun = false;
			}
		}
	}

	/**
	 * Gives slot numbers to each channel whose mask character is '1', by position: "mask101" gives
	 * keys did_0 and did_2. The start value 16, left by a previous assignment of slot 15, is reset
	 * to 0 first. The result is false on every path.
	 */
	private synchronized boolean addChannel(String did, String values) {
		String mask = values.replace("mask", "");
		int maskLength = mask.length();
		String one = "1";
		String maskkey;
		for (int i = 0; i < maskLength; i++) {
			maskkey = mask.substring(i, i + 1);
			if (one.equals(maskkey)) {
				StringBuilder stringBuilder = new StringBuilder(25);
				stringBuilder.append(did).append("_").append(i);
				String key = stringBuilder.toString();
				if (!m_locationList.containsKey(key)) {
					int value;
					if (m_locations.get("location") == 16) {
						m_locations.put("location", 0);
					}
					int k = m_locations.get("location");
					for (int j = k; j < k + 16; j++) {
						if (!m_locationList.containsValue(j % 16)) {
							value = j % 16;
							m_locationList.put(key, value);
							m_locations.put("location", value + 1);
							Log.e("test_location", " addChannel  key=" + key
									+ " location=" + m_locationList.get(key));
							break;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Counterpart of addChannel: for each '1' in the mask, releases that channel's slot and stops
	 * its decode thread. The result is false on every path.
	 */
	private synchronized boolean deleteChannel(String did, String values) {
		String mask = values.replace("mask", "");
		int maskLength = mask.length();
		String one = "1";
		String maskkey;
		for (int i = 0; i < maskLength; i++) {
			maskkey = mask.substring(i, i + 1);
			if (one.equals(maskkey)) {
				StringBuilder stringBuilder = new StringBuilder(25);
				stringBuilder.append(did).append("_").append(i);
				String key = stringBuilder.toString();
				if (m_locationList.containsKey(key)) {
					Log.e("test_location", " deleteChannel  key=" + key
							+ " location=" + m_locationList.get(key) + "  mask= "
							+ mask);
					m_locationList.remove(key);
				}
				// 停止解码线程,不使用的时候从Map集合中删除
				if (m_fifoMap.containsKey(key)) {
					FIFODecode fifoDecode = m_fifoMap.get(key);
					m_fifoMap.remove(key);
					fifoDecode.isRunning = false;
				}
			}
		}
		return false;
	}

	// 初始化播放设备
	public synchronized boolean initAudioDev(int m_nSampleRate,
			int m_nChannelNum, int m_nDataBit) {
		if (m_bInitAudio)
			return false;
		int channel = (m_nChannelNum == 1) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
				: AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int dataBits = (m_nDataBit == 1) ? AudioFormat.ENCODING_PCM_16BIT
				: AudioFormat.ENCODING_PCM_8BIT;
		int mMinBufSize = AudioTrack
				.getMinBufferSize(m_nSampleRate, channel, dataBits);
		if ((mMinBufSize == AudioTrack.ERROR_BAD_VALUE)
				|| (mMinBufSize == AudioTrack.ERROR)) {
			return false;
		}
		try {
			m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					m_nSampleRate, channel, dataBits, mMinBufSize,
					AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		m_AudioTrack.play();
		m_bInitAudio = true;
		return true;
	}

	// 释放播放设备
	public synchronized void deinitAudioDev() {
		if (m_bInitAudio) {
			if (m_AudioTrack != null) {
				m_AudioTrack.stop();
				m_AudioTrack.release();
				m_AudioTrack = null;
			}
			m_bInitAudio = false;
		}
	}

	/**
	 * Unknown ids return RESULT_5000; otherwise the result of PPCS_Check on the record's handle,
	 * which fills ppcsSession.
	 */
	public synchronized int checkStatus(String m_did) {
		P2PVO p2pvo = m_didMap.get(m_did);
		if (p2pvo == null) {
			return RESULT_5000;
		}
		return PPCS_APIs.PPCS_Check(p2pvo.handleSession, p2pvo.ppcsSession);
	}

	/**
	 * Registers only for devices already in m_didMap, so connectDev must come first. An existing
	 * entry at this key is replaced only when the new listener is not registered under any key of
	 * the device. The key did_10000 is also notified by every FIFODecode of the device that was
	 * created after it was registered.
	 */
	public void regAVListener(String m_did, int channel, IAVListener listener) {
		P2PVO p2pvo = m_didMap.get(m_did);
		if (p2pvo != null) {
			String key = m_did + "_" + channel;
			ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
			if (!avListeners.containsKey(key)) {
				avListeners.put(key, listener);
			} else if (!avListeners.containsValue(listener)) {
				avListeners.put(key, listener);
			}
		}
	}

	/**
	 * Removes the entry at this key when the given listener is registered under any key of the
	 * device; the entry removed is not compared with that listener.
	 */
	public void unregAVListener(String m_did, int channel,
			IAVListener listener) {
		P2PVO p2pvo = m_didMap.get(m_did);
		if (p2pvo != null) {
			String key = m_did + "_" + channel;
			ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
			if (avListeners.containsKey(key)) {
				if (avListeners.containsValue(listener)) {
					avListeners.remove(key);
				}
			}
		}
	}

	/**
	 * Only records the target. The stream reader for did opens the file on its next accepted frame
	 * and then writes that channel's frames, so a reader must already be running for the device.
	 */
	public void startRecord(String did, int channel,
			String recordPath) {
		recordDid = did;
		recordChannel = channel;
		recordFileName = recordPath;
		isRecording = true;
	}

	// 只做停止标记,由码流接收线程结束录制
	public void stopRecord() {
		isStopRecording = true;
	}
	
	/**
	 * Listeners for local file playback, kept apart from device records so that they work without
	 * a connection.
	 */
	private ConcurrentHashMap<String, IAVListener> m_avListeners = new ConcurrentHashMap<String, IAVListener>();

	/**
	 * Same replacement rule as regAVListener, applied to the local playback map.
	 */
	public void regAVListenerPlayBack(String m_did, int channel, IAVListener listener) {
		String key = m_did + "_" + channel;
		if (!m_avListeners.containsKey(key)) {
			m_avListeners.put(key, listener);
		} else if (!m_avListeners.containsValue(listener)) {
			m_avListeners.put(key, listener);
		}
	}
	/**
	 * Same removal rule as unregAVListener, applied to the local playback map.
	 */
	public void unregAVListenerPlayBack(String m_did, int channel, IAVListener listener) {
		String key = m_did + "_" + channel ;
		if (m_avListeners.containsKey(key)) {
			if (m_avListeners.containsValue(listener)) {
				m_avListeners.remove(key);
			}
		}
	}
	
	/**
	 * Read by the local playback threads. When m_localPlayAudio is false, audio records in the
	 * file are skipped.
	 */
	private boolean isStopLocalPlayBack=false;//终止本地回放
	private boolean isPauseLocalPlayBack=false;//暂停本地回放
	private boolean m_localPlayAudio=false;
	
	/**
	 * Does nothing while a local playback is running. Resets the seek and pause state, empties the
	 * local audio queue, and starts a reader; did only forms the listener keys did_0 and
	 * did_10000.
	 */
	public void startLocalPalyBack(String did,String fileName){
		if(threadReadLocalStream == null) {
			isStopLocalPlayBack=false;
			isPauseLocalPlayBack=false;
			m_localPlayAudio=false;
			m_localSeekTime =-1;
			isLocalSeek=false;
			m_localFifoAudio.removeAll();
			threadReadLocalStream = new ThreadReadLocalStream(did, fileName);
			threadReadLocalStream.start();
		}
	}
	/**
	 * The reader checks the flag before each record and during its final drain.
	 */
	public void stopLocalPalyBack(){
		isStopLocalPlayBack=true;
	}
	/**
	 * 0 when nothing is playing, 1 when playing, 2 when paused.
	 */
	public int isLocalPlaying(){
		if (threadReadLocalStream == null) {
			return 0; 
		} else if(threadReadLocalStream != null && !isPauseLocalPlayBack) 
		{
			return 1;//播放
		} else {
			return 2;//暂停
		}
	}
	ThreadReadLocalStream threadReadLocalStream = null;
	/**
	 * Reads a recording made by ThreadReadStream: a 19-byte file header, then records of a 28-byte
	 * header and media_length payload bytes. Frame types 1 and 2 go to the video queue and type 8
	 * to the local audio queue. For example a record with a 1000-byte payload advances readLength
	 * by 1028.
	 */
	class ThreadReadLocalStream extends Thread {
		private String did;
		private String fileName;
		private FileInputStream fileInputStream;
		private byte[] frameHead = new byte[28];
		private byte[] frameBody = new byte[MAX_SIZE_BUF];
		private long readLength;
		private ThreadLocalPlayAudio m_threadLocalPlayAudio;
		private FIFODecodeLocalPlayBack decode;
		
		public ThreadReadLocalStream(String did, String fileName) {
			super();
			this.did = did;
			this.fileName = fileName;
		}

		// 读取本地录像文件,把视频帧放入解码缓冲区,音频帧放入播放缓冲区
		@Override
		public void run() {
			FileChannel fc = null;
			try {
				fileInputStream = new FileInputStream(fileName);
				// 跳过19个字节的文件头
				fileInputStream.skip(19);
				readLength = 19;
				fc = fileInputStream.getChannel();
				long m_fileSize = fc.size();
				String key = did + "_0";
				decode = new FIFODecodeLocalPlayBack(key, did, 0, 20);
				decode.start();
				m_threadLocalPlayAudio = new ThreadLocalPlayAudio();
				m_threadLocalPlayAudio.start();
				RealMediaHeader m_realHeader = null;
				// readLength follows the stream position arithmetically rather than by asking the
				// channel.
				while (readLength < m_fileSize) {
					// 终止播放
					if (isStopLocalPlayBack) {
						if (fc != null) {
							fc.close();
						}
						if (fileInputStream != null) {
							fileInputStream.close();
						}
						close();
						return;
					}
					// While the user is still dragging the seek position, queued data is thrown
					// away and nothing is read.
					while (isLocalSeek) {
						if(decode.m_fifoVideo.getSize()>0){
							decode.m_fifoVideo.removeAll();
						    m_localFifoAudio.removeAll();
						}
						Thread.sleep(20);
					}
					// Moves back to just after the file header and scans records, skipping
					// payloads, until one has tv_sec equal to the target. For example with a
					// target of 100, records stamped 98 and 99 are skipped and the first record
					// stamped 100 is queued; reading then continues after it. m_lLastFrameTime is
					// reset so the decoder restarts its pacing.
					if (m_localSeekTime != -1) {
						// 重新定位到文件头之后,查找目标时间的帧
						fileInputStream.skip(-(readLength-19));
						int m_readLength = 19;
						while (m_readLength < m_fileSize) {
                            fileInputStream.read(frameHead);
							m_realHeader = Protocol_APIs.getLocalPlayHead(frameHead);
							// A negative or oversized length means the file cannot be parsed
							// further, so the scan stops.
							if (m_realHeader.media_length < 0 || m_realHeader.media_length > frameBody.length) {
								break;
							}
                            if(m_realHeader.tv_sec != m_localSeekTime){
                            	fileInputStream.skip(m_realHeader.media_length);
								m_readLength=m_readLength+28+ m_realHeader.media_length;	
							}else{
								fileInputStream.read(frameBody, 0, m_realHeader.media_length);
								m_readLength=m_readLength+28+ m_realHeader.media_length;							
					            if (m_localPlayAudio) {
									if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
										decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,
												frameBody, m_realHeader.media_length));
									} else if (m_realHeader.frametype == 8) {
										 m_localFifoAudio.addLast(new LocalAudioNode(frameBody,
												m_realHeader.media_length, 137));
									}
								} else {
									if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
										decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,
												frameBody, m_realHeader.media_length));
									}
								}
								readLength = m_readLength;
								m_localSeekTime =-1;
								decode.m_lLastFrameTime=0L;
								break; 
							}
						}
						// 没有找到目标时间的帧就结束回放
						if (m_localSeekTime != -1) {
							m_localSeekTime =-1;
							close();
							return;
						}
					}
					// 缓冲的视频帧过多时等待解码线程消耗
					while (decode.m_fifoVideo.getSize() > 10 && !isStopLocalPlayBack) {
						Thread.sleep(20);
					}
					fileInputStream.read(frameHead);
					m_realHeader = Protocol_APIs.getLocalPlayHead(frameHead);
					// A bad length ends the read loop, and the code below then drains what is
					// already queued.
					if (m_realHeader.media_length < 0 || m_realHeader.media_length > frameBody.length) {
						break;
					}
					fileInputStream.read(frameBody, 0, m_realHeader.media_length);
					readLength=readLength+28+ m_realHeader.media_length;							
		            if (m_localPlayAudio) {
						if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
							decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,
									frameBody, m_realHeader.media_length));
						} else if (m_realHeader.frametype == 8) {
							 m_localFifoAudio.addLast(new LocalAudioNode(frameBody,
									m_realHeader.media_length, 137));
						}
					} else {
						if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
							decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,
									frameBody, m_realHeader.media_length));
						}
					}
				}
				// 文件读完后等待缓冲区中的视频播放完毕
				while (decode.m_fifoVideo.getSize() > 0) {
					if (isStopLocalPlayBack) {
						close();
						isStopLocalPlayBack = false;
						return;
					}
					Thread.sleep(20);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fc != null) {
					try {
						fc.close();
						Log.e("ThreadReadLocalStream", " fc is close ");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
						Log.e("ThreadReadLocalStream", " fileInputStream is close ");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				close();
			}
		}

		/**
		 * Signals both helper threads to end, and clears threadReadLocalStream so that
		 * startLocalPalyBack can begin a new playback. The decode thread reports
		 * retLocalPlaybackFinish when it exits.
		 */
		public void close() {
			if (decode != null) {
				 decode.close();
			}
			if ( m_threadLocalPlayAudio != null) {
				 m_threadLocalPlayAudio.close();
			}
			threadReadLocalStream = null;
			decode = null;
			 m_threadLocalPlayAudio = null;
		}

		// 本地回放音频解码播放
		class ThreadLocalPlayAudio extends Thread {
			public static final int MAX_AUDIOBUF = 5120;
			public static final int ADPCM_ENCODE_BYTE_SIZE = 320;
			public static final int ADPCM_DECODE_BYTE_SIZE = 640;
			private int nSize ;
			private AudioTrack  m_localAudioTrack = null;
			private boolean m_localbInitAudio = false;
			private boolean isRunning = true;
			byte[] pRaw = new byte[MAX_AUDIOBUF];
			byte[] bufTmp =new byte[ADPCM_DECODE_BYTE_SIZE];
			private int[] pOutLen = new int[1];
			
			public void close() {
				isRunning = false;
			}
			@Override
			public void run() {
				while (isRunning) {
					try {
						if(m_localFifoAudio.isEmpty()){// 没有数据时等待
							Thread.sleep(20);
							continue;
						}
						LocalAudioNode audioNode =  m_localFifoAudio.removeHead();
						if(audioNode!=null){
							if (!m_localbInitAudio) {
								initLocalAudioDev(8000, 0, 1);
							}
							doAudioPlayer(audioNode.codeId, audioNode.audioData, audioNode.nAudioDataSize);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				m_localFifoAudio.removeAll();
                deinitLocalAudioDev();
		   }
			/**
			 * Codec 138 goes to the G711A decoder and 137 to the G711U decoder; other codecs are
			 * dropped. Input is decoded in 320-byte blocks, each giving 640 bytes, and written in
			 * one call: 640 input bytes give 1280 output bytes. Bytes past the last whole block
			 * are dropped, so 700 bytes give two blocks.
			 */
			private void doAudioPlayer(int nCodecID,
					byte[] bytAudioData, int nAudioDataSize) {
				switch (nCodecID) {
				case 138:
				case 137:
					byte[] tmpBytAudioData = handlerLocalAudioData(bytAudioData, nAudioDataSize);					
					nAudioDataSize = tmpBytAudioData.length;
					nSize = 0;
					// 组织音频
					byte[] pInput = tmpBytAudioData;
					Arrays.fill(pOutLen, 0);
					for (int j = 0; j < (nAudioDataSize / ADPCM_ENCODE_BYTE_SIZE); j++) {
						System.arraycopy(tmpBytAudioData, j * ADPCM_ENCODE_BYTE_SIZE, pInput,
								0, ADPCM_ENCODE_BYTE_SIZE);
						if (nCodecID == 138) {
							// 解码
							AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, pInput,
									ADPCM_ENCODE_BYTE_SIZE);// ADPCM_ENCODE_BYTE_SIZE=320
						} else if (nCodecID == 137) {
							AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, pInput,
									ADPCM_ENCODE_BYTE_SIZE);
						}
						// pRaw holds 5120 bytes, room for eight decoded blocks.
						System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
						nSize += ADPCM_DECODE_BYTE_SIZE;
					}
					m_localAudioTrack.write(pRaw,0, nSize);
					break;
				default:
					break;
				}
			}
			
			/**
			 * Payloads over 320 bytes are taken as repeated units: 320 audio bytes kept from every
			 * 348-byte step (328 + 20). For example 696 bytes give units at offsets 0 and 348,
			 * joined into 640 bytes. Payloads of 320 bytes or less are returned as they are.
			 */
			private byte[] handlerLocalAudioData(byte[] in_datas, int nAudioDataSize) {
				byte[] rePcmData = null;
				if (nAudioDataSize > 320) {
					outList.clear();
                    int rlength=0;
					while (rlength < nAudioDataSize) {
						byte[] outs = new byte[320];
						System.arraycopy(in_datas, rlength, outs, 0, 320);
						outList.add(outs);
						rlength += 328 + 20;
					}
					int size = outList.size();
					rePcmData = new byte[size * 320];
					int n = 0;
					for (byte[] ss : outList) {
						System.arraycopy(ss, 0, rePcmData, n * 320, 320);
						n++;
					}
				} else {
					rePcmData = in_datas;
				}
				return rePcmData;
			}

			ArrayList<byte[]> outList = new ArrayList<byte[]>();

			/**
			 * Same rules as initAudioDev, applied to this thread's own track.
			 */
			public synchronized boolean initLocalAudioDev(int m_nSampleRate,
					int m_nChannelNum, int m_nDataBit) {
				if (m_localbInitAudio)
					return false;
				int channel = (m_nChannelNum == 1) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
						: AudioFormat.CHANNEL_CONFIGURATION_MONO;
				int dataBits = (m_nDataBit == 1) ? AudioFormat.ENCODING_PCM_16BIT
						: AudioFormat.ENCODING_PCM_8BIT;
				int mMinBufSize = AudioTrack.getMinBufferSize(m_nSampleRate, channel,
						dataBits);
				if ((mMinBufSize == AudioTrack.ERROR_BAD_VALUE)
						|| (mMinBufSize == AudioTrack.ERROR)) {
					return false;
				}
				try {
					m_localAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
							m_nSampleRate, channel, dataBits, mMinBufSize,
							AudioTrack.MODE_STREAM);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				}
				m_localAudioTrack.play();
				m_localbInitAudio = true;
				return true;
			}

			public synchronized void deinitLocalAudioDev() {
				if (m_localbInitAudio) {
					if (m_localAudioTrack != null) {
						m_localAudioTrack.stop();
						m_localAudioTrack.release();
						m_localAudioTrack = null;
					}
					m_localbInitAudio = false;
				}
			}
		}
		
		// 本地回放视频解码播放
		class FIFODecodeLocalPlayBack extends Thread {
			private boolean isRunning = false;
			private int tv_sec,tv_msec;
			private int m_width = 0;
			private int m_height = 0;
			private int position;
			private int ret;
			private boolean isFirstLoad=true;
			private boolean isNotDecode=true;
			private int nFrameSize;
			private int[] arrDataSize = new int[4];
			private int out_datasSize;
			private byte[] out_datas = new byte[0];
			private boolean isDecodeFail = false;
			private FIFOVideoByLocalPlayBack m_fifoVideo;
			private IAVListener listener;
			private long m_beginTick = 0;
			private long m_endTick = 0;
			private int m_nReSleepTime = 0;
			private int m_nRemainTime = 0;
			private int m_nSleepTime = 0;
			public long m_lLastFrameTime = 0;
			private int m_nLastFrameNo = 0;
			private int[] dataSize = new int[2];
			private int fps = 0;
			private int codeRate = 0;
			private long currentFrameTime = 0;
			private String key;
			private String did;
			private int channel;
			private Set<Map.Entry<String, IAVListener>> entrySet;
			private String avListeners_keys;
			
			private int frametype;
			private int nTimeUsed;
			// H265
			private Integer nsps_buf_offset = new Integer(0);
			private Integer sps_len = new Integer(0);
			private Integer codecType = new Integer(0);
			private int m_location;// 记录通道是第几号码流
			private String m_stringLocation;
		    private String m_default_one;//默认都发这个key过去
            private int decodeCount=0;//解码失败累积次数
            private VideoNodeByLocalPlayBack videoNode;

			public FIFODecodeLocalPlayBack(String key, String did, int channel,
					int maxFrame) {
				m_fifoVideo = new FIFOVideoByLocalPlayBack(maxFrame);
				this.key = new String(key);
				this.did = new String(did);
				this.channel = channel;
				m_location = 0;
				m_stringLocation = String.valueOf(m_location);
				m_default_one = did + "_" + 10000;
				open();
			}

			@Override
			public void run() {
				m_beginTick = System.currentTimeMillis();
				while (isRunning) {
					try {
						if(m_fifoVideo.isEmpty()){
							Thread.sleep(20);
							continue;
						}
						
						if (isPauseLocalPlayBack) {
							Thread.sleep(20);
							continue;
						}
						if(isFirstLoad){
                            if(isNotDecode){
                                VideoNodeByLocalPlayBack videoNode = m_fifoVideo.removeHead();
                                if(videoNode.m_header.frametype == 1){
									doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
									isNotDecode=false;
								}
                                continue;
							}
						   if(m_fifoVideo.getSize()<3){
								Thread.sleep(20);
								continue;
							} else {
                                isFirstLoad=false;
							}
						}
						videoNode = m_fifoVideo.removeHead();
						if (videoNode != null) {
							doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				releaseDecode();
				releaseResource();
				// 通知本地回放结束
				DevicesManage.getInstance().mSettingListener.retLocalPlaybackFinish();
			}
			
			public void open() {
				isRunning = true;
			}
			public void close() {
				isRunning = false;
			}
			public void releaseResource() {
				m_fifoVideo.removeAll();
				m_fifoVideo = null;
				out_datas = null;
			}
			private void releaseDecode() {
				// -1 in the slot marks that no H265 decoder exists; the mark is reset only when
				// the delete succeeds.
				if (ConstantsCore.m_nInitH265DecoderMore[m_location] != -1) {
					int Ret = HWH265_APIs.delete(m_location);
					if (Ret == 0) {
						ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
						Log.e(TAG, "销毁H265解码器：" + key + "  " + m_location);
					}
				}
			}

			/**
			 * Codec 78 is decoded through FfmpegIF after H.264 parameter parsing, and codec 80
			 * through HWH265_APIs; other codecs are ignored. currentFrameTime is tv_sec*1000 +
			 * tv_msec/1000: tv_sec 10 and tv_msec 40000 give 10040.
			 */
			private void doVideoData( RealMediaHeader m_header,byte[] pAVData, int nAVDataSize) throws Exception {
				position = m_header.getResevered()[0];// 录像的位置信息
				tv_sec = m_header.getTv_sec();
				tv_msec = m_header.getTv_msec();
					currentFrameTime = tv_msec / 1000 + tv_sec * 1000L;
				frametype = m_header.frametype;
				switch (m_header.codec_id) {
				case 78:
					// After a failed decode, frames are skipped until the next I-frame.
					if (isDecodeFail && frametype != 1) {
						return;
					}
					isDecodeFail = false;
					nFrameSize = m_header.getMedia_length();
					if (nFrameSize > 0) {
						try {
							if (frametype == 1) {
								// I-frames carry the size in their parameter set; when it cannot
								// be read, 1920x1080 is assumed so that a buffer can be sized.
								int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, nsps_buf_offset, sps_len, codecType,78);
								if (Ret >= 0) {
									Arrays.fill(dataSize, 0);
									HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, sps_len, dataSize,nsps_buf_offset);
									m_width = dataSize[0];
									m_height = dataSize[1];
								}
								if (m_lLastFrameTime == 0) {
									m_beginTick = System.currentTimeMillis();
								}
								if (m_width <= 0 || m_height <= 0) {
									m_width = 1920;
									m_height = 1080;
								}
							}
							if (m_width <= 0 || m_height <= 0) {
								return;
							}
							// One and a half bytes per pixel: 1920x1080 gives 3,110,400 bytes. The
							// buffer is reallocated only when this size changes.
							out_datasSize = m_width * m_height * 3 / 2;
							if (out_datas.length != out_datasSize) {
								out_datas = new byte[out_datasSize];
							}
							ret = FfmpegIF.DecodingNewYUVWithStringChannel(m_stringLocation,out_datas, out_datasSize, pAVData,nFrameSize, arrDataSize);
							// At the fifth consecutive failure the decoder is released and made
							// again with 640, 360, 28. The counter is not reset there, so every
							// further failure rebuilds it until a decode succeeds.
							if (ret <= 0) {
								// 解码失败
								nFrameSize = 0;
								isDecodeFail = true;
								//如果累计5次就销毁解码器重新创建
								decodeCount++;
								if(decodeCount>=5){
									FfmpegIF.DecodeReleaseWithStringChannel(m_stringLocation);
									ConstantsCore.m_nInitH264DecoderMore[m_location] = FfmpegIF.DecodeInitWithStringChannel(m_stringLocation,
											640,
											360,
											28);
								}
								break;
							}
							decodeCount = 0;
							// Takes the size the decoder reports as the new frame size.
							if (m_width != arrDataSize[0] ||  m_height != arrDataSize[1]) {
								// 帧与帧不一致可能造成解码失败
								m_width = arrDataSize[0];
								m_height = arrDataSize[1];
							}
							m_endTick = System.currentTimeMillis();
							// sleep 控制播放速度
							if (m_lLastFrameTime != 0) {
								m_nSleepTime = (int) (currentFrameTime - m_lLastFrameTime);
								if (m_nSleepTime <= 0) {
									m_nSleepTime = 40;
								}
							}
							if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
								m_nSleepTime = 40;
							}
							if (m_header.getFrameno() != m_nLastFrameNo + 1) {
								// 断帧情况下不再补充sleep
								m_nSleepTime = 0;
								m_nRemainTime = 0;
							}
							m_nLastFrameNo = m_header.getFrameno();
							m_lLastFrameTime = currentFrameTime;
							nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
							if (nTimeUsed > 1000) {
								nTimeUsed = 40;
							}
							m_beginTick = System.currentTimeMillis();
							if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
								m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
								Thread.sleep(m_nReSleepTime);
								m_nRemainTime = 0;
							} else {
								m_nRemainTime = nTimeUsed + m_nRemainTime-m_nSleepTime;
								m_nReSleepTime = 0;
								if(m_nRemainTime>1000){
									m_nRemainTime = 0;
								}
							}
							// Codec id 78 and the position byte from the header's reserved field
							// are passed on with the decoded frame.
							updateAllData(this.did, this.channel, pAVData,
									nFrameSize, frametype, m_width, m_height, fps,
									78, tv_sec,
									(byte) position, codeRate, out_datas);
						} catch (Exception e) {
							Log.e(TAG, e.toString(), e);
						}
					}
					break;
				// Frames other than I-frames are dropped until this slot has a decoder. An I-frame
				// creates the decoder at the size read from its parameter set, or makes it again
				// when the size changed.
				case 80:
					if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1
							&& frametype != 1) {
						Log.e(TAG, "clear not I frame data key=" + key
								+ ",framteType=" + frametype);
						return;
					}
					if (isDecodeFail && frametype != 1) {
						return;
					}
					isDecodeFail = false;
					if (frametype == 1) {
						HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData,
								nAVDataSize, nsps_buf_offset, sps_len, codecType,
								80);
						Arrays.fill(dataSize, 0);
						HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData,
								sps_len, dataSize, nsps_buf_offset);
						if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1) {
							// 创建H265的解码器
							ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs
									.createWithChannel(m_location,
											dataSize[0], dataSize[1]);
							m_width = dataSize[0];
							m_height = dataSize[1];
						} else if (dataSize[0] != m_width
								|| dataSize[1] != m_height) {
							HWH265_APIs.delete(m_location);
							ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
							// 创建H265的解码器
							ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs
									.createWithChannel(m_location,
											dataSize[0], dataSize[1]);
							m_width = dataSize[0];
							m_height = dataSize[1];
						}
						if (m_lLastFrameTime == 0) {
							m_beginTick = System.currentTimeMillis();
						}
					}
					nFrameSize = m_header.getMedia_length();
					// The loop body runs once: nFrameSize is set to 0 at its end, and the breaks
					// skip delivering the frame.
					while (nFrameSize > 0) {
						if (m_width <= 0 || m_height <= 0) {
							break;
						}
						try {
							out_datasSize = m_width * m_height * 3 / 2;
							if (out_datas.length != out_datasSize) {
								out_datas = new byte[out_datasSize];
							}
							int retH265 = HWH265_APIs.decodeAU(m_location,
									pAVData, nFrameSize, out_datas, out_datasSize,
									arrDataSize);
							if (retH265 <= 0) {
								Log.e(TAG, "no decode data");
								isDecodeFail = true;
								break;
							}
							// When the decoder reports a size other than the current one, the
							// frame is not delivered; the next I-frame rebuilds the decoder at the
							// new size.
							if (arrDataSize[0] > 0) {
								if (m_width != arrDataSize[0]
										|| m_height != arrDataSize[1]) {
									// 帧与帧不一致可能造成解码失败
									Log.e(TAG,
											"bmp width and height,change="
													+ arrDataSize[2]);
									break;
								}
							}
							m_endTick = System.currentTimeMillis();
							// sleep 控制播放速度
							if (m_lLastFrameTime != 0) {
								m_nSleepTime = (int) (currentFrameTime - m_lLastFrameTime);
								if (m_nSleepTime <= 0) {
									m_nSleepTime = 40;
								}
							}
							if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
								m_nSleepTime = 40;
							}
							if (m_header.getFrameno() != m_nLastFrameNo + 1) {
								// 断帧情况下不再补充sleep
								m_nSleepTime = 0;
								m_nRemainTime = 0;
							}
							m_nLastFrameNo = m_header.getFrameno();
							m_lLastFrameTime = currentFrameTime;
							nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
							if (nTimeUsed > 1000) {
								nTimeUsed = 40;
							}
							m_beginTick = System.currentTimeMillis();
							if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
								m_nReSleepTime = m_nSleepTime - nTimeUsed
										- m_nRemainTime;
								Thread.sleep(m_nReSleepTime);
								m_nRemainTime = 0;
							} else {
								m_nRemainTime = nTimeUsed + m_nRemainTime
										- m_nSleepTime;
								m_nReSleepTime = 0;
								if(m_nRemainTime>1000){
									m_nRemainTime = 0;
								}
							}
							updateAllData(this.did, this.channel, pAVData,
									nFrameSize, frametype, m_width, m_height, fps,
									80, tv_sec,
									(byte) position, codeRate, out_datas);
						} catch (Exception e) {
							Log.e(TAG, e.toString(), e);
						}
						nFrameSize = 0;
					}
					break;
				}
			}

			/**
			 * Visits every local playback listener and notifies those whose key contains this
			 * thread's key or the did_10000 key, calling the three update callbacks in order.
			 */
			public void updateAllData(String did, int channel, byte[] datas,
					int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight,
					int fps, int codec_id, int in_iMsec, byte cPositionId,
					int codeRate, byte[] yuvDatas) {

				// 通过新的接口来更新YUV的数据给外界使用
				entrySet = m_avListeners.entrySet();
				for (Iterator<Map.Entry<String, IAVListener>> iterator = entrySet.iterator(); iterator.hasNext();) {
					Map.Entry<String, IAVListener> entry = iterator.next();
					 avListeners_keys = entry.getKey();
					 if (avListeners_keys.contains(key)||avListeners_keys.contains(m_default_one)) {
						 listener = entry.getValue();
						listener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag,
								bmpWidth, bmpHeight, fps, codec_id);
						listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId);
						listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight,
								codeRate, key);
					}
				}
			}
		}

	}

	private int m_localSeekTime = -1;
	private boolean isLocalSeek = false;
	public void localPlaySeekToTime(int time) {
		if (threadReadLocalStream == null) {
			Log.e("test_position", "没有开始回放");
		} else {
			m_localSeekTime = time;
		}
	}
	public void setlocalPlaySeek(boolean isSeek) {
		if (threadReadLocalStream == null) {
			Log.e("setlocalPlaySeek", "没有开始回放");
		} else {
			isLocalSeek=isSeek;
		}
	}
	public void setLocalpause(boolean isPause) {
		isPauseLocalPlayBack = isPause;
	}
	public void setLocalPlayAudio(boolean isPlay){
	   m_localPlayAudio = isPlay;
	   if(!m_localPlayAudio){
		   m_localFifoAudio.removeAll();
	   }
	}
	// 本地回放的声音缓冲区
	private FIFOLocalPlay m_localFifoAudio = new FIFOLocalPlay();

	
	public int getLocalPlayTotolTime(String fileName) {
		int totalNum = -1;
		FileInputStream fileInputStream = null;
		long m_fileSize = 0;
		FileChannel fc = null;
		long readLength = -1;
		byte[] frameHead = new byte[28];
		int firstTime = 0;
		int lastTime = 0;
		try {
			fileInputStream = new FileInputStream(fileName);
			fc = fileInputStream.getChannel();
			m_fileSize = fc.size();
			// 跳过19个字节的文件头
			fileInputStream.skip(19);
			readLength = 19;
			while (readLength < m_fileSize) {
				fileInputStream.read(frameHead);
				RealMediaHeader m_realHeader = Protocol_APIs
						.getLocalPlayHead(frameHead);
				if (m_realHeader.media_length < 0 || m_realHeader.media_length > MAX_SIZE_BUF) {
					break;
				}
				fileInputStream.skip(m_realHeader.media_length);
				readLength = readLength + 28 + m_realHeader.media_length;
				if (firstTime == 0 && m_realHeader.frametype == 1) {
					firstTime = m_realHeader.tv_sec;
				} else if (m_realHeader.frametype == 1
						|| m_realHeader.frametype == 2) {
					lastTime = m_realHeader.tv_sec;
				}
			}
			totalNum = lastTime - firstTime;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return totalNum;
	}
	/**
	 * Decodes one live or remote-playback channel for ThreadReadStream. The slot picks the native
	 * decoder: its number indexes the H265 decoder arrays and its string names the FFmpeg channel.
	 * Frames go to the device listener at this key and to the did_10000 listener.
	 */
	class FIFODecode implements Runnable {

		public boolean isRunning = true;
		private int tv_sec, tv_msec;
		private int m_width = 0;
		private int m_height = 0;
		private byte positionId = -1;
		private int ret;
		private int nFrameSize;
		private int[] arrDataSize = new int[4];
		private int out_datasSize;
		private byte[] out_datas = new byte[0];
		private boolean isDecodeFail = false;
		public FIFOVideo m_fifoVideo;
		private IAVListener listener;
		private long m_beginTick = 0;
		private long m_endTick = 0;
		private int m_nReSleepTime = 0;
		private int m_nRemainTime = 0;
		private int m_nSleepTime = 0;
		private long m_lLastFrameTime = 0;
		private int m_nLastFrameNo = 0;
		private int[] dataSize = new int[2];
		private long currentFrameTime = 0;
		private String key;
		private String did;
		private int channel;
		private ConcurrentHashMap<String, IAVListener> avListeners;
		private int frametype;
		private int nTimeUsed;
		// H265
		private Integer nsps_buf_offset = new Integer(0);
		private Integer sps_len = new Integer(0);
		private Integer codecType = new Integer(0);
		private int codeRate = 0;
		private int decodeCount = 0;
		private int m_location;// 记录通道是第几号码流
		private String m_stringLocation;
		private IAVListener listenerOne;

		/**
		 * maxFrame is 60 for live video and 300 for remote playback. An unknown device leaves the
		 * thread not running. The did_10000 listener is read once here, so one registered later is
		 * not seen by this thread.
		 */
		public FIFODecode(String key, String did, int channel, int maxFrame, int location,String default_one) {
			m_fifoVideo = new FIFOVideo(maxFrame);
			this.key = new String(key);
			this.did = new String(did);
			this.channel = channel;
			m_location = location;
			m_stringLocation = String.valueOf(m_location);
			P2PVO p2pvo = m_didMap.get(did);
			if (p2pvo == null) {
				isRunning = false;
				Log.e("FIFODecode", "p2pvo is null");
			} else {
				avListeners = p2pvo.avListeners;
				listenerOne = avListeners.get(default_one);
			}
		}

		/**
		 * Waits for data, and on first load skips frames until an I-frame, decodes it, and then
		 * waits for more than 3 queued frames. An InterruptedException ends the loop; the decoder
		 * and buffers are released on the way out.
		 */
		public void run() {
			VideoNode videoNode;

			String sTrue = "true";
			String sFalse = "false";
			boolean isFirstLoad = true;
			boolean isNotDecode = true;

			m_lastTimeMillis = System.currentTimeMillis();
			m_dataSizes = 0;
			boolean bPlayPause = false;
			Log.e("FIFODecode", "创建解码线程：" + key + "  m_location=" + m_location);
			try {
				while (isRunning) {
					if (m_fifoVideo.isEmpty()) {
						Thread.sleep(20);
						continue;
					}

					if (isFirstLoad) {
						if (isNotDecode) {
							videoNode = m_fifoVideo.removeHead();
							if (videoNode.m_header.frametype == 1) {
								doVideoData(videoNode.m_header,
										videoNode.pAVData, videoNode.nAVDataSize);
								isNotDecode = false;
							}
							continue;
						}
						if (m_fifoVideo.getSize() <= 3) {
							Thread.sleep(20);
							continue;
						} else {
							isFirstLoad = false;
						}
					}
               // Remote-playback flow control with hysteresis: at 100 or more queued frames
               // DevicesManage is told to pause with "true", and at 30 or fewer to resume with
               // "false". During a seek any pause sent is lifted.
               if(m_isPlaybackFlag){   	   
            	   if(!m_isPlaybackSeek){
            		 if (m_fifoVideo.getSize() >= 100 && !bPlayPause) {
						bPlayPause = true;// 告诉界面按钮状态：暂停
						DevicesManage.getInstance().playbackPause(did, sTrue);
					} else if (m_fifoVideo.getSize() <= 30 && bPlayPause) {
						bPlayPause = false;// 告诉界面按钮状态：播放
						DevicesManage.getInstance().playbackPause(did, sFalse);
					}
            	   }else{
                     if(bPlayPause){ 
            		   bPlayPause = false;// 告诉界面按钮状态：播放
					   DevicesManage.getInstance().playbackPause(did, sFalse);
                     }  
            	   }
            	 // A user pause stops consumption only during remote playback; live frames keep
            	 // flowing.
            	 if (m_isPlaybackPauseByUser) {
					Thread.sleep(20);
					continue;
				}  
               }
					videoNode = m_fifoVideo.removeHead();
					if (videoNode != null) {
						doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
					}
				}
			} catch (InterruptedException e1) {
					Log.e("FIFODecode", "InterruptedException " + key + " " + e1.getMessage());
			}
			releaseDecode();
			releaseResource();
			Log.e("FIFODecode", "销毁解码线程：" + key + "  m_location=" + m_location);
		}

		public void releaseResource() {
			m_fifoVideo = null;
			out_datas = null;
			listener = null;
			listenerOne = null;
		}

		private void releaseDecode() {
			if (ConstantsCore.m_nInitH265DecoderMore[m_location] != -1) {
				int Ret = HWH265_APIs.delete(m_location);
				if (Ret == 0) {
					ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
				}
			}
		}

		private long m_lastTimeMillis = 0;
		private long m_curTimeMillis = 0;
		private long time = 0;
		private long m_dataSizes = 0;

		/**
		 * Remote playback computes time as tv_sec*1000 + tv_msec, and live video as tv_sec*1000 +
		 * tv_msec/1000. While seeking, frames still carrying the old position byte empty the
		 * queue, and frames before the first I-frame of the new position are dropped.
		 */
		private void doVideoData(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) {
			tv_sec = m_header.tv_sec;
			tv_msec = m_header.tv_msec;
			frametype = m_header.frametype;
			if (m_isPlaybackFlag) {
				currentFrameTime = tv_msec + tv_sec * 1000L;
				if (m_isPlaybackSeek) {// SEEK时抛弃旧位置的数据
					if (positionId == m_header.resevered[0]) {
						m_fifoVideo.removeAll();
						return;
					}
					if (frametype != 1) {
						return;
					}
					// 第一次获得I帧
					positionId = m_header.resevered[0];
					m_isPlaybackSeek = false;
				} else {
					positionId = m_header.resevered[0];
				}
				// In remote playback, a non-I frame that does not follow the last decoded frame
				// number is dropped. Because m_nLastFrameNo changes only on decode, after frame 41
				// a lost 42 drops 43, 44 and the rest until the next I-frame.
				if (m_nLastFrameNo + 1 != m_header.frameno && frametype != 1) {
					return;
				}
			} else {
				currentFrameTime = tv_msec / 1000 + tv_sec * 1000L;
			}
			// 计算码流
			m_curTimeMillis = System.currentTimeMillis();
			time = m_curTimeMillis - m_lastTimeMillis;
			if (time >= 1000) {
				codeRate = (int) (1000 * m_dataSizes / 1024 / time);
				m_lastTimeMillis = m_curTimeMillis;
				m_dataSizes = 0;
			} else {
				m_dataSizes += nAVDataSize;
				codeRate = 0;
			}
			switch (m_header.codec_id) {
			case 78:
				if (isDecodeFail && frametype != 1) {
					return;
				}
				isDecodeFail = false;
				nFrameSize = m_header.media_length;
				if (nFrameSize > 0) {
					if (frametype == 1) {
						int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, nsps_buf_offset, sps_len, codecType,78);
						if (Ret >= 0) {
							Arrays.fill(dataSize, 0);
							HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, sps_len, dataSize,nsps_buf_offset);
							m_width = dataSize[0];
							m_height = dataSize[1];
						}
						if (m_lLastFrameTime == 0) {
							m_beginTick = System.currentTimeMillis();
						}
						if (m_width <= 0 || m_height <= 0) {
							m_width = 1920;
							m_height = 1080;
						}
					}
					if (m_width <= 0 || m_height <= 0) {
						return;
					}
					out_datasSize = m_width * m_height * 3 / 2;
					if (out_datas.length != out_datasSize) {
						out_datas = new byte[out_datasSize];
					}
					ret = FfmpegIF.DecodingNewYUVWithStringChannel(m_stringLocation, out_datas, out_datasSize,pAVData, nFrameSize,arrDataSize);
					// Here only a return value of 1 counts as success.
					if (ret != 1) {
						Log.e("doVideoData", " ret=" + ret + " m_width=" + m_width + " m_height=" + m_height + " key=" + key + " arrDataSize[0]="
								+ arrDataSize[0] + "  arrDataSize[1]=" + arrDataSize[1] + " m_location=" + m_location + " frametype=" + frametype);
						// 解码失败
						isDecodeFail = true;
						decodeCount++;
						// 如果累计超过5次就销毁解码器重新创建
						if (decodeCount > 5) {
							FfmpegIF.DecodeReleaseWithStringChannel(m_stringLocation);
							ConstantsCore.m_nInitH264DecoderMore[m_location] = FfmpegIF.DecodeInitWithStringChannel(m_stringLocation, 640,
									360,
									28);
							Log.e("doVideoData", "销毁解码器" + "  m_location=" + m_location + " key=" + key);
						}
						break;
					}
					decodeCount = 0;
					if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
						// 帧与帧不一致可能造成解码失败
						Log.e("doVideoData", "yuv width and height is change: " + m_width + " " + m_height + " " + arrDataSize[0] + " "
								+ arrDataSize[1] + " " + key);
						m_width = arrDataSize[0];
						m_height = arrDataSize[1];
					}
					m_endTick = System.currentTimeMillis();
					// sleep 控制播放速度
					if (m_lLastFrameTime != 0) {
						m_nSleepTime = (int) (currentFrameTime - m_lLastFrameTime);
						if (m_nSleepTime <= 0) {
							m_nSleepTime = 40;
						}
					}
					if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
						m_nSleepTime = 40;
					}
					if (m_header.frameno != m_nLastFrameNo + 1) {
						// 断帧情况下不再补充sleep
						m_nSleepTime = 0;
						m_nRemainTime = 0;
					}
					m_nLastFrameNo = m_header.frameno;
					m_lLastFrameTime = currentFrameTime;
					nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
					if (nTimeUsed > 1000) {
						nTimeUsed = 40;
					}
					m_beginTick = System.currentTimeMillis();
					// Live video is paced only when 3 or fewer frames are queued; with more
					// queued, frames are delivered at decode speed and the carried time is
					// cleared, so the backlog shrinks. Remote playback is always paced, and its
					// carried surplus is capped at 1000.
					if (!m_isPlaybackFlag) {// 普通播放的时候
						if (m_fifoVideo.getSize() <= 3) {
							if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
								m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
								try {
									Thread.sleep(m_nReSleepTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								m_nRemainTime = 0;
							} else {
								m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
								m_nReSleepTime = 0;
							}
						} else {// 数据缓冲大于3时
							m_nRemainTime = 0;
							m_nReSleepTime = 0;
						}
					} else {
						if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
							m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
							try {
								Thread.sleep(m_nReSleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							m_nRemainTime = 0;
						} else {
							m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
							m_nReSleepTime = 0;
							if (m_nRemainTime > 1000) {
								m_nRemainTime = 0;
							}
						}
					}
					updateAllData(this.did, this.channel, m_width, m_height, tv_sec, codeRate, out_datas);
				}
				break;
			// Same decoder rules as the local playback path, except that an I-frame whose
			// parameter set cannot be read is dropped.
			case 80:
				if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1 && frametype != 1) {
					Log.e(TAG, "clear not I frame data key=" + key + ",framteType=" + frametype);
					return;
				}
				if (isDecodeFail && frametype != 1) {
					return;
				}
				isDecodeFail = false;

				if (frametype == 1) {
					int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, nsps_buf_offset, sps_len, codecType,80);
					if (Ret < 0) {
						return;
					}
					Arrays.fill(dataSize, 0);
					HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, sps_len, dataSize,nsps_buf_offset);
					if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1) {
						// 创建H265的解码器
						ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);
						m_width = dataSize[0];
						m_height = dataSize[1];
					} else if ((dataSize[0] != m_width) || (dataSize[1] != m_height)) {
						HWH265_APIs.delete(m_location);
						ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
						// 创建H265的解码器
						ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);
						m_width = dataSize[0];
						m_height = dataSize[1];
					}
					if (m_lLastFrameTime == 0) {
						m_beginTick = System.currentTimeMillis();
					}
				}
				nFrameSize = m_header.media_length;
				while (nFrameSize > 0) {
					if (m_width <= 0 || m_height <= 0) {
						break;
					}
					try {
						out_datasSize = m_width * m_height * 3 / 2;
						if (out_datas.length != out_datasSize) {
							out_datas = new byte[out_datasSize];
						}
						int retH265 = HWH265_APIs.decodeAU(m_location, pAVData, nFrameSize, out_datas,
								out_datasSize, arrDataSize);
						if (retH265 <= 0) {
							Log.e(TAG, "retH265 no decode data");
							isDecodeFail = true;
							break;
						}
						if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
							// 帧与帧不一致可能造成解码失败
							Log.e(TAG, "retH265 yuv width or height is chang");
							break;
						}
						m_endTick = System.currentTimeMillis();
						// sleep 控制播放速度
						if (m_lLastFrameTime != 0) {
							m_nSleepTime = (int) (currentFrameTime - m_lLastFrameTime);
							if (m_nSleepTime <= 0) {
								m_nSleepTime = 40;
							}
						}
						if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
							m_nSleepTime = 40;
						}
						if (m_header.frameno != m_nLastFrameNo + 1) {
							// 断帧情况下不再补充sleep
							m_nSleepTime = 0;
							m_nRemainTime = 0;
						}
						m_nLastFrameNo = m_header.frameno;
						m_lLastFrameTime = currentFrameTime;
						nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
						if (nTimeUsed > 1000) {
							nTimeUsed = 40;
						}
						m_beginTick = System.currentTimeMillis();
						if (!m_isPlaybackFlag) {
							if (m_fifoVideo.getSize() <= 3) {
								if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
									m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
									Thread.sleep(m_nReSleepTime);
									m_nRemainTime = 0;
								} else {
									m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
									m_nReSleepTime = 0;
								}
							} else {
								m_nRemainTime = 0;
								m_nReSleepTime = 0;
							}
						} else {
							if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
								m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
								Thread.sleep(m_nReSleepTime);
								m_nRemainTime = 0;
							} else {
								m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
								m_nReSleepTime = 0;
								if (m_nRemainTime > 1000) {
									m_nRemainTime = 0;
								}
							}
						}
						updateAllData(this.did, this.channel, m_width, m_height, tv_sec, codeRate,
								out_datas);
						// sleep 控制播放速度结束
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
					nFrameSize = 0;
				}
				break;
			}
		}

		/**
		 * Does nothing once the thread is stopping. The channel listener is looked up on every
		 * frame, so register and unregister calls take effect on the next frame.
		 */
		public final void updateAllData(String did, int channel, int bmpWidth, int bmpHeight,
				int in_iMsec, int codeRate, byte[] yuvDatas) {
			if (!isRunning) {
				Log.e("FIFODecode", "线程销毁 updateAllData不再执行");
				return;
			}
			listener = avListeners.get(key);
			if (listener != null) {
				listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, positionId);
				listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate,
						key);
			}
			if (listenerOne != null) {
				listenerOne.updateMoreDataAVInfoDate(did, channel, in_iMsec, positionId);
				listenerOne.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate,
						key);
			}
		}
	}

	// 码流接收线程:视频帧分发给各通道的解码线程,音频帧放入播放缓冲区,并负责本地录像
	@SuppressLint("NewApi")
	class ThreadReadStream implements Runnable {
		private String did, m_default_one;

		ThreadReadStream(String did) {
			super();
			this.did = did;
			m_default_one =  did + "_" + 10000;
		}

		/**
		 * Shared between run and readP2PVideoData.
		 */
		private int tmp_iTotalLength, tmp_iTimeOutCount, nRet, tmp_iReadSum;
		private int[] m_tmp_iReadLength = new int[1];
		public boolean isReadRun = true;

		/**
		 * Without a record or an open session the reader ends at once and removes its map entry,
		 * so addLocation can start another.
		 */
		public void run() {
			Log.e("ThreadReadStream", "test_location 创建了码流接收线程: " + did);
			P2PVO p2pvo = m_didMap.get(this.did);
			if (p2pvo == null) {
				Log.e(TAG, "test_location ThreadReadStream P2PVO is null,0006,DID=" + did);
				isReadRun = false;
				m_fifoReadStream.remove(did);
				return;
			}
			int handleSession = p2pvo.handleSession;
			if (handleSession == -1) {
				Log.e(TAG, "test_location ThreadReadStream handleSession is -1 " + did);
				isReadRun = false;
				m_fifoReadStream.remove(did);
				return;
			}
			int[] tmp_iReadLength = new int[1];
			byte[] mReadBuff = new byte[MAX_SIZE_READ];
			byte[] mDestBuff = new byte[MAX_SIZE_BUF];
			String key;
			FIFODecode decode;
			int channel;
			byte[] frameHead = null;
			// channel key 键值对，避免接收数据时反复创建字符串
			HashMap<Integer, String> keyMap = new HashMap<Integer, String>();
			while (isReadRun) {
				tmp_iReadLength[0] = RealMediaHeader.SIZE;
				// 读取头
				nRet = readP2PVideoData(handleSession, (byte) 1, mDestBuff, 0,
						mReadBuff, tmp_iReadLength, 20);
				// A failed header read starts over; after a failed payload read the header is
				// discarded.
				if (nRet == 0) {
					RealMediaHeader m_realHeader = new RealMediaHeader();
					m_realHeader.setData(mDestBuff);
					// 读取数据
					tmp_iReadLength[0] = m_realHeader.media_length;
					nRet = readP2PVideoData(handleSession, (byte) 1, mDestBuff,
							RealMediaHeader.SIZE, mReadBuff, tmp_iReadLength, 150);
					channel = m_realHeader.channel;
					key = keyMap.get(channel);
					if (null == key) {
						key = did + "_" + channel;
						keyMap.put(channel, key);
					}
					if (m_locationList.get(key) == null) {
						continue;
					}
					if (nRet == 0) {
						// Accepts payloads of at least one byte and less than MAX_SIZE_BUF.
						if (tmp_iReadLength[0] > 0
								&& tmp_iReadLength[0] < MAX_SIZE_BUF) {
							if (m_realHeader.frametype == 2
									|| m_realHeader.frametype == 1) {
								decode = m_fifoMap.get(key);
								// The decode thread for a key is made on its first video frame,
								// with a deeper queue during remote playback.
								if (decode == null) {
									if (!m_isPlaybackFlag) {
										decode = new FIFODecode(key, did,
												channel, 60,
												m_locationList.get(key),m_default_one);
									} else {
										decode = new FIFODecode(key, did,
												channel, 300,
												m_locationList.get(key),m_default_one);
									}
									m_fifoMap.put(key, decode);
									DevicesManage.getInstance().cachedThreadPool
											.execute(decode);
								}
								decode.m_fifoVideo.addLast(new VideoNode(
										m_realHeader, mDestBuff,
										tmp_iReadLength[0]));
							} else if (m_realHeader.frametype == 8
									&& !m_isPlayControl) {
								// The queued length includes the header, because ThreadPlayAudio
								// reads the codec id from it.
								m_fifoAudio.addLast(mDestBuff,
										tmp_iReadLength[0] + RealMediaHeader.SIZE);
							}

							/********
							 * 为加入录像做准备，先做录像头的拼接
							 **************************/
							if (isRecording && did.equals(recordDid)) {
								if (!isRecordPrepare && recordFileName != null) {
									isRecordPrepare = true;
									recordPrepare();
								}
								if (isRecordPrepare && channel == recordChannel) {
									frameHead = null;
									if (m_realHeader.frametype == 1
											|| m_realHeader.frametype == 2) {
										if (m_realHeader.codec_id == 78) {

											if(m_isPlaybackFlag){
												curVideotime = m_realHeader.tv_msec + m_realHeader.tv_sec * 1000L;
											}else {
												curVideotime = m_realHeader.tv_msec / 1000L + m_realHeader.tv_sec * 1000L;
											}
											if(lastVideoTime==0){
												showVideoTime = 0;
											}else{
												// The timestamp advances by 90 per millisecond
												// between frames: frames 40 apart add 3600. The
												// first frame after lastVideoTime is reset starts at
												// 0.
												showVideoTime += (int) (curVideotime - lastVideoTime)*90;
											}
											if(m_isPlaybackFlag){
												// In remote playback tv_msec is multiplied by 1000
												// before it is stored; live frames store it
												// unchanged.
												frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(m_realHeader.frameno,m_realHeader.frametype,0,showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec*1000, m_realHeader.resevered[0], m_realHeader.media_length);
											} else{
												frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(m_realHeader.frameno,m_realHeader.frametype,0,showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec, m_realHeader.resevered[0], m_realHeader.media_length);
											}
											lastVideoTime = curVideotime;
										} else if (m_realHeader.codec_id == 80) {
											if(m_isPlaybackFlag){
												curVideotime = m_realHeader.tv_msec + m_realHeader.tv_sec * 1000L;
											}else {
												curVideotime = m_realHeader.tv_msec / 1000L + m_realHeader.tv_sec * 1000L;
											}
											if(lastVideoTime==0){
												showVideoTime = 0;
											}else{
												showVideoTime += (int) (curVideotime - lastVideoTime)*90;
											}
											if(m_isPlaybackFlag){
												frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(m_realHeader.frameno,m_realHeader.frametype,4,showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec*1000, m_realHeader.resevered[0], m_realHeader.media_length);
											} else{
												frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(m_realHeader.frameno,m_realHeader.frametype,4,showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec, m_realHeader.resevered[0], m_realHeader.media_length);
											}
											lastVideoTime = curVideotime;
										}
									} else if (m_realHeader.frametype == 8) {
										if(m_isPlaybackFlag){
											curAudiotime = m_realHeader.tv_msec + m_realHeader.tv_sec * 1000L;
										}else {
											curAudiotime = m_realHeader.tv_msec / 1000L + m_realHeader.tv_sec * 1000L;
										}
										if(lastAudioTime==0){
											showAudioTime = 0;
										}else{
											showAudioTime += (int) (curAudiotime - lastAudioTime)*90;
										}
										if(m_isPlaybackFlag){
											frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(m_realHeader.frameno,m_realHeader.frametype,2,showAudioTime, m_realHeader.tv_sec, m_realHeader.tv_msec*1000, m_realHeader.resevered[0], m_realHeader.media_length);
										} else{
											frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(m_realHeader.frameno,m_realHeader.frametype,2,showAudioTime, m_realHeader.tv_sec, m_realHeader.tv_msec, m_realHeader.resevered[0], m_realHeader.media_length);
										}
										lastAudioTime = curAudiotime;
									}
									if (frameHead != null) {
										saveRecord(frameHead, 0, 28);
										saveRecord(mDestBuff, RealMediaHeader.SIZE,tmp_iReadLength[0]);
									} else {
										Log.e("test_frameHead", " 没有存储这一帧 "+ m_realHeader.frametype+ "  "+m_realHeader.codec_id+" ");
									}

								}
								// The stop request is handled only here, after a frame of this
								// device has gone through the recording path. Resetting the last
								// times makes the next recording start its timestamps at 0.
								if (isStopRecording) {
									saveRecordOver();
									isRecording = false;
									isRecordPrepare = false;
									isStopRecording = false;
									recordFileName = null;
									lastVideoTime = 0;
									lastAudioTime = 0;
								}
							}

						}
					}
				}

			}
			// A reader that ends while recording its own device finishes the file.
			if (isRecording && did.equals(recordDid)) {
				saveRecordOver();
				isRecording = false;
				isRecordPrepare = false;
				isStopRecording = false;
				recordFileName = null;
				recordDid = null;
			}
			m_fifoReadStream.remove(this.did);
			Log.e("ThreadReadStream", "test_location 码流接收线程销毁了: " + did);
		}

		private BufferedOutputStream bufferedOutputStream;
		private long lastVideoTime = 0l;
		private long lastAudioTime = 0l;
		private int showVideoTime = 0;
		private int showAudioTime = 0;
		private long curVideotime = 0l;
		private long curAudiotime = 0l;
		private void recordPrepare() {
			try {
				bufferedOutputStream = new BufferedOutputStream(
						new FileOutputStream(recordFileName,true));
				bufferedOutputStream.write(ConstantsCore.LOCAL_FILE_HEAD);
				bufferedOutputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		private void saveRecord(byte[] bytes, int offset, int length) {
			// bufferedOutputStream is null when the record file could not be opened.
			if (recordFileName != null && bufferedOutputStream != null) {
				try {
					bufferedOutputStream.write(bytes, offset, length);
					bufferedOutputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void saveRecordOver() {

			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads exactly io_DataSize[0] bytes into out_DataBuf from in_iDestStartPos, in PPCS_Read
		 * requests capped at MAX_SIZE_READ, and returns 0 with the full count. A PPCS error other
		 * than a timeout returns that error with the partial count. More than 400 empty timeouts
		 * in one call return the timeout code, and a cleared isReadRun returns early on an empty
		 * timeout. RESULT_5000 is returned when the data would pass MAX_SIZE_BUF. A requested
		 * length of 0 returns 0 without reading.
		 */
		private int readP2PVideoData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf,
				int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
			tmp_iTotalLength = io_DataSize[0];
			m_tmp_iReadLength[0] = io_DataSize[0];
			tmp_iReadSum = 0;
			tmp_iTimeOutCount = 0;
			while (tmp_iReadSum < tmp_iTotalLength) {
				// m_tmp_iReadLength goes in as the request size and comes back as the number of
				// bytes read.
				if (m_tmp_iReadLength[0] > MAX_SIZE_READ) {
					m_tmp_iReadLength[0] = MAX_SIZE_READ;
					Log.e(TAG, "readP2PVideoData:  " + m_tmp_iReadLength[0] + "  " + MAX_SIZE_READ +" nRet="+nRet+" in_iTimeOut_ms="+in_iTimeOut_ms);
					if (!isReadRun) {
						Log.e("test_location", "readP2PVideoData is Run isReadRun=" + isReadRun);
						return nRet;
					}
				}
				nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff,
						m_tmp_iReadLength, in_iTimeOut_ms);
				if ((nRet < 0) && (nRet != PPCS_APIs.ERROR_PPCS_TIME_OUT)) {
					io_DataSize[0] = tmp_iReadSum;
					return nRet;
				}

				if ((m_tmp_iReadLength[0] == 0) && (PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet)) {
					tmp_iTimeOutCount++;
					if (tmp_iTimeOutCount > 400) {
						io_DataSize[0] = tmp_iReadSum;
						return nRet;
					} else {
						if (!isReadRun) {
							return nRet;
						}
					}
				}

				// After an empty read the remaining count is asked for again.
				if (m_tmp_iReadLength[0] <= 0) {
					m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
					continue;
				}

				if (((tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0]) > MAX_SIZE_BUF)) {
					Log.e(TAG, "====nRecvSize>1024000");
					return RESULT_5000;
				}

				System.arraycopy(in_ReadBuff, 0, out_DataBuf, tmp_iReadSum + in_iDestStartPos,
						m_tmp_iReadLength[0]);

				tmp_iReadSum += m_tmp_iReadLength[0];

				m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum; // check again
			}
			io_DataSize[0] = tmp_iReadSum;
			return 0;

		}

	}

	/**
	 * Captures 8000 Hz mono 16-bit microphone audio, encodes it with the G711U encoder, wraps it
	 * with TalkHeader and writes it on channel 3 every loop pass of about 20 ms while isSendAudio
	 * is on. The device id comes from m_threadSendAudio's name, which is the most recently started
	 * talk thread.
	 */
	class ThreadSendAudio extends Thread {
		private AudioRecord mAudioRecord;
		private byte[] buffer;

		@Override
		public void run() {
			boolean first = true;
			int[] out_pOutLen = new int[1];
			byte[] out_pOutput;
			String did = m_threadSendAudio.getName().replace(
					"ThreadSendAudio_", "");
			P2PVO p2pvo = m_didMap.get(did);
			while (m_sendAudio) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The recorder is made on the first pass and its buffer sized to the minimum
				// buffer size.
				if (first) {// 第一次进入
					int bufferSize = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize);
					buffer = new byte[bufferSize];
					first = false;
				}
				if (isSendAudio) {
					mAudioRecord.startRecording();
					mAudioRecord.read(buffer, 0, buffer.length);
					// The output buffer matches the input size; the encoder reports the encoded
					// length in out_pOutLen.
					out_pOutput = new byte[buffer.length];
					AdpcmCodec.G711U_AudioEncode(out_pOutput, out_pOutLen,
							buffer, buffer.length);
					TalkHeader talkHeader = new TalkHeader();
					byte[] data = talkHeader.getData(out_pOutput, out_pOutLen[0]);// 组织数据
					PPCS_APIs.PPCS_Write(p2pvo.handleSession, (byte) 3, data, data.length);
				}
			}
			releaseAudio();
		}

		private void releaseAudio() {
			if (mAudioRecord != null) {
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
		}
	}

	// 音频解码、播放
	class ThreadPlayAudio implements Runnable {
		public static final int MAX_AUDIOBUF = 5120;
		public static final int ADPCM_ENCODE_BYTE_SIZE = 320;
		public static final int ADPCM_DECODE_BYTE_SIZE = 640;
		private int nSize;
		RealMediaHeader stFrameHead;

		public ThreadPlayAudio() {
			stFrameHead = new RealMediaHeader();
		}

		byte[] pRaw = new byte[MAX_AUDIOBUF];
		byte[] bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];
		private byte[] reAudioData = new byte[1];
		private int[] pOutLen = new int[1];

		@Override
		public void run() {
			byte[] audioData = new byte[1];
			int nAudioDataSize;
			boolean bFirst = true;
			m_fifoAudio.removeAll();
			audioData[0] = 0;
			int count = 0;
			while (m_playAudio) {
				if (m_fifoAudio.isEmpty()) {
					if (count > 100) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						count++;
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				}
				count = 0;
				audioData = m_fifoAudio.removeHead();
				if (audioData == null || m_isPlayControl) {
					continue;
				}
				if (bFirst) {
					boolean bRet = initAudioDev(8000, 0, 1);
					if (bRet) {
						bFirst = false;
						m_AudioTrack.play();
					}
				}
				stFrameHead.setData(audioData);
				// Strips the header; the rest of the entry is the encoded payload.
				nAudioDataSize = audioData.length - RealMediaHeader.SIZE;
				if (reAudioData.length != nAudioDataSize) {
					reAudioData = new byte[nAudioDataSize];
				}
				System.arraycopy(audioData, RealMediaHeader.SIZE, reAudioData, 0, nAudioDataSize);
				doAudioPlayer(stFrameHead.codec_id, reAudioData, nAudioDataSize);
			}
			deinitAudioDev();
			Log.e(TAG, "---ThreadPlayAudio is exit.");
		}

		/**
		 * Codec 138 falls through to the 137 case: both split and decode 320-byte blocks into 640
		 * bytes, using the G711A or the G711U decoder. Other codecs are ignored.
		 */
		private void doAudioPlayer(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {
			switch (nCodecID) {
			case 138:
				// 数据需要先经过切分，然后才能交给解码器
			case 137:
				byte[] tmpBytAudioData = handlerAudioData(bytAudioData, nAudioDataSize);
				nAudioDataSize = tmpBytAudioData.length;
				nSize = 0;
				byte[] pInput = tmpBytAudioData;
				Arrays.fill(pOutLen, 0);
				for (int j = 0; j < (nAudioDataSize / ADPCM_ENCODE_BYTE_SIZE); j++) {
					System.arraycopy(tmpBytAudioData, j * ADPCM_ENCODE_BYTE_SIZE, pInput, 0,
							ADPCM_ENCODE_BYTE_SIZE);
					if (nCodecID == 138) {
						// 解码
						AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, pInput,
								ADPCM_ENCODE_BYTE_SIZE);// ADPCM_ENCODE_BYTE_SIZE=320
					} else if (nCodecID == 137) {
						AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, pInput,
								ADPCM_ENCODE_BYTE_SIZE);
					}
					System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
					nSize += ADPCM_DECODE_BYTE_SIZE;
				}
				m_AudioTrack.write(pRaw, 0, nSize);
				break;
			}
		}

		/**
		 * Only in remote playback are payloads over 320 bytes split into 320 bytes from every
		 * 348-byte step; for example 696 bytes give 640. Live audio is passed on as it is.
		 */
		private byte[] handlerAudioData(byte[] in_datas, int nAudioDataSize) {
			byte[] rePcmData = null;
			if (m_isPlaybackFlag) {
				if (nAudioDataSize > 320) {
					outList.clear();
					int n = 0;
					while (n < nAudioDataSize) {
						byte[] outs = new byte[320];
						System.arraycopy(in_datas, n, outs, 0, 320);
						outList.add(outs);
						n += 348;
					}
					int size = outList.size();
					rePcmData = new byte[size * 320];
					int k = 0;
					for (byte[] ss : outList) {
						System.arraycopy(ss, 0, rePcmData, k * 320, 320);
						k++;
					}
				} else {
					rePcmData = in_datas;
				}
			} else {
				rePcmData = in_datas;
			}
			return rePcmData;
		}

		ArrayList<byte[]> outList = new ArrayList<byte[]>();
	}

	/**
	 * One download listener per device. ThreadReadFile reads it when constructed, so a change
	 * takes effect for the next download.
	 */
	public ConcurrentHashMap<String, IFileDownloadListener> fileDownloadListeners = new ConcurrentHashMap<String, IFileDownloadListener>();

	public void regFileDownloadListener(String did, IFileDownloadListener listener) {
		fileDownloadListeners.put(did, listener);
	}

	public void unregFileDownloadListener(String did, IFileDownloadListener listener) {
		// Removes the entry only when it maps to this listener.
		fileDownloadListeners.remove(did, listener);
	}

	// 文件下载
	@SuppressLint("NewApi")
	class ThreadReadFile implements Runnable {
		private String did;
		private int[] m_tmp_iReadLength = new int[1];
		private int tmp_iTotalLength, tmp_iTimeOutCount, nRet, tmp_iReadSum;
		public boolean isReadRun = true;
		BufferedOutputStream bufferedOutputStream;
		private IFileDownloadListener fileDownloadListener;
		private String filePath;

		ThreadReadFile(String did, String filePath) {
			super();
			this.did = did;
			this.filePath = filePath;
			fileDownloadListener = fileDownloadListeners.get(did);
		}

		public void run() {
			P2PVO p2pvo = m_didMap.get(this.did);
			if (p2pvo == null) {
				Log.e(TAG, " ThreadReadFile test_fileDownload P2PVO is null,0006,DID=" + did);
				isReadRun = false;
				return;
			} 
			int handleSession = p2pvo.handleSession;
			if (handleSession == -1) {
				Log.e(TAG, " ThreadReadFile handleSession is -1 " + did);
				isReadRun = false;
				return;
			}
			Log.e("ThreadReadFile", "test_fileDownload 创建了码流接收线程: " + did + "  handleSession=" + handleSession);
			int[] tmp_iReadLength = new int[1];
			byte[] mReadBuff = new byte[MAX_SIZE_READ];
			byte[] mDestBuff = new byte[MAX_SIZE_BUF];
			recordPrepare();
			while (isReadRun) {
				tmp_iReadLength[0] = RealMediaHeader.SIZE;
				// 读取头
				nRet = readP2PVideoData(handleSession, (byte) 4, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);
				if (nRet == 0) {
					RealMediaHeader m_realHeader = new RealMediaHeader();
					m_realHeader.setData(mDestBuff);

					// 读取数据
					tmp_iReadLength[0] = m_realHeader.media_length;
					nRet = readP2PVideoData(handleSession, (byte) 4, mDestBuff, RealMediaHeader.SIZE, mReadBuff,
							tmp_iReadLength, 150);
					// The progress callback receives each chunk's length, not a running total.
					if (nRet == 0) {
						if (tmp_iReadLength[0] > 0) {
							if (tmp_iReadLength[0] < MAX_SIZE_BUF) {
								saveRecord(mDestBuff, RealMediaHeader.SIZE, tmp_iReadLength[0]);
							}
						}else if (m_realHeader.frametype == 129) {
							// 远程文件下载结束
							isReadRun =false;
						}
					}
				}

			}
			saveRecordOver();
			DevicesManage.getInstance().mSettingListener.retRemoteImageDownloadFinish();
			threadReadFile = null;
			Log.e("ThreadReadFile", "test_fileDownload 码流接收线程销毁了: " + did);
		}

		/**
		 * Same contract as ThreadReadStream.readP2PVideoData, with stop checks on this thread's
		 * isReadRun.
		 */
		private int readP2PVideoData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf,
				int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
			tmp_iTotalLength = io_DataSize[0];
			m_tmp_iReadLength[0] = io_DataSize[0];
			tmp_iReadSum = 0;
			tmp_iTimeOutCount = 0;
			while (tmp_iReadSum < tmp_iTotalLength) {
				if (m_tmp_iReadLength[0] > MAX_SIZE_READ) {
					m_tmp_iReadLength[0] = MAX_SIZE_READ;
					Log.e(TAG, "readP2PVideoData:  " + m_tmp_iReadLength[0] + "  " + MAX_SIZE_READ +" nRet="+nRet+" in_iTimeOut_ms="+in_iTimeOut_ms);
					if (!isReadRun) {
						Log.e("test_location", "readP2PVideoData is Run isReadRun=" + isReadRun);
						return nRet;
					}
				}
				nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff,
						m_tmp_iReadLength, in_iTimeOut_ms);
				if ((nRet < 0) && (nRet != PPCS_APIs.ERROR_PPCS_TIME_OUT)) {
					io_DataSize[0] = tmp_iReadSum;
					return nRet;
				}

				if ((m_tmp_iReadLength[0] == 0) && (PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet)) {
					tmp_iTimeOutCount++;
					if (tmp_iTimeOutCount > 400) {
						io_DataSize[0] = tmp_iReadSum;
						return nRet;
					} else {
						if (!isReadRun) {
							return nRet;
						}
					}
				}

				if (m_tmp_iReadLength[0] <= 0) {
					m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
					continue;
				}

				if (((tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0]) > MAX_SIZE_BUF)) {
					Log.e(TAG, "====nRecvSize>1024000");
					return RESULT_5000;
				}

				System.arraycopy(in_ReadBuff, 0, out_DataBuf, tmp_iReadSum + in_iDestStartPos,
						m_tmp_iReadLength[0]);

				tmp_iReadSum += m_tmp_iReadLength[0];

				m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum; // check again
			}
			io_DataSize[0] = tmp_iReadSum;
			return 0;

		}

		private void recordPrepare() {
			try {
				bufferedOutputStream = new BufferedOutputStream(
						new FileOutputStream(filePath,true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		private void saveRecord(byte[] bytes, int offset, int length) {
			// bufferedOutputStream is null when the target could not be opened: the file is still
			// read to its end, so that the finish callback comes and the next download can start.
			if (filePath != null && bufferedOutputStream != null) {
				try {
					bufferedOutputStream.write(bytes, offset, length);
					bufferedOutputStream.flush();
					if (fileDownloadListener != null) {
						fileDownloadListener.updateFileDownProgress(did, length);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void saveRecordOver() {

			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	// 接收设备指令的线程
	class ThreadReceiveAction implements Runnable {
		private P2PVO p2pvo;
		private String did;
		private Object[] commandObjects = new Object[2];
		private static final int ZWP2P_MAX_RECV_BUFFER_LENGTH = 256000;
		int[] m_tmp_iReadLength = new int[1];
		int tmp_iTotalLength=0, tmp_iTimeOutCount, nRet, tmp_iReadSum;

		public ThreadReceiveAction(String did) {
			super();
			this.did = did;
		}

		@Override
		public void run() {
			p2pvo = m_didMap.get(this.did);
			if(p2pvo == null) {
				return;
			}
			int handleSession = p2pvo.handleSession;
			if(handleSession == -1) {
				return;
			}
			int[] tmp_iReadLength = new int[1];
			byte[] mDestBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
			byte[] mReadBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
			while (p2pvo.isLoadThread) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				tmp_iReadLength[0] = 16;
				// read command message header
				nRet = readP2PActionData(handleSession, (byte) 0, mDestBuff, 0, mReadBuff,
						tmp_iReadLength, 20);
				if (nRet != 0) {
					continue;
				}
				tmp_iReadLength[0] = PublicFunction.byteToInt(mDestBuff, 12);// 获得指令数据长度
				// read command data
				nRet = readP2PActionData(handleSession, (byte) 0, mDestBuff, 16, mReadBuff,
						tmp_iReadLength, 20);
				if (nRet != 0) {
					continue;
				}
				// mDestBuff itself is passed on and is overwritten by the next message, which is
				// read only after the call returns.
				receiveCommand(p2pvo.did, mDestBuff);
			}
		}

		/**
		 * 接收指令 具体处理指令对象在DevicesManage
		 * 
		 * @param in_pData
		 *            监听到的指令的指令
		 */
		protected void receiveCommand(String in_strDID, byte[] in_pData) {
			// The receive target must have been resolved by init before commands arrive.
			commandObjects[0] = in_strDID;
			commandObjects[1] = in_pData;
			try {
				method.invoke(clazz, commandObjects);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "---ThreadReceive is IllegalAccessException.");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e(TAG, "---ThreadReceive is InvocationTargetException.");
				e.printStackTrace();
			}
		}

		/**
		 * Same contract as the stream reader, but a stop is detected through p2pvo.isLoadThread
		 * and capped requests are not logged.
		 */
		int readP2PActionData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf,
				int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
			tmp_iTotalLength = io_DataSize[0];
			m_tmp_iReadLength[0] = io_DataSize[0];
			tmp_iReadSum = 0;
			tmp_iTimeOutCount = 0;
			while (tmp_iReadSum < tmp_iTotalLength) {
				if (m_tmp_iReadLength[0] > MAX_SIZE_READ) {
					m_tmp_iReadLength[0] = MAX_SIZE_READ;
				}
				nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff,
						m_tmp_iReadLength, in_iTimeOut_ms);
				if ((nRet < 0) && (nRet != PPCS_APIs.ERROR_PPCS_TIME_OUT)) {
					io_DataSize[0] = tmp_iReadSum;
					return nRet;
				}

				if ((m_tmp_iReadLength[0] == 0) && (PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet)) {
					tmp_iTimeOutCount++;
					if (tmp_iTimeOutCount > 400) {
						io_DataSize[0] = tmp_iReadSum;
						return nRet;
					} else {
						if (!p2pvo.isLoadThread) {
							Log.e("ThreadReceiveAction", "readP2PVideoData is Run isReadRun="
									+ p2pvo.isLoadThread + " in_iTimeOut_ms=" + in_iTimeOut_ms);
							return nRet;
						}
					}
				}

				if (m_tmp_iReadLength[0] <= 0) {
					m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
					continue;
				}

				if (((tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0]) > MAX_SIZE_BUF)) {
					Log.e(TAG, "====nRecvSize>1024000");
					return RESULT_5000;
				}

				System.arraycopy(in_ReadBuff, 0, out_DataBuf, tmp_iReadSum + in_iDestStartPos,
						m_tmp_iReadLength[0]);

				tmp_iReadSum += m_tmp_iReadLength[0];

				m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum; // check again
			}
			io_DataSize[0] = tmp_iReadSum;
			return 0;

		}
	}

	/**
	 * Session record for one device: a handleSession of -1 means no open session, and isLoadThread
	 * is both the receive thread marker and its loop condition.
	 */
	public class P2PVO implements Serializable {
		private static final long serialVersionUID = -4742548729710406686L;
		public String did;
		public int handleSession = -1;
		public st_PPCS_Session ppcsSession;
		public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<String, IAVListener>();
		public boolean isLoadThread = false;
		public ThreadReceiveAction receiveThread = null;

		/**
		 * 调用PPCS_Close()后,需要清除相关数据,但不移除P2PVO
		 */
		public void clearData() {
			this.handleSession = -1;
			this.ppcsSession = null;
			isLoadThread = false;
		}

		/**
		 * Used by disconnectDev; unlike clearData it also drops every registered listener.
		 */
		public void clear() {
			this.handleSession = -1;
			this.ppcsSession = null;
			isLoadThread = false;
			this.avListeners.clear();
		}

		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession
					+ ", ppcsSession=" + ppcsSession + ", avListeners=" + avListeners + "]";
		}

		/**
		 * Two records are equal when their did strings match; a record with a null did equals
		 * nothing.
		 */
		@Override
		public boolean equals(Object o) {
			if (this.did == null || o == null) {
				return false;
			}
			P2PVO p2p = (P2PVO) o;
			if (this.did.equals(p2p.did)) {
				return true;
			}
			return false;
		}

	}

}
