/*
 * Starts an EngineStandIn on a free port and runs a one-off Rscript that queues link calls through
 * the L$ functions, then carries them out with performActions(). It checks R's printed output for
 * each kind of result: an assigned value, an attached package, the parallel outputs, a browsed
 * image URL and the task's completion line.
 */
package org.syvaza.r.server;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

import standin.EngineStandIn;

/**
 * R, the host, sources examples/host.R and performs every kind of action RRestListener queues.
 * Needs Rscript and rJava.
 */
public class HostScriptTest {

	@Test
	public void rPerformsEveryKindOfAction() throws Exception {
		// These credentials must match the ones the script passes to makeRL.
		EngineStandIn engine = new EngineStandIn("user", "secret", Files.createTempDirectory("engine").toFile());
		engine.start(0);
		String script = "source('examples/host.R')\n"
				+ "rl <- L$makeRL('" + engine.getUrl() + "', 'user', 'secret', 'host', '', FALSE, TRUE, 0L, 'dev', 'sheet', .jnull('java/lang/String'), FALSE)\n"
				+ "L$RLPut(rl, serialize(1:3, NULL), 'x', FALSE)\n"
				+ "L$RLGet(rl, 'x', 'y', FALSE)\n"
				+ "L$RLSynchUp(rl, .jarray('package:tools'))\n"
				+ "L$RLSynchDown(rl)\n"
				+ "L$RLImageGet(rl, 'png', tempdir(), FALSE)\n"
				+ "pt <- L$makePTask(2L)\n"
				+ "L$PTSetInput(pt, 0L, serialize('a', NULL))\n"
				+ "L$PTSetInput(pt, 1L, serialize('b', NULL))\n"
				+ "L$CLApply(rl, pt, 'outs', 'identity', 2L, FALSE)\n"
				+ "performActions()\n"
				+ "cat('y:', y, '\\n')\n"
				+ "cat('tools attached:', 'package:tools' %in% search(), '\\n')\n"
				+ "cat('outs:', unlist(outs), '\\n')\n"
				+ "L$RLDispose(rl, FALSE)\n"
				+ "performActions()\n";
		// stderr is merged into stdout so that R's errors show up in the assertion messages.
		Process r = new ProcessBuilder("Rscript", "-e", script).redirectErrorStream(true).start();
		// All output is read before waitFor, so R cannot stall on a full pipe while the test waits
		// for it to exit.
		String out = new String(r.getInputStream().readAllBytes());
		assertEquals(out, 0, r.waitFor());
		engine.stop();
		assertTrue(out, out.contains("y: 1 2 3"));
		assertTrue(out, out.contains("tools attached: TRUE"));
		assertTrue(out, out.contains("outs: a b"));
		// (?s) lets .* cross line ends. The URL must end in RL-, then letters, digits, underscores
		// or hyphens, then _dev.png, where dev is the value given to makeRL.
		assertTrue(out, out.matches("(?s).*Browse: http://127.0.0.1:\\d+/rvirtual/wd/RL-[-\\w]+_dev.png.*"));
		assertTrue(out, out.contains("Parallel Task completed successfully"));
	}
}
