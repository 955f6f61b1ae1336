package org.syvaza.r.server.http.frontend;

/**
 * Gives the directory that DefaultServlet serves, read on every request.
 */
public interface DirectoryProvider {
	/**
	 * A throw here makes DefaultServlet fail the request with a ServletException.
	 */
	public String getDirectory() throws Exception;
}
