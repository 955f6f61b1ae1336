/*
 * Action of type RLEval that holds one expression string.
 */
package org.syvaza.r.server;

public class RLEval extends RLAction{
	
	private String expression;
	
	public RLEval(String expression) {
		super("RLEval");
		this.expression=expression;
	}
	
	public String getExpression() {return expression; }

}
