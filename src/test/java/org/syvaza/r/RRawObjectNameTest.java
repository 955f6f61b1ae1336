/*
 * Checks that RRawObjectName and RUnknown survive Java serialization, and checks how names
 * compare, hash and print. roundTrip writes one object into memory and reads it back.
 */
package org.syvaza.r;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class RRawObjectNameTest {

	static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(baos)) { out.writeObject(o); }
		return new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray())).readObject();
	}

	@Test
	public void namesSurviveStreamsAndDifferByEnvironment() throws Exception {
		RRawObjectName name = (RRawObjectName) roundTrip(new RRawObjectName("e", "x"));
		// The text is the class name, then the environment, '$' and the name.
		assertEquals("RRawObjectName:e$x", name.toString());
		assertEquals(new RRawObjectName("e", "x"), name);
		// A name built without an environment equals the same name in .GlobalEnv.
		assertEquals(new RRawObjectName("x"), new RRawObjectName(".GlobalEnv", "x"));
		assertTrue(new HashSet<Object>(Arrays.asList(name)).contains(new RRawObjectName("e", "x")));
		assertNotEquals(new RRawObjectName("x"), name);
		// A name never equals a plain string, even one with the same text.
		assertNotEquals(name, "e$x");
	}

	@Test
	public void unknownBytesSurviveStreamsAndPrintSigned() throws Exception {
		RUnknown unknown = (RUnknown) roundTrip(new RUnknown(new byte[] {1, -2}));
		// Bytes print as signed values, so -2 stays -2 rather than 254.
		assertEquals("RUnknown {value= [1, -2] }", unknown.toString());
	}
}
