package com.dalvelia.installer.util;

import com.dalvelia.installer.InstallerArgs;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Writes a zip file entry by entry; an executable file keeps its x bits in the entry.
 */
public class Zip
{
    private ZipArchiveOutputStream out;
    
    public Zip(File zipFile) throws Exception
    {
        log("creating " + zipFile.getAbsolutePath());
        // The zip stays open from here on. close must be called so the central directory is
        // written; without it the file is no readable zip.
        out = new ZipArchiveOutputStream(zipFile);
    }
    
    /**
     * Adds the file as entry dstDir/name, or name when dstDir is "".
     */
    public void addFile(File file, String dstDir) throws Exception
    {
        if ( ! file.isFile() ) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        // Only the file's own name is kept, not its folders.
        put(file, entryName(dstDir, file.getName()));
    }
    
    public void addAllFiles(File srcDir, String dstDir) throws Exception
    {
        addAllFiles(srcDir, dstDir, null);
    }
    
    /**
     * Adds the tree below srcDir under dstDir ("" is the zip's root); the filter, when given,
     * decides for each file and folder, and a refused folder is left out whole.
     */
    public void addAllFiles(File srcDir, String dstDir, FileFilter filter) throws Exception
    {
        if ( ! srcDir.isDirectory() ) {
            throw new FileNotFoundException(srcDir.getAbsolutePath());
        }
        // The order of listFiles is not defined, so the entry order can differ between runs or
        // systems.
        File[] files = srcDir.listFiles();
        for ( int i = 0; i < files.length; ++i ) {
            File f = files[i];
            if ( filter != null && ! filter.accept(f) ) {
                continue;
            }
            String name = entryName(dstDir, f.getName());
            if ( f.isDirectory() ) {
                // A folder gets its own entry ending in '/', before its content, so empty folders
                // are kept.
                put(f, name + "/");
                addAllFiles(f, name, filter);
            } else {
                put(f, name);
            }
        }
    }
    
    public void close() throws Exception
    {
        out.close();
    }
    
    private void put(File f, String name) throws Exception
    {
        if ( InstallerArgs.isVerboseMode ) {
            log(name);
        }
        ZipArchiveEntry entry = new ZipArchiveEntry(f, name);
        // 040000 marks a folder and 0100000 a regular file. An executable file becomes 0100755 and
        // any other file 0100644; a folder that canExecute gets 040755.
        entry.setUnixMode((f.isDirectory() ? 040000 : 0100000) | (f.canExecute() ? 0755 : 0644));
        out.putArchiveEntry(entry);
        if ( f.isFile() ) {
            Files.copy(f.toPath(), out);
        }
        out.closeArchiveEntry();
    }
    
    private static String entryName(String dstDir, String name)
    {
        // Null counts as the zip root, the same as "".
        if ( dstDir == null || dstDir.length() == 0 ) {
            return name;
        }
        return dstDir + "/" + name;
    }
    
    private static void log(Object o)
    {
        System.out.println(Zip.class.getSimpleName() + ": " + o);
    }
}
