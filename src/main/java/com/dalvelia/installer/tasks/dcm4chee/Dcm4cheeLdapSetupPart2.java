/*
 * Loads the default dcm4chee configuration into the LDAP server within one start and stop: four
 * LDIF files from the unpacked dcm4chee home are imported in order, the last after its zip
 * reference is rewritten to an absolute path. A generated LDIF then sets the dcmURI of storage fs1
 * to the configured storage directory. logDocuUrl prints the documented step before each stage.
 */
package com.dalvelia.installer.tasks.dcm4chee;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.util.FileDelete;
import com.dalvelia.installer.util.FileRead;
import com.dalvelia.installer.util.FileWrite;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.runtimes.Ldap;

import java.io.File;
import java.util.ArrayList;

public class Dcm4cheeLdapSetupPart2 extends Dcm4cheeLdapSetupBase {

	public Dcm4cheeLdapSetupPart2() {
		super(Dcm4cheeLdapSetupPart2.class.getSimpleName() + " - " + "LDAP Default Config");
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

			// import LDIF files with options 3, 4, 5 & 6
			logDocuUrl("3. - 6.",
					"https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#import-default-configuration-into-ldap-server");
			ldapImport(ldap);

			// modify default archive AE Title
			logDocuUrl("7.",
					"https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#import-default-configuration-into-ldap-server");
			ldapChangeArchiveAETs(ldap);

			// modify default archive storage location directory
			logDocuUrl("8.",
					"https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#import-default-configuration-into-ldap-server");
			ldapChangeArchiveStorageDirectory(ldap);

			// add external application entities
			logDocuUrl("9.",
					"https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#import-default-configuration-into-ldap-server");
			ldapChangeExternalAETs(ldap);

		} finally {
			// Stop runs in finally even when an import throws; the empty catch keeps a stop
			// failure from replacing that exception.
			try {
				// stop ldap server
				System.out.println();
				ldap.stop();
			} catch (Exception ex) {
			}
		}
	}

	private void ldapImport(Ldap ldap) throws Exception {
		// get config
		Dcm4cheeCfg dcm4cheeCfg = Cfg.getInstance().getDcm4chee();

		// get dcm4chee home path
		File dcm4cheeDir = new File(OS.toPath(dcm4cheeCfg.getDstDir())).getAbsoluteFile();

		//////////////////////////////////////////////////////
		// import LDIF files with options 3, 4, 5 & 6
		//////////////////////////////////////////////////////

		// ldap option 3
		ldap.importLdif(new File(dcm4cheeDir, OS.toPath("ldap/init-baseDN.ldif")).getAbsolutePath());
		System.out.println();

		// ldap option 4
		ldap.importLdif(new File(dcm4cheeDir, OS.toPath("ldap/init-config.ldif")).getAbsolutePath());
		System.out.println();

		// ldap option 5
		ldap.importLdif(new File(dcm4cheeDir, OS.toPath("ldap/sample-config.ldif")).getAbsolutePath());
		System.out.println();

		// ldap option 6
		File addVendorDataLdifFile = new File(dcm4cheeDir, OS.toPath("ldap/add-vendor-data.ldif"));
		// add-vendor-data.ldif is read, patched and written back over itself, so the copy in the
		// dcm4chee home is changed before it is imported.
		String[] lines = FileRead.readLines(addVendorDataLdifFile);
		{
			int i, ind1, ind2;

			String zipFileName = null;
			for (i = 0; i < lines.length; i++) {
				ind1 = lines[i].indexOf("file:");
				ind2 = lines[i].lastIndexOf(".zip");
				if (ind1 == -1 || ind2 == -1) {
					continue;
				}

				// Only the first line holding both file: and .zip is patched. ind1 moves past the
				// five characters of file: and ind2 past the four of .zip, so for a line ending in
				// file:../data.zip the name is ../data.zip.
				ind1 += 5;
				ind2 += 4;

				zipFileName = lines[i].substring(ind1, ind2);
				// The name is resolved against the ldap folder holding the LDIF and made
				// canonical, so ../data.zip under home/ldap becomes the absolute home/data.zip.
				File srcFile = new File(addVendorDataLdifFile.getParentFile(), zipFileName).getCanonicalFile();

				lines[i] = lines[i].substring(0, ind1) + srcFile.getAbsolutePath() + lines[i].substring(ind2);
				break;
			}

			// zipFileName stays null only when no line matched; then nothing is written or
			// imported.
			if (zipFileName == null) {
				throw new Exception(
						"failed to parse the dcm4chee-arc-conf-data.zip file name from " + addVendorDataLdifFile);
			}
		}
		{
			ArrayList<String> newLines = new ArrayList<String>();

			for (int i = 0; i < lines.length; i++) {
				newLines.add(lines[i]);
			}

			// add finalize line for writing changes
			if (!lines[lines.length - 1].equals("-")) {
				newLines.add("-");
			}

			FileWrite.writeLines(addVendorDataLdifFile, newLines);
		}
		ldap.importLdif(addVendorDataLdifFile.getAbsolutePath());
		System.out.println();
	}

	private void ldapChangeArchiveAETs(Ldap ldap) throws Exception {
	}

	private void ldapChangeArchiveStorageDirectory(Ldap ldap) throws Exception {
		// get config
		Dcm4cheeCfg dcm4cheeCfg = Cfg.getInstance().getDcm4chee();

		// get dcm4chee storage directory path
		File dcm4cheeStorageDir = new File(OS.toPath(dcm4cheeCfg.getStorageDir())).getAbsoluteFile();

		// create modification LDIF file
		String dcmURI = dcm4cheeStorageDir.getAbsoluteFile().toURI().toString();
		// dcmURI comes from File.toURI, which gives URIs such as file:/srv/storage/, with a
		// trailing slash when the directory exists and without one otherwise.
		String[] lines = { "version: 1",
				"dn: dcmStorageID=fs1,dicomDeviceName=dcm4chee-arc,cn=Devices,cn=DICOM Configuration,dc=dcm4che,dc=org",
				"changetype: modify", "replace: dcmURI", "dcmURI: " + dcmURI, "-" };
		// The temporary LDIF sits in the dcm4chee home; it is deleted only after importLdif
		// returns, so a failing import leaves it behind.
		File ldifFile = new File(OS.toPath(dcm4cheeCfg.getDstDir()), "change_storage_location_tmp.ldif");
		FileWrite.writeLines(ldifFile, lines);

		// perform modification
		ldap.importLdif(ldifFile.getAbsolutePath());

		// delete ldif file
		FileDelete.deleteFile(ldifFile);
	}

	private void ldapChangeExternalAETs(Ldap ldap) throws Exception {
		log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		log("!!! TODO ldapChangeExternalAETs() !!!");
		log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

}
