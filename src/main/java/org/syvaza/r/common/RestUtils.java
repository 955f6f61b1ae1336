package org.syvaza.r.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class RestUtils {

	/**
	 * A row with the label at the given width on the left and the component filling the rest.
	 */
	public static JPanel getWrapperPanel(JComponent label, JComponent component, int labelWidth) {
		JPanel panel = new JPanel(new BorderLayout());
		// Only the width is forced; the label keeps its own preferred height.
		label.setPreferredSize(new Dimension(labelWidth, label.getPreferredSize().height));
		panel.add(label, BorderLayout.WEST);
		panel.add(component, BorderLayout.CENTER);
		return panel;
	}

	public static void locateInScreenCenter(Component c) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Uses the component's current size, so call it after pack or setSize; a component larger
		// than the screen gets negative coordinates.
		c.setLocation((screen.width - c.getWidth()) / 2, (screen.height - c.getHeight()) / 2);
	}

	/**
	 * Splits s at each separator; an empty s gives an empty list.
	 */
	public static ArrayList<String> asArrayList(String s, String separator) {
		ArrayList<String> result = new ArrayList<String>();
		// A null s also gives an empty list. Pattern.quote makes the separator literal, and limit
		// -1 keeps trailing empties: "a,,b," gives [a, "", b, ""].
		if (s != null && !s.equals("")) result.addAll(Arrays.asList(s.split(java.util.regex.Pattern.quote(separator), -1)));
		return result;
	}

	/**
	 * "a/b/c.txt" gives "a/b"; a path without "/" gives "".
	 */
	public static String dirOnly(String path) {
		int i = path.lastIndexOf('/');
		return i == -1 ? "" : path.substring(0, i);
	}

	/**
	 * "a/b/c.txt" gives "c.txt".
	 */
	public static String nameOnly(String path) {
		// Without '/', lastIndexOf answers -1, so the whole path comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The names joined with commas: {"a","b"} gives "a,b".
	 */
	public static String arrayToString(String[] names) {
		return String.join(",", names);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// %02x takes each byte as unsigned, so {1, -1} gives "01ff".
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	public static String capitalizeFirstLetter(String s) {
		// s needs at least one character, and "" throws. "abc" gives "Abc".
		return ("" + s.charAt(0)).toUpperCase() + s.substring(1);
	}

	/**
	 * Pings through the proxy. When the proxy asks for credentials and none are set, they are asked
	 * for with LoginDialog and kept in http.proxyUser and http.proxyPassword. A failure to reach the
	 * ping address is thrown.
	 */
	public static void finalizeProxyUpdate(HttpHost proxy, URI ping) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			int status = client.execute(new HttpGet(ping)).getStatusLine().getStatusCode();
			// 407 means the proxy wants credentials. They are asked for only when http.proxyUser
			// is unset or empty, so credentials already set are not asked for again, even after a
			// refusal.
			if (status == 407 && (System.getProperty("http.proxyUser") == null || "".equals(System.getProperty("http.proxyUser")))) {
				LoginDialog dialog = new LoginDialog("Proxy Login", null);
				dialog.setVisible(true);
				Identification identification = dialog.getIndentification();
				if (identification != null) {
					System.setProperty("http.proxyUser", identification.getLogin());
					System.setProperty("http.proxyPassword", identification.getPassword());
				}
			}
		} finally {
			// Shutting the manager down in finally frees the connection, even though the response
			// body is never read.
			client.getConnectionManager().shutdown();
		}
	}
}
