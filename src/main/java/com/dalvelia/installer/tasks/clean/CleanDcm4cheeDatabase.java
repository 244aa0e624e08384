/*
 * Removes the files of the configured dcm4chee database from its database directory and leaves
 * other files there in place.
 */
package com.dalvelia.installer.tasks.clean;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.FileDelete;
import com.dalvelia.installer.util.OS;

import java.io.File;

public class CleanDcm4cheeDatabase extends Task {

	public CleanDcm4cheeDatabase() {
		super(CleanDcm4cheeDatabase.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		return Dcm4cheeCfg.isEnabled;
	}

	@Override
	public void run() throws Exception {
		// get config
		Cfg cfg = Cfg.getInstance();

		// get full path of database directory
		File dbDir = new File(OS.toPath(cfg.getDcm4chee().getDatabaseDir())).getAbsoluteFile();

		// get database name
		String dbName = cfg.getDcm4chee().getDatabaseName();

		// listFiles returns null when the directory is missing or is not a directory, so there is
		// nothing to clean.
		File[] files = dbDir.listFiles();
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			// The match is the name plus a dot: for database archive, archive.mv.db is deleted but
			// archive2.db is not.
			if (files[i].getName().startsWith(dbName + ".")) {
				FileDelete.deleteFile(files[i]);
			}
		}
	}

}
