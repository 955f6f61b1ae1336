/*
 * Action of type RLAssign that carries a byte array and the ato string.
 */
package org.syvaza.r.server;

public class RLAssign extends RLAction {

	private byte[] object;
	private String ato;
	
	public RLAssign(byte[] object, String ato) {
		super("RLAssign");
		this.object=object;
		this.ato=ato;
	}
	
	public byte[] getObject() {return object; }

	public String getAto() { return ato;}
	
}
