/*
 * Schedules one-shot delayed runnables on one daemon Timer thread, wrapping each so it skips its
 * work after quit and prints exceptions instead of letting them end the timer thread. isBegun
 * looks for a live thread bearing the timer's name.
 */
package oz.zomg.fileaxy._common.service;

import java.util.Timer;
import java.util.TimerTask;

import oz.zomg.fileaxy._common.Design;

public class TheTimerService
    implements Serviceable, Design.Singleton
{        
    private static final String _THREAD_NAME = TheTimerService.class.getSimpleName();
            
    private TheTimerService() { }
    
    
    public static final TheTimerService INSTANCE = new TheTimerService();
    
    
    private final Timer fTimerDaemon = new Timer(_THREAD_NAME,true);
    
    public TimerTask schedule( int delay_millisec, Runnable r ) {
        // After quit nothing is scheduled and null is returned, so callers must handle null.
        if( TheQuitter.hasQuit() ) { return null; }
        TimerTaskRunner tTR = new TimerTaskRunner(r);
        fTimerDaemon.schedule(tTR,delay_millisec);
        return tTR;
        }
            
    
    @Override public boolean isBegun() {
        // Matches any live thread named "TheTimerService", including one that is not this timer's.
        return Thread.getAllStackTraces().keySet().stream()
            .map( Thread::getName )
            .anyMatch( _THREAD_NAME::equals )
            ;
        }
    
    
    /**
     * After cancel, the Timer rejects further schedule calls with IllegalStateException.
     */
    @Override public void end() { fTimerDaemon.cancel(); }
    
            
    public static class TimerTaskRunner
        extends TimerTask
    {
        public TimerTaskRunner( Runnable r ) { fInnerRunner = r; }
        
        private final Runnable fInnerRunner;
        
        /**
         * An exception escaping a TimerTask would end the Timer thread and void later tasks;
         * catching it here keeps the timer running.
         */
        @Override public void run() { if( !Thread.interrupted() && !TheQuitter.hasQuit() ) { try { fInnerRunner.run(); } catch( Exception e ) { e.printStackTrace(); } } }
        }
    }
