package org.syvaza.r.server;

/**
 * Stops a running transfer.
 */
public interface StopInterface {
	/**
	 * Handed out through StopInterfaceHolder.setStopInterface by the transfer it stops.
	 */
	public void stop();
}
