/*
 * Renames or moves a file with File.renameTo. A missing source throws FileNotFoundException, and a
 * plain exception is thrown when renameTo reports failure, which can happen across file systems.
 */
package com.dalvelia.installer.util;

import java.io.File;
import java.io.FileNotFoundException;

public class FileRename
{
    public static final void rename(File src, File dst) throws Exception
    {
        log(src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
        if ( ! src.exists() ) {
            throw new FileNotFoundException(src.getAbsolutePath());
        }
        if ( ! src.renameTo(dst) ) {
            throw new Exception("failed to rename " + 
                    src.getAbsolutePath() + " to " + dst.getAbsolutePath());
        }
    }
    
    private static void log(Object o) {
        System.out.println(FileRename.class.getSimpleName() + ": " + o);
    }
}
