/*
 * Marks one file executable by running chmod +x through Exec, and does nothing on Windows.
 */
package com.dalvelia.installer.util;

import java.io.File;

public class Chmod
{
    public static final void makeExecutable(File f) throws Exception
    {
        if ( OS.IS_WINDOWS ) {
            return;
        }
        String mods = "+x";
        log(mods + " " + f.getAbsolutePath());
        Exec exec = new Exec();
        int exitCode = exec.run("chmod", mods, f.getAbsolutePath());
        // Any nonzero exit of chmod, such as for a missing file, becomes an exception.
        if ( exitCode != 0 ) {
            throw new Exception("chmod exec returned exit code " + exitCode);
        }
    }
    
    private static void log(Object o) 
    {
        System.out.println(Chmod.class.getSimpleName() + ": " + o);
    }
}
