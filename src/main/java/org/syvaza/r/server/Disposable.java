/*
 * Contract for objects released through dispose(), which RL.dispose calls on services that
 * implement it.
 */
package org.syvaza.r.server;

public interface Disposable {
	public void dispose();
}
