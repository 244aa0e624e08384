/*
 * Holds the archive settings: the storage directory and the database's directory, name, user and
 * password, with Windows or Linux defaults chosen from Cfg's flags at construction. The five
 * persisted properties are bound through getters and annotated setters in propOrder order.
 * getDatabaseDir returns a resolved path that can depend on the WildFly section of
 * Cfg.getInstance(). The static isEnabled lets Cfg.dump skip the whole section.
 */
package com.dalvelia.installer.cfg;

import com.dalvelia.installer.util.OS;

import java.io.File;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"storageDir","databaseDir","databaseName","databaseUsr","databasePwd"})
public class Dcm4cheeCfg {
	public static boolean isEnabled = true;
	
	// Not in propOrder and has no setter, so it is never written to or read from the XML; it is
	// always rebuilt from the temp directory.
	private String dstDir;

	private String storageDir;
	private String databaseDir;
	private String databaseName;
	private String databaseUsr;
	private String databasePwd;
	
	public Dcm4cheeCfg() {
		// An empty value stands for WildFly's standalone/data directory when resolved; the OS
		// branches below replace it.
		this.databaseDir = "";
		this.databaseName = "pacsdb";
		this.databaseUsr = "dalvelia";
		this.databasePwd = "PASSWORD_PLACEHOLDER";
		
		if (Cfg.IS_WINDOWS) {
			this.dstDir = new File(System.getProperty("java.io.tmpdir"),"dcm4chee-install-tmp").getAbsolutePath();
			this.storageDir = Cfg.WINDOWS_DIR_ARCHIVE+"\\fs1";
			this.databaseDir = Cfg.WINDOWS_DIR_ARCHIVE+"\\db";
		} else if (Cfg.IS_LINUX) {
			this.dstDir = new File(System.getProperty("java.io.tmpdir"),"dcm4chee-install-tmp").getAbsolutePath();
			this.storageDir = Cfg.LINUX_DIR_ARCHIVE+"/fs1";
			this.databaseDir = Cfg.LINUX_DIR_ARCHIVE+"/db";
		}
	}

	public String getDstDir()         {return dstDir;}
	public String getStorageDir()     {return storageDir;}
	// Gives the resolved form, not the raw field, so store and dump see the resolved path.
	public String getDatabaseDir()    {return getDatabaseResolvedDir();}
	public String getDatabaseName()   {return databaseName;}
	public String getDatabaseUsr()    {return databaseUsr;}
	public String getDatabasePwd()    {return databasePwd;}

	@XmlElement
	public void setStorageDir(String storageDir)     {this.storageDir = storageDir;}
	
	@XmlElement
	public void setDatabaseDir(String databaseDir)    {this.databaseDir = databaseDir;}

	@XmlElement
	public void setDatabaseName(String databaseName)    {this.databaseName = databaseName;}
	
	@XmlElement
	public void setDatabaseUsr(String databaseUsr)     {this.databaseUsr = databaseUsr;}
	
	@XmlElement
	public void setDatabasePwd(String databasePwd)     {this.databasePwd = databasePwd;}
	
	// "~" and "${jboss.server.data.dir}" are returned untouched. An empty value becomes the
	// WildFly directory plus "/standalone/data", for example "/opt/wildfly/standalone/data". Any
	// other value goes through OS.toPath and loses one trailing OS.FILE_SEPARATOR_CHAR.
	private String getDatabaseResolvedDir() {
		String databaseDir = this.databaseDir;
		if ("~".equals(databaseDir)) {return databaseDir;}
		if ("${jboss.server.data.dir}".equals(databaseDir)) {return databaseDir;}
		// Read from the Cfg held by getInstance, which need not be the Cfg that owns this section.
		String wildflyDir = Cfg.getInstance().getWildfly().getDstDir();
		if (databaseDir.length() == 0) databaseDir = wildflyDir + "/standalone/data";
		databaseDir = OS.toPath(databaseDir);
		if (databaseDir.charAt(databaseDir.length()-1) == OS.FILE_SEPARATOR_CHAR) {
			databaseDir = databaseDir.substring(0,databaseDir.length()-1);
		}
		return databaseDir;
	}
	
	// For example, "C:\visuapps\archive\db" with name "pacsdb" gives
	// "C:/dalvelia/archive/db/pacsdb".
	public String getDatabaseJdbcUri() {
		String uri = getDatabaseDir() + "/" + getDatabaseName();
		uri = uri.replace('\\', '/');
		return uri;
	}
}
