/*
 * Holds the repository directory, defaulting from Cfg's OS flags to WINDOWS_DIR_REPO or
 * LINUX_DIR_REPO. There is no isEnabled field, so Cfg.dump always prints it.
 */
package com.dalvelia.installer.cfg;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"repoDir"})
public class RepoCfg {
	private String repoDir;
	public RepoCfg() {
		if      (Cfg.IS_WINDOWS) {this.repoDir = Cfg.WINDOWS_DIR_REPO;}
		else if (Cfg.IS_LINUX  ) {this.repoDir = Cfg.LINUX_DIR_REPO;  }
	}
	public String getRepoDir() {return repoDir;}
	@XmlElement
	public void setRepoDir(String dir) {this.repoDir = dir;}
}
