/*
 * Feeds one hand-built frame of serialized objects directly to an events client and checks which
 * of them reach the queue. It then checks that disposing the services runs the client's close
 * hook.
 */
package org.syvaza.r.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.EngineStandIn;

public class ElasticEventsClientTest {

	static Properties event(String expression) {
		Properties p = new Properties();
		if (expression != null) p.setProperty("expression", expression);
		return p;
	}

	@Test
	public void framesQueueTheirEventsUntilAForeignClassAndCloseRunsTheHook() throws Exception {
		EngineStandIn engine = new EngineStandIn("user", "secret", Files.createTempDirectory("engine").toFile());
		engine.start(0);
		RestfulRServicesImpl r = new RestfulRServicesImpl(engine.getUrl(), "user", "secret", null);
		ArrayBlockingQueue<Properties[]> queue = new ArrayBlockingQueue<Properties[]>(10);
		final CountDownLatch closed = new CountDownLatch(1);
		ElasticEventsClient client = r.createWebSocketEventsListenerClient(0, queue, new Runnable() {
			public void run() { closed.countDown(); }
		});

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(frame);
		out.writeObject(event("first"));
		// This event has no expression, and the assertions show it is not queued.
		out.writeObject(event(null));
		out.writeObject(event("second"));
		// A Date is not a Properties; the "after" event that follows it is not queued either, so
		// reading stops at the first object of another class.
		out.writeObject(new Date());
		out.writeObject(event("after"));
		out.close();
		client.onMessage(frame.toByteArray(), 0, frame.size());
		// Each queue entry is an array holding the event at index 0.
		assertEquals(2, queue.size());
		assertEquals("first", queue.take()[0].getProperty("expression"));
		assertEquals("second", queue.take()[0].getProperty("expression"));

		r.dispose();
		// The hook may run later, so the test waits up to ten seconds instead of checking at once.
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		engine.stop();
	}
}
