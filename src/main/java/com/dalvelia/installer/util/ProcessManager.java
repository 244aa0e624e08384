package com.dalvelia.installer.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Records every child process that Exec and ExecConsole start, so that they and their descendants
 * can be ended, one at a time or all at once before the installer exits.
 */
public class ProcessManager
{
    /**
     * Keeps insertion order, so shutdown ends processes in the order they started. Guarded by the
     * class lock.
     */
    private static final Map<Process, String[]> processes = new LinkedHashMap<>();
    
    public static synchronized void add(Process process, String[] cmds)
    {
        processes.put(process, cmds);
    }
    
    /**
     * Ends the process and its descendants (a script's java child too) and waits for them.
     */
    public static void terminate(Process process)
    {
        // The descendants are listed before destroy, since once the parent is gone its children
        // may no longer be found as its descendants.
        List<ProcessHandle> descendants = new ArrayList<>();
        process.descendants().forEach(descendants::add);
        process.destroy();
        for ( ProcessHandle child : descendants ) {
            child.destroy();
        }
        try {
            // The wait is capped at 30 seconds; after that the process is killed forcibly.
            if ( ! process.waitFor(30, TimeUnit.SECONDS) ) {
                process.destroyForcibly().waitFor();
            }
            for ( ProcessHandle child : descendants ) {
                try {
                    // A child that has not exited within 30 seconds, or whose wait fails, is
                    // killed forcibly without a further wait.
                    child.onExit().get(30, TimeUnit.SECONDS);
                } catch ( Exception e ) {
                    child.destroyForcibly();
                }
            }
        } catch ( InterruptedException e ) {
            // Restores the interrupt flag. The remaining children then get no wait, but the
            // process is still removed from the record.
            Thread.currentThread().interrupt();
        }
        synchronized ( ProcessManager.class ) {
            processes.remove(process);
        }
    }
    
    /**
     * Terminates every recorded process that is still alive.
     */
    public static void shutdown()
    {
        // Copies the live entries under the lock and terminates them outside it, since terminate
        // can wait a minute per process and takes the lock itself.
        Map<Process, String[]> alive = new LinkedHashMap<>();
        synchronized ( ProcessManager.class ) {
            for ( Map.Entry<Process, String[]> e : processes.entrySet() ) {
                if ( e.getKey().isAlive() ) {
                    alive.put(e.getKey(), e.getValue());
                }
            }
        }
        for ( Map.Entry<Process, String[]> e : alive.entrySet() ) {
            log("terminating " + String.join(" ", e.getValue()));
            terminate(e.getKey());
        }
    }
    
    private static void log(Object o)
    {
        System.out.println(ProcessManager.class.getSimpleName() + ": " + o);
    }
}
