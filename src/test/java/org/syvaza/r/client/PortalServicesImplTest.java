/*
 * Runs PortalServicesImpl against a PortalStandIn that serves a generated XML file. The tests
 * cover a refused login, engine listing by visibility flags and filters, delivery of portal
 * actions to polls and listeners across a portal restart, and what main prints. Each test gets a
 * fresh portal on a free port from start, and stop shuts it down.
 */
package org.syvaza.r.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.syvaza.r.common.Engine;

import standin.PortalStandIn;

public class PortalServicesImplTest {
	PortalStandIn portal;
	File xml;

	/** A portal that lists one engine of each visibility, one starting, and two actions. */
	public static File portalXml(String engineUrl) throws Exception {
		// The four engines share URL, credentials and R version and differ in id, name, pool,
		// state and visibility, so each filter in the listing test picks a known subset.
		File xml = File.createTempFile("portal", ".xml");
		String engine = "<engine restfulUrl=\"" + engineUrl + "\" login=\"user\" password=\"secret\" rVersion=\"4.2\" ";
		Files.write(xml.toPath(), ("<portal>"
				+ engine + "instanceId=\"i-1\" name=\"alpha\" vmuid=\"vm-1\" poolName=\"red\" state=\"running\" visibility=\"private\"/>"
				+ engine + "instanceId=\"i-2\" name=\"beta\" vmuid=\"vm-2\" poolName=\"blue\" state=\"running\" visibility=\"shared\"/>"
				+ engine + "instanceId=\"i-3\" name=\"gamma\" vmuid=\"vm-3\" poolName=\"red\" state=\"running\" visibility=\"public\"/>"
				+ engine + "instanceId=\"i-4\" name=\"delta\" vmuid=\"vm-4\" poolName=\"red\" state=\"starting\" visibility=\"private\"/>"
				+ "<paction type=\"message\" text=\"one\"/><paction type=\"message\" text=\"two\"/></portal>").getBytes());
		return xml;
	}

	@Before
	public void start() throws Exception {
		xml = portalXml("http://127.0.0.1:1/rvirtual/cmd");
		portal = new PortalStandIn("demo", "pw", xml);
		portal.start(0);
	}

	@After
	public void stop() throws Exception {
		portal.stop();
	}

	/**
	 * Sorting makes the comparison independent of the order in which the portal lists engines.
	 */
	static List<String> names(List<Engine> engines) {
		ArrayList<String> names = new ArrayList<String>();
		for (Engine e : engines) names.add(e.getName());
		Collections.sort(names);
		return names;
	}

	@Test
	public void badLoginIsRefused() throws Exception {
		try {
			new PortalServicesImpl(portal.getUrl(), "demo", "wrong");
			fail();
		} catch (BadPortalLoginOrPassword e) {
		}
	}

	@Test
	public void enginesListedByFlagsAndFilters() throws Exception {
		PortalServicesImpl p = new PortalServicesImpl(portal.getUrl(), "demo", "pw");
		// Judging by these results, the first, third and fourth flags select private, shared and
		// public running engines. Delta, which is private and starting, appears only when the
		// second flag is also set.
		assertEquals(List.of("alpha"), names(p.listEngines(true, false, false, false, null, null, null, false, false)));
		assertEquals(List.of("alpha", "delta"), names(p.listEngines(true, true, false, false, null, null, null, false, false)));
		assertEquals(List.of("beta"), names(p.listEngines(false, false, true, false, null, null, null, false, false)));
		assertEquals(List.of("gamma"), names(p.listEngines(false, false, false, true, null, null, null, false, false)));
		// Pool red keeps alpha and gamma and drops beta, whose pool is blue; delta stays out
		// because the second flag is false.
		assertEquals(List.of("alpha", "gamma"), names(p.listEngines(true, false, true, true, null, null, "red", false, false)));
		assertEquals(List.of("beta"), names(p.listEngines(true, true, true, true, "i-2", null, null, false, false)));
		// A partial name finds alpha, and imageId, which the XML does not give, comes back as an
		// empty string rather than null.
		Engine alpha = p.listEngines(true, true, true, true, null, "alph", null, false, false).get(0);
		assertEquals("vm-1", alpha.getVmuid());
		assertEquals("", alpha.getImageId());
		p.dispose();
	}

	@Test
	public void actionsReachGetEventsAndListenersAndLogonIsRenewed() throws Exception {
		final List<Properties> heard = Collections.synchronizedList(new ArrayList<Properties>());
		PortalServicesImpl p = new PortalServicesImpl(portal.getUrl(), "demo", "pw");
		p.addEventListener(new PortalEventListener() {
			public void handlePortalEvents(ArrayList<Properties> events) { heard.addAll(events); }
		});
		ArrayList<Properties> polled = p.getEvents(0);
		// The listener gets events on its own, so the test waits a second before counting both
		// routes.
		Thread.sleep(1000);
		// each portal session hands its actions over once, to whichever poll comes first
		assertEquals(2, polled.size() + heard.size());

		heard.clear();
		// A new PortalStandIn on the same port keeps the URL valid. Both actions arriving again,
		// in order, show that the client logged on anew, as the test's name says.
		int port = new java.net.URL(portal.getUrl()).getPort();
		portal.stop();
		portal = new PortalStandIn("demo", "pw", xml);
		portal.start(port);
		long end = System.currentTimeMillis() + 10000;
		while (heard.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals("one", heard.get(0).getProperty("text"));
		assertEquals("two", heard.get(1).getProperty("text"));
		p.dispose();
	}

	@Test
	public void mainListsTheEnginesOfThePortalOn50361() throws Exception {
		portal.stop();
		portal = new PortalStandIn("demo-user", "<portal-password>", new File("stubs/portal.xml"));
		// main is given no arguments; the test starts a portal on the fixed port 50361 named in
		// the test's name, loaded from stubs/portal.xml.
		portal.start(50361);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped so that main's output can be checked, and the finally block
		// restores it even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			PortalServicesImpl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The expected text is Engine.toString inside the brackets of a printed List.
		assertTrue(printed.toString(), printed.toString().contains("[Engine local (i-0001) at http://127.0.0.1:8081/rvirtual/cmd]"));
	}
}
