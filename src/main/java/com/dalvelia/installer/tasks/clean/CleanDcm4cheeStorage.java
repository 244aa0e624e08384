/*
 * Deletes the configured dcm4chee storage directory tree; enabled only while Dcm4cheeCfg.isEnabled
 * is set.
 */
package com.dalvelia.installer.tasks.clean;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.DelTree;
import com.dalvelia.installer.util.OS;

import java.io.File;

public class CleanDcm4cheeStorage extends Task {

	public CleanDcm4cheeStorage() {
		super(CleanDcm4cheeStorage.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		return Dcm4cheeCfg.isEnabled;
	}

	/**
	 * The path comes from its own setting, getStorageDir, separate from the getDstDir used by
	 * CleanDcm4chee; it is converted by OS.toPath and made absolute first.
	 */
	@Override
	public void run() throws Exception {
		// get config
		Cfg cfg = Cfg.getInstance();

		// get full path of storage directory
		File fsDir = new File(OS.toPath(cfg.getDcm4chee().getStorageDir())).getAbsoluteFile();

		// delete storage directory
		DelTree.delete(fsDir);
	}

}
