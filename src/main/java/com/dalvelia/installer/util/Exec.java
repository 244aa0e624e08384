/*
 * Runs an external command as a child process, then lets the caller wait for it, read its output,
 * write to its stdin and stop it. run and start both go through createProcess, which replaces the
 * process and writer fields. The waiting, reading and writing methods therefore act on the latest
 * child and need one of run or start called first. run blocks until the child exits and its output
 * is collected; start returns at once.
 */
package com.dalvelia.installer.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Exec 
{
    private File workDir;
    private Process process;
    private ExecReader reader;
    private ExecWriter writer;
    /**
     * Extra variables laid over the inherited environment of every child started afterwards.
     */
    private Map<String, String> environment = new HashMap<>();
    /**
     * When true the child shares this JVM's stdin, stdout and stderr, so its pipes are empty and
     * the reader sees end of stream at once; set it false to capture output or feed input.
     */
    private boolean isInheritIO = true;
    
    public Exec()
    {
        this(new File("."));
    }
    
    public Exec(File workDir)
    {
        this.workDir = workDir.getAbsoluteFile();
    }
    
    public void putEnvironment(String key, String val)
    {
        environment.put(key, val);
    }
    
    public void setInheritIO(boolean isInheritIO)
    {
        this.isInheritIO = isInheritIO;
    }
    
    public int run(String ... cmds) throws Exception
    {
        log("[run] " + toString(cmds));
        createProcess(cmds);
        // The reader drains output before the wait begins, so a child with much output cannot
        // stall on a full pipe.
        reader = new ExecReader(process.getInputStream());
        reader.start();
        
        int exitVal = process.waitFor();
        // the output is complete once the reader has seen its end
        reader.join();
        return exitVal;
    }
    
    public String[] getMessages()
    {
        // Splits the captured bytes on OS.NEWLINE_REGEX on the first call and caches that result.
        return reader.getStrings();
    }
    
    public void start(String ... cmds) throws Exception
    {
        start(false, cmds);
    }
    
    public void start(boolean startReader, String ... cmds) throws Exception
    {
        // Null and empty arguments are dropped, so ("cmd", null, "x") runs cmd with the single
        // argument x.
        ArrayList<String> tmp = new ArrayList<>();
        for ( int i = 0; i < cmds.length; ++i ) {
            if ( cmds[i] == null || cmds[i].length() == 0 ) {
                continue;
            }
            tmp.add(cmds[i]);
        }
        cmds = tmp.toArray(new String[tmp.size()]);
        
        log("[start] " + toString(cmds));
        createProcess(cmds);
        reader = new ExecReader(process.getInputStream());
        // Without a started reader, the caller pulls output line by line through readLine on its
        // own thread.
        if ( startReader ) {
            reader.start();
        }
    }
    
    public int exit() throws Exception 
    {
        int exitVal = process.waitFor();
        return exitVal;
    }
    
    public int exit(long timeout) throws Exception 
    {
        // Returns Integer.MIN_VALUE if the child is still running after timeout milliseconds, and
        // the child is left running in that case.
        boolean exited = process.waitFor(timeout, TimeUnit.MILLISECONDS);
        if ( ! exited ) {
            return Integer.MIN_VALUE;
        }
        return process.exitValue();
    }
    
    public String readLine() throws Exception
    {
        String s = reader.readLine();
        return s;
    }
    
    public void writeLine(String s) throws Exception
    {
        // Echoes the text to this JVM's stdout, then sends it to the child followed by OS.NEWLINE.
        System.out.println(s);
        writer.writeLine(s);
        
    }
    
    public void write(String s) throws Exception
    {
        System.out.print(s);
        writer.write(s);
    }
    
    public boolean isAlive()
    {
        return process.isAlive();
    }
    
    public int getExitCode()
    {
        return process.exitValue();
    }
    
    public Process getProcess()
    {
        return process;
    }
    
    public synchronized void terminate()
    {
        if ( process == null ) {
            return;
        }
        
        ProcessManager.terminate(process);
    }
    
    private void createProcess(String ... cmds) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder(cmds);
        pb.environment().putAll(environment);
        pb.directory(workDir);
        if ( this.isInheritIO ) {
            pb.inheritIO();
        }
        // Merges stderr into stdout so a single reader receives both.
        pb.redirectErrorStream(true);
        process = pb.start();
        writer = new ExecWriter(process.getOutputStream());
        ProcessManager.add(process, cmds);
    }
    
    private String  toString(String[] args)
    {
        StringBuilder sb = new StringBuilder();
        for ( int i=0; i < args.length; ++i ) {
            sb.append(args[i]);
            if ( i < args.length-1 ) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
    
    private void log(Object o)
    {
        System.out.println(this.getClass().getSimpleName() + ": " + o);
    }
    
    /**
     * Gathers child output into out, either on its own thread, echoing each chunk to System.out,
     * or line by line on the caller's thread via readLine.
     */
    class ExecReader extends Thread 
    {
        private InputStream in;
        private byte[] buf;
        private ByteArrayOutputStream out = new ByteArrayOutputStream();
        private String[] strs;
        
        public ExecReader(InputStream in)
        {
            this.in = in;
        }
        
        public String[] getStrings()
        {
            if ( strs == null ) {
                String s = new String(out.toByteArray());
                strs = s.split(OS.NEWLINE_REGEX);
            }
            return strs;
        }
        
        public String readLine() throws Exception
        {
            out.reset();
            int b = -1;
            while (true) {
                b = in.read();
                if ( b == -1 ) {
                    break;
                }
                out.write(b);
                if ( b == '\n' ) {
                    break;
                }
            }
            byte[] buf = out.toByteArray();
            int bufLen = buf.length;
            // Trims at most two trailing CR or LF bytes, so the four bytes o, k, CR, LF become
            // "ok".
            if ( bufLen > 0 ) {
                if ( 
                    buf[bufLen-1] == '\r'
                    || buf[bufLen-1] == '\n'
                ) {
                    --bufLen;
                }
            }
            if ( bufLen > 0 ) {
                if ( 
                    buf[bufLen-1] == '\r'
                    || buf[bufLen-1] == '\n'
                ) {
                    --bufLen;
                }
            }
            // Null means end of stream with no bytes; an empty line still yields an empty string
            // because its newline byte was read.
            if ( buf.length == 0 ) {
                return null;
            }
            String bufStr = new String(buf, 0, bufLen);
            return bufStr;
        }
        
        @Override
        public void run() 
        {
            buf = new byte[1024];
            while (true) {
                try {
                    int n = in.read(buf);
                    if ( n < 0 ) {
                        return;
                    }
                    out.write(buf, 0, n);
                    System.out.write(buf, 0, n);
                } catch ( IOException e ) {
                    return;
                }
            }
        }
    }
    
    class ExecWriter
    {
        private OutputStream out;
        
        public ExecWriter(OutputStream out)
        {
            this.out = out;
        }
        
        public void write(String s) throws Exception
        {
            // Flushes after every write so the child sees input at once; the bytes use the
            // platform default charset.
            out.write(s.getBytes());
            out.flush();
        }
        
        public void writeLine(String s) throws Exception
        {
            out.write(s.getBytes());
            out.write(OS.NEWLINE.getBytes());
            out.flush();
        }
    }
}
