/*
 * Creates an empty file, treating an existing one as success and throwing if creation fails.
 */
package com.dalvelia.installer.util;

import java.io.File;

public class FileCreate
{
    public static void create(File f) throws Exception
    {
        log(f.getAbsolutePath());
        if ( f.exists() ) {
            return;
        }
        boolean ok = f.createNewFile();
        // Both the result and a fresh existence check must confirm the file.
        if ( ok && f.exists() ) {
            return;
        }
        throw new Exception("failed to create file: " + f);
    }
    
    private static void log(Object o) {
        System.out.println(FileCreate.class.getSimpleName() + ": " + o);
    }
    
}
