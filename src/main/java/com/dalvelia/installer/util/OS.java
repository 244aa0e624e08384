/*
 * Detects Windows or Linux and the bitness once at class load, and derives the separator, newline,
 * script extension and the ${OS} replacement from that. init ends the JVM for any other system,
 * and toPath rewrites portable path strings for the current one.
 */
package com.dalvelia.installer.util;

public class OS
{
    /**
     * Matched as substrings of the lowercased os.name and the os.arch properties.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    public static final boolean IS_LINUX   = System.getProperty("os.name").toLowerCase().contains("linux");
    public static final boolean IS_64BIT   = System.getProperty("os.arch").contains("64");
    public static char          FILE_SEPARATOR_CHAR;
    
    public static final String  OS_FILE_KEY = "${OS}";
    public static String        OS_FILE_VAL;
    
    public static final String  NEWLINE_WINDOWS = "\r\n";
    public static final String  NEWLINE_LINUX   = "\n";
    public static final String  NEWLINE;
    public static final String  NEWLINE_REGEX;
    
    public static final String  SCRIPT_FILE_EXTENSION;
    
    private static final String HOMEDIR;
    
    static {
        if ( IS_WINDOWS ) {
            FILE_SEPARATOR_CHAR = '\\';
            // OS_FILE_VAL becomes win64, win32, linux64 or linux32, and stays null elsewhere.
            OS_FILE_VAL = "win" + (IS_64BIT ? "64" : "32");
        } else if ( IS_LINUX ) {
            FILE_SEPARATOR_CHAR = '/';
            OS_FILE_VAL = "linux" + (IS_64BIT ? "64" : "32");
        } else {
            FILE_SEPARATOR_CHAR = '/';
            OS_FILE_VAL = null;
        }
        
        NEWLINE = IS_WINDOWS ? NEWLINE_WINDOWS : NEWLINE_LINUX;
        NEWLINE_REGEX = NEWLINE.replace("\\", "\\\\");  // escape for regex
        
        SCRIPT_FILE_EXTENSION = IS_WINDOWS ? ".bat" : ".sh";
        
        HOMEDIR = System.getProperty("user.home");
    }
    
    public static final void init() throws Exception
    {
        if ( ! IS_WINDOWS && ! IS_LINUX ) {
            System.out.println("unsupported OS " +  System.getProperty("os.name") + " " + System.getProperty("os.arch"));
            System.exit(0);
        }
    }

    /**
     * For example, on 64-bit Linux "~/app/${OS}" becomes the home directory followed by
     * /app/linux64; on Windows each / turns into \.
     */
    public static final String toPath(String s)
    {
        if ( FILE_SEPARATOR_CHAR != '\\' ) {
            s = s.replace('\\', FILE_SEPARATOR_CHAR);
        }
        if ( FILE_SEPARATOR_CHAR != '/' ) {
            s = s.replace('/' , FILE_SEPARATOR_CHAR);
        }
        // Every ~ is replaced, not only a leading one.
        s = s.replace("~", HOMEDIR);
        s = s.replace(OS_FILE_KEY, OS_FILE_VAL);
        return s;
    }
}
