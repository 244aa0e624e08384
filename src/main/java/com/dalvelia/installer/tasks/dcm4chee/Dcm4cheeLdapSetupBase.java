/*
 * Common abstract parent of the dcm4chee LDAP setup tasks; it only forwards the name.
 */
package com.dalvelia.installer.tasks.dcm4chee;

import com.dalvelia.installer.task.Task;

public abstract class Dcm4cheeLdapSetupBase extends Task {

	public Dcm4cheeLdapSetupBase(String name) {
		super(name);
	}

}
