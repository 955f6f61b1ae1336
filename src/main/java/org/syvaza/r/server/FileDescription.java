package org.syvaza.r.server;

/**
 * A file of the engine: its name, size, whether it is a directory and when it was modified (ms).
 */
public class FileDescription {
	private String name;
	private long size;
	private boolean dir;
	private long modifiedOn;

	/**
	 * Stored as given and unchecked; a file holding "hello" reads back with size 5.
	 */
	public FileDescription(String name, long size, boolean dir, long modifiedOn) {
		this.name=name;
		this.size=size;
		this.dir=dir;
		this.modifiedOn=modifiedOn;
	}

	public String getName() {return name;}
	public long getSize() {return size;}
	public boolean isDir() {return dir;}
	public long getModifiedOn() {return modifiedOn;}
}
