/*
 * Debounces compaction: each add restarts a one-shot Swing timer, so compactAll runs once, millis
 * after the last add, on the event dispatch thread. Compactables are held only weakly until then.
 * The ones still reachable are offered to the optional consumer as a stream supplier, and then
 * each is compacted.
 */
package oz.zomg.fileaxy._common.event;

import java.awt.event.ActionEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Timer;

public class Compactor<C extends Compactor.Compactable>
{
   private final Consumer<Supplier<Stream<C>>> fC_StreamSuplierConsumer;
   private final Timer fTimer;
   /**
    * This is replaced after every build because a built Stream.Builder rejects further accept
    * calls with IllegalStateException.
    */
   private volatile Stream.Builder<Reference<C>> vOneShotBuilder;

   @FunctionalInterface
   public static interface Compactable
   {
      public void compact();
   }

   public Compactor(int millis)
   {
      this(millis, null);
   }

   public Compactor(int millis, final Consumer<Supplier<Stream<C>>> consumer)
   {
      vOneShotBuilder = Stream.builder();
      fC_StreamSuplierConsumer = consumer;
      fTimer = new Timer(millis, this::compactAll);
      fTimer.setRepeats(false);
      fTimer.setCoalesce(false);
   }

   public synchronized void add(C compactable)
   {
      // Restarting before queueing pushes the deadline out, so adds that keep arriving less than
      // millis apart postpone compaction until they stop.
      fTimer.restart();
      vOneShotBuilder.accept(new WeakReference<>(compactable));
   }

   private synchronized void compactAll(ActionEvent event)
   {
      final List<C> list = vOneShotBuilder
            .build().map(Reference::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
      vOneShotBuilder = Stream.builder();

      if (fC_StreamSuplierConsumer != null)
         fC_StreamSuplierConsumer.accept(list::stream);
      // Compaction runs after the consumer, and only on referents that had not been collected when
      // the timer fired.
      list.forEach(Compactable::compact);
   }
}
