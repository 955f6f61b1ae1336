package org.syvaza.r;

/**
 * An R object named by its environment and its name.
 */
public interface ObjectNameInterface {
	/**
	 * The name of the object within the environment that getRObjectEnvironment gives.
	 */
	public String getRObjectName();
	public String getRObjectEnvironment();
}
