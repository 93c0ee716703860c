/*
 * Queues file I/O jobs per file store and runs them on two threads per store: a low-priority one
 * draining a set sorted by path, and a normal-priority daemon taking jobs first in, first out.
 * offer resolves each job's FileStore, creates and starts both threads for a store on first use
 * under the map lock, then hands the job to the chosen thread. Each worker runs a job, records any
 * exception with setFail and calls setComplete afterwards. end sets a shared flag that both loops
 * check and calls end on every thread, which interrupts the high-priority ones.
 */
package oz.zomg.fileaxy._common.service;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;

@Deprecated
class TheIoMonger 
    implements Serviceable, Design.Singleton
{
    private TheIoMonger() {}
    
    static final TheIoMonger INSTANCE = new TheIoMonger();
        
    /**
     * Guarded by synchronizing on the map itself; index 0 holds the low thread and index 1 the
     * high one, matching the array built in getIoThread.
     */
    private final Map<FileStore,AThread_OfferIo[]> 
    fFs_to_IoPriorityThreadsMap = new HashMap<>();
    
    /**
     * offer already holds the map lock, and Java monitors are re-entrant, so the nested
     * synchronized does not block. The first job for a new store starts two threads that run until
     * end.
     */
    private AThread_OfferIo getIoThread( boolean isHighPriority, FileStore fs ) {
        assert fs != null;
        AThread_OfferIo ret;
        synchronized( fFs_to_IoPriorityThreadsMap ) {
            if( !fFs_to_IoPriorityThreadsMap.containsKey(fs) ) {
                AThread_OfferIo[] threads = {
                    (new _Thread_LowIo(fs)).begin(),
                    (new _Thread_HighIo(fs)).begin()
                    };
                fFs_to_IoPriorityThreadsMap.put( fs, threads );
                }
            ret = fFs_to_IoPriorityThreadsMap.get(fs)
                    [!isHighPriority ? 0 : 1];
            }
        return ret;
        }
                
    
    static interface Ioable
        extends Runnable, Comparable<Ioable>
    {
        Path getPath();
        /**
         * When the store cannot be found, the failure goes to setFail and null comes back, and
         * offer then skips that job.
         */
        default FileStore getFs() {
            try {
                return Files.getFileStore(getPath());
                } catch( IOException e ) { setFail(e); return null; }
            }
        boolean isWrite();
        
        void setFail( Exception e );
        void setComplete();
        
        /**
         * Orders by path and breaks ties by identity hash, so distinct jobs on one path are not
         * merged by the sorted set.
         */
        static final Comparator<Ioable>
        COMPARATOR =
            Comparator
                .comparing( Ioable::getPath )
                .thenComparingInt( System::identityHashCode )
            ;
            
        /**
         * Identity returns 0 before the comparator runs; otherwise ordering is by path, then
         * identity hash.
         */
        @Override default int compareTo( Ioable that ) {
            if( this == that ) { return 0; }
            return COMPARATOR.compare(this,that);
            }
        }
    
        
    public static abstract class AIoer
        implements Ioable
    {
        public AIoer( boolean isWrite_elseRead, Path path ) {
            fPath = path;
            fIsWrite = isWrite_elseRead;
            }
            
        private final Path fPath;
        private final boolean fIsWrite;
        
        @Override public Path getPath() { return fPath; }
        
        @Override public boolean isWrite() { return fIsWrite; }
        
        /**
         * Hashing by path agrees with identity equals, since the same object always has the same
         * path.
         */
        @Override public int hashCode() { return fPath.hashCode(); }
        
        @Override public boolean equals( Object obj ) { return this == obj; }
        
        private volatile Exception vException = null;
        
        @Override public void setFail( Exception e ) { vException = e; }
        
        public boolean isFailed() { return vException!=null; }
        }
        
        
    public void offer( boolean isHighPrority, Ioable oio ) { offer(isHighPrority,new Ioable[]{oio}); }
    
    public void offer( boolean isHighPrority, Ioable ... oios ) {
        // Returns at once for an empty array or after end, so jobs offered then are dropped
        // without notice.
        if( !(0 < oios.length) || vIsEnd ) { return; }
        synchronized( fFs_to_IoPriorityThreadsMap ) {
            for( Ioable i : oios ) {
                FileStore fs = i.getFs();
                if( fs == null ) { continue; }
                AThread_OfferIo oio = getIoThread(isHighPrority,fs);
                oio.offer(i);
                }
            }
        }
        
        
    /**
     * begin() starts the thread and returns it, which lets getIoThread build its array in one
     * expression.
     */
    private static abstract class AThread_OfferIo
        extends Thread implements Runnable
    {
        private AThread_OfferIo( String name, FileStore fs ) {
            super(name+'-'+fs.toString());
            fFileStore = fs;
            }
            
        private final FileStore fFileStore;

        abstract void offer( Ioable ioer );
        
        abstract void end();
        
        public AThread_OfferIo begin() { start(); return this; }
        
        private volatile Ioable vCurrentlyRunning = null;
        
        private Ioable getCurrentlyRunning() { return vCurrentlyRunning; }
        
        // runs the given I/O on this thread, recording failure and completion
        private void setCurrentlyRunning( Ioable running ) { 
            vCurrentlyRunning = running;
            // A null job does nothing; otherwise finally calls setComplete and clears the current
            // job even when run throws.
            if( running == null ) { return; }
            try { running.run(); }
            catch( Exception e ) { running.setFail(e); }
            finally { running.setComplete(); vCurrentlyRunning = null; }
            }
        }
        
        
    private static class _Thread_LowIo
        extends AThread_OfferIo
    {
        private _Thread_LowIo( FileStore fs ) {
            super("Low",fs);
            // Not a daemon, so this thread keeps the JVM alive until end sets the flag; its own
            // end() does nothing, and the loop stops on its next check.
            setDaemon(false);
            setPriority(Thread.MIN_PRIORITY+2);
           }
        
        private final NavigableSet<Ioable> fNavSet = new ConcurrentSkipListSet<>(Ioable.COMPARATOR);
        
        @Override public void offer( Ioable oio ) { fNavSet.add(oio); }
        
        @Override public void end() { }
        
        @Override public void run() { 
            // When the set is empty it sleeps 500 ms, so a newly offered job can wait up to half a
            // second to start.
            while( !TheIoMonger.INSTANCE.vIsEnd ) {
                try {
                    // Takes the lowest path first, so a job on /a/x runs before one on /b even if
                    // offered later.
                    Ioable oio = fNavSet.pollFirst();
                    if( oio == null ){ Thread.sleep(500); }
                    else { fNavSet.remove(oio); super.setCurrentlyRunning(oio);  Thread.yield(); }
                    } catch( InterruptedException e ) { break; }
                }
            }
        } /* class _Thread_LowIo */
        
        
    private static class _Thread_HighIo
        extends AThread_OfferIo
    {
        private _Thread_HighIo( FileStore fs ) { 
            super("High",fs);
            // A daemon, so it never keeps the JVM alive; end() interrupts it.
            setDaemon(true);
            setPriority(Thread.NORM_PRIORITY);
            }
        
        private final BlockingDeque<Ioable> fBlockingDeq = new LinkedBlockingDeque<>();
        
        @Override public void end() { interrupt(); }
        
        @Override public void offer( Ioable oio ) { fBlockingDeq.offer(oio); }
        
        @Override public void run() { 
            while( !TheIoMonger.INSTANCE.vIsEnd && !isInterrupted() ) { 
                // takeFirst blocks while the deque is empty; the interrupt from end wakes it and
                // the catch leaves the loop.
                try { super.setCurrentlyRunning(fBlockingDeq.takeFirst()); } 
                catch( InterruptedException e ) { break; }
                }
            }
        } /* class _Thread_HighIo */
        
        
    /**
     * Read by every worker loop through INSTANCE; once true it is never reset, so the service
     * cannot restart.
     */
    private volatile boolean vIsEnd = false;
    
    @Override public boolean isBegun() { return !vIsEnd; }
    
    @Override public void end() {
        vIsEnd = true;
        synchronized( fFs_to_IoPriorityThreadsMap ) {
            fFs_to_IoPriorityThreadsMap.values().stream()
                .flatMap( Stream::of )
                .forEach( AThread_OfferIo::end )
                ;
            }
        }
    }
