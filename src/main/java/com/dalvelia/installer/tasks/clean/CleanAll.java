/*
 * Runs five clean tasks in sequence; their isEnabled is not consulted, and an exception from one
 * skips all later ones.
 */
package com.dalvelia.installer.tasks.clean;

import com.dalvelia.installer.task.Task;

public class CleanAll extends Task {

	public CleanAll() {
		super(CleanAll.class.getSimpleName());
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void run() throws Exception {
		// WildFly is cleaned first and the LDAP server last.
		new CleanWildfly().run();
		new CleanDcm4chee().run();
		new CleanDcm4cheeDatabase().run();
		new CleanDcm4cheeStorage().run();
		new CleanLdapServer().run();
	}

}
