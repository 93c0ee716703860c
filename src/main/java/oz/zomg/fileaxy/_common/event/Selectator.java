/*
 * Broadcasts selection changes over arrays of elements, with ESelect naming the kind of change.
 * isASelectOperation is true for SELECT, SELECT_RELATED_TO and SELECT_ALL, and false for the three
 * deselect values.
 */
package oz.zomg.fileaxy._common.event;

import java.util.Enumeration;

import oz.zomg.fileaxy._common.Design;

public class Selectator
      implements Design.NameSpace
{
   public static enum ESelect
   {
      DESELECT, DESELECT_RELATED_TO, DESELECT_ALL, SELECT_ALL, SELECT_RELATED_TO, SELECT;

      public boolean isASelectOperation()
      {
         return this == SELECT || this == SELECT_RELATED_TO || this == SELECT_ALL;
      }
   }

   private Selectator()
   {
   }

   public static class Notifier<E>
         extends Notification.ANotifier<Listenable<E>>
   {
      @SafeVarargs
      public final synchronized void causeNotification(ESelect select, E... elements)
      {
         assert select != null;
         // Only plain SELECT and DESELECT with no elements are dropped. The ALL and RELATED_TO
         // kinds still reach listeners, with an empty array.
         if (elements.length == 0 && (select == ESelect.SELECT || select == ESelect.DESELECT))
            return;
         final Enumeration<Listenable<E>> enumeration = createEnumeration();
         while (enumeration.hasMoreElements())
            enumeration.nextElement().notify(select, elements);
      }
   }

   @FunctionalInterface
   public interface Listenable<E>
         extends Notification.NotificationListenable
   {
      void notify(ESelect selectator, E[] objects);
   }
}
