/*
 * Holds the WildFly settings: install directory, user, password, groups, access-control mode and
 * three bind addresses. Defaults are set in the constructor, and dstDir comes from Cfg's OS flags
 * as they stand at construction. Each property has a getter and an annotated setter, so values
 * found in the saved file replace the defaults and absent ones keep them. dstDir is also read by
 * Dcm4cheeCfg when its database directory is empty. There is no isEnabled field, so Cfg.dump
 * always prints this section.
 */
package com.dalvelia.installer.cfg;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"dstDir","usr","pwd","groups","accessControl","bindAddress","bindAddressUnsecure","bindAddressManagement"})
public class WildflyCfg {

	private String dstDir;
	private String usr;
	private String pwd;
	private String groups;
	private String accessControl;
	private String bindAddress;
	private String bindAddressUnsecure;
	private String bindAddressManagement;

	public WildflyCfg() {
		this.usr = "dalvelia";
		this.pwd = "PASSWORD_PLACEHOLDER";
		this.groups = "SuperUser";
		this.accessControl = "rbac";
		this.bindAddress = "0.0.0.0";
		this.bindAddressUnsecure = "0.0.0.0";
		this.bindAddressManagement = "0.0.0.0";
		// If neither flag is set, dstDir stays null, and Dcm4cheeCfg would then build its default
		// database path from "null".
		if      (Cfg.IS_WINDOWS) {this.dstDir = Cfg.WINDOWS_DIR_WILDFLY;}
		else if (Cfg.IS_LINUX  ) {this.dstDir = Cfg.LINUX_DIR_WILDFLY;  }
	}

	public String getDstDir()                {return dstDir;}
	public String getUsr()                   {return usr;}
	public String getPwd()                   {return pwd;}
	public String getGroups()                {return groups;}
	public String getAccessControl()         {return accessControl;}
	public String getBindAddress()           {return bindAddress;}
	public String getBindAddressUnsecure()   {return bindAddressUnsecure;}
	public String getBindAddressManagement() {return bindAddressManagement;}
	
	@XmlElement
	public void setDstDir(String dstDir)                     {this.dstDir = dstDir;}
	
	@XmlElement
	public void setUsr(String usr)                       {this.usr = usr;}
	
	@XmlElement
	public void setPwd(String pwd)                       {this.pwd = pwd;}
	
	@XmlElement
	public void setGroups(String groups)                 {this.groups = groups;}
	
	@XmlElement
	public void setAccessControl(String accessControl)   {this.accessControl = accessControl;}
	
	@XmlElement
	public void setBindAddress(String bindAddress)       {this.bindAddress = bindAddress;}
	
	@XmlElement
	public void setBindAddressUnsecure(String bindAddressUnsecure) {this.bindAddressUnsecure = bindAddressUnsecure;}

	@XmlElement
	public void setBindAddressManagement(String bindAddressManagement) {this.bindAddressManagement = bindAddressManagement;}
	
}
