package com.invoqsystems.apex.exceptions;

/**
 * Stand-in for the platform's TelviRoException (the platform cannot be had here).
 */
public class TelviRoException extends Exception {
	static final long serialVersionUID = 0L;

	public TelviRoException(String message) {
		super(message);
	}

	public TelviRoException(Throwable cause) {
		super(cause);
	}
}
