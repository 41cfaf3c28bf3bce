/*
 * Checked exception that carries a numeric error code beside its message; the message goes to
 * Exception and is also kept in its own field.
 */
package com.fendenia.ar.videoplayback;

public class PlaybackException  extends Exception {
	
	public PlaybackException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	private int errorCode = -1;
	private String errorMessage = "";
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
