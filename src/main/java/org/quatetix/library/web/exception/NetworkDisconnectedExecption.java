/*
 * Checked exception whose only state is the detail message handed to Exception.
 */
package org.quatetix.library.web.exception;

public class NetworkDisconnectedExecption extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkDisconnectedExecption(String detailMessage) {
		super(detailMessage);
	}

}
