/*
 * Tests the installer's command-line modes by running Installer's main with arguments in a
 * temporary folder and checking its exit code, its output and the files it writes there. Config
 * rewrites produce config_linux.xml or config_windows.xml, and later modes read them back. So most
 * tests first create a config and then run -ziprepo or -zipinstaller against it. Each test gets a
 * fresh folder from @TempDir, so no config carries over between tests.
 */
package com.dalvelia.installer;

import static com.dalvelia.TestFiles.java;
import static com.dalvelia.TestFiles.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's command line jobs, each run through its main in a child JVM. */
class InstallerTest {

	@TempDir
	File dir;

	/**
	 * Runs the installer with the given arguments and asserts the exit code, using the captured
	 * output as the failure message; returns that output so callers can check its text.
	 */
	private String run(int exitCode, String... args) throws Exception {
		Object[] r = java(dir, Installer.class.getName(), args);
		assertEquals(exitCode, r[0], (String) r[1]);
		return (String) r[1];
	}

	@Test
	void usagePrintsTheFullOrTheShortList() throws Exception {
		String full = run(0, "-?");
		assertTrue(full.contains("-zipinstaller") && full.contains("-dev") && full.contains("-archivedir"), full);
		String rewrite = run(0, "-createconfiglinux", "-?");
		// Asking for help after a mode gives that mode's short list: the config rewrite shows
		// -repodir but none of the options for zipping or dev mode.
		assertTrue(rewrite.contains("-repodir") && !rewrite.contains("-zipinstaller") && !rewrite.contains("-dev"), rewrite);
		// A help request only prints; it must not run the rewrite it was combined with.
		assertFalse(new File(dir, "config_linux.xml").exists());
	}

	@Test
	void configRewriteWritesEachOsFileWithTheGivenDirs() throws Exception {
		String out = run(0, "-createconfiglinux", "-repodir", "/r", "-wildflydir", "/w", "-ldapdir", "/l", "-archivedir", "/a");
		// The rewrite echoes each resolved setting, here wildfly.dstDir followed by its value /w
		// on its own line.
		assertTrue(out.contains("wildfly.dstDir") && out.contains("/w\n"), out);
		String linux = Files.readString(new File(dir, "config_linux.xml").toPath());
		// Storage and database folders are derived from -archivedir: with /a they become /a/fs1
		// and /a/db.
		for (String s : new String[] { "<repoDir>/r</repoDir>", "<dstDir>/w</dstDir>", "<dstDir>/l</dstDir>",
				"<storageDir>/a/fs1</storageDir>", "<databaseDir>/a/db</databaseDir>", "<port>10389</port>" }) {
			assertTrue(linux.contains(s), s + " in " + linux);
		}
		run(0, "-createconfigwindows", "-wildflydir", "D:\\w");
		String windows = Files.readString(new File(dir, "config_windows.xml").toPath());
		// Only the WildFly folder was given for Windows, so the LDAP folder keeps its Windows
		// default.
		assertTrue(windows.contains("<dstDir>D:\\w</dstDir>") && windows.contains("C:\\visuapps\\ldap"), windows);
		// a second rewrite starts from defaults again
		run(0, "-createconfiglinux");
		assertTrue(Files.readString(new File(dir, "config_linux.xml").toPath()).contains("<dstDir>/opt/wildfly</dstDir>"));
	}

	@Test
	void anUnreadableConfigFailsAndIsKept() throws Exception {
		run(0, "-createconfiglinux", "-repodir", "/my/repo");
		File f = new File(dir, "config_linux.xml");
		// Dropping the '>' of the closing repoDir tag makes the XML unparsable while keeping the
		// rest of the file.
		String broken = Files.readString(f.toPath()).replace("</repoDir>", "</repoDir");
		Files.writeString(f.toPath(), broken);
		// -ziprepo has to load the config first, so the parse error ends the run with exit code 1
		// before any zipping.
		assertTrue(run(1, "-ziprepo").contains("INIT FAILED"));
		// The failed load must leave the broken file byte for byte as it was, so the user can
		// repair it.
		assertEquals(broken, Files.readString(f.toPath()));
	}

	@Test
	void zipInstallerHoldsJarScriptsAndDefaultConfigsAndKeepsTheWorkingConfig() throws Exception {
		Files.writeString(new File(dir, "dalvelia-installer.jar").toPath(), "jar");
		// Resolved against the test's working directory, so this test expects to run from the
		// project root.
		File[] scripts = new File("src/main/scripts").listFiles();
		for (File s : scripts) {
			Files.copy(s.toPath(), new File(dir, s.getName()).toPath());
		}
		run(0, "-createconfiglinux", "-repodir", "/my/repo");
		run(0, "-createconfigwindows");
		run(0, "-zipinstaller");
		List<String> names = names(new File(dir, "dalvelia-installer.zip"));
		// One entry per script, plus the jar and the two OS config files: scripts.length + 3.
		assertEquals(scripts.length + 3, names.size(), names.toString());
		assertTrue(names.contains("dalvelia-installer/install.sh") && names.contains("dalvelia-installer/patch_dcm4chee.bat")
				&& names.contains("dalvelia-installer/dalvelia-installer.jar"), names.toString());
		String zipped = com.dalvelia.TestFiles.str(com.dalvelia.TestFiles.read(new File(dir, "dalvelia-installer.zip"), "dalvelia-installer/config_linux.xml"));
		// The packed config carries the default repo folder, not the /my/repo set in the working
		// config.
		assertTrue(zipped.contains("~/dalvelia-installer-repo"), zipped);
		// Packing must not overwrite the user's working config, and must leave no temporary copy
		// behind.
		assertTrue(Files.readString(new File(dir, "config_linux.xml").toPath()).contains("/my/repo"));
		assertFalse(new File(dir, "config_linux.xml.tmp").exists());
	}

	@Test
	void zipInstallerFailsOnAMissingScript() throws Exception {
		// No scripts are copied into the folder here, so the zip step lacks its scripts and must
		// fail with exit code 1.
		Files.writeString(new File(dir, "dalvelia-installer.jar").toPath(), "jar");
		run(0, "-createconfiglinux");
		run(0, "-createconfigwindows");
		assertTrue(run(1, "-zipinstaller").contains("ZIP INSTALLER FAILED"));
	}

	@Test
	void zipRepoWithAndWithoutArchive() throws Exception {
		File repo = new File(dir, "repo");
		// The .git folder and build.xml are decoys that the repo zip must leave out.
		for (String f : new String[] { "wildfly/wildfly-39.zip", "ldap/apacheds-2.zip", "ldap/apacheds-service.sh",
				"dcm4chee/dcm4chee-arc-5.zip", "dcm4chee/h2console.war", "dalvelia/va.war", ".git/x", "build.xml" }) {
			File file = new File(repo, f);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), f);
		}
		run(0, "-createconfiglinux", "-repodir", repo.getPath());
		run(0, "-ziprepo");
		List<String> all = names(new File(dir, "dalvelia-installer-repo.zip"));
		assertTrue(all.contains("dalvelia-installer-repo/ldap/apacheds-2.zip") && all.contains("dalvelia-installer-repo/dcm4chee/h2console.war")
				&& all.contains("dalvelia-installer-repo/dalvelia/va.war"), all.toString());
		assertFalse(all.stream().anyMatch(n -> n.contains(".git") || n.contains("build.xml")), all.toString());
		// -noarchive writes a separate zip named ...-noarchive, still with the
		// dalvelia-installer-repo/ prefix on each entry, holding only wildfly and dalvelia.
		run(0, "-ziprepo", "-noarchive", "-repodir", repo.getPath());
		List<String> some = names(new File(dir, "dalvelia-installer-repo-noarchive.zip"));
		assertTrue(some.contains("dalvelia-installer-repo/wildfly/wildfly-39.zip") && some.contains("dalvelia-installer-repo/dalvelia/va.war"), some.toString());
		assertFalse(some.stream().anyMatch(n -> n.contains("ldap") || n.contains("dcm4chee")), some.toString());
	}
}
