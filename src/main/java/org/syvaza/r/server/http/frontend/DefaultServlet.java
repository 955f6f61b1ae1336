/*
 * Serves files from a directory that is looked up again on every GET, and answers 404 when the
 * request path does not name a regular file.
 */
package org.syvaza.r.server.http.frontend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers <prefix>/<file> with that file of the provider's directory; a missing file is a 404.
 */
public class DefaultServlet extends HttpServlet {
	private DirectoryProvider directoryProvider;
	private String prefix;

	public DefaultServlet(DirectoryProvider directoryProvider, String prefix) {
		this.directoryProvider=directoryProvider;
		this.prefix=prefix;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File file;
		try {
			// A failure of the provider becomes a ServletException. A request without path info
			// resolves to the directory itself, which is not a file, so it gets a 404.
			file=new File(directoryProvider.getDirectory(), request.getPathInfo()==null ? "" : request.getPathInfo());
		} catch (Exception e) {
			throw new ServletException(e);
		}
		if (!file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, prefix+request.getPathInfo());
			return;
		}
		// The servlet container guesses the type from the file name; when it knows none, no
		// Content-Type is set.
		String type=getServletContext().getMimeType(file.getName());
		if (type!=null) response.setContentType(type);
		Files.copy(file.toPath(), response.getOutputStream());
	}
}
