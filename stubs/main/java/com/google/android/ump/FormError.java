// Stand-in (User Messaging Platform, not served): why a consent update or form failed.
package com.google.android.ump;

public class FormError {

	private final int errorCode;
	private final String message;

	public FormError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public static final class ErrorCode {
		public static final int INTERNET_ERROR = 2;

		private ErrorCode() {
		}
	}
}
