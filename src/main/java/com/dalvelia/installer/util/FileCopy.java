/*
 * Copies files and directory trees, optionally keeping only entries a Filter accepts. copyFiles
 * makes dst the copy of src itself, while copyDir places src inside dstDir under its own name. For
 * src /a/conf, copyFiles(src, /opt/x) fills /opt/x and copyDir(src, /opt) fills /opt/conf. Every
 * path ends in copyFile, which creates missing parent directories, so only empty source
 * directories need an explicit mkdirs.
 */
package com.dalvelia.installer.util;

import java.io.File;
import java.io.RandomAccessFile;

public class FileCopy
{
    /**
     * Shared by all copies; copyFile is synchronized so two threads never fill it at once.
     */
    private static final byte[] buf = new byte[4*1024];
    
    public static final void copyFiles(File src, File dst) throws Exception
    {
        if ( ! src.isDirectory() ) {
            copyFile(src, dst);
            return;
        }
        File[] files = src.listFiles();
        if ( files.length == 0 ) {
            dst.mkdirs();
        }
        for ( int i = 0; i < files.length; ++i ) {
            copyFiles(files[i], new File(dst, files[i].getName()));
        }
    }
    
    public static final void copyFiles(File src, File dst, Filter filter) throws Exception
    {
        // The filter sees directories too, so rejecting one skips its whole subtree.
        if ( ! filter.include(src) ) {
            return;
        }
        if ( ! src.isDirectory() ) {
            copyFile(src, dst);
            return;
        }
        File[] files = src.listFiles();
        if ( files.length == 0 ) {
            dst.mkdirs();
        }
        for ( int i = 0; i < files.length; ++i ) {
            copyFiles(files[i], new File(dst, files[i].getName()), filter);
        }
    }
    
    public static final void copyDir(File src, File dstDir) throws Exception
    {
        if ( ! src.isDirectory() ) {
            copyFile(src, new File(dstDir, src.getName()));
            return;
        }
        File[] files = src.listFiles();
        // From here on dstDir names the copy of src, so each child lands inside it.
        dstDir = new File(dstDir, src.getName());
        if ( files.length == 0 ) {
            dstDir.mkdirs();
        }
        for ( int i = 0; i < files.length; ++i ) {
            copyDir(files[i], dstDir);
        }
    }
    
    public static final void copyDir(File src, File dstDir, Filter filter) throws Exception
    {
        if ( ! filter.include(src) ) {
            return;
        }
        if ( ! src.isDirectory() ) {
            copyFile(src, new File(dstDir, src.getName()));
            return;
        }
        File[] files = src.listFiles();
        dstDir = new File(dstDir, src.getName());
        if ( files.length == 0 ) {
            dstDir.mkdirs();
        }
        for ( int i = 0; i < files.length; ++i ) {
            copyDir(files[i], dstDir, filter);
        }
    }
    
    public static final synchronized void copyFile(File src, File dst) throws Exception
    {
        log(src + " -> " + dst);
        File p = dst.getAbsoluteFile().getParentFile();
        if ( ! p.exists() ) {
            p.mkdirs();
            // One retry after 100 ms before giving up.
            if ( ! p.exists() ) {
                try {
                    Thread.sleep(100);
                } catch ( Exception e ) {
                }
                p.mkdirs();
            }
            if ( ! p.exists() ) {
                throw new Exception("failed to create dir: " + p);
            }
        }
        
        RandomAccessFile in = null;
        RandomAccessFile out = null;
        try {
            in = new RandomAccessFile(src, "r");
            out = new RandomAccessFile(dst, "rw");
            // Truncating first means a longer existing dst leaves no stale tail.
            out.setLength(0);
            long remain = in.length();
            // Copies in chunks of at most 4096 bytes: a 10000-byte file goes as 4096, 4096 and
            // 1808.
            while (remain > 0) {
                int n = (int)Math.min(remain, buf.length);
                remain -= n;
                in.readFully(buf, 0, n);
                out.write(buf, 0, n);
            }
            // The copy keeps the source's modification time.
            dst.setLastModified(src.lastModified());
        } finally {
            // Close failures are ignored so they cannot hide an exception from the copy.
            try {
                in.close();
            } catch ( Exception e ){}
            try {
                out.close();
            } catch ( Exception e ){}
        }
    }
    
    private static final void log(Object o) 
    {
        System.out.println(FileCopy.class.getSimpleName() + ": " + o);
    }
}
