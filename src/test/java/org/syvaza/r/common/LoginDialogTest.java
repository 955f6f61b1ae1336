/*
 * Drives LoginDialog the way a user would. A background thread waits until the dialog window is
 * showing, fills the login and password fields on the Swing event thread and clicks a button by
 * its label, while the test thread shows the dialog. The first test reads the Identification the
 * dialog returns. The second starts a local Jetty server that answers every request with 407, and
 * checks that RestUtils.finalizeProxyUpdate stores the typed credentials in the http.proxyUser and
 * http.proxyPassword system properties.
 */
package org.syvaza.r.common;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.http.HttpHost;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

/**
 * Needs a display (xvfb-run where there is none).
 */
public class LoginDialogTest {

	/**
	 * Finds the first button, depth first, whose text equals text exactly, so "Ok" does not match
	 * "OK". Returns null only after the whole tree has been searched.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			// AbstractButton is itself a Container, so a button whose text differs is still
			// searched into.
			if (child instanceof Container) {
				AbstractButton found = button((Container) child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Once the dialog shows, types login and password into it and presses the button. */
	static Thread user(final LoginDialog[] dialog, final String login, final String password, final String pressed) {
		Thread user = new Thread(() -> {
			try {
				// When the caller passes an empty array, as the proxy test does, the dialog is
				// found by scanning every open window every 20 ms. The loop has no time limit and
				// runs until some LoginDialog shows.
				while (dialog[0] == null || !dialog[0].isShowing()) {
					for (Window w : Window.getWindows()) if (w instanceof LoginDialog && w.isShowing()) dialog[0] = (LoginDialog) w;
					Thread.sleep(20);
				}
				// The fields and the button are touched only on the event dispatch thread.
				// invokeAndWait returns only after the click has run there, so joining this thread
				// means the answer was given.
				SwingUtilities.invokeAndWait(() -> {
					dialog[0].login.setText(login);
					dialog[0].pwd.setText(password);
					button(dialog[0], pressed).doClick();
				});
			} catch (Exception e) {
				// Errors are only printed, so a broken step surfaces in the caller's assertions
				// rather than here.
				e.printStackTrace();
			}
		});
		user.start();
		return user;
	}

	static Identification answer(String login, String password, String pressed) throws Exception {
		final LoginDialog[] dialog = new LoginDialog[1];
		// invokeAndWait returns only once the dialog exists, so dialog[0] is already set when the
		// user thread starts.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new LoginDialog("Login", null));
		Thread user = user(dialog, login, password, pressed);
		// The user thread is already running when the dialog is shown, so it can answer the dialog
		// while this thread is inside setVisible.
		dialog[0].setVisible(true);
		user.join();
		return dialog[0].getIndentification();
	}

	@Test
	public void okGivesWhatWasTypedAndCancelGivesNothing() throws Exception {
		Identification id = answer("me", "s3cret", "Ok");
		assertEquals("me", id.getLogin());
		assertEquals("s3cret", id.getPassword());
		assertNull(answer("me", "s3cret", "Cancel"));
	}

	@Test
	public void proxyAskingForCredentialsGetsThemFromTheDialog() throws Exception {
		Server proxy = new Server(0);
		proxy.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) {
				// Every request gets 407 with a Basic challenge, so any client going through this
				// proxy has to ask for credentials.
				response.setStatus(407);
				response.setHeader("Proxy-Authenticate", "Basic realm=\"proxy\"");
				base.setHandled(true);
			}
		});
		proxy.start();
		// Cleared first so that a value left over from elsewhere cannot satisfy the assertions
		// below.
		System.clearProperty("http.proxyUser");
		try {
			// The array starts empty: the dialog is expected from the call below, so the user
			// thread has to find it among the open windows.
			Thread user = user(new LoginDialog[1], "proxyuser", "proxysecret", "Ok");
			// The proxy address uses the port Jetty picked for Server(0).
			RestUtils.finalizeProxyUpdate(new HttpHost("127.0.0.1", proxy.getConnectors()[0].getLocalPort()), new URI("http://127.0.0.1:1/Ping.ashx"));
			user.join();
			assertEquals("proxyuser", System.getProperty("http.proxyUser"));
			assertEquals("proxysecret", System.getProperty("http.proxyPassword"));
		} finally {
			// Both properties and the server are reset even when an assertion fails.
			System.clearProperty("http.proxyUser");
			System.clearProperty("http.proxyPassword");
			proxy.stop();
		}
	}
}
