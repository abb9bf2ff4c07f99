/*
 * Checked exception that pairs an integer error code with a message; the negative constants name
 * the failure kinds a caller may pass in, and toString joins code and message into one line.
 */
package org.quatetix.library.web.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int ERROR_UNKOWN = -1;
	public static final int ERROR_NETWORK_DISCONNECTED = -2;
	public static final int ERROR_RESPONSE_DATA = -3;
	public static final int ERROR_NET_IO = -4;
	public static final int ERROR_CONNECTION_TIME_OUT = -5;
	public static final int ERROR_SERVER_STATUS_CODE = -6;

	private int mErrorCode;
	private String mErrorMsg;

	/**
	 * The message is stored only in mErrorMsg and is not passed to super, so callers should read
	 * it through getErrorMsg.
	 */
	public HttpException(int code, String msg) {
		mErrorCode = code;
		mErrorMsg = msg;
	}

	@Override
	public String toString() {
		return "ErrorCode=" + mErrorCode +",ErrorMsg=" + mErrorMsg;
	}
	
	public String getErrorMsg() {
		return mErrorMsg;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
