/*
 * Tests Dcm4cheePatcher on ears built by TestFiles.ear, both inside a distribution zip through the
 * command line in a child JVM and directly on a bare ear. The assertions read entries three levels
 * deep: zip, then ear, then the UI war inside it.
 */
package com.dalvelia.installer.util.patch;

import static com.dalvelia.TestFiles.ear;
import static com.dalvelia.TestFiles.java;
import static com.dalvelia.TestFiles.read;
import static com.dalvelia.TestFiles.str;
import static com.dalvelia.TestFiles.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Dcm4cheePatcherTest {

	@TempDir
	File dir;

	private static final String WAR = "dcm4chee-arc-ui-5.0.war";

	@Test
	void patchesTheArchiveZipOnceFromTheCommandLine() throws Exception {
		File ear = ear(new File(dir, "e/dcm4chee-arc-ear-5.0-h2.ear"), true);
		Map<String, byte[]> m = new LinkedHashMap<>();
		// The ear sits in the zip's deploy folder, under the folder named after the distribution,
		// where the patcher is expected to find it.
		m.put("dcm4chee-arc-5.0-h2/deploy/dcm4chee-arc-ear-5.0-h2.ear", Files.readAllBytes(ear.toPath()));
		File zip = zip(new File(dir, "dcm4chee-arc-5.0-h2.zip"), m);

		Object[] r = java(dir, Dcm4cheePatcher.class.getName(), zip.getPath());
		assertEquals(0, r[0], (String) r[1]);
		String earPath = "dcm4chee-arc-5.0-h2/deploy/dcm4chee-arc-ear-5.0-h2.ear";
		// patch.info is written both into the zip and into the nested ear.
		assertNotNull(read(zip, "patch.info"));
		assertNotNull(read(zip, earPath, "patch.info"));
		String html = str(read(zip, earPath, WAR, "templates/study_list.html"));
		assertTrue(html.contains("viewDalveliaStudy(study)") && html.contains("viewDalveliaSeries(series)")
				&& html.contains("viewDalveliaInstance(instance)"), html);
		// A link already in the template must stay unchanged next to the added viewer calls.
		assertTrue(html.contains("<a style=\"width: 16.66%;\" href=\"x\">y</a>"), html);
		String js = str(read(zip, earPath, WAR, "js/controllers/study_list.js"));
		assertTrue(js.contains("function wadoURLDalveliaInstance(inst)") && js.contains("$scope.viewDalveliaStudy"), js);
		assertEquals(68, read(zip, earPath, WAR, "img/logo.png").length);
		assertNotNull(read(zip, earPath, WAR, "img/viewer.png"));

		byte[] patched = Files.readAllBytes(zip.toPath());
		// A second run on the patched zip must detect the patch.info marker and rewrite nothing,
		// so the zip stays byte-identical.
		r = java(dir, Dcm4cheePatcher.class.getName(), zip.getPath());
		assertTrue(((String) r[1]).contains("already patched"), (String) r[1]);
		assertArrayEquals(patched, Files.readAllBytes(zip.toPath()));
	}

	@Test
	void missingAnchorFailsAndLeavesTheEarAsItWas() throws Exception {
		// Built with false, this ear has no 'instance' patch location, which the error below
		// names.
		File ear = ear(new File(dir, "dcm4chee-arc-ear-5.0-h2.ear"), false);
		byte[] before = Files.readAllBytes(ear.toPath());
		Exception e = assertThrows(Exception.class, () -> new Dcm4cheePatcher().patch(ear));
		assertEquals("patch location 'instance' not found", e.getMessage());
		// Failing part way must not leave a half-patched ear behind.
		assertArrayEquals(before, Files.readAllBytes(ear.toPath()));
	}

	@Test
	void noArgumentPrintsUsageAndExits1() throws Exception {
		Object[] r = java(dir, Dcm4cheePatcher.class.getName());
		assertEquals(1, r[0]);
		assertTrue(((String) r[1]).contains("usage: Dcm4cheePatcher"));
	}
}
