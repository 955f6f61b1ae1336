/*
 * Exercises RestfulRServicesImpl end to end against one EngineStandIn shared by the whole class,
 * started on a free port before the tests and stopped after them. Each test logs on through link,
 * which passes options as "key=value" strings, and disposes its sessions at the end. The tests
 * cover session renewal, errors, dispose, consoles, objects in several forms, devices,
 * spreadsheets, files over REST, FTP and FTPS, events by polling, streaming and WebSocket, and
 * engine control.
 */
package org.syvaza.r.client;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syvaza.r.server.DisposedException;
import org.syvaza.r.server.FileDescription;
import org.syvaza.r.server.RestfulRServices;
import org.syvaza.r.server.http.frontend.TunnelingException;

import standin.EngineStandIn;

public class RestfulRServicesImplTest {
	/**
	 * These are static because all tests share the engine and its home directory, so files written
	 * by one test stay visible to later ones.
	 */
	static EngineStandIn engine;
	static File home;
	static String url;

	@BeforeClass
	public static void startEngine() throws Exception {
		home = Files.createTempDirectory("engine").toFile();
		engine = new EngineStandIn("user", "secret", home);
		engine.start(0);
		url = engine.getUrl();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		engine.stop();
	}

	static RestfulRServicesImpl link(String... options) throws Exception {
		return new RestfulRServicesImpl(url, "user", "secret", options);
	}

	/**
	 * Keeps, from a single getEvents(0) call, only the events whose eventType property matches.
	 */
	static ArrayList<Properties> drain(RestfulRServices r, String eventType) throws Exception {
		ArrayList<Properties> found = new ArrayList<Properties>();
		for (Properties p : r.getEvents(0)) if (eventType.equals(p.getProperty("eventType"))) found.add(p);
		return found;
	}

	@Test
	public void lostSessionIsRenewedOnceAndListenersHearIt() throws Exception {
		final AtomicInteger reconnected = new AtomicInteger();
		final ArrayList<CurrentEngineChangeListener> listeners = new ArrayList<CurrentEngineChangeListener>();
		listeners.add(new CurrentEngineChangeListener() {
			public void currentEngineChanged(RestfulRServices o, RestfulRServices n) {}
			public void currentEngineReconnected() { reconnected.incrementAndGet(); }
		});
		final ReentrantLock lock = new ReentrantLock();
		// A minimal kit: its lock lets the test check that the lock is released after the retry,
		// and its listener list is where the reconnection is reported.
		RKit kit = new RKit() {
			public ReentrantLock getRLock() { return lock; }
			public RestfulRServices getR() { return null; }
			public void addCurrentEngineChangeListener(CurrentEngineChangeListener l) {}
			public void removeCurrentEngineChangeListener(CurrentEngineChangeListener l) {}
			public ArrayList<CurrentEngineChangeListener> getCurrentEngineChangeListeners() { return listeners; }
		};
		RestfulRServicesImpl r = new RestfulRServicesImpl(url, "user", "secret", new String[] {"privatename=first"}, kit);
		String first = r.getSession();
		// The engine does not know this session, so the next call fails and is renewed and
		// retried.
		r.setSession("lost");
		assertEquals("first", r.getName());
		// After the renewal the name is still "first", and the session id differs from the
		// original.
		assertNotEquals(first, r.getSession());
		// Exactly one reconnection is reported to the kit's listeners.
		assertEquals(1, reconnected.get());
		assertFalse(lock.isLocked());
		r.dispose();
	}

	@Test
	public void wrongPasswordAndErrorAnswersThrow() throws Exception {
		try {
			new RestfulRServicesImpl(url, "user", "wrong", null);
			fail();
		} catch (TunnelingException e) {
			// The engine's error text reaches the caller unchanged as the exception message.
			assertEquals("Bad login or password", e.getMessage());
		}
		RestfulRServicesImpl r = link();
		try {
			r.getSerialized("nothing");
			fail();
		} catch (TunnelingException e) {
			assertEquals("object 'nothing' not found", e.getMessage());
		}
		r.dispose();
	}

	@Test
	public void callsAfterDisposeThrow() throws Exception {
		RestfulRServicesImpl r = link();
		r.dispose();
		try {
			// After dispose, a call fails with DisposedException rather than with an engine error.
			r.evaluate("x");
			fail();
		} catch (DisposedException e) {
		}
	}

	@Test
	public void consolesPrintToEverySessionAndSourceLogs() throws Exception {
		// The option newdevice=dev1 gives the first session the device dev1 that the console calls
		// use.
		RestfulRServicesImpl me = link("newdevice=dev1"), other = link();
		// Both sessions poll once first, so earlier events are not counted in the drain below.
		me.getEvents(0);
		other.getEvents(0);
		me.console("x <- (1", "dev1", null, null, "ME");
		me.pythonConsole("print(2)", true, "dev1", null, null, "ME");
		me.source("a\nb", "dev1", null, null, "ME");
		ArrayList<Properties> prints = drain(other, "CONSOLE_PRINT");
		// console, pythonConsole and source each give one CONSOLE_PRINT event in the other
		// session, three in all.
		assertEquals(3, prints.size());
		assertEquals("ME", prints.get(0).getProperty("sourceUID"));
		assertEquals("user", prints.get(0).getProperty("user"));
		assertEquals("print(2)", prints.get(1).getProperty("expression"));
		String log = me.getLog();
		// The incomplete line "x <- (1" is logged with a "+" continuation prompt, and each line of
		// the sourced script gets its own "> " prompt.
		assertTrue(log, log.contains("> x <- (1\n+") && log.contains("> a\n> b\n"));
		me.dispose();
		other.dispose();
	}

	@Test
	public void objectsGoAndComeBackInEachForm() throws Exception {
		RestfulRServicesImpl r = link();
		r.putObject(new double[] {1, 2}, "x");
		// A delta of 0 requires the doubles to match exactly.
		assertArrayEquals(new double[] {1, 2}, (double[]) r.getObject("x", true), 0);
		r.putObject("text", "t", null, null, null, "ME");
		assertEquals("text", r.getObjectJava("t", true));
		r.putObjectCsv("a,b\n1,2", "data.frame", "c");
		assertEquals("a,b\n1,2", r.getObjectCsv("c"));
		r.putObjectJson("{\"a\":1}", "j");
		assertEquals("{\"a\":1}", r.getObjectJson("j"));
		r.putSerialized(new byte[] {1, 2, 3}, "s", null, null, null, "ME");
		assertArrayEquals(new byte[] {1, 2, 3}, r.getSerialized("s"));
		// Names pair with byte arrays by index, so l2 gets {5}.
		r.putSerializedList(new byte[][] {{4}, {5}}, new String[] {"l1", "l2"}, null, null, null, "ME");
		assertArrayEquals(new byte[] {5}, r.getSerialized("l2"));
		// As asserted here, both doCall forms and call answer with the data or argument they were
		// given.
		assertArrayEquals(new byte[] {7}, r.doCallByName("f", new byte[] {7}, false));
		assertArrayEquals(new byte[] {8}, r.doCallBySerialized(new byte[] {9}, new byte[] {8}, true));
		assertEquals("arg", r.call("f", "arg"));
		r.dispose();
	}

	static BufferedImage image(byte[] bytes) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	@Test
	public void devicesAndTheirImages() throws Exception {
		RestfulRServicesImpl r = link("newdevice=main");
		// newDevice answers the name of the device it created.
		assertEquals("wide", r.newDevice("wide", 300, 100, false));
		assertTrue(r.listDevices().containsAll(Arrays.asList("main", "wide")));
		// The png keeps the device's size of 300 by 100. The main device's jpeg is 480 high, and
		// the resized jpeg takes its height from the last argument, 40.
		BufferedImage png = image(r.getDeviceImage("wide", "png", true, true, true, true, true, true));
		assertEquals(300, png.getWidth());
		assertEquals(100, png.getHeight());
		assertEquals(480, image(r.getDeviceJpeg("main")).getHeight());
		assertEquals(40, image(r.getResizedDeviceJpeg("main", 20, 40)).getHeight());
		// getJpeg and getPdf take the height before the width: 50, 200 gives an image 200 wide and
		// 50 high, and a MediaBox of 200 by 50.
		BufferedImage jpeg = image(r.getJpeg("plot(1)", 50, 200));
		assertEquals(200, jpeg.getWidth());
		assertEquals(50, jpeg.getHeight());
		assertTrue(new String(r.getPdf("plot(1)", 50, 200), "US-ASCII").contains("/MediaBox[0 0 200 50]"));
		assertTrue(new String(r.getDevicePdf("wide"), "US-ASCII").startsWith("%PDF"));
		// The image is assigned to the R variable img, read back as serialized bytes, and decodes
		// as a png 300 pixels wide.
		r.assignDeviceImage("wide", "png", true, true, true, true, true, true, "img");
		assertEquals(300, image(r.getSerialized("img")).getWidth());
		r.removeDevice("wide");
		assertFalse(r.listDevices().contains("wide"));
		r.dispose();
	}

	@Test
	public void spreadsheetsTakeTextAndUndoIt() throws Exception {
		RestfulRServicesImpl r = link();
		assertEquals("sheet", r.newSpreadsheet("sheet", 10, 10, "R"));
		// Comma-separated text fills rows 0 to 1 and columns 0 to 1, starting at the top-left
		// cell.
		r.spreadsheetFromString("sheet", "1,2\n3,4", ',', 0, 0, 0, 0, 2, 2, true, "R", "ME");
		// Every row ends with the row separator "|", so two rows give "1;2|3;4|".
		assertEquals("1;2|3;4|", r.spreadsheetToString("sheet", 0, 1, 0, 1, true, ';', "|"));
		// Pasting "x" at row 1, column 1 replaces the 4; the next steps check that undo brings
		// back 4 and redo puts x back.
		r.spreadsheetPaste("sheet", 1, 1, "x", ',', 0, 0, "R", "ME");
		assertEquals("3;x|", r.spreadsheetToString("sheet", 1, 1, 0, 1, true, ';', "|"));
		r.spreadsheetUndo("sheet", "ME");
		assertEquals("3;4|", r.spreadsheetToString("sheet", 1, 1, 0, 1, true, ';', "|"));
		r.spreadsheetRedo("sheet", "ME");
		assertEquals("3;x|", r.spreadsheetToString("sheet", 1, 1, 0, 1, true, ';', "|"));
		assertEquals(Arrays.asList("sheet"), r.listSpreadsheets());
		r.removeSpreadsheet("sheet");
		assertTrue(r.listSpreadsheets().isEmpty());
		r.dispose();
	}

	@Test
	public void filesOverRestFtpAndFtps() throws Exception {
		RestfulRServicesImpl r = link();
		r.putFile("put.txt", "hello".getBytes());
		assertEquals("hello", new String(r.getFile("put.txt")));
		FileDescription d = r.getFileDescription("put.txt");
		assertEquals(5, d.getSize());
		assertFalse(d.isDir());
		// A missing file gives null, not an exception.
		assertNull(r.getFileDescription("none.txt"));
		File local = File.createTempFile("upload", ".txt");
		Files.write(local.toPath(), "over ftp".getBytes());
		r.ftpUpload(local.getPath(), "uploaded.txt", null, null);
		assertEquals("over ftp", new String(r.getFile("uploaded.txt")));
		assertEquals("uploaded.txt", r.getFtpFile("uploaded.txt").getName());
		File back = File.createTempFile("down", ".txt");
		try {
			r.ftpsDownload("put.txt", back.getPath(), null, null);
			fail("the stand-in's certificate is in no trust store yet");
		} catch (SSLException e) {}
		// The engine's keystore is the JVM-wide trust store only inside this try; the finally
		// clears both properties so later tests run without it.
		System.setProperty("javax.net.ssl.trustStore", engine.getKeystore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		try {
			r.ftpsDownload("put.txt", back.getPath(), null, null);
			assertEquals("hello", new String(Files.readAllBytes(back.toPath())));
			Files.write(local.toPath(), "over ftps".getBytes());
			r.ftpsUpload(local.getPath(), "uploaded.txt", null, null);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
		// The plain FTP download sees the text written by the FTPS upload, so both protocols reach
		// the same engine file.
		r.ftpDownload("uploaded.txt", back.getPath(), null, null);
		assertEquals("over ftps", new String(Files.readAllBytes(back.toPath())));
		// With false, the order is by size descending: uploaded.txt at 9 bytes comes first and
		// put.txt at 5 bytes comes last.
		FileDescription[] all = r.getFileDescriptions("/", ".txt", "size", false);
		assertEquals("uploaded.txt", all[0].getName());
		assertEquals("put.txt", all[all.length - 1].getName());
		r.dispose();
	}

	@Test
	public void eventsPolledStreamedAndPushed() throws Exception {
		RestfulRServicesImpl r = link(), other = link();
		r.getEvents(0);
		assertEquals("STATUS", r.getStatusEvent().getProperty("eventType"));
		other.evaluate("polled");
		assertEquals(1, drain(r, "CONSOLE_PRINT").size());

		ArrayBlockingQueue<Properties[]> queue = new ArrayBlockingQueue<Properties[]>(10);
		other.evaluate("streamed");
		long start = System.currentTimeMillis();
		try {
			// startEventsListenerLoop queues events as they stream in and returns only by
			// throwing; EOFException marks the engine closing the stream.
			r.startEventsListenerLoop(1, queue);
			fail();
		} catch (EOFException e) {
			// the engine ends the stream after about a second without an event
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// The streamed event was queued before the stream ended.
		assertEquals("streamed", queue.poll()[0].getProperty("expression"));

		final AtomicInteger closed = new AtomicInteger();
		ElasticEventsClient client = r.createWebSocketEventsListenerClient(0, queue, new Runnable() {
			public void run() { closed.incrementAndGet(); }
		});
		other.evaluate("pushed");
		// Waits up to five seconds for the event pushed over the WebSocket.
		Properties[] pushed = queue.poll(5, TimeUnit.SECONDS);
		assertEquals("pushed", pushed[0].getProperty("expression"));
		r.clearEvents();
		client.disconnect();
		r.dispose();
		other.dispose();
		// With the last argument false, the object is built without contacting the host, so the
		// session is set by hand.
		RestfulRServicesImpl portless = new RestfulRServicesImpl("http://engine.example/rvirtual/cmd", "user", "secret", null, false);
		portless.setSession("s");
		// A URL without a port gets :80, http becomes ws, and the final cmd becomes
		// chat/<session>/maingenericcallbackdevice/<n>, here with session s and 0.
		assertEquals("ws://engine.example:80/rvirtual/chat/s/maingenericcallbackdevice/0", portless.getWebSocketUrl(0));
	}

	@Test
	public void engineControlAndHelp() throws Exception {
		RestfulRServicesImpl r = link("privatename=mine");
		r.ping();
		r.pingEngine();
		r.stop();
		assertFalse(r.isBusy());
		// The status is text of the form "3 sessions, 12 commands".
		assertTrue(r.getStatus().matches("\\d+ sessions, \\d+ commands"));
		// This engine offers FTP and FTPS but not SCP.
		assertTrue(r.isFTPEnabled() && r.isFTPSEnabled() && !r.isSCPEnabled());
		assertEquals("/", r.getEngineHome());
		assertTrue(r.listProcesses().contains("user"));
		r.reload(true, true, true, true, true, true, true);
		r.save(true, true, true, true, true, true);
		r.addProbeOnVariables(new String[] {"a", "b"});
		assertTrue(new String(r.getRHelpFile("/library/help/mean.html")).contains("/library/help/mean.html"));
		// The expression for rebuilding the link carries the private name given at logon.
		assertTrue(r.getMakeRLExpression().contains("name='mine'"));
		r.dispose();
	}
}
