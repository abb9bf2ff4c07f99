/*
 * Checked exception that carries nothing beyond the detail message passed to Exception.
 */
package org.quatetix.library.web.exception;

public class UnReadableResponseDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnReadableResponseDataException(String detailMessage) {
		super(detailMessage);
	}

}
