/*
 * Installs WildFly from the repository: run locates the zip with the wildfly- prefix and .zip
 * suffix in the repository's wildfly folder, unpacks it into the configured destination, makes the
 * full profile the default standalone configuration and deploys the JMX console war kept next to
 * the zip.
 */
package com.dalvelia.installer.tasks.wildfly;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.WildflyCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.FileRename;
import com.dalvelia.installer.util.FindFile;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.Unzip;
import com.dalvelia.installer.util.runtimes.Wildfly;

import java.io.File;
import java.io.FileNotFoundException;

public class WildflyInstall extends Task {

  public WildflyInstall() {
    super(WildflyInstall.class.getSimpleName());
  }

  @Override
  public boolean isEnabled() {
    return (true);
  }

  @Override
  public void run() throws Exception {
    WildflyCfg cfg = Cfg.getInstance().getWildfly();
    File repoDir = new File(OS.toPath(Cfg.getInstance().getRepo().getRepoDir())).getAbsoluteFile();
    File wildflyRepoDir = new File(repoDir, "wildfly").getAbsoluteFile();
    File srcZip = FindFile.find(wildflyRepoDir, "wildfly-", ".zip").getAbsoluteFile();
    File dstDir = new File(OS.toPath(cfg.getDstDir())).getAbsoluteFile();
    if (!srcZip.exists()) {
      throw new FileNotFoundException(srcZip.getAbsolutePath());
    }
    Unzip.unzip(srcZip, dstDir, false);
    System.out.println();

    File wildflyCfgDir = new File(OS.toPath(cfg.getDstDir()), OS.toPath("standalone/configuration")).getAbsoluteFile();
    File wildflyCfgXmlStandalone = new File(wildflyCfgDir, "standalone.xml");
    File wildflyCfgXmlStandaloneBak = new File(wildflyCfgDir, "standalone.xml.bak");
    File wildflyCfgXmlStandaloneFull = new File(wildflyCfgDir, "standalone-full.xml");

    // The backup is made only once, so on a rerun the .bak keeps the configuration first shipped
    // with the zip rather than a copy of the full profile.
    if (!wildflyCfgXmlStandaloneBak.exists()) {
      FileRename.rename(wildflyCfgXmlStandalone, wildflyCfgXmlStandaloneBak);
    }
    // standalone-full.xml overwrites standalone.xml, so a server started with the default
    // configuration runs the full profile, and later edits to standalone.xml start from it.
    FileCopy.copyFile(wildflyCfgXmlStandaloneFull, wildflyCfgXmlStandalone);

    Wildfly.deploy(new File(wildflyRepoDir, "wildfly-jmx-console.war"), false);
  }

}
