/*
 * Prepares a Wildfly server to run the dcm4chee archive. It copies the archive's configuration
 * into Wildfly, points ldap.properties at the local LDAP server with the configured port and new
 * admin password, and unzips module archives from the dcm4chee install into the Wildfly directory.
 * It then starts LDAP and Wildfly and, while both run, creates the H2 data source through a CLI
 * script, builds the tables, adds JMS queues, tunes the default managed executor and deploys the
 * patched EAR. Both servers are stopped afterwards whatever the outcome, and errors while stopping
 * are ignored. Every path is read from the shared Cfg singleton.
 */
package com.dalvelia.installer.tasks.dcm4chee;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.Dcm4cheeCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.FileDelete;
import com.dalvelia.installer.util.FileRead;
import com.dalvelia.installer.util.FileWrite;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.Unzip;
import com.dalvelia.installer.util.h2.H2SqlScriptRunner;
import com.dalvelia.installer.util.patch.Dcm4cheePatcher;
import com.dalvelia.installer.util.runtimes.Ldap;
import com.dalvelia.installer.util.runtimes.Wildfly;

import java.io.File;

public class Dcm4cheeWildflySetup extends Task
{
   public Dcm4cheeWildflySetup()
   {
      super(Dcm4cheeWildflySetup.class.getSimpleName());
   }
   
   public boolean isEnabled()
   {
      // The task runs only when the static dcm4chee enable flag is set.
      return Dcm4cheeCfg.isEnabled;
   }
   
   public void run() throws Exception
   {
      logDocuUrl("1.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
      copyConfigFiles();
      
      // Any Throwable from the first lookup or unzip, including a "not found" exception, triggers
      // one retry under the alternative name; if that retry fails too, the exception leaves run.
      try
      {
         logDocuUrl("3.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
         installJBossModule("dcm4che-jboss-modules");
      }
      catch( Throwable t )
      {
         log("Try alternative file for dcm4che-jboss-modules: dcm4che-jboss-modules-dcm4chee-arc-light.");
         installJBossModule("dcm4che-jboss-modules-dcm4chee-arc-light");
      }
      
      logDocuUrl("4.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
      installJBossModule("jai_imageio-jboss-modules");
      
      // A failure here is swallowed completely, so setup goes on without this module.
      try
      {
         logDocuUrl("5.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
         installJBossModule("querydsl-jboss-modules");
      }
      catch( Throwable t )
      {
         log("Ignoring file not found: querydsl-jboss-modules. Not needed in new version anymore.");
      }
      
      logDocuUrl("6.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
      installJBossModule("jclouds-jboss-modules");
      
      logDocuUrl("7.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
      installJBossModule("ecs-object-client-jboss-modules");
      
      // Declared outside the try so the finally block can reach both servers.
      Ldap ldap = null;
      Wildfly wildfly = null;
      
      try
      {
         System.out.println();
         System.out.println();
         
         // LDAP is started before Wildfly; the ldap.properties written by copyConfigFiles points
         // at this server on localhost.
         ldap = Ldap.createInstance();
         ldap.start();
         
         wildfly = new Wildfly();
         wildfly.start();
         
         logDocuUrl("11.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
         createDataSource(wildfly);
         
         logDocuUrl("12.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
         createH2Tables(wildfly);
         
         logDocuUrl("13.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
         createJmsQueues(wildfly);
         
         logDocuUrl("14.", "https://github.com/dcm4che/dcm4chee-arc-light/wiki/Installation#setup-wildfly");
         makeWildfly10BehaveLikeWildfly9(wildfly);
         
         deploy();
      }
      finally
      {
         // Each stop has its own try, so a failure stopping LDAP still lets Wildfly stop, and an
         // exception from the try block above is not masked. If startup failed before a server was
         // assigned, its variable is still null and the resulting exception is swallowed here as
         // well.
         try
         {
            System.out.println();
            ldap.stop();
         }
         catch( Exception ex ) {}
         
         try
         {
            System.out.println();
            wildfly.stop();
         }
         catch( Exception ex ) {}
      }
   }
   
   /**
    * Copies the dcm4chee-arc configuration directory into Wildfly's standalone configuration, then
    * rewrites the copied ldap.properties in place; the source copy stays untouched.
    */
   private void copyConfigFiles() throws Exception
   {
      File srcDir = new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDstDir() + "/configuration/dcm4chee-arc")).getAbsoluteFile();
      File dstDir = new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir() + "/standalone/configuration/dcm4chee-arc")).getAbsoluteFile();
      
      FileCopy.copyFiles(srcDir, dstDir);
      
      File ldapPropsFile = new File(dstDir, "ldap.properties");
      String[] lines = FileRead.readLines(ldapPropsFile);
      
      for( int i = 0; i < lines.length; i++ )
      {
         String s = lines[ i ];
         // The line is split at its first '=', so a value may contain '=' itself: "a=b=c" gives
         // key "a" and value "b=c".
         String key = s.substring(0, s.indexOf('='));
         String val = s.substring(s.indexOf('=') + 1);
         
         if( "java.naming.provider.url".equals(key) )
         {
            val = "ldap://localhost:" + Cfg.getInstance().getLdap().getPort() + "/dc=dcm4che,dc=org";
         }
         else if( "java.naming.security.credentials".equals(key) )
         {
            val = Cfg.getInstance().getLdap().getAdminPwdNew();
         }
         else if( "java.naming.security.principal".equals(key) )
         {
            val = Ldap.createPrincipal("admin");
         }
         
         // Lines with any other key are rebuilt from their key and value and come out unchanged.
         s = key + "=" + val;
         lines[ i ] = s;
      }
      
      FileWrite.writeLines(ldapPropsFile, lines);
   }
   
   private void installJBossModule(String moduleName) throws Exception
   {
      File srcZip = findJBossModule(moduleName).getAbsoluteFile();
      File dstDir = new File(OS.toPath(Cfg.getInstance().getWildfly().getDstDir())).getAbsoluteFile();
      
      Unzip.unzip(srcZip, dstDir, true);
   }
   
   /**
    * Returns the first entry in the jboss-modules directory whose name starts with the module name
    * and ends in ".zip". Because this is a prefix match, "dcm4che-jboss-modules" also matches an
    * archive named "dcm4che-jboss-modules-dcm4chee-arc-light…zip". When no entry matches, the
    * exception thrown here is what sends run to its fallback name.
    */
   private File findJBossModule(String moduleName) throws Exception
   {
      File srcDir = new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDstDir() + "/jboss-modules")).getAbsoluteFile();
      File[] files = srcDir.listFiles();
      
      for( int i = 0; i < files.length; i++ )
      {
         String fn = files[ i ].getName();
         
         if( fn.startsWith(moduleName) && fn.endsWith(".zip") )
         {
            return files[ i ];
         }
      }
      
      throw new Exception("jboss module not found: " + moduleName);
   }
   
   /**
    * Fills the configured database settings into a temporary copy of the data-source CLI script,
    * runs it against the live Wildfly, and then deletes the copy.
    */
   private void createDataSource(Wildfly wildfly) throws Exception
   {
      Dcm4cheeCfg cfg = Cfg.getInstance().getDcm4chee();
      String databaseDir = cfg.getDatabaseDir();
      String databaseName = cfg.getDatabaseName();
      String databaseUsr = cfg.getDatabaseUsr();
      String databasePwd = cfg.getDatabasePwd();
      
      // Normalises Windows separators before substitution, so "C:\pacs\db" becomes "C:/pacs/db".
      databaseDir = databaseDir.replace('\\', '/');
      
      log("databaseDir  : " + databaseDir);
      log("databaseName : " + databaseName);
      log("databaseUsr  : " + databaseUsr);
      log("databasePwd  : ********");
      
      File srcCli = new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDstDir() + "/cli/add-data-source-h2.cli")).getAbsoluteFile();
      // The copy sits next to the template, so the template keeps its placeholders and can be run
      // again.
      File tmpCli = new File(srcCli.getAbsolutePath() + ".tmp");
      String[] lines = FileRead.readLines(srcCli);
      
      for( int i = 0; i < lines.length; i++ )
      {
         // The replace calls are literal, not regex, and each placeholder is replaced wherever it
         // appears on the line.
         lines[ i ] = lines[ i ].replace("${jboss.server.data.dir}", databaseDir);
         lines[ i ] = lines[ i ].replace("<database-name>", databaseName);
         lines[ i ] = lines[ i ].replace("<user-name>", databaseUsr);
         lines[ i ] = lines[ i ].replace("<user-password>", databasePwd);
      }
      
      FileWrite.writeLines(tmpCli, lines);
      
      try
      {
         System.out.println();
         wildfly.execCLIFile(tmpCli);
      }
      finally
      {
         System.out.println();
         FileDelete.deleteFile(tmpCli);
      }
   }
   
   /**
    * Deploys the h2console WAR from the repository, then runs create-h2.sql directly against the
    * H2 database using the same normalised directory, name and credentials that the data source
    * received.
    */
   private void createH2Tables(Wildfly wildfly) throws Exception
   {
      File h2ConsoleWAR = new File(OS.toPath(Cfg.getInstance().getRepo().getRepoDir() + "/dcm4chee/h2console.war")).getAbsoluteFile();
      
      Wildfly.deploy(h2ConsoleWAR, true);
      
      Dcm4cheeCfg cfg = Cfg.getInstance().getDcm4chee();
      String databaseDir = cfg.getDatabaseDir();
      String databaseName = cfg.getDatabaseName();
      String databaseUsr = cfg.getDatabaseUsr();
      String databasePwd = cfg.getDatabasePwd();
      
      databaseDir = databaseDir.replace('\\', '/');
      
      log("databaseDir  : " + databaseDir);
      log("databaseName : " + databaseName);
      log("databaseUsr  : " + databaseUsr);
      log("databasePwd  : ********");
      
      // The SQL script is expected to be part of the dcm4chee install directory.
      File sqlScriptFile = new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDstDir() + "/sql/create-h2.sql"));
      
      H2SqlScriptRunner.run(sqlScriptFile, databaseDir, databaseName, databaseUsr, databasePwd);
   }
   
   private void createJmsQueues(Wildfly wildfly) throws Exception
   {
      File cli = new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDstDir() + "/cli/add-jms-queues.cli")).getAbsoluteFile();
      wildfly.execCLIFile(cli);
   }
   
   /**
    * Writes five fixed management commands for the default managed executor service to a temporary
    * CLI file, runs it, and deletes the file afterwards. The commands remove the hung-task
    * threshold, mark tasks as long-running and set 2 core threads, 100 max threads and a queue
    * length of 0.
    */
   private void makeWildfly10BehaveLikeWildfly9(Wildfly wildfly) throws Exception
   {
      String[] lines = {
         "/subsystem=ee/managed-executor-service=default:undefine-attribute(name=hung-task-threshold)",
         "/subsystem=ee/managed-executor-service=default:write-attribute(name=long-running-tasks,value=true)",
         "/subsystem=ee/managed-executor-service=default:write-attribute(name=core-threads,value=2)",
         "/subsystem=ee/managed-executor-service=default:write-attribute(name=max-threads,value=100)",
         "/subsystem=ee/managed-executor-service=default:write-attribute(name=queue-length,value=0)"
      };
      
      // The file has a fixed name in the dcm4chee install directory, so any existing file of that
      // name is overwritten.
      File tmpCli = new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDstDir() + "/tmp.cli")).getAbsoluteFile();
      
      FileWrite.writeLines(tmpCli, lines);
      
      try
      {
         System.out.println();
         wildfly.execCLIFile(tmpCli);
      }
      finally
      {
         System.out.println();
         FileDelete.deleteFile(tmpCli);
      }
   }
   
   private void deploy() throws Exception
   {
      File tmpDir = new File(OS.toPath(Cfg.getInstance().getDcm4chee().getDstDir())).getAbsoluteFile();
      
      
      Dcm4cheePatcher patcher = new Dcm4cheePatcher();
      // Deploys the EAR the patcher finds under the dcm4chee install directory, patched first (an
      // already patched one is left as it is).
      File earFile = patcher.findDeployEar(tmpDir);
      patcher.patch(earFile);
      
      Wildfly.deploy(earFile, true);
   }
   
}
