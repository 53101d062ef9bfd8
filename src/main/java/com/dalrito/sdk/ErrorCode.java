package com.dalrito.sdk;

/**
 * The messages the SDK service gets through AlarmScheduler (extra "MC"). The code is also the
 * alarm's request code and the prefix of its marker files.
 */
public enum ErrorCode {
	/** Send the kept events now: at launch, on the retry alarm, or when the network wait ends. */
	CODE_10001(10001),
	/** NetworkReceiver: the wait for the network has reached an event's deadline. */
	CODE_10005(10005),
	/** NetworkReceiver: release the events the network has let through. */
	CODE_10006(10006),
	/** NetworkReceiver: check the network again. */
	CODE_10011(10011);

	private final int code;

	ErrorCode(int code) {
		this.code = code;
	}

	/**
	 * @return the ErrorCode with this code, or null if there is none
	 */
	public static ErrorCode fromCode(int code) {
		// The lookup scans every constant, and a code with no constant gives null, so callers must
		// check.
		for (ErrorCode errorCode : values()) {
			if (errorCode.code == code)
				return errorCode;
		}
		return null;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The tag is the constant's name, e.g. "CODE_10001".
	 */
	public String getTag() {
		return name();
	}
}
