/*
 * Integration tests of the installer's tasks. Each test first runs Installer in a child JVM to
 * write config_linux.xml. It then runs TaskRunner in another child JVM with a list of task
 * classes, and checks the exit code, the output and the files left under the temp folder. The LDAP
 * test also starts the installed server itself and binds over LDAP to check the password and the
 * loaded config.
 */
package com.dalvelia.installer;

import static com.dalvelia.TestFiles.java;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.Zip;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install job's tasks, run as the installer runs them (TaskRunner in a child JVM) with the
 * config the installer writes, on a repo the test builds: the real ApacheDS M24 and its import
 * tool, the dcm4chee stand-in of stubs/.
 */
class InstallTasksTest {

	/**
	 * Task names are given relative to this package prefix, e.g. "ldap.LdapServerInstall".
	 */
	private static final String T = "com.dalvelia.installer.tasks.";

	@TempDir
	File dir;

	private File repo() {
		return new File(dir, "repo");
	}

	/**
	 * Each call runs the installer again, then applies the replacements as literal text pairs in
	 * order. For example, config("<groups>SuperUser</groups>", "<groups>SuperUser,
	 * Monitor</groups>") adds a group. The installed dirs point into the temp folder as W, L and
	 * A.
	 */
	private void config(String... replace) throws Exception {
		assertEquals(0, java(dir, Installer.class.getName(), "-createconfiglinux", "-repodir", repo().getPath(), "-wildflydir",
				dir + "/W", "-ldapdir", dir + "/L", "-archivedir", dir + "/A")[0]);
		File f = new File(dir, "config_linux.xml");
		String xml = Files.readString(f.toPath());
		for (int i = 0; i < replace.length; i += 2) {
			xml = xml.replace(replace[i], replace[i + 1]);
		}
		Files.writeString(f.toPath(), xml);
	}

	private String tasks(int exitCode, String... tasks) throws Exception {
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = T + tasks[i];
		}
		Object[] r = java(dir, TaskRunner.class.getName(), tasks);
		// The child's output is the failure message, so a wrong exit code shows what the tasks
		// printed.
		assertEquals(exitCode, r[0], (String) r[1]);
		return (String) r[1];
	}

	private static File zipDir(File src, File zip, String top) throws Exception {
		zip.getParentFile().mkdirs();
		Zip z = new Zip(zip);
		// top names the folder that all entries sit under; "" puts them at the zip's root.
		z.addAllFiles(src, top);
		z.close();
		return zip;
	}

	private static String classpathEntry(String part) {
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (p.contains(part)) {
				return p;
			}
		}
		throw new IllegalStateException(part + " not on the class path");
	}

	/** The repo's ldap and dcm4chee parts: ApacheDS M24, a runnable import tool jar, the stand-in archive. */
	private void ldapAndDcm4cheeRepo() throws Exception {
		File stage = new File(dir, "stage");
		File ads = new File(stage, "apacheds");
		File jar = new File(classpathEntry("apacheds-service-2.0.0-M24"));
		FileCopy.copyFile(jar, new File(ads, "lib/" + jar.getName()));
		FileCopy.copyFiles(new File("stubs/apacheds/instances"), new File(ads, "instances"));
		FileCopy.copyFiles(new File("stubs/apacheds/bin"), new File(ads, "bin"));
		zipDir(ads, new File(repo(), "ldap/apacheds-2.0.0-M24.zip"), "apacheds-2.0.0-M24");
		FileCopy.copyFile(new File("stubs/apacheds/apacheds-service.sh"), new File(repo(), "ldap/apacheds-service.sh"));
		// the tool jar names the test class path (less the M24 server) as its own
		StringBuilder cp = new StringBuilder();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!p.equals(jar.getPath())) {
				// A manifest Class-Path holds URLs separated by spaces, hence toURI and the
				// trailing space, which trim later drops.
				cp.append(new File(p).toURI()).append(' ');
			}
		}
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "org.apache.directory.server.tools.ApachedsTools");
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString().trim());
		// The jar holds only the manifest; its main class is loaded from the listed class path
		// entries.
		new JarOutputStream(new FileOutputStream(new File(repo(), "ldap/apacheds-server-tools.jar")), mf).close();

		File arc = new File(stage, "dcm4chee");
		FileCopy.copyFiles(new File("stubs/dcm4chee/dist"), arc);
		// The conf-data zip goes inside the staged archive at its root, before the whole archive
		// is zipped under one top folder.
		zipDir(new File("stubs/dcm4chee/conf-data"), new File(arc, "ldap/dcm4chee-arc-conf-data-5.0.0.zip"), "");
		zipDir(arc, new File(repo(), "dcm4chee/dcm4chee-arc-5.0.0-h2.zip"), "dcm4chee-arc-5.0.0-h2");
	}

	/**
	 * Creating the InitialDirContext binds as the admin with pwd at once, so a refused password
	 * throws here.
	 */
	private static DirContext bind(String pwd) throws Exception {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://localhost:10389");
		env.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		return new InitialDirContext(env);
	}

	@Test
	void ldapTasksInstallTheServerChangeThePasswordAndLoadTheArchiveConfig() throws Exception {
		ldapAndDcm4cheeRepo();
		config("<adminPwdNew>PASSWORD_PLACEHOLDER</adminPwdNew>", "<adminPwdNew>n3w</adminPwdNew>");
		// All five tasks run in this order within one TaskRunner child JVM.
		String out = tasks(0, "ldap.LdapServerInstall", "ldap.LdapChangePassword", "dcm4chee.Dcm4cheeInstall",
				"dcm4chee.Dcm4cheeLdapSetupPart1_ApacheDS", "dcm4chee.Dcm4cheeLdapSetupPart2");
		assertTrue(out.contains("old password works") && out.contains("Database repaired."), out);
		File service = new File(dir, "L/etc/init.d/apacheds-service.sh");
		assertTrue(service.canExecute() && Files.readString(service.toPath()).contains(dir + "/L/bin/apacheds.sh"));

		// again: only the new password works; then neither does
		assertTrue(tasks(0, "ldap.LdapChangePassword").contains("new password already set"));
		// The config is regenerated and only the requested new password changes, while the server
		// still holds n3w, so this run must fail with exit code 1.
		config("<adminPwdNew>PASSWORD_PLACEHOLDER</adminPwdNew>", "<adminPwdNew>other</adminPwdNew>");
		assertTrue(tasks(1, "ldap.LdapChangePassword").contains("no password works, giving up"));

		// The test starts the installed server itself from L/bin, so its relative jar and instance
		// paths resolve, and logs to ldap.log.
		Process ldap = new ProcessBuilder("java", "-cp", "../lib/apacheds-service-2.0.0-M24.jar", "org.apache.directory.server.UberjarMain",
				"../instances/default", "start").directory(new File(dir, "L/bin")).redirectErrorStream(true)
				.redirectOutput(new File(dir, "ldap.log")).start();
		try {
			// Polls port 10389 up to 600 times, 100 ms apart, which is about 60 seconds. On
			// timeout the loop simply ends and the bind below fails.
			for (int i = 0; i < 600; i++) {
				try (Socket s = new Socket("localhost", 10389)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			// The bind with secret must be refused and the bind with n3w accepted.
			assertThrows(Exception.class, () -> bind("secret"));
			DirContext ctx = bind("n3w");
			String storage = "dcmStorageID=fs1,dicomDeviceName=dcm4chee-arc,cn=Devices,cn=DICOM Configuration,dc=dcm4che,dc=org";
			// The storage URI loaded into LDAP must be the file URI of A/fs1, under the archive
			// dir the config names.
			assertEquals(new File(dir, "A/fs1").toURI().toString(), ctx.getAttributes(storage).get("dcmURI").get());
			Object vendorData = ctx.getAttributes("dicomDeviceName=dcm4chee-arc,cn=Devices,cn=DICOM Configuration,dc=dcm4che,dc=org")
					.get("dicomVendorData").get();
			assertTrue(String.valueOf(vendorData).startsWith("PK"), "the zip's bytes");
			ctx.close();
		} finally {
			// The server's descendants are ended first, then the process itself, and waitFor
			// blocks until it has exited.
			ldap.descendants().forEach(ProcessHandle::destroy);
			ldap.destroy();
			ldap.waitFor();
		}
	}

	@Test
	void wildflyConfigureAddsRolesUsersProviderAndAddresses() throws Exception {
		// Adds Monitor as a second group, so the user must land in two roles.
		config("<groups>SuperUser</groups>", "<groups>SuperUser, Monitor</groups>");
		File xml = new File(dir, "W/standalone/configuration/standalone.xml");
		xml.getParentFile().mkdirs();
		String interfaces = "<interface name=\"management\"><inet-address value=\"${a:127.0.0.1}\"/></interface>"
				+ "<interface name=\"public\"><inet-address value=\"${b:127.0.0.1}\"/></interface>";
		String standalone = "<server xmlns=\"urn:jboss:domain:20.0\"><management><access-control provider=\"simple\"><role-mapping>"
				+ "<role name=\"SuperUser\"><include><user name=\"$local\"/></include></role></role-mapping></access-control></management>"
				+ "<interfaces>" + interfaces + "%s</interfaces></server>";
		Files.writeString(xml.toPath(), String.format(standalone, "<interface name=\"unsecure\"><inet-address value=\"${c:127.0.0.1}\"/></interface>"));
		// The task runs twice in one run; the exact-string asserts below then show the user was
		// added once per role, not twice.
		tasks(0, "wildfly.WildflyConfigure", "wildfly.WildflyConfigure");
		String s = Files.readString(xml.toPath());
		assertTrue(s.contains("<role name=\"SuperUser\"><include><user name=\"$local\"/><user name=\"dalvelia\"/></include></role>"), s);
		assertTrue(s.contains("<role name=\"Monitor\"><include><user name=\"dalvelia\"/></include></role>"), s);
		assertTrue(s.contains("provider=\"rbac\"") && !s.contains("127.0.0.1") && s.split("value=\"0.0.0.0\"").length == 4, s);

		// Without the unsecure interface the task fails, and the file must stay byte for byte as
		// it was written.
		String missing = String.format(standalone, "");
		Files.writeString(xml.toPath(), missing);
		assertTrue(tasks(1, "wildfly.WildflyConfigure").contains("interface not exists: unsecure"));
		assertEquals(missing, Files.readString(xml.toPath()));
	}

	@Test
	void cleanAndOwnershipStayInsideTheInstalledDirs() throws Exception {
		config();
		File outside = new File(dir, "outside/keep.txt");
		outside.getParentFile().mkdirs();
		Files.writeString(outside.toPath(), "keep");
		new File(dir, "W/bin").mkdirs();
		// A link inside W points to the outside folder, so cleaning W must remove the link while
		// leaving keep.txt in place.
		Files.createSymbolicLink(new File(dir, "W/bin/link").toPath(), outside.getParentFile().toPath());
		new File(dir, "L").mkdirs();
		String out = tasks(0, "clean.CleanWildfly", "user.User");
		assertTrue(outside.exists() && !new File(dir, "W").exists(), out);
		String usr = System.getProperty("user.name");
		// The ownership step must cover L but not the temp folder above it; each output line has
		// the form "Chown: user path".
		assertTrue(out.contains("Chown: " + usr + " " + dir + "/L\n"), out);
		assertFalse(out.contains("Chown: " + usr + " " + dir + "\n"), out);
	}

	@Test
	void missingRepoPartsFailTheInstallTasks() throws Exception {
		config();
		assertTrue(tasks(1, "wildfly.WildflyInstall").contains("dir not exists: " + repo() + "/wildfly"));
		new File(repo(), "dcm4chee").mkdirs();
		// An empty h2console.war alone is not enough, because the install looks for a
		// dcm4chee-arc-*.zip.
		Files.writeString(new File(repo(), "dcm4chee/h2console.war").toPath(), "");
		assertTrue(tasks(1, "dcm4chee.Dcm4cheeInstall").contains("file not found: dcm4chee-arc-*.zip"));
	}
}
