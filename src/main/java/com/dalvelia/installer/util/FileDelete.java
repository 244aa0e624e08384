/*
 * Deletes one file; an absent file counts as success, and a file that still exists afterwards
 * raises an exception.
 */
package com.dalvelia.installer.util;

import java.io.File;

public class FileDelete
{
    public static void deleteFile(File f) throws Exception
    {
        log(f.getAbsolutePath());
        if ( ! f.exists() ) {
            return;
        }
        f.delete();
        if ( f.exists() ) {
            throw new Exception("failed to delete file: " + f);
        }
    }
    
    private static void log(Object o) {
        System.out.println(FileDelete.class.getSimpleName() + ": " + o);
    }
    
}
