package com.invoqsystems.apex.web.exceptions;

/**
 * Stand-in for the platform's TelviRoTimeOutException (the platform cannot be had here).
 * Unchecked: it is thrown where no throws clause names it.
 */
public class TelviRoTimeOutException extends RuntimeException {
	static final long serialVersionUID = 0L;
}
