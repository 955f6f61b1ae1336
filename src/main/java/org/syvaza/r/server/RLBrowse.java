/*
 * Action of type RLBrowse that holds one url string.
 */
package org.syvaza.r.server;

public class RLBrowse extends RLAction {
	private String url;
	
	public RLBrowse(String url) {super("RLBrowse");this.url=url;}
	
	public String getUrl() {return url; }

}
