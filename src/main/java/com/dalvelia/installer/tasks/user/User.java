package com.dalvelia.installer.tasks.user;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.Chgrp;
import com.dalvelia.installer.util.Chown;
import com.dalvelia.installer.util.OS;

import java.io.File;
import java.util.ArrayList;

/**
 * Gives ownership of the installed runtime, LDAP and dcm4chee directories to the configured user
 * and the group of the same name.
 */
public class User extends Task {

  public User() {
    super(User.class.getSimpleName());
  }

  @Override
  public boolean isEnabled() {
    return (!OS.IS_WINDOWS);
  }

  @Override
  public void run() throws Exception {
    if (OS.IS_WINDOWS) {
      log("not required on windows");
      return;
    }
    String usr = Cfg.getInstance().getUser();
    File[] dirs = new File[] {
    new File("/opt/wildfly").getAbsoluteFile(),
        new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir())).getAbsoluteFile(),
        new File(OS.toPath(Cfg.getInstance().getLdap().getDstDir())).getAbsoluteFile(),
        new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDatabaseDir())).getAbsoluteFile(),
        new File(OS.toPath(Cfg.getInstance().getDcm4chee().getStorageDir())).getAbsoluteFile()
    };
    ArrayList<File> doneDirs = new ArrayList<>();
    // Missing directories are skipped, so the task can run before every component is installed.
    for (File dir : dirs) {
      if (!dir.exists()) {
        continue;
      }
      // directories inside a "dalvelia" folder are handled through that folder
      File parentDir = dir.getParentFile();
      // A directory directly inside a folder named "dalvelia" is widened to that folder, which
      // covers its siblings in one recursive pass.
      if (parentDir.getName().equals("dalvelia")) {
        dir = parentDir;
      }
      boolean done = false;

      // skip if the directory or one of its ancestors was already processed
      for (File checkDir = dir; checkDir != null; checkDir = checkDir.getParentFile()) {
        if (doneDirs.contains(checkDir)) {
          done = true;
          break;
        }
      }
      if (done) {
        continue;
      }
      doneDirs.add(dir);
      Chown.chownRecursive(dir, usr);
      Chgrp.chgrpRecursive(dir, usr);
    }
  }

}
