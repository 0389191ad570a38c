/*
 * A thin wrapper over slf4j in which each instance logs under its class's logger, while sendError
 * writes to one shared logger named com.brametix.error.
 */
package com.brametix.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of the application, over slf4j.
 */
public class Log {
	private static final Logger ERROR_LOG = LoggerFactory.getLogger("com.brametix.error");
	private final Logger logger;

	private Log(Class<?> clazz) {
		logger = LoggerFactory.getLogger(clazz);
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(clazz);
	}

	/** An error the user is told of. */
	public static void sendError(String message) {
		ERROR_LOG.error(message);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(Object message) {
		// A Throwable is logged with its stack trace; any other object, null included, is logged
		// as its String.valueOf text.
		if (message instanceof Throwable t) {
			logger.warn(t.toString(), t);
		} else {
			logger.warn(String.valueOf(message));
		}
	}

	public void error(String message) {
		logger.error(message);
	}
}
