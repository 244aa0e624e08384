/*
 * Drives a local WildFly server for the installer. It starts the standalone script and waits for
 * its ports, stops the server through the jboss-cli script, runs CLI commands, and deploys or
 * undeploys archives by copying files into a deployments directory. Instance methods share the
 * server's directory paths and the Exec of the running server, so stop only acts after start on
 * the same object. The static deploy and undeploy methods work only through marker files named
 * after the archive plus a DeployState extension, and they poll those markers to learn the
 * outcome.
 */
package com.dalvelia.installer.util.runtimes;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.util.Exec;
import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.FileDelete;
import com.dalvelia.installer.util.OS;

import java.io.File;
import java.net.Socket;

public class Wildfly {
	private File wildFlyDir;
	private File wildflyBinDir;
	private File wildflyExe;
	private File wildflyCli;
	/**
	 * Handle of the server process launched by start; null before start and after stop, which is
	 * how stop knows whether there is anything to shut down.
	 */
	private Exec exec;

	/**
	 * Marker-file suffixes in the deployments directory, each marker named as the archive name
	 * plus the extension, e.g. app.war.deployed. Declaration order matters because getDeployState
	 * returns the first marker found in this order.
	 */
	public enum DeployState {
		DoDeploy(".dodeploy"),
		SkipDeploy(".skipdeploy"),
		IsDeploying(".isdeploying"),
		Deployed(".deployed"),
		Failed(".failed"),
		IsUndeploying(".isundeploying"),
		Undeployed(".undeployed"),
		Pending(".pending");

		private final String extension;

		DeployState(String extension){
			this.extension = extension;
		}

		public String extension(){
			return extension;
		}
	}

	/**
	 * Passed to Exec.setInheritIO on every later execCLI call; defaults to true.
	 */
	private boolean isCLIInheritIO = true;
	/**
	 * Messages of the most recent execCLI run, replaced on each call and null until the first one.
	 */
	private String[] cliMessages;

	// *********************************************************************************************
	// *** CTOR ************************************************************************************
	// *********************************************************************************************

	public Wildfly(){
		// Resolves the configured WildFly destination directory through OS.toPath and makes it
		// absolute, so the derived script paths do not depend on the working directory later.
		this(new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir())).getAbsoluteFile());
	}

	public Wildfly(File wildFlyDir){
		this.wildFlyDir = wildFlyDir;
		// The bin directory is both the working directory for launched scripts and where the
		// standalone and jboss-cli scripts are looked up, with the platform's script extension
		// appended.
		wildflyBinDir = new File(this.wildFlyDir, "bin");
		wildflyExe = new File(wildflyBinDir, "standalone" + OS.SCRIPT_FILE_EXTENSION);
		wildflyCli = new File(wildflyBinDir, "jboss-cli" + OS.SCRIPT_FILE_EXTENSION);
	}

	// *********************************************************************************************
	// *** START/STOP ******************************************************************************
	// *********************************************************************************************

	public void start() throws Exception {
		log("starting");

		// Kept in the field so stop can later terminate this process.
		exec = new Exec(wildflyBinDir);
		exec.putEnvironment("NOPAUSE", "true");
		exec.start(true, new String[]{wildflyExe.getAbsolutePath()});

		// Waits up to 60 seconds for port 9990 and then up to another 60 for 8080, so the worst
		// case is about two minutes before the exception; both ports must accept a connection.
		if (!connect(9990)) throw new Exception("failed to start Wildfly.");
		if (!connect(8080)) throw new Exception("failed to start Wildfly.");

		// The call returns only after this further fixed 5-second pause, even when both ports
		// answered at once.
		try {Thread.sleep(5000);} catch (Exception ex) {}
	}

	/**
	 * Returns true once a TCP connection to localhost on the port succeeds within 60 seconds,
	 * retrying every 100 ms. The socket is closed in finally even on success, so the result only
	 * proves the port accepted a connection; socket stays null unless some attempt succeeded,
	 * which the final check relies on.
	 */
	private boolean connect(int port){
		log("waiting for wildfly (max 60 seconds) on port " + port + " ...");
		long t0 = System.currentTimeMillis();
		Socket socket = null;
		while(System.currentTimeMillis() - t0 < 60000){
			try {
				socket = new Socket("localhost", port);
				break;
			} catch (Exception ex){
				try {socket.close();} catch (Exception ex2) {}
				try {Thread.sleep(100);} catch (Exception ex2) {}
			} finally {
				try {socket.close();} catch (Exception ex) {}
			}
		}

		if (socket != null) return true;
		return false;
	}

	public void stop() throws Exception {
		log("stopping");

		// Nothing to do when this instance never started the server or was already stopped.
		if (exec == null) return;

		// -------------------------------------------------------------------
		// stop wildfly
		// -------------------------------------------------------------------

		execCLI("--commands=connect,shutdown,quit");

		// Gives the server 5 seconds to act on the shutdown before the launched process is
		// terminated; if the CLI call threw, these steps are skipped and exec stays set.
		Thread.sleep(5000);

		exec.terminate();
		exec = null;
	}

	// *********************************************************************************************
	// *** CLI *************************************************************************************
	// *********************************************************************************************

	public void setCLIInheritIO(boolean isCLIInheritIO){
		this.isCLIInheritIO = isCLIInheritIO;
	}

	/**
	 * Runs the jboss-cli script with the given arguments and waits for its exit code, e.g.
	 * execCLI("--commands=connect,shutdown,quit") as in stop. It uses its own local Exec, so the
	 * server process held in the field is untouched.
	 */
	public void execCLI(String... cmds) throws Exception {
		//-------------------------------------------------------------------
		// execute cmds
		//-------------------------------------------------------------------

		Exec exec = new Exec(wildflyBinDir);
		exec.putEnvironment("NOPAUSE", "true");
		exec.setInheritIO(isCLIInheritIO);

		// Script path first, then the caller's arguments unchanged, one array slot each.
		String[] tmpCmds = new String[1 + cmds.length];
		tmpCmds[0] = wildflyCli.getAbsolutePath();
		System.arraycopy(cmds, 0, tmpCmds, 1, cmds.length);
		int exitCode = exec.run(tmpCmds);

		// Stored before the exit-code check so getCLIMessages still returns the output of a
		// failing run.
		cliMessages = exec.getMessages();

		if (exitCode != 0) throw new Exception("exec returned exit code: " + exitCode);
	}

	public void execCLIFile(File cliFile) throws Exception {
		// -c makes the CLI connect before running the script file given by absolute path.
		execCLI("-c", "--file=" + cliFile.getAbsolutePath());
	}

	/**
	 * Joins the commands with commas into one --commands= argument, e.g. ("connect", "shutdown")
	 * becomes --commands=connect,shutdown; with no commands the argument is just --commands=.
	 */
	public void execCLICommands(String... cmds) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("--commands=");
		for (int i=0; i<cmds.length; i++){
			sb.append(cmds[i]);
			if (i<cmds.length-1) sb.append(',');
		}

		execCLI(sb.toString());
	}

	public String[] getCLIMessages() {
		return cliMessages;
	}

	// *********************************************************************************************
	// *** UNDEPLOY ********************************************************************************
	// *********************************************************************************************

	public static void undeploy(File file, boolean wait) throws Exception {
		// Uses the configured WildFly directory plus /standalone/deployments as the target
		// directory.
		File dstDir = new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir() + "/standalone/deployments")).getAbsoluteFile();
		undeploy(file, dstDir, wait);
	}

	/**
	 * Removes the copy of file in dstDir, matched by file name only; the source file is not
	 * touched. When nothing of that name is deployed it only logs and returns, even with wait on.
	 * Otherwise every marker is deleted, then the archive, and with wait it polls every 100 ms for
	 * up to 300 seconds for an .undeployed marker, throwing if none appears.
	 */
	public static void undeploy(File file, File dstDir, boolean wait) throws Exception {
		System.out.println();
		if (wait) log("undeploying (wait enabled) " + file);
		else log("undeploying (wait disabled) " + file);
		System.out.println();

		File dstFile = new File(dstDir, file.getName());
		if (!dstFile.exists()){
			log("file is not deployed: " + dstFile);
			return;
		}

		// Clearing old markers first keeps a stale .undeployed from ending the wait below at once.
		deleteAllDeployStateFiles(dstFile, dstDir);

		FileDelete.deleteFile(dstFile);

		if (!wait) return;

		long t0 = System.currentTimeMillis();
		long maxTime = 300000;
		log("waiting for undeploy to finish (max " + (maxTime / 1000) + " seconds) " + file);
		boolean success = false;
		while(System.currentTimeMillis() - t0 < maxTime){
			DeployState state = getDeployState(dstFile, dstDir);
			if (state == DeployState.Undeployed){
				success = true;
				break;
			} else {
				try {Thread.sleep(100);} catch (Exception ex) {}
			}
		}

		if (!success) throw new Exception("undeploy failed: " + file);

		log("undeploy finished (took " + ((System.currentTimeMillis()-t0) / 1000) + " seconds) " + file);
	}

	// *********************************************************************************************
	// *** DEPLOY **********************************************************************************
	// *********************************************************************************************

	public static void deploy(File file, boolean wait) throws Exception {
		// Same target directory as the two-argument undeploy.
		File dstDir = new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir() + "/standalone/deployments")).getAbsoluteFile();
		deploy(file, dstDir, wait);
	}

	/**
	 * Copies file into dstDir under the same name, then with wait polls every 100 ms for up to 300
	 * seconds; a Deployed marker ends with success, while a Failed marker or the timeout both
	 * throw the same exception.
	 */
	public static void deploy(File file, File dstDir, boolean wait) throws Exception {
		System.out.println();
		if (wait) log("deploying (wait enabled) " + file);
		else log("deploying (wait disabled) " + file);
		System.out.println();

		File dstFile = new File(dstDir, file.getName());

		// Markers from an earlier deployment are removed so a stale .deployed or .failed cannot
		// decide the wait below.
		deleteAllDeployStateFiles(dstFile, dstDir);

		// create skip deploy file while the file is copied
		createDeployStateFile(dstFile, dstDir, DeployState.SkipDeploy);

		// While the .skipdeploy marker exists, the WildFly deployment scanner leaves the partly
		// copied archive alone.
		FileCopy.copyFile(file, dstFile);

		// delete skip deploy file
		deleteAllDeployStateFiles(dstFile, dstDir);

		// Without wait it returns as soon as the markers are cleared; the server's outcome is not
		// checked.
		if (!wait) return;

		long t0 = System.currentTimeMillis();
		long maxTime = 300000;
		log("waiting for deploy to finish (max " + (maxTime / 1000) + " seconds) " + file);
		boolean success = false;
		while(System.currentTimeMillis() - t0 < maxTime){
			DeployState state = getDeployState(dstFile, dstDir);
			if (state == DeployState.Deployed){
				success = true;
				break;
			} else if (state == DeployState.Failed){
				success = false;
				break;
			} else {
				try {Thread.sleep(100);} catch (Exception ex) {}
			}
		}

		if (!success) throw new Exception("deploy failed: " + file);

		log("deploy finished (took " + ((System.currentTimeMillis()-t0) / 1000) + " seconds) " + file);
	}

	/**
	 * Returns the first DeployState, in declaration order, whose marker file exists, or null when
	 * none exists or either argument is null. Example: if both app.war.isdeploying and
	 * app.war.deployed exist, the result is IsDeploying.
	 */
	public static DeployState getDeployState(File deploymentFile, File deploymentDir) throws Exception {
		if (deploymentFile == null || deploymentDir == null) return null;

		File f = new File(deploymentDir, deploymentFile.getName()).getAbsoluteFile();
		String fn = f.getAbsolutePath();

		DeployState[] states = DeployState.values();
		for (int i=0; i<states.length; i++){
			File stateFile = new File(fn + states[i].extension());
			if (stateFile.exists()) return states[i];
		}

		return null;
	}

	/**
	 * Deletes the marker for each of the eight DeployState extensions for the deployment's name in
	 * deploymentDir.
	 */
	private static void deleteAllDeployStateFiles(File deploymentFile, File deploymentDir) throws Exception {
		File f = new File(deploymentDir, deploymentFile.getName()).getAbsoluteFile();
		String fn = f.getAbsolutePath();

		DeployState[] states = DeployState.values();
		for (int i=0; i<states.length; i++){
			File stateFile = new File(fn + states[i].extension());
			FileDelete.deleteFile(stateFile);
		}
	}

	/**
	 * An existing marker is only logged, not an error; otherwise a false result from createNewFile
	 * throws.
	 */
	private static void createDeployStateFile(File deploymentFile, File deploymentDir, DeployState state) throws Exception {
		File f = new File(deploymentDir, deploymentFile.getName() + state.extension).getAbsoluteFile();
		if (f.exists()){
			log("deploy state file already exists: " + f);
			return;
		}

		if (!f.createNewFile()) throw new Exception("failed to create deploy state file: " + f);
	}

	// *********************************************************************************************
	// *** LOG *************************************************************************************
	// *********************************************************************************************

	private static void log(Object o){
		System.out.println(Wildfly.class.getSimpleName() + ": " + o);
	}

}
