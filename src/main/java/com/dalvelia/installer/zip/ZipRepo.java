/*
 * Packs the repository directory into dalvelia-installer-repo.zip, or
 * dalvelia-installer-repo-noarchive.zip, in the working directory under one top-level folder. The
 * public zip picks the source directory and file name and sets the static include flags. The
 * private zip reads those flags through a name filter while adding the files, with verbose mode
 * forced on and restored afterwards.
 */
package com.dalvelia.installer.zip;

import com.dalvelia.installer.InstallerArgs;
import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.Zip;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

public class ZipRepo {
	/**
	 * Read by the filter in the private zip; only the public zip changes them, setting the Ldap
	 * and Dcm4chee flags to false, and nothing here sets them back to true.
	 */
	private static boolean includeWildfly = true;
	private static boolean includeLdap = true;
	private static boolean includeDcm4chee = true;
	private static boolean includeDalvelia = true;

	// *********************************************************************************************
	// *** ZIP *************************************************************************************
	// *********************************************************************************************
	public static void zip(boolean excludeArchive) throws Exception {
		File srcDir = null;
		// A non-empty zipRepoDir argument wins over the configured repo dir; either one is made
		// canonical.
		if (InstallerArgs.zipRepoDir != null && InstallerArgs.zipRepoDir.length() > 0) {
			srcDir = new File(OS.toPath(InstallerArgs.zipRepoDir)).getCanonicalFile();
		} else {
			srcDir = new File(OS.toPath(Cfg.getInstance().getRepo().getRepoDir())).getCanonicalFile();
		}

		if (!srcDir.exists()) throw new FileNotFoundException("srcDir not exists: " + srcDir);

		File zipFile = null;
		String fn = "dalvelia-installer-repo";
		// With excludeArchive the name becomes dalvelia-installer-repo-noarchive.zip, and Ldap and
		// Dcm4chee entries are left out while Wildfly entries stay in.
		if (excludeArchive){
			fn += "-noarchive";
			includeLdap = false;
			includeDcm4chee = false;
		}
		fn += ".zip";
		zipFile = new File(fn).getAbsoluteFile();

		log("creating installer repo zip...");
		log(checkBox(includeWildfly) + " Wildfly");
		log(checkBox(includeLdap) + " Ldap");
		log(checkBox(includeDcm4chee) + " Dcm4chee");
		log(checkBox(includeDalvelia) + " Dalvelia");
		log("src " + srcDir);
		log("dst " + zipFile);
		System.out.println();
		zip(srcDir, zipFile);
	}

	private static void zip(File srcDir, File zipFile) throws Exception {
		log("creating repo zip from " + srcDir.getAbsolutePath());
		System.out.println();

		boolean oldVerboseMode = InstallerArgs.isVerboseMode;
		InstallerArgs.isVerboseMode = true;

		Zip zip = null;
		try {
			zip = new Zip(zipFile);

			String dstDir = "dalvelia-installer-repo";

			// Rejects by name only: build.xml, any name starting with a dot, and names starting
			// with a listed prefix when that prefix's flag is off. Example: with includeLdap
			// false, apacheds-2.0 is rejected. Every other name is accepted, whether file or
			// directory.
			FileFilter filter = new FileFilter(){
				public boolean accept(File pathname) {
					String fn = pathname.getName();

					if ("build.xml".equals(fn)) return false;

					if (fn.startsWith(".")) return false;

					if (!ZipRepo.includeWildfly && fn.startsWith("wildfly")) return false;

					if (!ZipRepo.includeLdap) {
						if (fn.startsWith("ldap")) return false;
						if (fn.startsWith("apacheds")) return false;
					}

					if (!ZipRepo.includeDcm4chee) {
						if (fn.startsWith("dcm4chee")) return false;
						if (fn.startsWith("h2console")) return false;
					}

					if (pathname.isDirectory()){
						return true;
					} else {
						return true;
					}
				}
			};

			zip.addAllFiles(srcDir, dstDir, filter);
			zip.close();
		} finally {
			InstallerArgs.isVerboseMode = oldVerboseMode;

			try {zip.close();} catch(Exception ex){}
		}

		System.out.println();
	}

	/**
	 * Renders a flag as [X] when true and [ ] when false, for the summary log.
	 */
	private static final String checkBox(boolean b){
		if (!b) return "[ ]";
		return "[X]";
	}

	private static final void log(Object o){
		System.out.println(ZipRepo.class.getSimpleName() + ": " + o);
	}
}
