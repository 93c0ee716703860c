/*
 * Listens to JVM garbage-collector notifications and notifies subscribers after major collections
 * that report an old-generation pool. The singleton's constructor registers one listener and
 * filter on every collector bean that emits notifications, and isBegun tells whether at least one
 * was found. end removes that listener from the same beans. Subscribers attach through
 * getPublisher and receive the singleton as source with null and 0L as the other arguments.
 */
package oz.zomg.fileaxy._common.service;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Mutator;

public class TheGrouch
    implements Serviceable, Design.Singleton
{
    private static final boolean _DEBUG = false;

    private TheGrouch() {
        // count() is the terminal step that drives the lazy stream, so peek registers the listener
        // on each emitter; a zero count leaves isBegun false.
        fIsBegun =
            0 < ManagementFactory.getGarbageCollectorMXBeans().stream()
            .filter( NotificationEmitter.class::isInstance )
            .map( NotificationEmitter.class::cast )
            .peek( ne -> ne.addNotificationListener(fNotificationListener, fNotificationFilter, null) )
            .count();
        }


    /**
     * Created when the class loads, so listeners are registered from then on.
     */
    public static final TheGrouch INSTANCE = new TheGrouch();


    private final boolean fIsBegun;
    @Override public boolean isBegun() { return fIsBegun; }
    
    
    @Override
    public void end() {
        try {
            for( GarbageCollectorMXBean gCMB : ManagementFactory.getGarbageCollectorMXBeans() ) {
                if( gCMB instanceof NotificationEmitter) {
                    ((NotificationEmitter) gCMB).
                        removeNotificationListener(fNotificationListener);
                    }
                }
            } catch( ListenerNotFoundException e ) { e.printStackTrace(); }
        }
    
    
    /**
     * The notifier behind getPublisher; each causeNotification below reaches its listeners.
     */
    private final Mutator.Notifier<TheGrouch,Mutator.Mutable,Long> 
    fNotifier_MajorGcMutation = new Mutator.Notifier<>();
    
    public oz.zomg.fileaxy._common.event.Notification.Notifiable<Mutator.Listenable<TheGrouch,Mutator.Mutable,Long>>
    getPublisher() { return fNotifier_MajorGcMutation; }
    
    
    /**
     * Fires one notification for each major GC whose after-GC usage includes an old-generation pool
     * (a name ending in "Old Gen" or "Tenured Gen").
     */
    private final NotificationListener fNotificationListener = ((notification, handback) -> {
        // GC notifications carry their details as CompositeData, which
        // GarbageCollectionNotificationInfo.from decodes.
        Object userData = notification.getUserData();
        if( userData instanceof CompositeData ) {
            GarbageCollectionNotificationInfo gCInfo = GarbageCollectionNotificationInfo.from((CompositeData)userData);
            String gCAction = gCInfo.getGcAction();
            gCInfo.getGcCause();
            // Minor collections report "end of minor GC" and are skipped here.
            if( "end of major GC".equals(gCAction) ) {
                // Each matching pool name in the after-GC usage map causes its own notification,
                // so two matching pools would give two for one GC.
                for( Map.Entry<String,MemoryUsage> me : gCInfo.getGcInfo().getMemoryUsageAfterGc().entrySet() ) {
                    String key = me.getKey();
                    MemoryUsage mu = me.getValue();
                    long committed = mu.getCommitted() - mu.getUsed();
                
                    // Only an old-generation pool triggers subscribers. Collectors name it
                    // "... Old Gen" or "Tenured Gen".
                    if( key.endsWith("Old Gen") || key.endsWith("Tenured Gen") ) { 
                        // Inside this lambda, this refers to the enclosing TheGrouch, so
                        // subscribers see the singleton as source.
                        fNotifier_MajorGcMutation.causeNotification(this, null, 0L);
                        }
                    
                    } /* for( Map.Entry<String, MemoryUsage> me...) */
                } /* if( "end of major GC".equals(gCAction) ) */
            } /* if( userData instanceof CompositeData ) */
        });
    
    
    /**
     * Accepts only the GC notification type, the same string as
     * GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.
     */
    private final NotificationFilter fNotificationFilter = (ntfc) -> 
        "com.sun.management.gc.notification".equals(ntfc.getType())
        ;
    }
