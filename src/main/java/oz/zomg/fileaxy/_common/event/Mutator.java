/*
 * Reports that a Mutable property of a subject took a new value, passing the subject, the property
 * and the value to each listener in the notifier's enumeration. Mutable is an empty tag interface
 * that bounds the property type. The Integer, Double and Boolean sub-interfaces fix the value
 * type, so a lambda can be written against one of them.
 */
package oz.zomg.fileaxy._common.event;

import java.util.Enumeration;

import oz.zomg.fileaxy._common.Design;

public class Mutator
      implements Design.NameSpace
{
   public static interface Mutable
         extends Design.Tag
   {
   }

   private Mutator()
   {
   }

   public static class Notifier<S, M extends Mutable, V>
         extends Notification.ANotifier<Listenable<S, M, V>>
   {
      public synchronized void causeNotification(S subject, M mutable, V value)
      {
         // This check runs only when assertions are enabled; otherwise a null property is passed
         // to listeners.
         assert mutable != null;
         final Enumeration<Listenable<S, M, V>> enumeration = createEnumeration();
         while (enumeration.hasMoreElements())
            enumeration.nextElement().notify(subject, mutable, value);
      }
   }

   @FunctionalInterface
   public interface Listenable<S, M extends Mutable, V>
         extends Notification.NotificationListenable
   {
      void notify(S subject, M mutable, V value);
   }

   @FunctionalInterface
   public interface IntegerListenable<S, M extends Mutable>
         extends Listenable<S, M, Integer>
   {
      void notify(S subject, M mutable, Integer value);
   }

   @FunctionalInterface
   public interface DoubleListenable<S, M extends Mutable>
         extends Listenable<S, M, Double>
   {
      void notify(S subject, M mutable, Double value);
   }

   @FunctionalInterface
   public interface BooleanListenable<S, M extends Mutable>
         extends Listenable<S, M, Boolean>
   {
      void notify(S subject, M mutable, Boolean value);
   }
}
