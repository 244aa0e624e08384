/*
 * Controls a local ApacheDS directory server installed under the configured destination directory.
 * It binds over JNDI to check or change the admin password, imports LDIF files through a tools
 * jar, and starts, stops and repairs the server by launching java child processes. Instances come
 * from the global LDAP config, with host "localhost" and user "admin". start keeps the launching
 * process in startExec so a later stop on the same instance can wait for it or destroy it. start,
 * stop and repair are synchronized on the instance, and server liveness is judged from marker
 * files under instances/default and from whether the ports accept connections.
 */
package com.dalvelia.installer.util.runtimes;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.LdapCfg;
import com.dalvelia.installer.util.Exec;
import com.dalvelia.installer.util.FileDelete;
import com.dalvelia.installer.util.FileRead;
import com.dalvelia.installer.util.OS;

import java.io.File;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

public class Ldap {

	private String host;
	private int port;
	private String usr;
	private String pwd;

	/**
	 * Holds the process launched by start while the server runs; it is cleared before start's
	 * liveness check and again by stop once that process has been ended.
	 */
	private Exec startExec;

	/**
	 * Binds with the config's getAdminPwdNew value; the overload below takes any password, so a
	 * caller can bind with a different one.
	 */
	public static Ldap createInstance() {
		LdapCfg ldapCfg = Cfg.getInstance().getLdap();
		String ldapPwd = ldapCfg.getAdminPwdNew();
		return createInstance(ldapPwd);
	}

	public static Ldap createInstance(String ldapPwd) {
		LdapCfg ldapCfg = Cfg.getInstance().getLdap();
		int ldapPort = ldapCfg.getPort();

		Ldap ldap = new Ldap("localhost", ldapPort, "admin", ldapPwd);
		return ldap;
	}

	private Ldap(String host, int port, String usr, String pwd) {
		this.host = host;
		this.port = port;
		this.usr = usr;
		this.pwd = pwd;
	}

	/**
	 * Builds the bind DN under ou=system; for example "admin" gives "uid=admin,ou=system". The
	 * user name is inserted without escaping.
	 */
	public static String createPrincipal(String usr) throws Exception {
		return "uid=" + usr + ",ou=system";
	}

	private String createPrincipal() throws Exception {
		return createPrincipal(usr);
	}

	/**
	 * Every call opens a new connection with a simple bind as this instance's principal and
	 * current pwd, and the caller must close it; a failed bind throws from the InitialDirContext
	 * constructor.
	 */
	private DirContext createContext() throws Exception {
		Hashtable<String, String> env =
				new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://"+host+":"+port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, createPrincipal());
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		DirContext ctx = new InitialDirContext(env);
		return ctx;
	}

	/**
	 * Returns normally only if a bind with the current password works; otherwise the bind
	 * exception propagates, and the close of the still-null ctx throws an exception that is
	 * swallowed so it cannot replace that error.
	 */
	public void testPassword() throws Exception {
		DirContext ctx = null;
		try {
			ctx = createContext();
		} finally {
			try {
				ctx.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Replaces every value of attribute key on entry name with the single value val, binding with
	 * the current credentials; the context is closed even if the change fails.
	 */
	public void modify(String name, String key, String val) throws Exception {
		log("modifying name: " + name + " key: " + key);
		DirContext ctx = createContext();
		ModificationItem[] mods = new ModificationItem[1];
		Attribute attribute = new BasicAttribute(key, val);
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
		try {
			ctx.modifyAttributes(name, mods);
		} finally {
			ctx.close();
		}

	}

	/**
	 * Only changes the password used for later binds and imports; nothing is sent to the server.
	 */
	public void setPassword(String newPwd) {
		this.pwd = newPwd;
	}

	/**
	 * Writes userPassword on this instance's own entry while still binding with the old pwd; the
	 * field is not updated, so later binds need setPassword with the new value.
	 */
	public void changePassword(String newPwd) throws Exception {
		log("changing password");
		String name = createPrincipal();
		String key = "userPassword";
		String val = newPwd;
		modify(name, key, val);
	}

	public void importLdif(String ldifFilename) throws Exception {
		log("importing: " + ldifFilename);
		LdapCfg ldapCfg = Cfg.getInstance().getLdap();
		File ldapDir = new File(OS.toPath(ldapCfg.getDstDir())).getAbsoluteFile();
		File ldapToolsDir = new File(ldapDir, "tools");
		Exec exec = new Exec(ldapToolsDir);
		// Runs the import in a separate JVM whose working directory is the tools folder, passing
		// the same host, port, DN and password used for binds.
		int exitCode = exec.run(
				"java", "-jar", "apacheds-server-tools.jar",
				"import",
				"-h", host,
				"-p", ""+port,
				"-u", createPrincipal(),
				"-w", pwd,
				"-f", ldifFilename);
		// Any non-zero exit code of the tools process counts as a failed import.
		if (exitCode != 0) {
			throw new Exception("failed to import to LDAP. exit code: " + exitCode);
		}
	}

	synchronized public void start() throws Exception {
		log("starting");
		LdapCfg ldapCfg = Cfg.getInstance().getLdap();
		File ldapDir = new File(OS.toPath(ldapCfg.getDstDir())).getAbsoluteFile();
		File ldapPidFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/run/apacheds.pid")).getAbsoluteFile();
		File ldapShutdownPortFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/run/.shutdown.port")).getAbsoluteFile();
		File ldapShutdownPwdFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/run/.shutdown.pwd")).getAbsoluteFile();
		File ldapLockFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/.dirservice.lock")).getAbsoluteFile();
		// Any of these four files left over from an earlier run blocks the start; stop and repair
		// delete the last three.
		if (ldapPidFile.exists()) {
			throw new Exception("already running (pid file exists) " + ldapPidFile);
		}
		if (ldapShutdownPortFile.exists()) {
			throw new Exception("already running (shutdown port file exists) " + ldapShutdownPortFile);
		}
		if (ldapShutdownPwdFile.exists()) {
			throw new Exception("already running (shutdown pwd file exists) " + ldapShutdownPwdFile);
		}
		if (ldapLockFile.exists()) {
			throw new Exception("already running (lock file exists) " + ldapLockFile);
		}
		Exec ldapExec = execStart(ldapDir);
		// Cleared before the check so a failed start leaves no process reference behind for stop.
		startExec = null;
		if (!ldapExec.isAlive()) {
			int exitCode = ldapExec.getExitCode();
			throw new Exception("failed to start LDAP. exit code: " + exitCode);
		}

		startExec = ldapExec;

		// wait for port to open
		log("start process is alive, waiting (max 60 seconds) for port "+port+" ...");
		Socket socket = null;
		long t0 = System.currentTimeMillis();
		Exception lastException = null;
		// Polls every 100 ms for up to 60 s; on success the socket is closed at once in finally,
		// and only its non-null reference is kept to mark that the port opened.
		while (System.currentTimeMillis()-t0 < 60*1000) {
			try {
				socket = new Socket(host, port);
				break;
			} catch (Exception e) {
				lastException = e;
			} finally {
				try {
					socket.close();
				} catch (Exception e) {}
			}
			try { Thread.sleep(100); } catch (Exception e2) {}
		}
		// socket stays null only if every connect attempt threw, in which case the last connect
		// error becomes the cause.
		if (socket == null) {
			throw new Exception("failed to start LDAP.", lastException);
		}
		log("started");
		// wait for files to exist
		log("port is open, waiting (max 60 seconds) for files ...");
		t0 = System.currentTimeMillis();
		boolean filesExist = false;
		// Waits up to another 60 s for all three run files; the pid file is not required here.
		while (System.currentTimeMillis()-t0 < 60*1000) {
			filesExist = ldapShutdownPortFile.exists()
				&& ldapShutdownPwdFile.exists()
				&& ldapLockFile.exists();
			if (filesExist) {
				break;
			}
			try { Thread.sleep(100); } catch (Exception e2) {}
		}
		if (!filesExist) {
			log("shutdown port file exists: " + ldapShutdownPortFile.exists());
			log("shutdown pwd file exists: " + ldapShutdownPwdFile.exists());
			log("lock file exists: " + ldapLockFile.exists());
			throw new Exception("failed to start LDAP (files do not exist).");
		}
	}

	synchronized public void stop() throws Exception {
		log("stopping");
		LdapCfg ldapCfg = Cfg.getInstance().getLdap();
		File ldapDir = new File(OS.toPath(ldapCfg.getDstDir())).getAbsoluteFile();
		File ldapShutdownPortFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/run/.shutdown.port")).getAbsoluteFile();
		File ldapShutdownPwdFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/run/.shutdown.pwd")).getAbsoluteFile();
		File ldapLockFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/.dirservice.lock")).getAbsoluteFile();
		int shutdownPort = -1;
		String shutdownPwd = null;
		if (!ldapShutdownPortFile.exists()) {
			throw new Exception("shutdownPortFile not exists: " + ldapShutdownPortFile);
		}
		// Only the first line of each file is read; a non-numeric port line throws
		// NumberFormatException and stops before any process is launched.
		shutdownPort = Integer.parseInt(FileRead.readLines(ldapShutdownPortFile)[0]);
		log("shutdownPort: " + shutdownPort);
		if (!ldapShutdownPwdFile.exists()) {
			throw new Exception("shutdownPwdFile not exists: " + ldapShutdownPwdFile);
		}
		shutdownPwd = FileRead.readLines(ldapShutdownPwdFile)[0];
		log("shutdownPwd read");
		// Launches a second JVM with the stop command and the shutdown port as a system property,
		// then waits without a timeout for it to exit.
		Exec ldapExec = execStop(ldapDir, shutdownPort);
		int exitCode = ldapExec.exit();
		if (exitCode != 0) {
			throw new Exception("failed to stop LDAP. exit code: " + exitCode);
		}

		// wait for ldap port to close
		{
			long maxTime = 60 * 1000; // max wait time
			log("waiting for ldap port to close (max "+(maxTime/1000)+" seconds)");
			long t0 = System.currentTimeMillis();
			boolean isPortOpen = false;
			// Polls every 100 ms and leaves as soon as a connect fails; if 60 s pass while the
			// port still accepts connections, stop throws.
			while (System.currentTimeMillis() - t0 < maxTime) {
				boolean b = isPortOpen(port);
				if (b) {
					isPortOpen = true;
					try { Thread.sleep(100); } catch (Exception e2) {}
				} else {
					isPortOpen = false;
					break;
				}
			}
			if (isPortOpen) {
				throw new Exception("failed to stop ldap (port is still open): " + port);
			}
			log("ldap port closed");
		}

		// wait for shutdown port to close
		if (shutdownPort != -1) {
			long maxTime = 60 * 1000; // max wait time
			log("waiting for ldap shutdown port to close (max "+(maxTime/1000)+" seconds)");
			long t0 = System.currentTimeMillis();
			boolean isPortOpen = false;
			// Same polling as for the LDAP port, applied to the shutdown port read from the file.
			while (System.currentTimeMillis() - t0 < maxTime) {
				boolean b = isPortOpen(shutdownPort);
				if (b) {
					isPortOpen = true;
					try { Thread.sleep(100); } catch (Exception e2) {}
				} else {
					isPortOpen = false;
					break;
				}
			}
			if (isPortOpen) {
				throw new Exception("failed to stop ldap (shutdown port is still open): " + shutdownPort);
			}
			log("ldap shutdown port closed");
		}
		// exit start process
		if (startExec != null) {
			// Gives the start process 3 s to exit, then destroys it if it is still running.
			exitProcess(startExec, "ldap start process");
			startExec = null;
		}

		// delete files anyway
		FileDelete.deleteFile(ldapShutdownPortFile);
		// Removing these lets the next start pass its leftover-file checks even if the server did
		// not clean up; the pid file is not deleted here.
		FileDelete.deleteFile(ldapShutdownPwdFile);
		FileDelete.deleteFile(ldapLockFile);
		log("stopped");
	}

	synchronized public void repair() throws Exception {
		log("repairing");
		LdapCfg ldapCfg = Cfg.getInstance().getLdap();
		File ldapDir = new File(OS.toPath(ldapCfg.getDstDir())).getAbsoluteFile();
		// Output is captured rather than inherited so readLine below can see the completion line.
		Exec ldapExec = execRepair(ldapDir);
		// wait for completion - string "Database repaired."
		// other output is just printed
		String s;
		// Loops until the exact line "Database repaired." is read; every line, including others,
		// is echoed to standard output. Output ending before that line fails the repair.
		while (true) {
			s = ldapExec.readLine();
			if (s == null) {
				throw new Exception("failed to repair LDAP. exit code: " + exitProcess(ldapExec, "ldap repair process"));
			}
			System.out.println(s);
			if ("Database repaired.".equals(s)) {
				break;
			}
		}
		// Reached only after the completion line; the process gets 3 s to exit before it is
		// destroyed.
		exitProcess(ldapExec, "ldap repair process");
		// delete leftover shutdown files
		File ldapShutdownPortFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/run/.shutdown.port")).getAbsoluteFile();
		File ldapShutdownPwdFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/run/.shutdown.pwd")).getAbsoluteFile();
		File ldapLockFile = new File(OS.toPath(ldapCfg.getDstDir()+"/instances/default/.dirservice.lock")).getAbsoluteFile();
		FileDelete.deleteFile(ldapShutdownPortFile);
		FileDelete.deleteFile(ldapShutdownPwdFile);
		FileDelete.deleteFile(ldapLockFile);
		log("repaired");
	}

	/**
	 * exit(3000) returning Integer.MIN_VALUE is taken to mean the process is still running; it is
	 * then destroyed up to 60 times, one second apart, before a final exit() that has no timeout.
	 * The returned code is the one from that last exit call.
	 */
	private int exitProcess(Exec exec, String name) throws Exception {
		log("waiting for "+name+" to exit...");
		int exitCode = exec.exit(3000);
		// process has not exited in time
		if (exitCode == Integer.MIN_VALUE) {
			// must be alive
			Process process = exec.getProcess();
			for (int i=0; i<60; i++) {
				log("trying to destroy "+name+" "+(i+1)+" / "+60);
				process.destroy();
				Thread.sleep(1000);
				if (!process.isAlive()) {
					break;
				}
			}
			exitCode = exec.exit();
		}
		log(name+" exit code: " + exitCode);
		return exitCode;
	}

	private Exec execStart(File ldapDir) throws Exception {
		return _exec(ldapDir, "start", -1, true);
	}

	private Exec execStop(File ldapDir, int shutdownPort) throws Exception {
		return _exec(ldapDir, "stop", shutdownPort, true);
	}

	private Exec execRepair(File ldapDir) throws Exception {
		return _exec(ldapDir, "repair", -1, false); // DO NOT inherit IO!
	}

	/**
	 * The JVM runs with bin as its working directory, so the "../" paths resolve inside the
	 * install directory. The classpath uses the first lib file whose name starts with
	 * "apacheds-service-", in listFiles order.
	 */
	private Exec _exec(File ldapDir, String cmd, int shutdownPort, boolean inheritIO) throws Exception {
		File ldapBinDir = new File(ldapDir, "bin");
		File ldapLibDir = new File(ldapDir, "lib");
		String ldapJarFn = null;
		{
			File[] files = ldapLibDir.listFiles();
			for (int i=0; i<files.length; i++) {
				if (files[i].getName().startsWith("apacheds-service-")) {
					ldapJarFn = files[i].getName();
					break;
				}
			}
		}
		Exec exec = new Exec(ldapBinDir);
		exec.setInheritIO(inheritIO);
		// The shutdown-port property is given only when shutdownPort is not -1; the controls and
		// extended-operation properties are set to empty strings.
		exec.start(inheritIO,
				"java",
				"-Dapacheds.controls=",
				"-Dapacheds.extendedOperations=",
				"-Dlog4j.configuration=file:../instances/default/conf/log4j.properties",
				"-Dapacheds.log.dir=../instances/default/log",
				shutdownPort == -1 ? null : "-Dapacheds.shutdown.port="+shutdownPort,
				"-cp",
				OS.toPath("../lib/")+ldapJarFn,
				"org.apache.directory.server.UberjarMain",
				"../instances/default",
				cmd);
		return exec;
	}

	/**
	 * Returns true only if a TCP connect to host on the given port succeeds; that socket is closed
	 * at once, and any exception from the connect counts as closed.
	 */
	private boolean isPortOpen(int port) {
		Socket socket = null;
		try {
			socket = new Socket(host, port);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Prints to standard output with the simple class name as prefix, e.g. "Ldap: stopping".
	 */
	private void log(Object o) {
		System.out.println(getClass().getSimpleName()+": "+o);
	}

}
