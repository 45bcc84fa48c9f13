package com.invoqsystems.apex.exceptions;

/**
 * Stand-in for the platform's TelviRoNetworkException (the platform cannot be had here).
 * Unchecked: it is thrown where no throws clause names it.
 */
public class TelviRoNetworkException extends RuntimeException {
	static final long serialVersionUID = 0L;
}
