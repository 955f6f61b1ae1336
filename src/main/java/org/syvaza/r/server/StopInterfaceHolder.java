package org.syvaza.r.server;

/**
 * Handed to a transfer, which gives it the StopInterface that stops it.
 */
public interface StopInterfaceHolder {
	/**
	 * Until this is called, the holder has no handle to stop the transfer.
	 */
	public void setStopInterface(StopInterface stopInterface);
}
