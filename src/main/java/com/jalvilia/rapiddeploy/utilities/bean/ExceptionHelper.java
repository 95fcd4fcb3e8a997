package com.jalvilia.rapiddeploy.utilities.bean;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Exceptions as text.
 */
public class ExceptionHelper {

	/** The stack trace of the throwable and its causes, as printed. */
	public static String stack2string(Throwable throwable) {
		return throwable == null ? "" : ExceptionUtils.getStackTrace(throwable);
	}
}
