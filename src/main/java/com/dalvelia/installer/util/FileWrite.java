/*
 * Writes lines to a text file, replacing its contents, after making sure the parent directory
 * exists. One pair of overloads ends each line with the platform separator, the other with a
 * caller-given string; the list forms convert to arrays and delegate.
 */
package com.dalvelia.installer.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class FileWrite
{
    public static final void writeLines(File file, ArrayList<String> lines) throws Exception
    {
        String[] a = lines.toArray(new String[lines.size()]);
        writeLines(file, a);
    }
    
    public static final void writeLines(File file, String[] lines) throws Exception
    {
        log(file.getAbsolutePath());
        createParentDir(file);
        BufferedWriter w = null;
        try {
            // FileWriter uses the platform default charset; an empty array leaves an empty file.
            w = new BufferedWriter(new FileWriter(file));
            int n = lines.length;
            for ( int i = 0; i < n; ++i ) {
                w.write(lines[i]);
                // newLine writes the platform line separator after every line, including the last.
                w.newLine();
            }
        }  finally {
            if ( w != null ) {
                w.close();
            }
        }
    }
    
    public static final void writeLines(File file, ArrayList<String> lines, String newLine) throws Exception
    {
        String[] a = lines.toArray(new String[lines.size()]);
        writeLines(file, a, newLine);
    }
    
    public static final void writeLines(File file, String[] lines, String newLine) throws Exception
    {
        log(file.getAbsolutePath());
        createParentDir(file);
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new FileWriter(file));
            int n = lines.length;
            for ( int i = 0; i < n; ++i ) {
                w.write(lines[i]);
                // With newLine "\n", lines a and b give a LF b LF regardless of platform.
                w.write(newLine);
            }
        } finally {
            if ( w != null ) {
                w.close();
            }
        }
    }

   private static final void createParentDir(File f) throws Exception
   {
       File dir = f.getAbsoluteFile().getParentFile();
       if ( dir.exists() ) {
           return;
       }
       // mkdirs creates every missing ancestor; success is judged by existence afterwards.
       dir.mkdirs();
       if ( ! dir.exists() ) {
           throw new Exception("failed to create dir: " + dir);
       }
   }
   
    private static void log(Object o) 
    {
        System.out.println(FileWrite.class.getSimpleName() + ": " + o);
    }
}
