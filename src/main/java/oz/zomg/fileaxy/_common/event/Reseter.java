/*
 * Calls reset on each Resetable in the notifier's enumeration, holding the notifier's lock for the
 * whole pass so that resets from two threads don't interleave.
 */
package oz.zomg.fileaxy._common.event;

import java.util.Enumeration;

import oz.zomg.fileaxy._common.Design;

public class Reseter
      implements Design.NameSpace
{
   private Reseter()
   {
   }

   public static class Notifier
         extends Notification.ANotifier<Resetable>
   {
      public synchronized void causeReset()
      {
         final Enumeration<Resetable> enumeration = createEnumeration();
         while (enumeration.hasMoreElements())
            enumeration.nextElement().reset();
      }
   }

   @FunctionalInterface
   public interface Resetable
         extends Notification.NotificationListenable
   {
      void reset();
   }
}
