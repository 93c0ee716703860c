/*
 * Passes one Properties object, unchanged, to each listener in the enumeration from
 * createEnumeration. The method is synchronized on the notifier, so two broadcasts never
 * interleave.
 */
package oz.zomg.fileaxy._common.event;

import java.util.Enumeration;
import java.util.Properties;

import oz.zomg.fileaxy._common.Design;

public class Memorium
      implements Design.NameSpace
{
   private Memorium()
   {
   }

   public static class Notifier
         extends Notification.ANotifier<Listenable>
   {
      public synchronized void causeNotification(Properties memoryProperties)
      {
         final Enumeration<Listenable> enumeration = createEnumeration();
         while (enumeration.hasMoreElements())
            enumeration.nextElement().notify(memoryProperties);
      }
   }

   @FunctionalInterface
   public interface Listenable
         extends Notification.NotificationListenable
   {
      void notify(Properties memoryProperties);
   }
}
