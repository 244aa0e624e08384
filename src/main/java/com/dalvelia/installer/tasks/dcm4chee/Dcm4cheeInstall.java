/*
 * Unpacks the dcm4chee archive zip from the repository's dcm4chee folder into the configured
 * destination directory; enabled only while Dcm4cheeCfg.isEnabled is set.
 */
package com.dalvelia.installer.tasks.dcm4chee;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.FindFile;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.Unzip;

import java.io.File;
import java.io.FileNotFoundException;

public class Dcm4cheeInstall extends Task {

	public Dcm4cheeInstall() {
		super(Dcm4cheeInstall.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		return Dcm4cheeCfg.isEnabled;
	}

	/**
	 * FindFile is called on repoDir/dcm4chee with the prefix dcm4chee-arc- and the suffix .zip;
	 * the repository path goes through OS.toPath before the subfolder is appended.
	 */
	@Override
	public void run() throws Exception {
		// get config
		Dcm4cheeCfg cfg = Cfg.getInstance().getDcm4chee();

		// get full path of repository directory
		File repoDir = new File(OS.toPath(Cfg.getInstance().getRepo().getRepoDir()));

		// dcm4chee repository path
		File dcm4cheeRepoDir = new File(repoDir, "dcm4chee").getAbsoluteFile();

		// dcm4chee zip file
		File srcZip = FindFile.find(dcm4cheeRepoDir, "dcm4chee-arc-", ".zip").getAbsoluteFile();

		// destination directory
		File dstDir = new File(OS.toPath(cfg.getDstDir())).getAbsoluteFile();

		// confirm that zip file exists
		if (!srcZip.exists()) {
			// The check comes before Unzip, so a missing archive stops the task with its absolute
			// path as the message and nothing is extracted.
			throw new FileNotFoundException(srcZip.getAbsolutePath());
		}

		// unzip dcm4chee
		Unzip.unzip(srcZip, dstDir, false);
	}

}
