/*
 * Checked exception with the four standard Exception constructors, so callers must declare or
 * catch it wherever it is thrown.
 */
package org.syvaza.r.client;

public class BadPortalLoginOrPassword extends Exception {

  public BadPortalLoginOrPassword() {    
  }

  public BadPortalLoginOrPassword(String message) {
    super(message);
  }

  public BadPortalLoginOrPassword(Throwable cause) {
    super(cause);
  }

  public BadPortalLoginOrPassword(String message, Throwable cause) {
    super(message, cause);
  }

}
