package org.syvaza.r.server;

/**
 * Carries a parallel task id and the ato string; R assigns the task's outputs to ato. Its type is
 * "RLPTAssign".
 */
public class RLPTAssign extends RLAction {
	private String ptid;
	private String ato;

	public RLPTAssign(String ptid, String ato) {
		// This type string is fixed here, so renaming the class leaves it unchanged.
		super("RLPTAssign");
		this.ptid=ptid;
		this.ato=ato;
	}

	public String getPtid() {return ptid; }

	public String getAto() {return ato; }
}
