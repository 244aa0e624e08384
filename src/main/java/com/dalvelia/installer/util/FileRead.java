/*
 * Reads a text file into lines with the platform default charset, dropping line terminators.
 */
package com.dalvelia.installer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class FileRead
{
    public static final void readLines(File file, ArrayList<String> lines) throws Exception
    {
        // Appends to the caller's list, keeping whatever it already holds.
        String[] a = readLines(file);
        for ( int i = 0; i < a.length; ++i ) {
            lines.add(a[i]);
        }
    }
    
    public static final String[] readLines(File file) throws Exception
    {
        log(file.getAbsolutePath());
        ArrayList<String> lines = new ArrayList<>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(file));
            String s = null;
            // readLine splits on LF, CR or CR LF, so files from either platform read the same.
            while ( (s = r.readLine()) != null ) {
                lines.add(s);
            }
        } finally {
            // Close errors are ignored, so an exception from opening or reading is the one that
            // propagates.
            try {
                r.close();
            } catch (Exception e) {}
        }
        return lines.toArray(new String[lines.size()]);
    }

    private static void log(Object o) 
    {
        System.out.println(FileRead.class.getSimpleName() + ": " + o);
    }
}
