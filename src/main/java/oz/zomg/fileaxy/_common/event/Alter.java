/*
 * Collects INSERT, UPDATE and DELETE changes to arrays of elements in a first-in, first-out queue,
 * which a consumer drains with isEmpty and getNextAlteration. Each public recording method pairs
 * its array with the matching enum value and appends it, so changes come back in the order they
 * were recorded.
 */
package oz.zomg.fileaxy._common.event;

import java.util.Deque;
import java.util.LinkedList;

public class Alter<E>
{
   private final Class<E> fKlass;

   public static enum EAlteration
   {
      INSERT, UPDATE, DELETE
   }

   /**
    * The LinkedList allows cheap appends at the tail and removals at the head.
    */
   private final Deque<Alteration<E>> fDeque;

   public Alter(Class<E> klass)
   {
      fDeque = new LinkedList<>();
      fKlass = klass;
   }

   public void insertion(E[] elements)
   {
      add(EAlteration.INSERT, elements);
   }

   public void updated(E[] elements)
   {
      add(EAlteration.UPDATE, elements);
   }

   public void deletion(E[] elements)
   {
      add(EAlteration.DELETE, elements);
   }

   private void add(EAlteration alteration, E[] elements)
   {
      add(new Alteration<>(alteration, elements));
   }

   private void add(Alteration<E> alteration)
   {
      fDeque.addLast(alteration);
   }

   public boolean isEmpty()
   {
      return fDeque.isEmpty();
   }

   public Alteration<E> getNextAlteration()
   {
      // removeFirst throws NoSuchElementException on an empty queue, so callers check isEmpty
      // first.
      return fDeque.removeFirst();
   }

   public void clear()
   {
      fDeque.clear();
   }

   public static class Alteration<E>
   {
      private final EAlteration fAlterationEnum;
      private final E[] fElements;

      private Alteration(EAlteration alteration, E[] elements)
      {
         fAlterationEnum = alteration;
         // The caller's array is kept, not copied, so later writes to it show through getElements.
         fElements = elements;
      }

      public EAlteration getAlterationEnum()
      {
         return fAlterationEnum;
      }

      public E[] getElements()
      {
         return fElements;
      }
   }
}
