package oz.zomg.fileaxy._common.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import oz.zomg.fileaxy._common.Design;

/**
 * Listener registration shared by the notifiers of this package. A notifier's owner broadcasts
 * through its cause methods; everyone else only sees it as a {@link Notifiable}.
 */
public class Notification
      implements Design.NameSpace
{
   private Notification()
   {
   }

   /**
    * Marker of every listener type that a notifier broadcasts to.
    */
   public interface NotificationListenable
   {
   }

   /**
    * The publisher view of a notifier: listeners can be added and removed, but nothing can be
    * broadcast through it.
    */
   public interface Notifiable<L extends NotificationListenable>
   {
      /**
       * Held strongly until removed or cleared.
       */
      void addListener(L listener);

      /**
       * Held only as long as something else references the listener, so a listener built as a
       * lambda must be kept in a field by its owner.
       */
      void addListenerWeakly(L listener);

      /**
       * Removes every registration of this instance, strong or weak.
       */
      void removeListener(L listener);
   }

   public static abstract class ANotifier<L extends NotificationListenable>
         implements Notifiable<L>
   {
      /**
       * Registration order. A slot holds the listener itself or a WeakReference to it. Guarded by
       * itself rather than by the notifier, so registering never waits for a broadcast to end.
       */
      private final List<Object> fSlots = new ArrayList<>();

      @Override
      public void addListener(final L listener)
      {
         synchronized (fSlots)
         {
            fSlots.add(listener);
         }
      }

      @Override
      public void addListenerWeakly(final L listener)
      {
         synchronized (fSlots)
         {
            fSlots.add(new WeakReference<>(listener));
         }
      }

      @Override
      public void removeListener(final L listener)
      {
         synchronized (fSlots)
         {
            fSlots.removeIf(slot -> _listenerOf(slot) == listener);
         }
      }

      public void clearAllListeners()
      {
         synchronized (fSlots)
         {
            fSlots.clear();
         }
      }

      /**
       * A snapshot of the live listeners in registration order; collected weak listeners are
       * dropped here. Being a copy, a listener may add or remove listeners while it is notified.
       */
      @SuppressWarnings("unchecked")
      protected Enumeration<L> createEnumeration()
      {
         final List<L> live = new ArrayList<>();
         synchronized (fSlots)
         {
            for (final Iterator<Object> it = fSlots.iterator(); it.hasNext();)
            {
               final Object listener = _listenerOf(it.next());
               if (listener == null)
                  it.remove();
               else
                  live.add((L) listener);
            }
         }
         return Collections.enumeration(live);
      }

      private static Object _listenerOf(final Object slot)
      {
         return (slot instanceof WeakReference) ? ((WeakReference<?>) slot).get() : slot;
      }
   }
}
