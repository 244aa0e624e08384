/*
 * Extracts every entry of a zip file into a folder, creating folders as it goes, and writes each
 * file with replace so a rerun overwrites earlier output. Without keepTopDir, the first path
 * segment of every name is cut off. After a file entry is written, the unix permission bits stored
 * with it are applied.
 */
package com.dalvelia.installer.util;

import com.dalvelia.installer.InstallerArgs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class Unzip
{
    /**
     * Extracts zip into dstDir. With keepTopDir the entries land as they are; without it the
     * zip's top folder is dropped, so "wildfly-x/bin/a.sh" lands in dstDir/bin/a.sh. The unix
     * mode stored with an entry is kept where the file system has one.
     */
    public static final void unzip(File zip, File dstDir, boolean keepTopDir) throws Exception
    {
        log(zip.getAbsolutePath() + " -> " + dstDir.getAbsolutePath());
        if ( ! zip.exists() ) {
            throw new FileNotFoundException(zip.getAbsolutePath());
        }
        try ( ZipFile zipFile = ZipFile.builder().setFile(zip).get() ) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while ( entries.hasMoreElements() ) {
                ZipArchiveEntry entry = entries.nextElement();
                String name = entry.getName();
                if ( ! keepTopDir ) {
                    int idx = name.indexOf('/');
                    // A name with no slash is a file at the zip's root. It becomes "" and is
                    // skipped below, so without keepTopDir such files are not extracted; the top
                    // folder's own entry "wildfly-x/" is skipped the same way.
                    name = idx < 0 ? "" : name.substring(idx + 1);
                }
                if ( name.length() == 0 ) {
                    continue;
                }
                File dst = new File(dstDir, OS.toPath(name));
                if ( InstallerArgs.isVerboseMode ) {
                    log(dst.getAbsolutePath());
                }
                if ( entry.isDirectory() ) {
                    dst.mkdirs();
                    continue;
                }
                // Parent folders are made here too, since a zip need not hold a folder entry
                // before the files inside it.
                dst.getParentFile().mkdirs();
                try ( InputStream in = zipFile.getInputStream(entry) ) {
                    Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                setMode(dst, entry.getUnixMode());
            }
        }
    }
    
    private static void setMode(File f, int mode) throws Exception
    {
        // A mode of 0 means the entry stores no unix mode, so the file keeps the permissions it
        // was created with.
        if ( mode == 0 || OS.IS_WINDOWS ) {
            return;
        }
        PosixFilePermission[] bits = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ
        };
        Set<PosixFilePermission> perms = new HashSet<>();
        for ( int i = 0; i < bits.length; ++i ) {
            // Bit i of the mode maps to bits[i], so only the low nine bits count. Mode 0100755
            // gives the owner read, write and execute, and gives group and others read and
            // execute; file type and setuid bits are ignored.
            if ( (mode & (1 << i)) != 0 ) {
                perms.add(bits[i]);
            }
        }
        Files.setPosixFilePermissions(f.toPath(), perms);
    }
    
    private static void log(Object o)
    {
        System.out.println(Unzip.class.getSimpleName() + ": " + o);
    }
}
