/*
 * Deploys archives from the repository's dalvelia folder into WildFly: run builds the folder path
 * from the configured repository directory and hands it to deploy, which filters the folder's
 * entries by file suffix and passes each match to Wildfly.deploy.
 */
package com.dalvelia.installer.tasks.dalvelia;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.runtimes.Wildfly;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Deploys every .war and .ear found directly in the "dalvelia" folder of the repository directory.
 */
public class DalveliaWildflySetup extends Task {

  public DalveliaWildflySetup() {
    super(DalveliaWildflySetup.class.getSimpleName());
  }

  @Override
  public boolean isEnabled() {
    return (true);
  }

  @Override
  public void run() throws Exception {
    File repoDir = new File(OS.toPath(Cfg.getInstance().getRepo().getRepoDir()));
    File dalveliaRepoDir = new File(repoDir, "dalvelia");
    deploy(dalveliaRepoDir.getAbsoluteFile(), ".war", ".ear");
  }

  private void deploy(File srcDir, String... exts) throws Exception {
    log("deploying " + Arrays.toString(exts) + " from " + srcDir);
    // A missing folder fails the task instead of silently deploying nothing.
    if (!srcDir.exists()) {
      throw new FileNotFoundException(srcDir.getAbsolutePath());
    }
    File[] srcFiles = srcDir.listFiles();
    // Only direct entries of the folder are checked, not subfolders, and suffix matching is
    // case-sensitive, so app.war is deployed while app.WAR is skipped.
    for (int i = 0; i < srcFiles.length; i++) {
      String fn = srcFiles[i].getName();
      boolean match = false;
      for (int j = 0; j < exts.length; j++) {
        if (fn.endsWith(exts[j])) {
          match = true;
          break;
        }
      }
      if (!match) {
        continue;
      }
      File srcFile = srcFiles[i].getAbsoluteFile();
      Wildfly.deploy(srcFile, false);
    }
  }

}
