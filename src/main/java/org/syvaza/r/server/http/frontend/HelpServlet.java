/*
 * Fetches each requested help page from the kit's current engine and sends it as text/html. Any
 * failure, including getR answering null, becomes a ServletException.
 */
package org.syvaza.r.server.http.frontend;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.syvaza.r.client.RKit;

/**
 * Answers /help/<uri> with the help page <uri> of the current engine.
 */
public class HelpServlet extends HttpServlet {
	private RKit rgui;

	public HelpServlet(RKit rgui) {
		this.rgui=rgui;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// The path info is passed on whole, for example "/library/help/mean.html".
			byte[] page=rgui.getR().getRHelpFile(request.getPathInfo());
			response.setContentType("text/html");
			// The content type is set before writing because headers cannot change once the body
			// has started.
			response.getOutputStream().write(page);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
