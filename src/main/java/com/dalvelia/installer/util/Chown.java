/*
 * Sets the owner of a file tree by running chown through Exec, and does nothing on Windows.
 */
package com.dalvelia.installer.util;

import java.io.File;

public class Chown
{
    public static final void chownRecursive(File f, String owner) throws Exception
    {
        if ( OS.IS_WINDOWS ) {
            return;
        }
        log(owner + " " + f.getAbsolutePath());
        Exec exec = new Exec();
        // -R descends into directories and -h changes links themselves, not their targets.
        int exitCode = exec.run("chown", "-R", "-h", owner, f.getAbsolutePath());
        if ( exitCode != 0 ) {
            throw new Exception("chown exec returned exit code " + exitCode);
        }
    }
    
    private static void log(Object o) 
    {
        System.out.println(Chown.class.getSimpleName() + ": " + o);
    }
}
