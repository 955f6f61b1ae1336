package org.syvaza.r.server.http.frontend;

/**
 * A failure reported by the engine in answer to a call.
 */
public class TunnelingException extends Exception {
	/**
	 * RestfulInstanceServices fills it with the message attribute of the engine's <error> element.
	 */
	public TunnelingException(String message) { super(message); }
}
