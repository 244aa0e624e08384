/*
 * Deletes the configured WildFly destination directory tree, with the same path handling as the
 * other clean tasks.
 */
package com.dalvelia.installer.tasks.clean;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.DelTree;
import com.dalvelia.installer.util.OS;

import java.io.File;

public class CleanWildfly extends Task {

	public CleanWildfly() {
		super(CleanWildfly.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		// Unlike the dcm4chee and LDAP cleaners, no configuration flag gates this task.
		return true;
	}

	@Override
	public void run() throws Exception {
		// get config
		Cfg cfg = Cfg.getInstance();

		// get full path of wildfly home directory
		File dir = new File(OS.toPath(cfg.getWildfly().getDstDir())).getAbsoluteFile();

		// delete directory
		DelTree.delete(dir);
	}

}
