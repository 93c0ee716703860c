/*
 * Sends created, retrieved, updated or deleted events about arrays of elements to listeners. It
 * can also derive such events from two snapshots of a set. isDifferenceEngineNotifier sends
 * CREATED for elements found only in after and DELETED for those found only in before, and it
 * returns whether the sets differed.
 */
package oz.zomg.fileaxy._common.event;

import java.util.Enumeration;
import java.util.Set;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.Util;

public class Elementor
      implements Design.NameSpace
{
   public static enum EElemental
   {
      CREATED, RETRIEVED, UPDATED, DELETED
   }

   private Elementor()
   {
   }

   public static class Notifier<E>
         extends Notification.ANotifier<Listenable<E>>
   {
      @SafeVarargs
      public final synchronized void causeNotification(EElemental elemental, E... elements)
      {
         assert elemental != null;
         // An empty array reaches no listener, which also silences an empty half of a set
         // difference.
         if (elements.length == 0)
            return;
         final Enumeration<Listenable<E>> enumeration = createEnumeration();
         while (enumeration.hasMoreElements())
            enumeration.nextElement().notify(elemental, elements);
      }
   }

   @FunctionalInterface
   public interface Listenable<E>
         extends Notification.NotificationListenable
   {
      void notify(EElemental selectator, E[] selected);
   }

   public static <E> boolean isDifferenceEngineNotifier(Class<E> klass,
      Notifier<E> notifier, Set<E> before, Set<E> after)
   {
      // Equal sets send nothing and return false, and two empty sets take this path as well.
      if (after.equals(before))
         return false;
      if (before.isEmpty()) {
         notifier.causeNotification(EElemental.CREATED, Util.createArray(klass, after));
      } else if (after.isEmpty()) {
         notifier.causeNotification(EElemental.DELETED, Util.createArray(klass, before));
      } else {
         final var onlyInAfter = after.stream()
               .filter(Fn.not(before::contains))
               .toArray(i -> Util.createArray(klass, i));
         final var notInAfter = before.stream()
               .filter(Fn.not(after::contains))
               .toArray(i -> Util.createArray(klass, i));
         notifier.causeNotification(EElemental.CREATED, onlyInAfter);
         notifier.causeNotification(EElemental.DELETED, notInAfter);
      }
      return true;
   }
}
