/*
 * Action of type RLLog that holds one log string.
 */
package org.syvaza.r.server;

public class RLLog extends RLAction{
	
	private String log;
	
	public RLLog(String log) {
		super("RLLog");
		this.log=log;
	}
	
	public String getLog() {return log; }

}
