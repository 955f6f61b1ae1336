/*
 * Bookkeeping for a task of size slots: one input and one output byte array per slot, a to-do
 * queue prefilled with 0 to size-1 (size 3 gives 0, 1, 2) and an empty done queue, both bounded to
 * size.
 */
package org.syvaza.r.server;

import java.util.concurrent.ArrayBlockingQueue;

public class PTaskInfo {

	
	//input data
	public byte [][] input;
	
	//output data
	public byte [][] output;
	
	//indexes to do
	public ArrayBlockingQueue<Integer> indexesToDo;
	
	//indexes done
	public ArrayBlockingQueue<Integer> indexesDone;
	
	String[] names;
	
	String type;
	
	public PTaskInfo(int size) {
		input = new byte[size][];
		output = new byte[size][];
		indexesToDo = new ArrayBlockingQueue<Integer>(size);
		for (int i=0;i<size;++i) {indexesToDo.offer(i);}
		indexesDone = new ArrayBlockingQueue<Integer>(size);		
	}
	
}
