/*
 * Wraps raw bytes of an unrecognised value and prints them as a bracketed, comma-separated list of
 * signed bytes.
 */
package org.syvaza.r;

import java.util.Arrays;

public class RUnknown extends RRaw {

	public RUnknown() {}

	public RUnknown(byte[] value) {
		super(value);
	}

  public String toString() {
    StringBuffer sb = new  StringBuffer("RUnknown {");
          sb.append( "value= " + Arrays.toString(value));
    sb.append(" }");
    return sb.toString();
  }
}
