package org.syvaza.r.server.http.frontend;

/**
 * The engine does not know the session of the call.
 */
public class NotLoggedInException extends TunnelingException {
	/**
	 * Being a TunnelingException, it is caught by any handler of that type.
	 */
	public NotLoggedInException(String message) { super(message); }
}
