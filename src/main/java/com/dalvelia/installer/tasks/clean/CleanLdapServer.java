/*
 * Deletes the configured LDAP server destination directory tree; enabled only while
 * LdapCfg.isEnabled is set.
 */
package com.dalvelia.installer.tasks.clean;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.LdapCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.DelTree;
import com.dalvelia.installer.util.OS;

import java.io.File;

public class CleanLdapServer extends Task {

	public CleanLdapServer() {
		super(CleanLdapServer.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		return LdapCfg.isEnabled;
	}

	/**
	 * The path comes from the ldap section of Cfg and is converted by OS.toPath and resolved
	 * against the working directory before deletion.
	 */
	@Override
	public void run() throws Exception {
		// get config
		Cfg cfg = Cfg.getInstance();

		// get full path of ldap home directory
		File dir = new File(OS.toPath(cfg.getLdap().getDstDir())).getAbsoluteFile();

		// delete directory
		DelTree.delete(dir);
	}

}
