/*
 * Tests Wildfly's marker-file deploy, undeploy and state lookup. The scanner helper plays the part
 * of the server, writing .deployed, .undeployed or .failed once the deployed file reaches the
 * expected state. Each deploy or undeploy call returns only after that marker appears, and
 * getDeployState then reads the marker left in the folder.
 */
package com.dalvelia.installer.util.runtimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.installer.util.runtimes.Wildfly.DeployState;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deploying by marker files, with the test in the part of WildFly's deployment scanner. */
class WildflyDeployTest {

	@TempDir
	File dir;

	/** Writes the marker once the file is in place and no .skipdeploy is left, as the scanner does. */
	private Thread scanner(File deployed, String marker, boolean present) {
		Thread t = new Thread(() -> {
			try {
				File skip = new File(deployed.getPath() + ".skipdeploy");
				// Polls every 20 ms; the thread is not joined and ends once it has written its
				// marker.
				while (deployed.exists() != present || skip.exists()) {
					Thread.sleep(20);
				}
				Files.writeString(new File(deployed.getPath() + marker).toPath(), "reason");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	@Test
	void deployWaitsForTheMarkerAndUndeployRemovesTheFile() throws Exception {
		File war = new File(dir, "va.war");
		Files.writeString(war.toPath(), "war");
		File deployments = new File(dir, "deployments");
		deployments.mkdirs();
		File deployed = new File(deployments, "va.war");
		// With no marker file in the folder there is no state yet, so the lookup returns null.
		assertNull(Wildfly.getDeployState(war, deployments));
		// A stale .failed marker from an earlier attempt, which deploy has to clear or it would be
		// mistaken for the new outcome.
		Files.writeString(new File(deployments, "va.war.failed").toPath(), "old");

		scanner(deployed, ".deployed", true);
		Wildfly.deploy(war, deployments, true);
		assertEquals(DeployState.Deployed, Wildfly.getDeployState(war, deployments));
		assertFalse(new File(deployments, "va.war.failed").exists());

		// This scanner waits for the copied war to be removed, so undeploy must delete it before
		// the .undeployed marker appears.
		scanner(deployed, ".undeployed", false);
		Wildfly.undeploy(war, deployments, true);
		assertFalse(deployed.exists());
		assertEquals(DeployState.Undeployed, Wildfly.getDeployState(war, deployments));

		scanner(deployed, ".failed", true);
		// A .failed marker after deploying makes deploy throw, and the state then reads Failed.
		assertThrows(Exception.class, () -> Wildfly.deploy(war, deployments, true));
		assertEquals(DeployState.Failed, Wildfly.getDeployState(war, deployments));
	}
}
