package org.syvaza.r;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Raw bytes of an R object, written as their length followed by the bytes.
 */
public class RRaw implements Externalizable {
	protected byte[] value;

	public RRaw() {}

	public RRaw(byte[] value) {
		this.value=value;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(value.length);
		out.write(value);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The length read first sizes the array; readFully throws if the stream ends before that
		// many bytes arrive.
		value=new byte[in.readInt()];
		in.readFully(value);
	}
}
