/*
 * Base for action values, each carrying the type string its subclass passes in.
 */
package org.syvaza.r.server;

public abstract class RLAction {
	private String type;
	
	public RLAction(String type) {this.type=type;}
	
	public String getType() {return type;	}

}
