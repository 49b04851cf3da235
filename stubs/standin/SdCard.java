// Part of the camera stand-in (standin.Camera): the SD card of one camera. Its answers to the
// device's HTTP requests (cmd902 over P2P, and HTTP on port 80) are computed here from its state.
package standin;

public class SdCard {
	public static final int TOTAL_MB = 30436;
	private static final String FORMATTED = "formatted";
	private static final String FORMATTING = "formatting";
	private int mUsedMb = 12288;
	private String mFormatStatus = FORMATTED;
	/** Looks at the card left before a running format ends. */
	private int mFormatPolls;

	/** The answer to an HTTP request on the card: its status code and XML body. */
	public synchronized String[] http(String method, String path) {
		if ("GET".equals(method) && "/Disk".equals(path)) {
			return new String[] { "200", diskList() };
		}
		if ("PUT".equals(method) && "/Record/Format/Call".equals(path)) {
			return new String[] { "200", responseStatus(path, format() ? "0" : "1") };
		}
		return new String[] { "404", responseStatus(path, "4") };
	}

	/** Starts formatting unless a format is running. */
	public synchronized boolean format() {
		if (FORMATTING.equals(mFormatStatus)) {
			return false;
		}
		mFormatStatus = FORMATTING;
		mFormatPolls = 2;
		return true;
	}

	/** Each look at the card moves a running format on; it ends at the third. */
	public synchronized String status() {
		if (FORMATTING.equals(mFormatStatus) && mFormatPolls-- <= 0) {
			mFormatStatus = FORMATTED;
			mUsedMb = 0;
		}
		return mFormatStatus;
	}

	/** Sets the status a test wants the card to report, e.g. "umount failure". */
	public synchronized void setFormatStatus(String status) {
		mFormatStatus = status;
	}

	public synchronized int availableMb() {
		return TOTAL_MB - mUsedMb;
	}

	private String diskList() {
		String status = status();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DiskList><Disk><id>1</id>"
				+ "<TotalCapacity>" + TOTAL_MB + "</TotalCapacity>"
				+ "<AvailableCapacity>" + availableMb() + "</AvailableCapacity>"
				+ "<DiskTypeName>SD</DiskTypeName>"
				+ "<DiskStorageAttribute>" + (FORMATTING.equals(status) ? "idle" : "readwrite")
				+ "</DiskStorageAttribute><DiskFormatStatus>" + status
				+ "</DiskFormatStatus></Disk></DiskList>";
	}

	private static String responseStatus(String path, String code) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResponseStatus><requestURL>" + path
				+ "</requestURL><statusCode>" + code + "</statusCode><statusString>"
				+ ("0".equals(code) ? "OK" : "Error") + "</statusString></ResponseStatus>";
	}
}
