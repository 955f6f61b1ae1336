/*
 * Client-side contract for querying engines, polling or subscribing to portal events, and
 * releasing resources through dispose. Callers should register listeners with addEventListener and
 * remove them when done.
 */
package org.syvaza.r.client;

import java.util.ArrayList;
import java.util.Properties;

import org.syvaza.r.common.Engine;

/**
* Interface into the R-Portal services
* 
*/
public interface PortalServices {

	/**
	 * The boolean flags and the user, session and machine arguments together narrow the returned
	 * engine list.
	 */
	public abstract ArrayList<Engine> listEngines(boolean includeBusy, boolean includeLaunching, boolean includeDisconnected, boolean includeExternal,
			String userName, String sessionId, String machineName, boolean onlyRemote, boolean onlyMine) throws Exception;

	public abstract ArrayList<Properties> getEvents(int timeout) throws Exception  ;
	public abstract void addEventListener(PortalEventListener el);
	public abstract void removeEventListener(PortalEventListener el);
	public abstract ArrayList<PortalEventListener> getEventListeners();
    
	public abstract void dispose();

}
