/*
 * Runs a console installer in three modes chosen by InstallerArgs: config rewrite, zip packaging,
 * or a full install. Every mode first prints the banner, parses the flags and initialises OS and
 * Cfg. Rewrite and zip modes stop right after that setup. A full install asks for confirmation and
 * then runs the tasks array in order. Flags are shared through static fields in InstallerArgs,
 * LdapCfg and Dcm4cheeCfg, and the repo check can switch the last two off before any task or
 * printInfos reads them. Every planned exit goes through exitError or exitSuccess, which shut down
 * ProcessManager before calling System.exit.
 */
package com.dalvelia.installer;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.cfg.LdapCfg;
import com.dalvelia.installer.cfg.WildflyCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.tasks.clean.CleanAll;
import com.dalvelia.installer.tasks.dcm4chee.Dcm4cheeInstall;
import com.dalvelia.installer.tasks.dcm4chee.Dcm4cheeInstallDone;
import com.dalvelia.installer.tasks.dcm4chee.Dcm4cheeLdapSetupPart1_ApacheDS;
import com.dalvelia.installer.tasks.dcm4chee.Dcm4cheeLdapSetupPart2;
import com.dalvelia.installer.tasks.dcm4chee.Dcm4cheeWildflySetup;
import com.dalvelia.installer.tasks.ldap.LdapChangePassword;
import com.dalvelia.installer.tasks.ldap.LdapServerInstall;
import com.dalvelia.installer.tasks.user.User;
import com.dalvelia.installer.tasks.dalvelia.DalveliaWildflySetup;
import com.dalvelia.installer.tasks.wildfly.WildflyAddUser;
import com.dalvelia.installer.tasks.wildfly.WildflyConfigure;
import com.dalvelia.installer.tasks.wildfly.WildflyInstall;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.ProcessManager;
import com.dalvelia.installer.zip.ZipInstaller;
import com.dalvelia.installer.zip.ZipRepo;

import java.io.File;

public class Installer {

    /**
     * Entries run in array order, and each one runs only if its isEnabled() returns true. A null
     * entry ends the loop, so every entry after it would be skipped.
     */
    private static Task[] tasks = {
            new CleanAll(),
            new WildflyInstall(),
            new WildflyAddUser(true),
            new WildflyAddUser(false),
            new WildflyConfigure(),
            new LdapServerInstall(),
            new LdapChangePassword(),
            new Dcm4cheeInstall(),
            new Dcm4cheeLdapSetupPart1_ApacheDS(),
            new Dcm4cheeLdapSetupPart2(),
            new Dcm4cheeWildflySetup(),
            new Dcm4cheeInstallDone(),
            new DalveliaWildflySetup(),
            new User()
    };

    public static void main(String[] args) {

        Msgs.printTitle();
        // parse InstallerArgs
        InstallerArgs.init(args);

        // Only the install path needs an interactive console. Config rewrite and both zip modes
        // can run with output piped or redirected.
        if (System.console() == null && (!InstallerArgs.isZipInstaller && !InstallerArgs.isZipRepo && !InstallerArgs.isConfigRewrite)) {
            exitError("THIS PROGRAM MUST BE RUN IN A CONSOLE");
        }

        // init OS info and config
        try {
            OS.init();
            System.out.println();

            // Cfg.init runs after OS.init and gets the rewrite flag, so a create-config run builds
            // the config differently from a normal start.
            Cfg.init(InstallerArgs.isConfigRewrite);

            // check if optional packages do exist
            if (!InstallerArgs.isZipInstaller && !InstallerArgs.isZipRepo && !InstallerArgs.isConfigRewrite) {
                // This check runs only on the install path. A missing repo dir aborts with INIT
                // FAILED. If either the ldap or the dcm4chee subdir is missing, both features are
                // turned off together. For example, a repo that has ldap but no dcm4chee disables
                // LDAP as well.
                String repoDirName = OS.toPath(Cfg.getInstance().getRepo().getRepoDir());
                File repoDir = new File(repoDirName).getAbsoluteFile();
                if (!repoDir.exists()) {
                    throw new Exception("repo dir not exists: " + repoDir);
                }
                File repoLdapDir = new File(OS.toPath(repoDirName + "/ldap")).getAbsoluteFile();
                File repoDcm4cheeDir = new File(OS.toPath(repoDirName + "/dcm4chee")).getAbsoluteFile();
                if (!repoLdapDir.exists() || !repoDcm4cheeDir.exists()) {
                    LdapCfg.isEnabled = false;
                    Dcm4cheeCfg.isEnabled = false;
                }
            }

            // The config is dumped in every mode, before any of the exits below.
            Cfg.getInstance().dump();

            System.out.println();
            if (InstallerArgs.isConfigRewrite) {
                exitSuccess(false);
            }
        } catch (Exception e) {
            exitError("INIT FAILED", e);
        }

        // Both zip modes can be requested in one run. The installer zip is built first, then the
        // repo zip, and the process exits only after both. A failure in either one exits with
        // status 1 at once.
        if (InstallerArgs.isZipInstaller) {
            try {
                ZipInstaller.zip();
            } catch (Exception e) {
                exitError("ZIP INSTALLER FAILED", e);
            }
        }
        if (InstallerArgs.isZipRepo) {
            try {
                ZipRepo.zip(InstallerArgs.isZipRepoNoArchive);
            } catch (Exception e) {
                exitError("ZIP REPO FAILED", e);
            }
        }
        if (InstallerArgs.isZipInstaller || InstallerArgs.isZipRepo) {
            exitSuccess(false);
        }

        // Only one byte is read, so only a lowercase 'y' goes on. Typing 'Y' or just pressing
        // Enter exits with status 0 through System.exit directly, which skips
        // ProcessManager.shutdown and the success banner. If the read throws, the stack trace is
        // printed and the install continues.
        if (!InstallerArgs.isDevMode) {
            try {
                System.out.print("PROCEED? (y/n) ");
                int in = System.in.read();
                if (in != 'y') {
                    System.exit(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.out.println();
        System.out.println();


        // The task variable is declared outside the try so that the catch can name the task that
        // threw.
        Task task = null;
        try {
            for (int i=0; i<tasks.length; i++) {
                task = tasks[i];
                if (task == null) {
                    break;
                }
                if (task.isEnabled()) {
                    System.out.println("################################################################################");
                    System.out.println("################################################################################");
                    System.out.println("###                                                                          ###");
                    // The name is padded to 72 characters so that, with the 4-character frame on
                    // each side, the line is 80 wide like the hash rows. Longer names are not cut
                    // and push the closing frame outward.
                    System.out.println("### " + fill("RUNNING TASK " + task.getName(), 72) + " ###");
                    System.out.println("###                                                                          ###");
                    System.out.println("################################################################################");
                    System.out.println("################################################################################");
                    System.out.println();
                    task.run();
                    System.out.println();
                    System.out.println();
                }
            }
        } catch (Exception e) {
            exitError("FAILED TASK: " + task.getName(), e);
        }
        // The summary from printInfos appears only here, after every enabled task has finished
        // without an exception.
        exitSuccess();
    }

    private static void exitError(String msg) {
        exitError(msg, null);
    }

    /**
     * e may be null, as in the console check, and then no stack trace is printed. The exit status
     * is always 1.
     */
    private static void exitError(String msg, Exception e) {
        ProcessManager.shutdown();

        Msgs.printFailed();
        System.out.println(msg);
        System.out.println();

        if (e != null) {
            e.printStackTrace();
        }
        System.exit(1);
    }

    private static void exitSuccess() {
        exitSuccess(true);
    }

    /**
     * printInfos is false for the rewrite and zip exits, so those runs print only the success
     * banner.
     */
    private static void exitSuccess(boolean printInfos) {
        ProcessManager.shutdown();

        Msgs.printSuccess();
        if (printInfos) {
            printInfos();
        }
        System.exit(0);
    }



    /**
     * Reads the final Cfg values. The LDAP and dcm4chee sections depend on the static isEnabled
     * flags, which may have been turned off by the repo check in main.
     */
    private static void printInfos() {
        Cfg cfg = Cfg.getInstance();

        WildflyCfg wildflyCfg = cfg.getWildfly();
        System.out.println("WILDFLY DIR           " + new File(wildflyCfg.getDstDir()).getAbsolutePath());
        System.out.println("WILDFLY USR           " + wildflyCfg.getUsr());
        System.out.println("WILDFLY PWD           " + wildflyCfg.getPwd());
        System.out.println("WILDFLY MGMT CONSOLE  http://localhost:9990");
        System.out.println("WILDFLY JMX CONSOLE   http://localhost:8080/jmx-console");
        System.out.println();

        LdapCfg ldapCfg = cfg.getLdap();
        if (LdapCfg.isEnabled){
            System.out.println("LDAP SERVER DIR       " + new File(ldapCfg.getDstDir()).getAbsolutePath());
            System.out.println("LDAP USR              admin");
            System.out.println("LDAP PWD              " + ldapCfg.getAdminPwdNew());
            System.out.println("LDAP PORT             " + ldapCfg.getPort());
            System.out.println();
        }

        Dcm4cheeCfg dcm4cheeCfg = cfg.getDcm4chee();
        if (Dcm4cheeCfg.isEnabled) {
            System.out.println("DATABASE DIR          " + dcm4cheeCfg.getDatabaseDir());
            System.out.println("DATABASE NAME         " + dcm4cheeCfg.getDatabaseName());
            System.out.println("DATABASE USR          " + dcm4cheeCfg.getDatabaseUsr());
            System.out.println("DATABASE PWD          " + dcm4cheeCfg.getDatabasePwd());
            System.out.println("DATABASE H2 CONSOLE   http://localhost:8080/h2console");
            System.out.println("DATABASE H2 JDBC URL  jdbc:h2:" + dcm4cheeCfg.getDatabaseJdbcUri());
            System.out.println();
            System.out.println("DCM4CHEE WEB UI       http://localhost:8080/dcm4chee-arc/ui");
        }

        // Start commands are prefixed with sudo on every OS except Windows.
        String cmdPrefix = OS.IS_WINDOWS ? "" : "sudo ";
        System.out.println();
        System.out.println();

        // Steps are numbered as they are printed, so disabled sections leave no gaps. With
        // everything enabled the steps run 1 to 5. With LDAP and dcm4chee both off they run 1 to
        // 3, and the WildFly start becomes step 1.
        int i = 0;
        if (LdapCfg.isEnabled){
            System.out.println(++i + ". Start LDAP");
            System.out.println(cmdPrefix + new File(OS.toPath(ldapCfg.getDstDir() + "/bin/apacheds" + OS.SCRIPT_FILE_EXTENSION)).getAbsolutePath() + " default start");
            System.out.println();
        }

        System.out.println(++i + ". Start WILDFLY");
        System.out.println(cmdPrefix + new File(OS.toPath(wildflyCfg.getDstDir() + "/bin/standalone" + OS.SCRIPT_FILE_EXTENSION)).getAbsolutePath());
        System.out.println();

        if (Dcm4cheeCfg.isEnabled) {
            System.out.println(++i + ". Test DCM4CHEE");
            System.out.println("http://localhost:8080/dcm4chee-arc/ui");
            System.out.println();
        }

        System.out.println(++i + ". Test JMX CONSOLE");
        System.out.println("http://localhost:8080/jmx-console");
        System.out.println();

        System.out.println(++i + ". Test DALVELIA");
        System.out.println("http://localhost:8080/va/integration.html");
        System.out.println();
    }


    /**
     * Appends one space at a time until the string reaches len. A string already at or over len is
     * returned unchanged.
     */
    private static final String fill(String s, int len) {
        while (s.length() < len) {
            s += " ";
        }
        return s;
    }

    private static void log(Object o) {
        System.out.println(Installer.class.getSimpleName() + ": " + o);
    }

}
