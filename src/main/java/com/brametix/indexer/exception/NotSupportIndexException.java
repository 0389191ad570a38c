package com.brametix.indexer.exception;

/**
 * An entity that no index takes.
 */
public class NotSupportIndexException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotSupportIndexException(String message) {
		super(message);
	}
}
