/*
 * Checked exception whose four constructors pass message and cause straight to Exception.
 */
package org.syvaza.r.server;

public class DisposedException extends Exception {
	public DisposedException() { super(); }
	public DisposedException(String message, Throwable cause) { super(message, cause); }
	public DisposedException(String message) { super(message); }
	public DisposedException(Throwable cause) { super(cause); }
}
