package com.tencent.mbox.cp;

/**
 * Stand-in for the answer of Tencent's MBox SDK: a code (0 is success) and a message.
 */
public final class ResponseInfo {

	private final int code;
	private final String message;

	public ResponseInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final int getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}
}
