/*
 * Runs an external command whose stdin, stdout and stderr are this JVM's own, so the user talks to
 * the child directly at the terminal. Construction needs an interactive console and ends the JVM
 * with status 1 when System.console() is null. run waits for the child, while start leaves it
 * running for a later exit. The read and write methods use the console itself, not the child's
 * streams.
 */
package com.dalvelia.installer.util;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ExecConsole 
{
    private File workDir;
    private Process process;
    private Console console;
    private Map<String, String> environment = new HashMap<>();
    
    public ExecConsole()
    {
        this(new File("."));
    }
    
    public ExecConsole(File workDir)
    {
        this.workDir = workDir.getAbsoluteFile();
        console = System.console();
        if ( console == null ) {
            log("no java.io.Console -> exiting");
            log("must be run from command line");
            System.exit(1);
        }
    }
    
    public void putEnvironment(String key, String val)
    {
        environment.put(key, val);
    }
    
    public int run(String ... cmds) throws Exception
    {
        log("[run] " + toString(cmds));
        createProcess(cmds);
        int exitVal = process.waitFor();
        return exitVal;
    }
    
    public void start(String ... cmds) throws Exception
    {
        log("[start] " + toString(cmds));
        createProcess(cmds);
    }
    
    public int exit() throws Exception
    {
        int exitVal = process.waitFor();
        return exitVal;
    }
    
    public String readLine() throws Exception
    {
        return console.readLine();
    }
    
    public void writeLine(String s) throws Exception
    {
        // The child shares this terminal, so text written here can interleave with its output.
        this.console.format("%s\n", s);
    }
    
    public void write(String s) throws Exception
    {
        this.console.format("%s", s);
    }
    
    private void createProcess(String ... cmds) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder(cmds);
        // Entries from putEnvironment override variables of the same name inherited from this JVM.
        pb.environment().putAll(environment);
        pb.directory(workDir);
        // With all three streams inherited, the Process pipe getters carry nothing, so child
        // output is never captured here.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
        process = pb.start();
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
}
