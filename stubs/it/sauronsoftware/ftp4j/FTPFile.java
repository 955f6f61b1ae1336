/*
 * Stand-in for ftp4j's FTPFile (ftp4j is not served by any registry): a file of a listing, with
 * the one member the project's code calls.
 */
package it.sauronsoftware.ftp4j;

/**
 * Keeps only the name, unlike ftp4j's.
 */
public class FTPFile {
	private String name;

	FTPFile(String name) {
		this.name=name;
	}

	public String getName() {
		return name;
	}
}
