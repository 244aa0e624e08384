/*
 * Installs the LDAP server from the repository's ldap directory. It unpacks the ApacheDS zip into
 * the configured target directory and copies the server-tools jar into its tools folder. On
 * systems other than Windows it also writes the service script into etc/init.d under the install
 * directory, with the install path filled in, and makes the script executable. Each missing source
 * file stops the task with a FileNotFoundException before that step writes anything.
 */
package com.dalvelia.installer.tasks.ldap;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.LdapCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.Chmod;
import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.FileRead;
import com.dalvelia.installer.util.FileWrite;
import com.dalvelia.installer.util.FindFile;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.Unzip;

import java.io.File;
import java.io.FileNotFoundException;

public class LdapServerInstall extends Task
{
   /**
    * Both names are looked up directly in the repository's ldap directory.
    */
   public static final String APACHEDS_SERVER_TOOLS_JAR = "apacheds-server-tools.jar";
   public static final String APACHEDS_SERVICE_SH       = "apacheds-service.sh";
   
   public LdapServerInstall()
   {
      super(LdapServerInstall.class.getSimpleName());
   }
   
   public boolean isEnabled()
   {
      return LdapCfg.isEnabled;
   }
   
   public void run() throws Exception
   {
      LdapCfg cfg = Cfg.getInstance().getLdap();
      File repoDir = new File(OS.toPath(Cfg.getInstance().getRepo().getRepoDir()));
      File ldapRepoDir = new File(repoDir, "ldap");
      
      logDocuUrl("1.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#apache-ds-200");
      
      // The archive is chosen by the prefix "apacheds-" and the suffix ".zip"; its existence is
      // checked separately below.
      File srcZip = FindFile.find(ldapRepoDir, "apacheds-", ".zip").getAbsoluteFile();
      File dstDir = new File(OS.toPath(cfg.getDstDir())).getAbsoluteFile();
      
      if( !srcZip.exists() ) throw new FileNotFoundException(srcZip.getAbsolutePath());
      
      Unzip.unzip(srcZip, dstDir, false);
      
      System.out.println();
      
      File srcFile = new File(ldapRepoDir, APACHEDS_SERVER_TOOLS_JAR).getAbsoluteFile();
      // The jar keeps its name and goes into the tools folder of the install directory.
      File dstFile = new File(OS.toPath(cfg.getDstDir() + "/tools/" + srcFile.getName())).getAbsoluteFile();
      
      if( !srcFile.exists() ) throw new FileNotFoundException(srcFile.getAbsolutePath());
      
      FileCopy.copyFile(srcFile, dstFile);
      
      if( !OS.IS_WINDOWS )
      {
         System.out.println();
         
         log("copying service sh");
         
         File srcServiceFile = new File(ldapRepoDir, APACHEDS_SERVICE_SH).getAbsoluteFile();
         // The target is the etc/init.d folder inside the install directory, not the system-wide
         // one.
         File dstServiceFile = new File(OS.toPath(cfg.getDstDir() + "/etc/init.d/" + srcServiceFile.getName())).getAbsoluteFile();
         String installDir = OS.toPath(cfg.getDstDir());
         
         // A trailing slash is removed so the substituted path has no separator at the end:
         // "/opt/ldap/" becomes "/opt/ldap".
         if( installDir.endsWith("/") )
         {
            installDir = installDir.substring(0, installDir.length() - 1);
         }
         
         String[] lines = FileRead.readLines(srcServiceFile);
         
         for( int i = 0; i < lines.length; i++ )
         {
            // Every occurrence of the literal ${INSTALL_DIR} on each line is replaced.
            lines[ i ] = lines[ i ].replace("${INSTALL_DIR}", installDir);
         }
         
         FileWrite.writeLines(dstServiceFile, lines);
         // The script is written first and then marked executable, so it can be run as a service
         // script.
         Chmod.makeExecutable(dstServiceFile);
      }
   }
}
