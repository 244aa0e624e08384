/*
 * Round-trips a folder through Zip and Unzip: a name filter drops entries while zipping, and
 * unzipping either keeps or strips the top folder while keeping the executable bit.
 */
package com.dalvelia.installer.util;

import static com.dalvelia.TestFiles.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipZipTest {

	@TempDir
	File dir;

	@Test
	void zipFiltersAndUnzipKeepsOrDropsTheTopFolderWithModes() throws Exception {
		File src = new File(dir, "src");
		File script = new File(src, "bin/run.sh");
		script.getParentFile().mkdirs();
		Files.writeString(script.toPath(), "#!/bin/sh");
		// The execute bit has to survive the zip so the later canExecute checks can pass.
		script.setExecutable(true);
		Files.writeString(new File(src, "readme.txt").toPath(), "text");
		new File(src, "skip").mkdirs();
		Files.writeString(new File(src, "skip/a.txt").toPath(), "a");
		Files.writeString(new File(src, "bin/skip.log").toPath(), "b");

		File zipFile = new File(dir, "t.zip");
		Zip zip = new Zip(zipFile);
		// The filter rejects every name starting with "skip": the skip folder with its contents,
		// and bin/skip.log.
		zip.addAllFiles(src, "top", f -> !f.getName().startsWith("skip"));
		zip.close();
		List<String> names = names(zipFile);
		assertTrue(names.contains("top/bin/run.sh") && names.contains("top/readme.txt"), names.toString());
		assertFalse(names.stream().anyMatch(n -> n.contains("skip")), names.toString());

		File kept = new File(dir, "kept");
		// true keeps the "top" folder given when zipping, so files land under kept/top.
		Unzip.unzip(zipFile, kept, true);
		assertTrue(new File(kept, "top/bin/run.sh").canExecute());
		assertFalse(new File(kept, "top/readme.txt").canExecute());

		File dropped = new File(dir, "dropped");
		// false strips the top folder, so entries land directly under dropped, again with their
		// modes.
		Unzip.unzip(zipFile, dropped, false);
		assertEquals("text", Files.readString(new File(dropped, "readme.txt").toPath()));
		assertTrue(new File(dropped, "bin/run.sh").canExecute());
		assertFalse(new File(dropped, "top").exists());
	}
}
