package com.dalvelia.installer.tasks.ldap;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.cfg.LdapCfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.runtimes.Ldap;

public class LdapChangePassword extends Task
{
   public LdapChangePassword()
   {
      super(LdapChangePassword.class.getSimpleName());
   }
   
   public boolean isEnabled()
   {
      return LdapCfg.isEnabled;
   }
   
   public void run() throws Exception
   {
      LdapCfg cfg = Cfg.getInstance().getLdap();
      String oldPwd = cfg.getAdminPwdOld();
      String newPwd = cfg.getAdminPwdNew();
      
      // Equal passwords need no change, so the server is not even started.
      if( newPwd.equals(oldPwd) )
      {
         return;
      }
      
      Ldap ldap = Ldap.createInstance(oldPwd);
      boolean changed = false;
      
      try
      {
         ldap.start();
         
         try
         {
            log("trying old password");
            ldap.testPassword();
            log("old password works");
            
            log("changing to new password");
            ldap.changePassword(newPwd);
            changed = true;
         }
         catch( Exception oldPasswordException )
         {
            log("old password failed");
            
            // The same instance is switched to the new password, so the second test reuses the
            // running server.
            ldap.setPassword(newPwd);
            
            try
            {
               log("trying new password");
               ldap.testPassword();
               log("new password works");
               log("new password already set");
            }
            catch( Exception newPasswordException )
            {
               log("no password works, giving up");
               throw newPasswordException;
            }
         }
      }
      finally
      {
         try
         {
            ldap.stop();
         }
         catch( Exception ex ) {}
      }
      
      // Repair happens only after an actual change and only once the first instance has been
      // stopped, using a fresh instance built with the new password.
      if( changed )
      {
         ldap = Ldap.createInstance(newPwd);
         ldap.repair();
      }
   }
}
