/*
 * Creates a symbolic link at the path link pointing to dstFile by running ln -s through Exec, and
 * does nothing on Windows.
 */
package com.dalvelia.installer.util;

import java.io.File;

public class FileLink
{
    public static void link(String link, File dstFile) throws Exception
    {
        if ( OS.IS_WINDOWS ) {
            return;
        }
        log("creating link " + link + " -> " + dstFile.getAbsolutePath());
        Exec exec = new Exec();
        // A relative link path resolves against the JVM's working directory.
        int exitCode =  exec.run("ln", "-s", dstFile.getAbsolutePath(),  link);
        if ( exitCode != 0 ) {
            throw new Exception("ln exec returned exit code " + exitCode);
        }
    }
    
    private static void log(Object o) {
        System.out.println(FileLink.class.getSimpleName() + ": " + o);
    }
    
}
