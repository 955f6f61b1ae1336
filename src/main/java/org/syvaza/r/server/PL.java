/*
 * Holds one PortalServices handle with its id, an optional display name and any creation error,
 * and can register itself as a listener for that service's events. Registration happens in setP,
 * and only when handleEvents is set, so the constructor stores the flags before calling it.
 * handlePortalEvents does nothing with the events it receives.
 */
package org.syvaza.r.server;

import java.util.ArrayList;
import java.util.Properties;

import org.syvaza.r.client.PortalEventListener;
import org.syvaza.r.client.PortalServices;

public class PL implements PortalEventListener {
    private String _name=null;
	private String _id;
	private PortalServices p;
	private Exception creationException;
    private boolean handleEvents;
	private RLogger logger;
	private boolean handleLog=true;

	
	public static int EVENTS_NUMBER_MAX_POLLING=100;
	public static int EVENTS_NUMBER_MAX_PUSHLET=1;
	
	private StringBuffer logstore = new StringBuffer();
	
	static final int CON_POLL = 0;
	static final int CON_PUSH = 1;
	static final int CON_WEBSOCKET = 2;
	
	
	public PL(String id, PortalServices p, boolean handleEvents, boolean handleLog,RLogger logger) {
		_id = id;
		this.handleEvents=handleEvents;
		this.handleLog=handleLog;
		this.logger=logger;
		setP(p);
		
	}

	
	public boolean isHandleLog() {
		return handleLog;
	}


	public void setHandleLog(boolean handleLog) {
		this.handleLog = handleLog;
	}


	/**
	 * Falls back to the id until setName gives a non-null name.
	 */
	public String getName() {
		return _name == null ? _id : _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getId() {
		return _id;
	}
	
	public PortalServices getP() {
		return p;
	}

	/**
	 * Each call with non-null services and handleEvents set adds this object as a listener again.
	 */
	public void setP(PortalServices p) {
		this.p = p;
		
		if (handleEvents && p!=null) {
			p.addEventListener(this);
		}
	}

	public void dispose() {
		try {p.dispose();} catch (Exception e) {e.printStackTrace();}
	}
	
	public Exception getCreationException() {
		return creationException;
	}

	public void setCreationException(Exception creationException) {
		this.creationException = creationException;
	}

	
	public void handlePortalEvents(ArrayList<Properties> events) throws Exception {};
	
	public String getLogstore() {return logstore.toString();}
	
	/**
	 * Synchronized so two callers cannot both take the same text; the buffer is replaced, not
	 * cleared.
	 */
	public synchronized String takeLogstore() {
		String ret = logstore.toString();
		logstore = new StringBuffer();
		return ret;
	}	
	
	
}
