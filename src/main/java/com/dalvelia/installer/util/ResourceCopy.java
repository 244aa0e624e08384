/*
 * Copies one class path resource to a file, replacing what is there. The resource is opened
 * through the class loader, a missing resource fails before any folder is made, and the target's
 * parent folders are created first.
 */
package com.dalvelia.installer.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ResourceCopy
{
    /**
     * Copies a resource of the class path, e.g. "resource/img/logo.png", to dst, replacing it.
     */
    public static final void copyFile(String classpathResource, File dst) throws Exception
    {
        log(classpathResource + " -> " + dst);
        try ( InputStream in = ResourceCopy.class.getClassLoader().getResourceAsStream(classpathResource) ) {
            if ( in == null ) {
                throw new FileNotFoundException("resource not found: " + classpathResource);
            }
            // getAbsoluteFile comes first so that a bare relative name such as "logo.png" still
            // has a parent folder to create.
            dst.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    private static void log(Object o)
    {
        System.out.println(ResourceCopy.class.getSimpleName() + ": " + o);
    }
}
