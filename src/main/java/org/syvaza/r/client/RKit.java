package org.syvaza.r.client;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.syvaza.r.server.RestfulRServices;

/**
 * Access to the current R engine and its lock, plus listeners for changes of the current engine.
 */
public interface RKit {

	/**
	 * The lock is reentrant, so a thread that already holds it may acquire it again.
	 */
	public ReentrantLock getRLock();
	public RestfulRServices getR();

	
	
	  /**
	 * Listen to current R engine changes
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addCurrentEngineChangeListener(CurrentEngineChangeListener listener);

	/**
	 * Remove a listener that listens to current R engine changes
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeCurrentEngineChangeListener(CurrentEngineChangeListener listener);

	/**
	 * Get a list of all registered current R engine change listeners
	 * 
	 * @return a list of all registered current R engine change listeners
	 */
	public ArrayList<CurrentEngineChangeListener> getCurrentEngineChangeListeners();


}
