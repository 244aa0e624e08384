/*
 * Runs the disk, memory and socket performance jobs with small sizes and checks the text reports
 * they write. The disk job runs twice: once in this JVM, then in a child JVM started through bash
 * with a file size limit, where its write must fail and the job must still remove its files. The
 * memory job writes its single-thread and multi-thread results into one shared buffer. The socket
 * job needs a receiver running first, and the receiver is stopped whether or not sending succeeds.
 */
package com.dalvelia.web.admin.service.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.web.admin.service.performance.memperf.Memory;
import com.dalvelia.web.admin.service.performance.socketperf.Sender;
import com.dalvelia.web.admin.service.performance.socketperf.TestReceiver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parts of the performance jobs with small sizes. */
class PerformanceTest {

	/**
	 * JUnit supplies a new empty directory for each test, so the file counts start at zero.
	 */
	@TempDir
	File dir;

	@Test
	void discTestWritesReadsAndRemovesItsFiles() throws Exception {
		String report = new com.dalvelia.web.admin.service.performance.diskperf.Test().test(dir + File.separator, 16);
		// Splitting gives one more piece than there are markers while the marker is not at the
		// very end, so this expects three WRITE lines.
		assertEquals(3, report.split("  WRITE ").length - 1, report);
		assertEquals(3, report.split("  READ ").length - 1, report);
		assertTrue(report.contains(new File(dir, "test2").getPath() + " "), report);
		// The directory being empty afterwards shows that the job deletes every file it wrote.
		assertEquals(0, dir.list().length);

		// run from the archive on a disk that fills up: the write fails and no test file stays
		Process p = new ProcessBuilder("bash", "-c", "ulimit -f 4096; exec \"$0\" -cp \"$1\" " + com.dalvelia.web.admin.service.performance.diskperf.Test.class.getName(),
				System.getProperty("java.home") + "/bin/java", System.getProperty("java.class.path")).directory(dir).redirectErrorStream(true).start();
		// The output is read fully before waiting, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		// Exit status 1 marks the failed run.
		assertEquals(1, p.waitFor(), out);
		assertTrue(out.contains("File too large"), out);
		assertEquals(0, dir.list().length, out);
	}

	@Test
	void memoryTestCopiesInOneAndInSeveralThreads() throws Exception {
		StringBuffer b = new StringBuffer();
		Memory memory = new Memory(b);
		memory.performTest(10, 1024 * 1024);
		memory.performTest(3, 10, 1024 * 1024);
		// The first call writes first, so the single-thread line opens the buffer.
		assertTrue(b.toString().startsWith("  TEST 10 copies of 1 MB took "), b.toString());
		assertTrue(b.toString().contains("  TEST 3 threads do 10 copies of 1 MB took "), b.toString());
	}

	@Test
	void socketTestSendsWhatTheReceiverCounts() throws Exception {
		TestReceiver receiver = new TestReceiver();
		receiver.start();
		StringBuffer b = new StringBuffer();
		try {
			Sender sender = new Sender(receiver.port(), b);
			sender.performTest(3, 2, 1024);
		} finally {
			// In finally, so the receiver stops even if sending throws.
			receiver.terminate();
		}
		// Two segments of 1024 bytes are reported as 2049 bytes, one more than 2 × 1024.
		assertTrue(b.toString().startsWith("  TEST 3 conns 2049 bytes in 2 segments took "), b.toString());
		assertFalse(b.toString().contains("ERROR"), b.toString());
	}
}
