/*
 * Unchecked exception carrying a message and optionally a cause; JacksonUtil wraps its parse
 * failures in it.
 */
package com.lc.ibps.base.core.exception;

/**
 * <pre>
 * 描述：基础异常
 * </pre>
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
