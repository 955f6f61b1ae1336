package org.syvaza.r.common;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Needs a display (xvfb-run where there is none).
 */
public class LoginDialogTest {

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton found = button((Container) child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Shows the modal dialog, types login and password once it shows, and presses the button. */
	static Identification answer(final String login, final String password, final String pressed) throws Exception {
		final LoginDialog[] dialog = new LoginDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new LoginDialog("Login", null));
		Thread user = new Thread(() -> {
			try {
				while (!dialog[0].isShowing()) Thread.sleep(20);
				SwingUtilities.invokeAndWait(() -> {
					dialog[0].login.setText(login);
					dialog[0].pwd.setText(password);
					button(dialog[0], pressed).doClick();
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		user.start();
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
}
