/*
 * Reports on and changes the state of the dcm4chee archive EAR in the server's deploy folder.
 * Every query finds the EAR again by its name prefix and asks Wildfly for its deploy state, so
 * nothing is cached between calls. getDcm4cheeState builds a status text from the deploy and patch
 * checks. patchDcm4chee patches only an EAR that is deployed and not yet patched: it patches a
 * temp copy, deploys that copy back and appends the fresh status.
 */
package com.dalvelia.web.admin.service.integration;

import com.dalvelia.installer.util.DelTree;
import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.FileDelete;
import com.dalvelia.installer.util.FileRead;
import com.dalvelia.installer.util.FindFile;
import com.dalvelia.installer.util.Unzip;
import com.dalvelia.installer.util.patch.Dcm4cheePatcher;
import com.dalvelia.installer.util.runtimes.Wildfly;
import com.dalvelia.installer.util.runtimes.Wildfly.DeployState;
import com.dalvelia.web.common.JBossUtils;

import java.io.File;

public class Dcm4chee {

	private File getDeployDir() {
		String deployFolder = JBossUtils.getDeployFolder(getClass());
		File deployDir = new File(deployFolder).getAbsoluteFile();
		return deployDir;
	}

	/**
	 * Returns the first file named dcm4chee-arc-ear-*.ear in whatever order listFiles gives. It
	 * returns null when the folder is missing or holds no match.
	 */
	private File getEarFile() {
		File deployDir = getDeployDir();
		if (!deployDir.exists()) {
			return null;
		}

		File[] files = deployDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			String fn = files[i].getName();
			if (fn.startsWith("dcm4chee-arc-ear-")
					&& fn.endsWith(".ear")) {
				return files[i];
			}
		}
		return null;
	}

	private DeployState getEarDeployState() throws Exception {
		File deployDir = getDeployDir();
		File earFile = getEarFile();
		return Wildfly.getDeployState(earFile, deployDir);
	}

	/**
	 * With a state, returns the lines of the file whose path is the EAR path plus the state's
	 * extension. With no state, it reports a missing EAR or else returns an empty string.
	 */
	private String getEarDeployStateText() throws Exception {

		DeployState state = getEarDeployState();
		if (state == null) {
			File earFile = getEarFile();
			if (earFile == null) {
				return "Deployment file not exists.";
			}
			return "";
		}
		
		File file = new File(getEarFile().getAbsolutePath()+state.extension());
		String[] lines = FileRead.readLines(file);
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<lines.length; i++) {
			sb.append(lines[i]);
			sb.append('\n');
		}
		return sb.toString();
	}
	
	private boolean isDcm4cheeDeployed() throws Exception {
		if (getEarDeployState() == DeployState.Deployed ) {
			return true;
		}
		return false;
	}
	
	private boolean isDcm4cheeDeployFailed() throws Exception {
		if (getEarDeployState() == DeployState.Failed) {
			return true;
		}
		return false;
	}
	
	/**
	 * Any exception from the patcher is printed and treated as not patched, so the status text is
	 * still built.
	 */
	private boolean isDcm4cheePatched() {
		File earFile = getEarFile();

		Dcm4cheePatcher patcher = new Dcm4cheePatcher();
		try {
			return patcher.isPatched(earFile);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns text that mixes HTML bold tags with newlines. When the EAR is deployed, it tells
	 * whether the patch is present. Otherwise it gives the deploy state and, for a failed
	 * deployment, the contents of the state file.
	 */
	public String getDcm4cheeState() throws Exception {
		StringBuffer sb = new StringBuffer();

		if (isDcm4cheeDeployed()) {
			sb.append("<b>Dcm4chee is installed.</b> Deployment file: "
					+ getEarFile() + "\n");
			sb.append('\n');
			if (isDcm4cheePatched()) {
				sb.append("<b>Dalvelia is integrated.</b>");
			} else {
				sb.append("<b>Dalvelia is not integrated.</b>");
			}
		} else {
			// not deployed
			DeployState state = getEarDeployState();
			// Concatenation turns a null state into the text "null". That text is replaced only
			// when no EAR file exists.
			String stateStr = state + "";
			if (state == null) {
				File earFile = getEarFile();
				if (earFile == null) {
					stateStr = "Deployment file not exists.";
				}
			}
			sb.append("<b>Dcm4chee is not installed.</b> Deployment state: "
					+ stateStr + "\n");
			sb.append('\n');
			if (isDcm4cheeDeployFailed()) {
				sb.append("Fail Reason:\n");
				sb.append(getEarDeployStateText());
			}
		}

		return sb.toString();
	}

	/**
	 * Patching goes ahead only when the EAR is deployed and not yet patched. In both other cases
	 * the reply gives the reason followed by the current status.
	 */
	public String patchDcm4chee() throws Exception {
		boolean isDcm4cheeDeployed = isDcm4cheeDeployed();
		boolean isDcm4cheePatched = isDcm4cheePatched();
		if ((isDcm4cheeDeployed && isDcm4cheePatched) // already patched
				|| !isDcm4cheeDeployed) { // not deployed
			return "Did not apply the patch because\n\n" + getDcm4cheeState();
		}

		File earFile = getEarFile();
		return patchAndDeploy(earFile);
	}
	
	/**
	 * Works on a copy in the system temp folder, so the deployed EAR changes only at the deploy
	 * step. It accepts either an EAR or a zip whose deploy subfolder holds one. It returns a log
	 * of each step followed by the new status.
	 */
	private String patchAndDeploy(File zipOrEar) throws Exception {

		// copy ear to temp dir, patch it and redeploy it
		StringBuffer sb = new StringBuffer();

		File deployDir = getDeployDir();

		File srcEar = null;
		boolean isZip = zipOrEar.getName().toLowerCase().endsWith(".zip");
		File tmpZipDir = null;
		if (isZip) {
			// The millisecond timestamp gives each unzip its own folder name.
			tmpZipDir = new File(System.getProperty("java.io.tmpdir"), "va_" + System.currentTimeMillis());

			sb.append("Unzipping " + zipOrEar + " to " + tmpZipDir + "\n");
			Unzip.unzip(zipOrEar, tmpZipDir, false);

			File tmpDeployDir = new File(tmpZipDir, "deploy");

			// srcEar lies inside the unzip folder, so it has to be copied out before that folder
			// is deleted below.
			srcEar = FindFile.find(tmpDeployDir, "dcm4chee-arc-ear-", ".ear");
		} else {
			srcEar = zipOrEar;
		}
		// The temp copy keeps the source EAR's file name.
		File tmpEar = new File(System.getProperty("java.io.tmpdir"), srcEar.getName());
		sb.append("Applying patch to " + srcEar.getAbsolutePath() + "\n");
		sb.append("Copying to " + tmpEar.getAbsolutePath() + "\n");
		FileCopy.copyFile(srcEar, tmpEar);

		if (isZip) {
			sb.append("Deleting " + tmpZipDir + "\n");
			DelTree.delete(tmpZipDir);
		}

		sb.append("Patching " + tmpEar.getAbsolutePath() + "\n");
		Dcm4cheePatcher patcher = new Dcm4cheePatcher();
		patcher.patch(tmpEar);

		sb.append("Deploying " + tmpEar.getAbsolutePath() + "\n");
		// Deploys the patched copy into the deploy folder before the temp copy is deleted.
		Wildfly.deploy(tmpEar, deployDir, true);

		sb.append("Deleting " + tmpEar.getAbsolutePath() + "\n");
		FileDelete.deleteFile(tmpEar);

		sb.append('\n');

		// The status is read again after deploying, so it shows the outcome of this patch run.
		sb.append(getDcm4cheeState());

		return sb.toString();
	}
}
