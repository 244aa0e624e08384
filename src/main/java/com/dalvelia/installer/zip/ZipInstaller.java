/*
 * Packs the installer's jar, config files and scripts from the working directory into one zip. The
 * steps run in a fixed order: Cfg.storeCurrentFiles, then Cfg.createDefaultFiles, then each file
 * is added. Cfg.restoreCurrentFiles runs in finally, so it is reached even when adding a file or
 * closing the zip fails.
 */
package com.dalvelia.installer.zip;

import com.dalvelia.installer.InstallerArgs;
import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.util.FileRead;
import com.dalvelia.installer.util.FileWrite;
import com.dalvelia.installer.util.Zip;

import java.io.File;

/**
 * Builds dalvelia-installer.zip in the working directory from files found there, all placed under
 * one top-level folder.
 */
public class ZipInstaller {

	public static void zip() throws Exception {
		File zipFile = new File("dalvelia-installer.zip").getAbsoluteFile();
		log("creating installer zip from " + new File("").getAbsolutePath());
		System.out.println();

		Cfg.storeCurrentFiles();
		System.out.println();

		Cfg.createDefaultFiles();
		System.out.println();

		// Verbose mode is forced on while zipping, and the previous value is put back in finally.
		boolean oldVerboseMode = InstallerArgs.isVerboseMode;
		InstallerArgs.isVerboseMode = true;

		Zip zip = null;
		try {
			zip = new Zip(zipFile);

			// Every entry goes under this top-level folder inside the zip.
			String dstDir = "dalvelia-installer";

			add(zip, new File("dalvelia-installer.jar"), dstDir);

			add(zip, new File("config_linux.xml"), dstDir);
			add(zip, new File("config_windows.xml"), dstDir);

			add(zip, new File("create_default_config.bat"), dstDir);
			add(zip, new File("create_default_config.sh"), dstDir);
			add(zip, new File("create_default_config_linux.bat"), dstDir);
			add(zip, new File("create_default_config_linux.sh"), dstDir);
			add(zip, new File("create_default_config_windows.bat"), dstDir);
			add(zip, new File("create_default_config_windows.sh"), dstDir);

			add(zip, new File("install.bat"), dstDir);
			add(zip, new File("install.sh"), dstDir);
			add(zip, new File("patch_dcm4chee.bat"), dstDir);
			add(zip, new File("patch_dcm4chee.sh"), dstDir);
			add(zip, new File("zip_installer.bat"), dstDir);
			add(zip, new File("zip_installer.sh"), dstDir);
			add(zip, new File("zip_repo.bat"), dstDir);
			add(zip, new File("zip_repo.sh"), dstDir);
			add(zip, new File("zip_repo_no_archive.bat"), dstDir);
			add(zip, new File("zip_repo_no_archive.sh"), dstDir);
			// A failing close here propagates; the repeated close in finally swallows its own
			// errors.
			zip.close();
		} finally {
			InstallerArgs.isVerboseMode = oldVerboseMode;
			try {zip.close();} catch(Exception ex){}

			System.out.println();
			Cfg.restoreCurrentFiles();
			System.out.println();
		}
	}

	/**
	 * Files ending in .sh are rewritten in place in the working directory with "\n" line ends
	 * before being added, so the file on disk changes too; every other file is added unchanged.
	 */
	private static void add(Zip zip, File file, String dstDir) throws Exception {
		if (file.getName().endsWith(".sh")){
			log("rewriting with UNIX EOL: " + file);
			String[] lines = FileRead.readLines(file);
			FileWrite.writeLines(file, lines, "\n"); // always UNIX EOL for files ending with .sh
		}

		zip.addFile(file, dstDir);
	}

	private static final void log(Object o){
		System.out.println(ZipInstaller.class.getSimpleName() + ": " + o);
	}
}
