package com.dalvelia.installer.util;

/**
 * Reads flags and values from the command line words; loads nothing else, so callers may still
 * change system properties (os.name) before OS is read.
 */
public class Args
{
    /**
     * The array is kept as given, not copied, so changes made to it by the caller show in later
     * reads.
     */
    private String[] args;
    
    public Args(String[] args)
    {
        this.args = args;
    }
    
    /**
     * True when the word is given.
     */
    public boolean getFlag(String name)
    {
        return indexOf(name) >= 0;
    }
    
    /**
     * The word after name, or null when name is absent or the last word.
     */
    public String getString(String name)
    {
        return getString(name, null);
    }
    
    public String getString(String name, String def)
    {
        int i = indexOf(name);
        // A name given as the last word has no value after it, so the default comes back, as it
        // does when the name is absent.
        if ( i < 0 || i + 1 >= args.length ) {
            return def;
        }
        return args[i + 1];
    }
    
    private int indexOf(String name)
    {
        for ( int i = 0; i < args.length; ++i ) {
            // Only the first occurrence counts; values after a repeated name are never read.
            if ( name.equals(args[i]) ) {
                return i;
            }
        }
        return -1;
    }
}
