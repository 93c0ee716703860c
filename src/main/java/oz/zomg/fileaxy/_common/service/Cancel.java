/*
 * Holds sources of cancellation behind the small Cancelable interface: a process-wide flag, the
 * current thread's interrupt status, one that always reports canceled and one that never does.
 * Only NO_CANCELER and the interface are public; the other instances and setGlobally are private
 * to the class.
 */
package oz.zomg.fileaxy._common.service;

import java.util.concurrent.atomic.AtomicBoolean;

import oz.zomg.fileaxy._common.Design;

public class Cancel
    implements Design.NameSpace
{
    private Cancel() {}
        
    /**
     * The one flag read by GLOBAL_CANCELER; its cancel() only sets it true, and only setGlobally
     * can clear it.
     */
    private static final AtomicBoolean _GLOBAL_CANCEL_ATOM = new AtomicBoolean();
    
    private static void setGlobally( boolean isCancel ) { _GLOBAL_CANCEL_ATOM.set(isCancel); }
    
    
    public static interface Cancelable {
        boolean isCanceled();
        void    cancel();
        }
    
    private static final Cancelable GLOBAL_CANCELER =
        new Cancelable() {
            @Override public boolean isCanceled() { return _GLOBAL_CANCEL_ATOM.get(); }
            @Override public void cancel() { _GLOBAL_CANCEL_ATOM.set(true); }
            };
            
            
    private static final Cancelable CURRENT_THREAD_CANCELER =
        new Cancelable() {
            // isInterrupted reads without clearing the interrupt status, unlike
            // Thread.interrupted, so repeated checks keep returning true.
            @Override public boolean isCanceled() { return Thread.currentThread().isInterrupted(); }
            @Override public void cancel() { Thread.currentThread().interrupt(); }
            };
                
    
    private static final Cancelable ALWAYS_CANCELER =
        new Cancelable() {
            @Override public boolean isCanceled() { return true; }
            @Override public void cancel() { } 
            };  
        
        
    /**
     * cancel() does nothing here, so isCanceled() stays false on every call.
     */
    public static final Cancelable NO_CANCELER =
        new Cancelable() {
            @Override public boolean isCanceled() { return false; }
            @Override public void cancel() { } 
            };  
    }
