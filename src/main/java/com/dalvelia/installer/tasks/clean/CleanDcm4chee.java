/*
 * Deletes the whole dcm4chee destination tree named in the shared Cfg singleton; it counts as
 * enabled only while Dcm4cheeCfg.isEnabled is set.
 */
package com.dalvelia.installer.tasks.clean;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.DelTree;
import com.dalvelia.installer.util.OS;

import java.io.File;

public class CleanDcm4chee extends Task {

	public CleanDcm4chee() {
		super(CleanDcm4chee.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		return Dcm4cheeCfg.isEnabled;
	}

	/**
	 * The configured path is converted with OS.toPath and resolved against the working directory
	 * before DelTree removes it.
	 */
	@Override
	public void run() throws Exception {
		// get config
		Cfg cfg = Cfg.getInstance();

		// get full path of dcm4chee home directory
		File dir = new File(OS.toPath(cfg.getDcm4chee().getDstDir())).getAbsoluteFile();

		// delete directory
		DelTree.delete(dir);
	}

}
