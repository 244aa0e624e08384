/*
 * Applies the ApacheDS-specific dcm4chee LDAP setup: a server instance is started, three LDIF
 * files from ldap/apacheds in the unpacked dcm4chee home are imported, the suffix of the example
 * partition is set to dc=dcm4che,dc=org, and the server is stopped. A second, fresh instance then
 * runs repair. The LDIF files come from the tree that Dcm4cheeInstall unzips, so that task has to
 * run first.
 */
package com.dalvelia.installer.tasks.dcm4chee;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.runtimes.Ldap;

import java.io.File;

public class Dcm4cheeLdapSetupPart1_ApacheDS extends Dcm4cheeLdapSetupBase {

	public Dcm4cheeLdapSetupPart1_ApacheDS() {
		super(Dcm4cheeLdapSetupPart1_ApacheDS.class.getSimpleName() + " - " + "ApacheDS Specific");
	}

	@Override
	public boolean isEnabled() {
		return Dcm4cheeCfg.isEnabled;
	}

	@Override
	public void run() throws Exception {
		Ldap ldap = Ldap.createInstance();

		try {
			// start ldap server
			ldap.start();

			// import LDIF files with options 1, 2 & 3
			logDocuUrl("3.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#apache-ds-200");
			ldapImport(ldap);

			// modify default directory DN
			logDocuUrl("4.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#apache-ds-200");
			System.out.println();
			ldapChangeDefaultDirectoryDN(ldap);

		} finally {
			// Stop runs in finally even after a failed import; its exceptions are swallowed so
			// they cannot replace the original one.
			try {
				// stop ldap server
				System.out.println();
				ldap.stop();
			} catch (Exception ex) {
			}
		}

		// repair the ldap server using a fresh instance
		ldap = Ldap.createInstance();
		// Reached only if the try block completed, since an exception propagates after finally;
		// repair uses a new Ldap instance rather than the stopped one.
		ldap.repair();
	}

	private void ldapImport(Ldap ldap) throws Exception {
		// get config
		Dcm4cheeCfg dcm4cheeCfg = Cfg.getInstance().getDcm4chee();

		// get dcm4chee home path
		File dcm4cheeDir = new File(OS.toPath(dcm4cheeCfg.getDstDir())).getAbsoluteFile();

		// import LDIF files with options 1, 2 & 3
		ldap.importLdif(new File(dcm4cheeDir, OS.toPath("ldap/apacheds/dicom.ldif")).getAbsolutePath());
		System.out.println();
		ldap.importLdif(new File(dcm4cheeDir, OS.toPath("ldap/apacheds/dcm4che.ldif")).getAbsolutePath());
		System.out.println();
		ldap.importLdif(new File(dcm4cheeDir, OS.toPath("ldap/apacheds/dcm4chee-archive.ldif")).getAbsolutePath());
		System.out.println();
	}

	private void ldapChangeDefaultDirectoryDN(Ldap ldap) throws Exception {
		// The entry is the configuration of partition example; modify sets its ads-partitionsuffix
		// attribute to val.
		String name = "ads-partitionId=example,ou=partitions,ads-directoryServiceId=default,ou=config";
		String key = "ads-partitionsuffix";
		String val = "dc=dcm4che,dc=org";

		ldap.modify(name, key, val);
	}

}
