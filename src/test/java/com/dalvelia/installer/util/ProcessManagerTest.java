/*
 * Checks that ProcessManager.shutdown kills a process started through Exec and also the processes
 * that process spawned.
 */
package com.dalvelia.installer.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProcessManagerTest {

	@Test
	void shutdownEndsEveryStartedProcessWithItsChildren() throws Exception {
		Exec exec = new Exec();
		exec.start("sh", "-c", "sleep 60 & sleep 60");
		Thread.sleep(300);
		// Collected before shutdown, because once the shell is gone its children are no longer
		// listed as its descendants.
		List<ProcessHandle> children = exec.getProcess().descendants().collect(Collectors.toList());
		assertTrue(children.size() >= 1 && exec.isAlive());
		ProcessManager.shutdown();
		assertFalse(exec.isAlive());
		for (ProcessHandle child : children) {
			assertFalse(child.isAlive(), child.info().toString());
		}
	}
}
