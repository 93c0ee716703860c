/*
 * Keeps a process-wide quit flag and remembers the name of the first thread that asked to quit. It
 * also offers a polling deadlock reporter that runs on the calling thread and stops once quit is
 * requested or that thread is interrupted.
 */
package oz.zomg.fileaxy._common.service;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import oz.zomg.fileaxy._common.Design;

public class TheQuitter
    implements Design.Singleton
{
    private TheQuitter() {}
    
        
    private static final AtomicBoolean _QUIT_ATOM = new AtomicBoolean();
    
    public static boolean hasQuit() { return _QUIT_ATOM.get(); }
    
    private static volatile String vQuitRequestedByThreadName = null;
    
    /**
     * The flag is set on every call, but only the first caller's thread name is kept.
     */
    public static void quit() {
        _QUIT_ATOM.set(true);
        if( vQuitRequestedByThreadName == null )
        { vQuitRequestedByThreadName = Thread.currentThread().getName(); }
        }
    
    
    /**
     * Renames the calling thread for good, then every 20 seconds prints each deadlocked thread to
     * standard error. Returns true once quit is seen or the interrupt flag is found set
     * (Thread.interrupted clears it); an interrupt during the sleep throws InterruptedException
     * instead.
     */
    public static boolean isDetectingDeadlock() throws InterruptedException {
        Thread.currentThread().setName("deadlock detection");
        
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        while( !Thread.interrupted() && !hasQuit() ) {
            long[] deadlockedThreadids = threadMXBean.findDeadlockedThreads();
            // findDeadlockedThreads returns null when no thread is deadlocked, so both checks are
            // needed.
            if( deadlockedThreadids != null && 0 < deadlockedThreadids.length ) {
                ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(deadlockedThreadids);
                for( ThreadInfo ti : threadInfos ) {
                    System.err.println(">>>  DEADLOCK DETECTED  >>>  "+(new Date()).toString());
                    System.err.println(ti);
                    System.err.println();
                    }
                }
            Thread.sleep(_DEADLOCK_CHECK_INTERVAL_MILLISEC);
            }
        return true;
        }
    
    
    private static final int _DEADLOCK_CHECK_INTERVAL_MILLISEC = 20000;
    }
