package org.syvaza.r.common;

/**
 * A login and its password, as typed in LoginDialog.
 */
public class Identification {
	private String login;
	private String password;

	/**
	 * Callers get null, not an empty Identification, when LoginDialog gives none, and must check
	 * for it.
	 */
	public Identification(String login, String password) {
		this.login=login;
		this.password=password;
	}

	public String getLogin() {return login;}

	public String getPassword() {return password;}
}
