/*
 * Deletes the dcm4chee destination directory, the same path that Dcm4cheeInstall unzips into and
 * that the LDAP setup tasks read LDIF files from, so it belongs after those steps.
 */
package com.dalvelia.installer.tasks.dcm4chee;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.DelTree;
import com.dalvelia.installer.util.OS;

import java.io.File;

public class Dcm4cheeInstallDone extends Task {

	public Dcm4cheeInstallDone() {
		super(Dcm4cheeInstallDone.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		return Dcm4cheeCfg.isEnabled;
	}

	/**
	 * The path is resolved exactly as in Dcm4cheeInstall: OS.toPath, then getAbsoluteFile.
	 */
	@Override
	public void run() throws Exception {
		// get config
		Dcm4cheeCfg cfg = Cfg.getInstance().getDcm4chee();

		// get full path of destination directory
		File dstDir = new File(OS.toPath(cfg.getDstDir())).getAbsoluteFile();

		// delete dcm4chee home directory
		DelTree.delete(dstDir);
	}

}
