/*
 * Calls RRestListener's static entry points as R calls them, against a working directory given to
 * RRestListener.init and two EngineStandIn engines, all started once for the class. Each test
 * makes links with makeRL and then sends commands, values, cells, files, packages, or portal and
 * proxy calls. It checks each result by draining the shared action queue through await until the
 * expected action comes up. The queue and seen are shared by every test, so await also drops, on
 * its way, whatever actions earlier tests left unread.
 */
package org.syvaza.r.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syvaza.r.client.PortalServicesImplTest;
import org.syvaza.r.client.RestfulRServicesImpl;

import standin.EngineStandIn;
import standin.PortalStandIn;

/**
 * Calls RRestListener the way R does, against engine stand-ins, and reads the actions queue the
 * way R reads it.
 */
public class RRestListenerTest {
	/**
	 * second provides a link on a different engine, used for disposing two streamed links and for
	 * spreading one task over two links.
	 */
	static EngineStandIn engine, second;
	static File wd;
	/**
	 * Every action await has taken, one per line: the type alone, or type:text for RLLog and
	 * RLBrowse. It appears in failure messages and is searched by two tests.
	 */
	static StringBuilder seen = new StringBuilder();

	@BeforeClass
	public static void start() throws Exception {
		wd = Files.createTempDirectory("wd").toFile();
		RRestListener.init(wd.getPath());
		engine = new EngineStandIn("user", "secret", Files.createTempDirectory("engine").toFile());
		engine.start(0);
		second = new EngineStandIn("user", "secret", Files.createTempDirectory("engine2").toFile());
		second.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		engine.stop();
		second.stop();
	}

	static String makeRL(EngineStandIn on, int mode, boolean handleEvents) {
		// Returns the first id that makeRL gives. mode is 0, 1 or 2 for the polled, streamed and
		// websocket event tests, and every other argument is the same for each link made here.
		return RRestListener.makeRL(on.getUrl(), "user", "secret", "link", "vm-1", handleEvents, true, mode, "dev", "sheet", null, false)[0];
	}

	/**
	 * Takes actions as R does until one of the type whose attribute contains the text; answers that
	 * attribute (for RLAssign, the ato) and keeps the object bytes of an RLAssign in lastObject.
	 */
	static byte[] lastObject;

	static String await(String type, String attribute, String text) throws Exception {
		// Each call waits at most 15 seconds in all, however many unrelated actions it passes.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (!RRestListener.hasActions()) {
				Thread.sleep(20);
				continue;
			}
			String actionType = RRestListener.peekAttributeString("type");
			// The attribute is read only for actions of the wanted type; any other action is just
			// recorded and dropped.
			String value = actionType.equals(type) ? RRestListener.peekAttributeString(attribute) : null;
			// The object bytes must be read now, before takeAction removes the action from the
			// queue.
			if (value != null && "RLAssign".equals(type)) lastObject = RRestListener.peekAttributeRawArray("object");
			String shown = actionType.equals("RLLog") ? "log" : actionType.equals("RLBrowse") ? "url" : null;
			seen.append(actionType).append(shown == null ? "\n" : ":" + RRestListener.peekAttributeString(shown) + "\n");
			// Every peeked action is taken, match or not, so the next peek sees the action after
			// it.
			RRestListener.takeAction();
			// This is a substring match: await("RLAssign", "ato", "y") would also stop at an
			// assign to "my".
			if (value != null && value.contains(text)) return value;
		}
		fail("no " + type + " with " + attribute + " containing " + text + " in:\n" + seen);
		return null;
	}

	static String get(String url) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary answers keep their length and their
		// first bytes, which the PNG check relies on.
		try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), "ISO-8859-1"); }
	}


	@Test
	public void javaOutputIsHandedToROnceAsPrints() {
		System.out.println("hello \"there\"");
		// Double quotes in Java output come back as \' inside print: hello "there" becomes
		// print("hello \'there\'",quote=FALSE);.
		assertTrue(RRestListener.GetJavaLog()[0].contains("print(\"hello \\'there\\'\",quote=FALSE);"));
		// After the reset, the log holds only later output, as the next assertion checks.
		RRestListener.ResetJavaLog();
		System.out.println("after");
		String log = RRestListener.GetJavaLog()[0];
		assertTrue(log.contains("after") && !log.contains("hello"));
	}

	@Test
	public void linksAreMadeShownNamedAndListed() throws Exception {
		// A wrong password still gives a link id. The failure shows only as log actions, and that
		// link is listed by ListEngines(true) but not by ListEngines(false).
		String bad = RRestListener.makeRL(engine.getUrl(), "user", "wrong", "bad", "", false, true, 0, "dev", "sheet", null, false)[0];
		await("RLLog", "log", "RL Creation Failed");
		RRestListener.RLShow(bad);
		await("RLLog", "log", "Creation Exception:org.syvaza.r.server.http.frontend.TunnelingException: Bad login or password");

		String rl = RRestListener.makeRL(engine.getUrl(), "user", "secret", "link", "vm-1", false, true, 0, "dev", "sheet", null, true)[0];
		RRestListener.RLSetName(rl, "my link");
		assertTrue(RRestListener.RLExists(rl));
		assertTrue(Arrays.asList(RRestListener.ListEngines(false)).contains(rl));
		assertFalse(Arrays.asList(RRestListener.ListEngines(false)).contains(bad));
		assertTrue(Arrays.asList(RRestListener.ListEngines(true)).contains(bad));
		RRestListener.RLShow(rl);
		await("RLLog", "log", "RLink Name:my link");
		await("RLLog", "log", ",vmuid='vm-1'");
		// One call disposes both the working link and the failed one.
		RRestListener.RLDispose(new String[] {rl, bad}, false);
		assertFalse(RRestListener.RLExists(rl));
	}

	void eventsIn(int mode) throws Exception {
		String rl = makeRL(engine, mode, true);
		// A second client on the same engine. EngineStandIn sends each command's CONSOLE_PRINT to
		// every session, so what this client evaluates reaches the link's log as user>expression.
		RestfulRServicesImpl other = new RestfulRServicesImpl(engine.getUrl(), "user", "secret", null);
		other.evaluate("from_other");
		await("RLLog", "log", "user>from_other");
		// An unclosed '(' makes EngineStandIn send a continuation event, which comes back as a log
		// of "+\n".
		RRestListener.RLConsole(rl, "x <- (1", false);
		await("RLLog", "log", "+\n");
		RRestListener.RLConsole(rl, "?mean", false);
		// ?mean comes back as an RLBrowse whose URL the listener serves; fetching it must give a
		// page that names the help path.
		String help = await("RLBrowse", "url", "/rvirtual/help/library/help/mean.html");
		assertTrue(get(help).contains("/library/help/mean.html"));
		RRestListener.RLConsole(rl, "plot(1)", false);
		// plot(1) gives an RLBrowse of an image under /rvirtual/wd/. More than 100 bytes shows
		// that an image was actually served.
		String image = await("RLBrowse", "url", "/rvirtual/wd/");
		// seen must hold no URL in which /rvirtual/help runs straight into http.
		assertFalse("one RLBrowse a help page", seen.toString().contains("/rvirtual/helphttp"));
		assertTrue(get(image).length() > 100);
		RRestListener.RLDisableLog(rl);
		other.evaluate("while_off");
		// while_off is evaluated while the log is off and must still show up once logging is back
		// on; the sleep gives its event time to arrive in between.
		Thread.sleep(1500);
		RRestListener.RLEnableLog(rl);
		await("RLLog", "log", "user>while_off");
		RRestListener.RLDispose(rl, false);
		other.dispose();
	}

	@Test
	public void eventsWhenPolled() throws Exception {
		eventsIn(0);
	}

	@Test
	public void eventsWhenStreamed() throws Exception {
		eventsIn(1);
	}

	@Test
	public void eventsOverWebsocket() throws Exception {
		eventsIn(2);
	}

	/**
	 * The timeout makes a dispose that never returns fail the test instead of hanging the run.
	 */
	@Test(timeout = 30000)
	public void streamedLinksDisposedNewestFirstBothReturn() throws Exception {
		String first = makeRL(engine, 1, true), newest = makeRL(second, 1, true);
		// The newer streamed link is disposed first, then the older one. Both calls must return,
		// and both links must be gone.
		RRestListener.RLDispose(newest, false);
		RRestListener.RLDispose(first, false);
		assertFalse(RRestListener.RLExists(newest) || RRestListener.RLExists(first));
	}

	@Test
	public void commandsReachTheEngine() throws Exception {
		String rl = makeRL(engine, 0, false);
		RestfulRServicesImpl other = new RestfulRServicesImpl(engine.getUrl(), "user", "secret", null);
		RRestListener.RLConsole(rl, "console_cmd", false);
		RRestListener.RLEval(rl, "eval_cmd", 1, false);
		RRestListener.RLMathematicaConsole(rl, "math_cmd", false);
		RRestListener.RLMathematicaGConsole(rl, "mathg_cmd", false);
		File script = new File(wd, "script.R");
		// The script has a CRLF line end and no final newline; the engine must receive "a <- 1\nb
		// <- 2\n", as the assertion below expects.
		Files.write(script.toPath(), "a <- 1\r\nb <- 2".getBytes());
		// The script name is resolved against wd, the directory passed as the next argument.
		RRestListener.RLSource(rl, "script.R", wd.getPath(), false);
		await("RLLog", "log", "Script sourced successfully");
		ArrayList<String> printed = new ArrayList<String>();
		// getEvents(0) gives the events waiting for the other client, and each command's
		// CONSOLE_PRINT carries its text as expression.
		for (Properties p : other.getEvents(0)) printed.add(p.getProperty("expression"));
		assertTrue(printed.toString(), printed.containsAll(Arrays.asList("console_cmd", "eval_cmd", "math_cmd", "mathg_cmd", "a <- 1\nb <- 2\n")));
		RRestListener.RLStop(rl, false);
		await("RLLog", "log", "Stop command submitted");
		RRestListener.RLDispose(rl, false);
		// After dispose the id is no longer valid, so a call on it only logs Invalid RLink
		// followed by the id.
		RRestListener.RLEval(rl, "late", 1, false);
		await("RLLog", "log", "Invalid RLink:" + rl);
		other.dispose();
	}

	@Test
	public void valuesPutGotListedAndCalled() throws Exception {
		String rl = makeRL(engine, 0, false);
		RRestListener.RLPut(rl, new byte[] {1, 2}, "x", false);
		RRestListener.RLGet(rl, "x", "y", false);
		// RLGet into y gives an RLAssign to y that carries the bytes RLPut stored under x.
		assertEquals("y", await("RLAssign", "ato", "y"));
		assertArrayEquals(new byte[] {1, 2}, lastObject);
		// A missing object gives a log of the engine's error instead of an assign.
		RRestListener.RLGet(rl, "missing", "", false);
		await("RLLog", "log", "object 'missing' not found");

		String pt = RRestListener.makePTask(2);
		RRestListener.PTSetInput(pt, 0, new byte[] {3});
		RRestListener.PTSetInput(pt, 1, new byte[] {4});
		// Names pair with inputs by position: n1 gets {3} and n2 gets {4}, which the get below
		// checks.
		RRestListener.PTSetNames(pt, new String[] {"n1", "n2"});
		RRestListener.RLPutList(rl, pt, false);
		await("RLLog", "log", "Value assigned to <n1,n2>");
		RRestListener.RLGet(rl, "n2", "", false);
		await("RLAssign", "ato", "n2");
		assertArrayEquals(new byte[] {4}, lastObject);

		// The value assigned to bySerialized must be {5}, the argument bytes, not the {9} passed
		// before them.
		RRestListener.RLCall(rl, "bySerialized", new byte[] {9}, new byte[] {5}, false);
		await("RLAssign", "ato", "bySerialized");
		assertArrayEquals(new byte[] {5}, lastObject);
		RRestListener.RLCall(rl, "byName", "sum", new byte[] {6}, false);
		await("RLAssign", "ato", "byName");
		assertArrayEquals(new byte[] {6}, lastObject);
		RRestListener.RLDispose(rl, false);
	}

	@Test
	public void parallelTaskOverTwoLinks() throws Exception {
		// One link on each engine, so the task is spread over two.
		String[] rls = {makeRL(engine, 0, false), makeRL(second, 0, false)};
		String pt = RRestListener.makePTask(5);
		for (int i = 0; i < 5; ++i) RRestListener.PTSetInput(pt, i, new byte[] {(byte) i});
		// Five inputs, each a one-byte array holding 0 to 4; identity must give each one back at
		// the same index.
		RRestListener.CLApply(rls, pt, "result", "identity", 3, false);
		// RLPTAssign marks the task as done, and its ptid is the task id.
		assertEquals(pt, await("RLPTAssign", "ptid", pt));
		assertEquals(5, RRestListener.PTGetLength(pt));
		for (int i = 0; i < 5; ++i) assertArrayEquals(new byte[] {(byte) i}, RRestListener.PTGetOutput(pt, i));
		String list = RRestListener.makePTask(1);
		RRestListener.PTSetInput(list, 0, new byte[] {8});
		RRestListener.PTSetNames(list, new String[] {"both"});
		// A list is put on both links at once; reading it back from the second link shows it
		// reached that engine too.
		RRestListener.RLPutList(rls, list, false);
		RRestListener.RLGet(rls[1], "both", "", false);
		await("RLAssign", "ato", "both");
		assertArrayEquals(new byte[] {8}, lastObject);
		RRestListener.RLDispose(rls, false);
	}

	@Test
	public void cellsPutGotUndoneAndRedone() throws Exception {
		String rl = makeRL(engine, 0, false);
		RRestListener.RLCellsPut(rl, new byte[] {7}, "A1", false);
		RRestListener.RLCellsGet(rl, "A1", "cell", "t", false);
		// The cell read back must hold the {7} put into A1.
		await("RLAssign", "ato", "cell");
		assertArrayEquals(new byte[] {7}, lastObject);
		RRestListener.RLCellsUndo(rl, false);
		RRestListener.RLCellsGet(rl, "A1", "cell", "t", false);
		// After undo, A1 is empty and the get only logs an error.
		await("RLLog", "log", "no value in cells 'A1'");
		RRestListener.RLCellsRedo(rl, false);
		RRestListener.RLCellsGet(rl, "A1", "again", "t", false);
		// Redo brings the value back, so this get assigns again.
		await("RLAssign", "ato", "again");
		RRestListener.RLDispose(rl, false);
	}

	@Test
	public void filesAndImagesGoBothWays() throws Exception {
		String rl = makeRL(engine, 0, false);
		File up = new File(wd, "up.txt"), down = Files.createTempDirectory("down").toFile();
		Files.write(up.toPath(), "payload".getBytes());
		// The file name is relative to the directory passed next, here wd.
		RRestListener.RLUpload(rl, "up.txt", wd.getPath(), false);
		await("RLLog", "log", "File uploaded successfully");
		RRestListener.RLDownload(rl, "up.txt", down.getPath(), false);
		await("RLLog", "log", "File downloaded successfully");
		// The downloaded copy must hold the same bytes that were uploaded.
		assertEquals("payload", new String(Files.readAllBytes(new File(down, "up.txt").toPath())));

		RRestListener.RLImageGet(rl, "png", down.getPath(), false);
		// The image is named after the link id with _dev.png and is served under /rvirtual/wd/.
		String url = await("RLBrowse", "url", "/rvirtual/wd/" + rl + "_dev.png");
		assertTrue(get(url).startsWith("\u0089PNG"));
		RRestListener.RLImagePut(rl, rl + "_dev.png", down.getPath(), false);
		await("RLLog", "log", "Layer image set successfully");
		// Putting the image as a layer removes the local file from down.
		assertFalse(new File(down, rl + "_dev.png").exists());
		RRestListener.RLDispose(rl, false);
	}

	@Test
	public void packagesSynchronizedBothWays() throws Exception {
		String rl = makeRL(engine, 0, false);
		// The local search list is sent up. Of these four entries, only zoo must come back down,
		// as the expression library(zoo); in the first RLEval.
		RRestListener.RLSynchUp(rl, new String[] {".GlobalEnv", "package:stats", "package:zoo", "package:tcltk"});
		RRestListener.RLSynchDown(rl);
		assertEquals("library(zoo);", await("RLEval", "expression", "library("));
		RRestListener.RLDispose(rl, false);
	}

	@Test
	public void portalLinksListAndLinkEngines() throws Exception {
		// The portal lists engines that point to this class's first engine.
		PortalStandIn portal = new PortalStandIn("demo", "pw", PortalServicesImplTest.portalXml(engine.getUrl()));
		portal.start(0);
		try {
			// Wrong credentials give no portal link at all, only a log.
			assertEquals(0, RRestListener.makePL("demo", "wrong", portal.getUrl(), false, true, false).length);
			await("RLLog", "log", "Bad Login or Password");
			String pl = RRestListener.makePL("demo", "pw", portal.getUrl(), true, true, true)[0];
			await("RLLog", "log", "Portal Link Creation Succeeded");
			assertTrue(Arrays.asList(RRestListener.ListPortals(false)).contains(pl));
			RRestListener.PLShow(pl);
			await("RLLog", "log", "Portal Link Name:" + pl);

			// Engines are filtered by the pool name red, asking for name, poolName and rVersion.
			// Each listed field shows in the log as a tab, its name, a colon and its value.
			RRestListener.RLPList(pl, "", "", "red", true, true, true, true, false, false, new String[] {"name", "poolName", "rVersion"});
			await("RLLog", "log", "Found 3 engines");
			await("RLLog", "log", "\tpoolName:red");
			await("RLLog", "log", "\trVersion:4.2");
			// One link per listed engine, so three here.
			String[] rls = RRestListener.RLPGet(pl, "", "", "", true, true, true, false, false, false, true, 0, "dev", "sheet", null, false);
			assertEquals(3, rls.length);
			RRestListener.RLShow(rls[0]);
			// The shown link carries a vmuid taken from the portal's listing, which starts with
			// vm-.
			await("RLLog", "log", ",vmuid='vm-");
			RRestListener.RLDispose(rls, false);
			RRestListener.PLDispose(new String[] {pl}, false);
			// The log text is matched exactly as the listener spells it.
			await("RLLog", "log", "sucessfully disposed");
			assertFalse(Arrays.asList(RRestListener.ListPortals(true)).contains(pl));
		} finally {
			portal.stop();
		}
	}

	@Test
	public void proxySettingsShownDetectedAndUsed() throws Exception {
		PortalStandIn portal = new PortalStandIn("demo", "pw", PortalServicesImplTest.portalXml(engine.getUrl()));
		portal.start(0);
		try {
			// the portal stand-in answers requests sent to it as to a proxy too
			RRestListener.RLProxySet("127.0.0.1", new URL(portal.getUrl()).getPort(), "proxyuser", "proxysecret");
			RRestListener.RLProxyShow();
			// The password is shown masked, and the plain password must not appear in any log seen
			// so far.
			await("RLLog", "log", "http.proxyPassword:********");
			assertFalse(seen.toString().contains("proxysecret"));
			String pl = RRestListener.makePL("demo", "pw", portal.getUrl(), false, true, false)[0];
			await("RLLog", "log", "Portal Link Creation Succeeded");
			RRestListener.PLDispose(new String[] {pl}, false);

			// A port that is not a number makes the next portal link fail, logged as PL Creation
			// Failed.
			RRestListener.RLOption("http.proxyPort", "notanumber");
			RRestListener.makePL("demo", "pw", portal.getUrl(), false, true, false);
			await("RLLog", "log", "PL Creation Failed");

			// Detection against the portal URL must log an http.proxyHost line.
			RRestListener.RLProxyDetect(portal.getUrl());
			await("RLLog", "log", "http.proxyHost:");
		} finally {
			// The four proxy options are emptied so the settings made here do not reach later
			// tests.
			RRestListener.RLOption(new String[] {"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}, new String[] {"", "", "", ""});
			portal.stop();
		}
	}
}
