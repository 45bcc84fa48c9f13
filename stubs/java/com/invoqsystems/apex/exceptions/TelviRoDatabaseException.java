package com.invoqsystems.apex.exceptions;

/**
 * Stand-in for the platform's TelviRoDatabaseException (the platform cannot be had here).
 */
public class TelviRoDatabaseException extends TelviRoException {
	static final long serialVersionUID = 0L;

	public TelviRoDatabaseException(String message) {
		super(message);
	}
}
