/*
 * Keeps the installer's configuration as an XML file per operating system, built from four
 * sections: repository, WildFly, LDAP and the dcm4chee archive. init sets the static OS flags from
 * OS, picks the matching entry in FILES, builds a Cfg whose section constructors read those flags
 * for their defaults, then loads any saved values and writes the file back. createDefaultFiles
 * switches the flags to each OS in turn to write both files from defaults. storeCurrentFiles and
 * restoreCurrentFiles save and bring back the flags and the files (through ".tmp" copies) around
 * such a run. dump prints every section by reflection.
 */
package com.dalvelia.installer.cfg;

import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.FileDelete;
import com.dalvelia.installer.util.OS;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"repo","wildfly","ldap","dcm4chee"})
public class Cfg {

	private static final int OS_UNKNOWN = -1;
	public static final int OS_WINDOWS  = 0;
	public static final int OS_LINUX    = 1;

	// Read by every section constructor to choose its default directories, so they must be set
	// before any section is built; init sets them from OS and createDefaultFiles overwrites them
	// per file.
	protected static boolean IS_WINDOWS;
	protected static boolean IS_LINUX;
	// Copies of the flags taken by storeCurrentFiles, so restoreCurrentFiles can undo what
	// createDefaultFiles changed.
	protected static boolean WAS_WINDOWS;
	protected static boolean WAS_LINUX;

	public static String WINDOWS_DIR_REPO = "C:\\visuapps-installer-repo";
	public static String LINUX_DIR_REPO   = "~/dalvelia-installer-repo";
	
	public static String WINDOWS_DIR_LDAP     = "C:\\visuapps\\ldap";
	public static String WINDOWS_DIR_WILDFLY  = "C:\\visuapps\\wildfly";
	public static String WINDOWS_DIR_ARCHIVE  = "C:\\visuapps\\archive";

	public static String LINUX_DIR_LDAP       = "/opt/ldap";
	public static String LINUX_DIR_WILDFLY    = "/opt/wildfly";
	public static String LINUX_DIR_ARCHIVE    = "/media/archive";

	// One entry per OS id, resolved against the working directory when the class loads.
	private static final OsFile FILES[] = {
		new OsFile(OS_WINDOWS,new File("config_windows.xml").getAbsoluteFile()),
		new OsFile(OS_LINUX  ,new File("config_linux.xml"  ).getAbsoluteFile()),
	};

	// Set only by the static init and assigned before the instance loads or stores. Marshalling
	// Dcm4cheeCfg reaches back through getInstance to read the WildFly directory.
	private static Cfg instance;

	public static final void init(boolean createNewFile) throws Exception {
		int os = OS_UNKNOWN;

		IS_WINDOWS = OS.IS_WINDOWS;
		IS_LINUX   = OS.IS_LINUX;
		if      (OS.IS_WINDOWS) {os = OS_WINDOWS;}
		else if (OS.IS_LINUX  ) {os = OS_LINUX;  }
		// The message always shows -1, since os is still OS_UNKNOWN at this point.
		if (os == OS_UNKNOWN) {throw new Exception("unknown OS " + os);}

		OsFile osFile = null;
		// FILES holds an entry for each known id, so osFile is found once the unknown case has
		// been rejected.
		for (int i=0;i<FILES.length;i++) {
			if (FILES[i].os == os) {
				osFile = FILES[i];
				break;
			}
		}

		instance = new Cfg();
		instance.init(osFile,createNewFile);
	}

	public static final void storeCurrentFiles() throws Exception {
		log("storing current config files and OS");
		WAS_LINUX   = IS_LINUX;
		WAS_WINDOWS = IS_WINDOWS;
		System.out.println();
		for (int i=0;i<FILES.length;i++) {
			File src = FILES[i].file;
			// For example, "config_linux.xml" is copied to "config_linux.xml.tmp" in the same
			// directory.
			File dst = new File(src.getParent(),src.getName()+".tmp");
			FileCopy.copyFile(src,dst);
		}
	}

	public static final void restoreCurrentFiles() throws Exception {
		log("restoring current config files and OS");
		// Resets the flags left pointing at the last FILES entry by createDefaultFiles.
		IS_LINUX   = WAS_LINUX;
		IS_WINDOWS = WAS_WINDOWS;
		System.out.println();
		for (int i=0;i<FILES.length;i++) {
			File dst = FILES[i].file;
			File src = new File(dst.getParent(),dst.getName()+".tmp");
			FileCopy.copyFile(src,dst);
			FileDelete.deleteFile(src);
		}
	}
	
	// For each entry, the flags are set first so the new sections take that OS's directories; init
	// with true then deletes the file and writes defaults only. instance is not changed.
	public static final void createDefaultFiles() throws Exception {
		log("creating default config files");
		System.out.println();
		for (int i=0;i<FILES.length;i++) {
			IS_WINDOWS = FILES[i].isWindows;
			IS_LINUX   = FILES[i].isLinux;
			Cfg cfg = new Cfg();
			cfg.init(FILES[i],true);
		}
	}

	public static final Cfg getInstance() {return instance;}
	
	// Pairs an OS id with its config file; isWindows and isLinux are worked out once from the id.
	private static class OsFile {
		public int     os;
		public boolean isWindows;
		public boolean isLinux;
		public File    file;
		public OsFile(int osId,File file) {
			this.os = osId;
			this.isWindows = os == OS_WINDOWS;
			this.isLinux   = os == OS_LINUX;
			this.file = file;
		}
	}

	// Sections are created by the constructor. Restore copies only non-null values through the
	// annotated setters, so anything missing from the file keeps its default.
	private RepoCfg              repo;
	private WildflyCfg        wildfly;
	private LdapCfg              ldap;
	private Dcm4cheeCfg      dcm4chee;
	private File                  file;

	private Cfg() {
		this.repo     = new RepoCfg();
		this.wildfly  = new WildflyCfg();
		this.ldap     = new LdapCfg();
		this.dcm4chee = new Dcm4cheeCfg();
	}

	// With createNewFile the file is deleted first, so the exists check fails and only defaults
	// are written. Otherwise saved values are laid over the defaults, and store always rewrites
	// the file, adding any elements that were missing.
	private void init(OsFile osFile,boolean createNewFile) throws Exception {
		this.file = osFile.file;
		if (createNewFile) {
			log("CREATING NEW CONFIG FILE FROM DEFAULT SETTINGS");
			file.delete();
			System.out.println();
		}
		log(makePrefix("config","") + this.file);
		System.out.println();
		log(makePrefix("user","") + getUser());
		System.out.println();
		if (this.file.exists()) {
			restore();
		}
		store();
	}

	private void restore() throws Exception {
		Persistence.restore(this,this.file);
	}

	public void store() throws Exception {
		Persistence.store(this,this.file);
	}

	public String getUser() {
		return System.getProperty("user.name");
	}

	public RepoCfg getRepo() {return repo;}
	
	@XmlElement
	public void setRepo(RepoCfg repo) {this.repo = repo;}

	public WildflyCfg getWildfly() {return wildfly;}
	
	@XmlElement
	public void setWildfly(WildflyCfg wildfly) {this.wildfly = wildfly;}

	public LdapCfg getLdap() {return ldap;}
	
	@XmlElement
	public void setLdap(LdapCfg ldap) {this.ldap = ldap;}

	public Dcm4cheeCfg getDcm4chee() {return dcm4chee;}
	
	@XmlElement
	public void setDcm4chee(Dcm4cheeCfg dcm4chee) {this.dcm4chee = dcm4chee;}

	public void dump() {
		dump(this,"");
	}
	
	// Sections with a static isEnabled set to false are skipped; getBoolean(null) reads that
	// static field, and classes without it throw, which leaves the section printed.
	private void dump(Object obj,String prefix) {
		try {
			Class<?> clazz = obj.getClass();
			// sections with a static isEnabled flag set to false are skipped
			try {
				boolean isEnabled = clazz.getDeclaredField("isEnabled").getBoolean(null);
				if (!isEnabled) {
					return;
				}
			} catch (Exception e) {
			}
			// Only fields declared by this class are listed; static ones are skipped both here and
			// when printing, and the padding width is the longest remaining name.
			Field fields[] = clazz.getDeclaredFields();
			int maxFieldLen = 0;
			for (int i=0;i<fields.length;i++) {
				if ((fields[i].getModifiers() & Modifier.STATIC)==0) {
					String fieldName = fields[i].getName();
					if (fieldName.length() > maxFieldLen) maxFieldLen = fieldName.length();
				}
			}
			for (int i=0;i<fields.length;i++) {
				if ((fields[i].getModifiers() & Modifier.STATIC)==0) {
					String fieldName = fields[i].getName();
					String padded = fieldName;
					while (padded.length() < maxFieldLen) {
						padded = padded + " ";
					}
					Method getter = null;
					try {
						// For field "dstDir" it tries "getDstDirResolved" and then "getDstDir";
						// fields without a public getter, such as Cfg.file, are skipped by the
						// continue.
						String getterName = "get" + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
						String getterNameResolved = getterName + "Resolved";
						try {
							getter = clazz.getMethod(getterNameResolved);
						} catch (Exception e) {
						}
						if (getter == null) {
							getter = clazz.getMethod(getterName);
						}
					} catch (Exception e) {
						continue;
					}
					Object val = getter.invoke(obj);
					// A section-typed field recurses with a dotted prefix such as "ldap."; a null
					// section prints as "null".
					if (fields[i].getType().getAnnotation(XmlRootElement.class) != null) {
						if (val != null) {
							dump(val,prefix+fieldName+".");
						} else {
							log(makePrefix(prefix, padded) + val);
						}
					} else if (fields[i].getType().isArray()) {
						if (val != null) {
							int len = Array.getLength(val);
							StringBuilder sb = new StringBuilder();
							for (int j=0;j<len;j++) {
								Object elem = Array.get(val,j);
								sb.append(elem);
								if (j < len-1) sb.append(", ");
							}
							log(makePrefix(prefix, padded) + sb.toString());
						} else {
							log(makePrefix(prefix, padded) + val);
						}
					} else {
						log(makePrefix(prefix, padded) + val);
					}
				}
			}
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Pads to 31 characters and leaves longer strings as they are, since n is then negative. For
	// example, "ldap." plus "port" padded to 11 is 16 characters, so 15 spaces follow.
	private String makePrefix(String prefix,String key) {
		String s = prefix + key;
		int len = 31;
		int n = len - s.length(); 
		for (int i=0;i<n;i++) {
			s += " ";
		}
		return s;
	}
	
	private static final void log(Object o) {
		System.out.println(Cfg.class.getSimpleName()+": "+o);
	}
}
