/*
 * Holds the LDAP settings: install directory, port and the old and new admin passwords. The
 * constructor sets fixed defaults and picks dstDir from Cfg's OS flags, so those flags must be set
 * first. Each property has a getter and an annotated setter, so saved values replace defaults. The
 * static isEnabled lets Cfg.dump skip the section.
 */
package com.dalvelia.installer.cfg;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"dstDir","port","adminPwdOld","adminPwdNew"})
public class LdapCfg {
	public static boolean isEnabled = true;

	private String dstDir;
	private int    port;
	private String adminPwdOld;
	private String adminPwdNew;

	public LdapCfg() {
		this.port         = 10389;
		this.adminPwdOld  = "secret";
		this.adminPwdNew  = "PASSWORD_PLACEHOLDER";
		// If neither flag is set, dstDir stays null and no dstDir element is written.
		if      (Cfg.IS_WINDOWS) {this.dstDir = Cfg.WINDOWS_DIR_LDAP;}
		else if (Cfg.IS_LINUX  ) {this.dstDir = Cfg.LINUX_DIR_LDAP;  }
	}

	public String getDstDir()        {return dstDir;}
	public int    getPort()          {return port;}
	public String getAdminPwdOld()   {return adminPwdOld;}
	public String getAdminPwdNew()   {return adminPwdNew;}
	
	@XmlElement
	public void setDstDir(String dstDir)     {this.dstDir = dstDir;}
	
	@XmlElement
	public void setPort(int port)        {this.port = port;}

	@XmlElement
	public void setAdminPwdOld(String adminPwdOld)     {this.adminPwdOld = adminPwdOld;}
	
	@XmlElement
	public void setAdminPwdNew(String adminPwdNew)     {this.adminPwdNew = adminPwdNew;}
	
}
