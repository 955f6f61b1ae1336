package org.syvaza.r.server;

/**
 * Where RL and RRestListener send what the R side must see: log text, pages to browse and device
 * images.
 */
public interface RLogger {
	/**
	 * Each call hands one piece of text to the R side's log.
	 */
	public void rLog(String s);
	public int getHelpPort();
	public String getUID();
	public void rBrowse(RestfulRServices rs, String command);
	public void rShowDevice(RL rl);
	public boolean isStandalonePackage();
}
