/*
 * Runs WildFly's add-user script to create the configured user in either the application or the
 * management realm, chosen by the constructor flag. run first checks that user, password and
 * groups from the configuration are non-empty, then launches the script from the server's bin
 * directory and fails when it exits non-zero.
 */
package com.dalvelia.installer.tasks.wildfly;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.WildflyCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.ExecConsole;
import com.dalvelia.installer.util.OS;

import java.io.File;

public class WildflyAddUser extends Task {

  private boolean isApplicationUser;

  public WildflyAddUser(boolean isApplicationUser) {
    super(WildflyAddUser.class.getSimpleName() + " (" + (isApplicationUser?"Application":"Management") + ")");
    this.isApplicationUser=isApplicationUser;
  }

  @Override
  public boolean isEnabled() {
    return (true);
  }

  @Override
  public void run() throws Exception {
    WildflyCfg cfg = Cfg.getInstance().getWildfly();
    String usr = cfg.getUsr();
    String pwd = cfg.getPwd();
    String groups = cfg.getGroups();
    if ((usr == null) || (usr.length() == 0)) {
      throw new Exception("missing usr");
    }
    if ((pwd == null) || (pwd.length() == 0)) {
      throw new Exception("missing pwd");
    }
    if ((groups == null) || (groups.length() == 0)) {
      throw new Exception("missing groups");
    }

    File wildflyBinDir = new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir()), "bin").getAbsoluteFile();
    String cmd = new File(wildflyBinDir, "add-user" + OS.SCRIPT_FILE_EXTENSION).getAbsolutePath();
    ExecConsole exec = new ExecConsole(wildflyBinDir);
    // NOPAUSE keeps the Windows batch script from waiting for a keypress at its end, which would
    // block an unattended run.
    exec.putEnvironment("NOPAUSE", "true");
    // -a selects the application realm, and without it the script targets the management realm; -e
    // enables the user.
    exec.start(OS.toPath(cmd),
        this.isApplicationUser?"-a":"",
        "-u", usr,
        "-p", pwd,
        "-g", groups,
        "-e"
    );
    int exitCode = exec.exit();
    if (exitCode != 0) {
      throw new Exception(cmd + " exit code " + exitCode);
    }
  }

}
