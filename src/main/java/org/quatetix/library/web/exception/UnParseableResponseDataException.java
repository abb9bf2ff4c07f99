/*
 * Checked exception that carries nothing beyond the detail message passed to Exception.
 */
package org.quatetix.library.web.exception;

public class UnParseableResponseDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnParseableResponseDataException(String detailMessage) {
		super(detailMessage);
	}

}
