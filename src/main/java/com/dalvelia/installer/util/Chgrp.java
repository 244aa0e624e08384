/*
 * Sets the group of a file tree by running chgrp through Exec, and does nothing on Windows.
 */
package com.dalvelia.installer.util;

import java.io.File;

public class Chgrp
{
    public static final void chgrpRecursive(File f, String group) throws Exception
    {
        if ( OS.IS_WINDOWS ) {
            return;
        }
        log(group + " " + f.getAbsolutePath());
        Exec exec = new Exec();
        // -R descends into directories and -h changes links themselves, not their targets.
        int exitCode = exec.run("chgrp", "-R", "-h", group, f.getAbsolutePath());
        if ( exitCode != 0 ) {
            throw new Exception("chgrp exec returned exit code " + exitCode);
        }
    }
    
    private static void log(Object o) 
    {
        System.out.println(Chgrp.class.getSimpleName() + ": " + o);
    }
}
