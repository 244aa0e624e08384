/*
 * Deletes a directory tree depth first, clearing each directory's entries before the directory
 * itself, since only an empty directory can be deleted.
 */
package com.dalvelia.installer.util;

import com.dalvelia.installer.InstallerArgs;

import java.io.File;
import java.nio.file.Files;

public class DelTree
{
    public static final void delete(File dir) throws Exception
    {
        log(dir.getAbsolutePath());
        // A missing path counts as already deleted.
        if ( ! dir.exists() ) {
            return;
        }
        del(dir);
    }
    
    private static final void del(File f) throws Exception
    {
        if (f.isFile()) {
            f.delete();
        } else {
            File[] files = f.listFiles();
            // listFiles returns null when the path cannot be listed; the directory delete below is
            // still tried.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // a link inside the tree is removed itself, never followed
                    if (Files.isSymbolicLink(files[i].toPath())) {
                        files[i].delete();
                    } else {
                        del(files[i]);
                    }
                }
            }
            f.delete();
        }
        // Success is judged by existence, not by delete's return value; in dev mode a leftover is
        // only logged, so the run continues.
        if (f.exists()) {
            if ( ! InstallerArgs.isDevMode ) {
                throw new Exception("failed to delete " + f);
            } else {
                log("WARNING: failed to delete " + f);
            }
        }
    }
    
    private static void log(Object o) 
    {
        System.out.println(DelTree.class.getSimpleName() + ": " + o);
    }
}
