/*
 * Runs a two-argument function on its own thread and hands the result over through the Exchanger
 * it extends. The constructor starts the thread at once; the worker computes, then blocks in
 * exchange until some other thread calls exchange, which returns the result to that caller. The
 * value the caller passes in is what the worker receives, and the worker ignores it. Exceptions
 * from the function or the exchange are printed and kept in vException.
 */
package oz.zomg.fileaxy._common.service;

import java.util.concurrent.Exchanger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

public class ExchangerThread<T,U,R>
    extends Exchanger<R>
{    
    /**
     * Defaults to a daemon thread, so a worker still waiting to exchange does not keep the JVM
     * running.
     */
    public ExchangerThread( String name, T arg1, U arg2, BiFunction<T,U,R> workerFunc ) {
        this(name,true,arg1,arg2,workerFunc);
        }
        
        
    public ExchangerThread( String name, boolean isDaemon, T arg1, U arg2, BiFunction<T,U,R> workerFunc ) {
        fArg1 = arg1;
        fArg2 = arg2;
        fWorkerFunc = workerFunc;
        // A shared counter suffixes each name, so two instances named "scan" become "scan #0" and
        // "scan #1"; the fields are set above before start, so run sees them.
        fThread = new Thread(this::run,name+" #"+_EXCHANGER_COUNT_ATOM.getAndIncrement());
        fThread.setDaemon(isDaemon);
        fThread.start();
        }
    
    
    private final T fArg1;
    private final U fArg2;
    private final BiFunction<T,U,R> fWorkerFunc;
    private final Thread fThread;
    
    
    private static final AtomicInteger _EXCHANGER_COUNT_ATOM = new AtomicInteger();
    

    private void run() {
        R result = null;
        try {
            result = fWorkerFunc.apply(fArg1,fArg2);
            } catch( Exception e ) { vException = e; e.printStackTrace(); }
        try {
            // Blocks until another thread calls exchange(), and that caller receives the result.
            // If the worker throws, null is exchanged.
            exchange(result);
            } catch( Exception e ) { vException = e; e.printStackTrace(); }
        }
        
        
    /**
     * Interrupting a worker blocked in exchange makes exchange throw, so the result is dropped and
     * the exception recorded.
     */
    public void interrupt() { fThread.interrupt(); }
    
    public boolean isAlive() { return fThread.isAlive(); }
    
    private volatile Exception vException;
    
    private Exception getException() { return vException; }
    
    @Override public R exchange( R r ) throws InterruptedException { return super.exchange(r); }
    }
