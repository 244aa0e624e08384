/*
 * Turns the command-line words into public static flags that Installer reads after calling init. A
 * create-config flag also overwrites the default directories held in Cfg's static fields and
 * forces the os.name system property. "-?" prints usage and exits before any other flag is read.
 */
package com.dalvelia.installer;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.util.Args;

public class InstallerArgs {

    /**
     * REPO_DIR has two uses. It overrides the default repo dir when rewriting config, and it is
     * also stored in zipRepoDir for repo zipping.
     */
    private static final String CREATE_CONFIG_WINDOWS  = "-createconfigwindows";
    private static final String CREATE_CONFIG_LINUX    = "-createconfiglinux";
    private static final String REPO_DIR    = "-repodir";
    private static final String LDAP_DIR    = "-ldapdir";
    private static final String WILDFLY_DIR = "-wildflydir";
    private static final String ARCHIVE_DIR  = "-archivedir";
    private static final String DEV         = "-dev";
    private static final String VERBOSE     = "-v";
    private static final String ZIP_INSTALLER = "-zipinstaller";
    private static final String ZIP_REPO = "-ziprepo";
    private static final String ZIP_REPO_NO_ARCHIVE = "-noarchive";

    /**
     * These fields are mutable and start out false. Only init sets them, and Installer reads them
     * afterwards.
     */
    public static boolean isConfigRewrite = false;
    public static boolean isDevMode = false;
    public static boolean isVerboseMode = false;
    public static boolean isZipInstaller = false;
    public static boolean isZipRepo = false;
    public static boolean isZipRepoNoArchive = false;

    public static String zipRepoDir;


    protected static final void init(String[] argStrs) {

        Args args = new Args(argStrs);

        // "-?" is checked first, so no other state is set. The usage text changes depending on
        // whether a create-config flag was also given.
        if (args.getFlag("-?")) {

            printUsage(args);
            System.exit(0);

        }

        // Putting "win" into the os.name system property changes it for the rest of the JVM. Both
        // create-config flags may be given: the Linux block runs second, so os.name ends up as
        // "linux" and both sets of dirs are overridden. Each dir keeps its current Cfg value when
        // its option is absent.
        if (args.getFlag(CREATE_CONFIG_WINDOWS)) {
            System.getProperties().put("os.name", "win");
            isConfigRewrite = true;
            Cfg.WINDOWS_DIR_REPO = args.getString(REPO_DIR, Cfg.WINDOWS_DIR_REPO);
            Cfg.WINDOWS_DIR_LDAP = args.getString(LDAP_DIR, Cfg.WINDOWS_DIR_LDAP);
            Cfg.WINDOWS_DIR_WILDFLY = args.getString(WILDFLY_DIR, Cfg.WINDOWS_DIR_WILDFLY);
            Cfg.WINDOWS_DIR_ARCHIVE = args.getString(ARCHIVE_DIR, Cfg.WINDOWS_DIR_ARCHIVE);

        }
        if (args.getFlag(CREATE_CONFIG_LINUX)) {
            System.getProperties().put("os.name", "linux");
            isConfigRewrite = true;
            Cfg.LINUX_DIR_REPO = args.getString(REPO_DIR, Cfg.LINUX_DIR_REPO);
            Cfg.LINUX_DIR_LDAP = args.getString(LDAP_DIR, Cfg.LINUX_DIR_LDAP);
            Cfg.LINUX_DIR_WILDFLY = args.getString(WILDFLY_DIR, Cfg.LINUX_DIR_WILDFLY);
            Cfg.LINUX_DIR_ARCHIVE = args.getString(ARCHIVE_DIR, Cfg.LINUX_DIR_ARCHIVE);

        }

        // These flags are read in every mode. -repodir is stored in zipRepoDir even in rewrite
        // mode, where it was already used above.
        isDevMode = args.getFlag(DEV);
        isVerboseMode = args.getFlag(VERBOSE);
        isZipInstaller = args.getFlag(ZIP_INSTALLER);
        isZipRepo = args.getFlag(ZIP_REPO);
        isZipRepoNoArchive = args.getFlag(ZIP_REPO_NO_ARCHIVE);
        zipRepoDir = args.getString(REPO_DIR);
    }


    /**
     * When a create-config flag is present, the dev, create-config and zip sections are left out,
     * so only the options that matter for a rewrite are shown.
     */
    private static void printUsage(Args args) {
        boolean hasCreateConfigFlag = args.getFlag(CREATE_CONFIG_WINDOWS) || args.getFlag(CREATE_CONFIG_LINUX);

        System.out.println(makeStr(VERBOSE, "Verbose output."));
        System.out.println();

        if (!hasCreateConfigFlag) {

            System.out.println(makeStr(DEV, "Skips all \"PROCEED?\" questions. Treats DelTree errors as warnings."));
            System.out.println();

            System.out.println(makeStr(CREATE_CONFIG_WINDOWS, "Rewrites config xml for windows with default values."));
            System.out.println(makeStr(CREATE_CONFIG_LINUX,   "Rewrites config xml for linux with default values."));
            System.out.println();
        }

        System.out.println(makeStr(REPO_DIR,    "<path>", "Optionally set the source repo root dir when rewriting config xml."));
        System.out.println(makeStr("If set then this can either be an absolute or working-dir-relative path."));
        System.out.println(makeStr("If not set then the default path is used:"));
        System.out.println(makeStr(Cfg.WINDOWS_DIR_REPO));
        System.out.println(makeStr(Cfg.LINUX_DIR_REPO));
        System.out.println();

        System.out.println(makeStr(LDAP_DIR,    "<path>", "Optionally set the destination ldap root dir when rewriting config xml."));
        System.out.println(makeStr("If not set then the default path is used:"));
        System.out.println(makeStr(Cfg.WINDOWS_DIR_LDAP));
        System.out.println(makeStr(Cfg.LINUX_DIR_LDAP));
        System.out.println();

        System.out.println(makeStr(WILDFLY_DIR, "<path>", "Optionally set the destination wildfly root dir when rewriting config xml."));
        System.out.println(makeStr("If not set then the default path is used:"));
        System.out.println(makeStr(Cfg.WINDOWS_DIR_WILDFLY));
        System.out.println(makeStr(Cfg.LINUX_DIR_WILDFLY));
        System.out.println();

        System.out.println(makeStr(ARCHIVE_DIR, "<path>", "Optionally set the destination archive root dir when rewriting config xml."));
        System.out.println(makeStr("If not set then the default path is used:"));
        System.out.println(makeStr(Cfg.WINDOWS_DIR_ARCHIVE));
        System.out.println(makeStr(Cfg.LINUX_DIR_ARCHIVE));
        System.out.println();

        if (!hasCreateConfigFlag) {

            System.out.println();
            System.out.println(makeStr(ZIP_INSTALLER, "Zips the installer application. The created zip will contain clean default config files."));
            System.out.println();
            System.out.println(makeStr(ZIP_REPO, "Zips the installer repo."));
            System.out.println(makeStr(REPO_DIR, "<path>", "Optionally set the source repo root dir when zipping the installer repo."));
            System.out.println(makeStr("If set then this can either be an absolute or working-dir-relative path."));
            System.out.println(makeStr("If not set then the repoDir from config_xxx.xml is used."));
            System.out.println(makeStr(ZIP_REPO_NO_ARCHIVE, "Excludes dcm4chee archive from the installer repo zip."));
        }
        System.out.println();
    }

    /**
     * Joins every argument except the last with single spaces, pads the result with spaces to 24
     * columns, then appends the last argument. For example, "-repodir", "<path>", text gives a
     * 15-character prefix, 9 spaces, then the text. With a single argument the prefix is empty, so
     * the text is indented 24 spaces as a continuation line. A prefix of 24 or more characters
     * gets no padding and no space before the text.
     */
    private static final String makeStr(String ... strs) {
        int len = 24;
        String s = "";
        for (int i=0; i<strs.length-1; i++) {
            s += strs[i];
            if (i<strs.length-2) {
                s += " ";
            }
        }
        int n = len - s.length();
        for (int i = 0; i < n; i++) {
            s += " ";
        }
        s += strs[strs.length - 1];
        return s;
    }
}
