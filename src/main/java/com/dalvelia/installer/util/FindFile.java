/*
 * Returns the first entry of a directory whose name has both the given prefix and suffix, for
 * example app-1.2.jar for app- and .jar. Since listFiles has no set order, which of several
 * matches wins is unspecified.
 */
package com.dalvelia.installer.util;

import java.io.File;
import java.io.FileNotFoundException;

public class FindFile
{
    public static final File find(File dir, String filenamePrefix, String filenamePostfix) throws Exception
    {
        if ( ! dir.exists() ) {
            throw new FileNotFoundException("dir not exists: " + dir);
        }
        if ( ! dir.isDirectory() ) {
            throw new Exception("not a dir: " + dir);
        }
        File[] files = dir.listFiles();
        for ( int i = 0; i < files.length; i++ ) {
            String fn = files[i].getName();
            if ( fn.startsWith(filenamePrefix) && fn.endsWith(filenamePostfix) ) {
                return files[i];
            }
        }
        throw new Exception("file not found: " + filenamePrefix + "*" + filenamePostfix);
        
    }

}
