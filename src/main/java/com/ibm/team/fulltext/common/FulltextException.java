package com.ibm.team.fulltext.common;

/**
 * A failure of the fulltext index or of a search.
 */
public class FulltextException extends Exception {

	private static final long serialVersionUID = 1L;

	public FulltextException(String message) {
		super(message);
	}

	public FulltextException(String message, Throwable cause) {
		super(message, cause);
	}
}
