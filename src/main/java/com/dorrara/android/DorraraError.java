package com.dorrara.android;

/** An error reported to a DialogListener; its type is the server's error code. */
public class DorraraError extends Exception {
	private static final long serialVersionUID = 1L;
	private String mErrorType;

	public DorraraError() {
		this("unknown_error");
	}

	public DorraraError(String errorType) {
		super(errorType);
		mErrorType = errorType;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
