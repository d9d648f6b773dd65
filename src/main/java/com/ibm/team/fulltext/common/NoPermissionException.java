package com.ibm.team.fulltext.common;

/**
 * The current user may not change or read the artifact in the index.
 */
public class NoPermissionException extends FulltextException {

	private static final long serialVersionUID = 1L;

	public NoPermissionException(String message, Throwable cause) {
		super(message, cause);
	}
}
