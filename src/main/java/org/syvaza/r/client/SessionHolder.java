package org.syvaza.r.client;

/**
 * Holds the session of a remote engine; renewSession logs on again when the engine lost it.
 */
public interface SessionHolder {
	public String getSession();
	public void setSession(String session);
	/**
	 * Afterwards getSession must answer the renewed session, since the failed call is resent with
	 * it.
	 */
	public void renewSession() throws Exception;
}
