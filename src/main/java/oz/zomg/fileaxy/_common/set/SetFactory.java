/*
 * Static factory that builds HashedRetrieverSet2 sets, sizing each one from its input plus a
 * quarter extra to leave headroom, and that supplies a stream collector into the same set type.
 */
package oz.zomg.fileaxy._common.set;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;

public class SetFactory implements Design.Factory
{
    private static final boolean _IS_CONFIDENCE_HIGHER = true;
    private static final boolean _IS_CONFIDENCE_HIGH   = true;

    private SetFactory() {
    }

    /**
     * Default table of 16 cells.
     */
    public static <E> Set<E> createHashing() {
        return new HashedRetrieverSet2<>();
    }

    public static <E> Set<E> createHashing(int capacity) {
        return new HashedRetrieverSet2<>(capacity);
    }

    @SafeVarargs public static <E> Set<E> createHashing(E... elementArray)
    {
        // An empty array falls back to the default-sized set.
        if( elementArray.length == 0 )
            return SetFactory.createHashing();

        // Example: 8 elements request 8 + 2 = 10, which setCapacity rounds up to 16 cells with a
        // limit of 12, so all 8 fit without growing.
        Set<E> result = SetFactory.createHashing( elementArray.length + (elementArray.length/4) );
        result.addAll(Arrays.asList(elementArray));
        return result;
    }

    public static <E> Set<E> createHashing(Collection<E> collection)
    {
        if( collection.isEmpty() )
            return SetFactory.createHashing();

        Set<E> result = SetFactory.createHashing( collection.size() + (collection.size()/4) );
        result.addAll( collection );
        return result;
    }

    private static <E> Set<E> createHashing(Iterator<E> seed)
    {
        Stream.Builder<E> sb = Stream.builder();
        seed.forEachRemaining( sb::accept );
        // toArray yields an Object[]; the unchecked cast only passes it on as varargs to
        // Arrays.asList.
        return createHashing( (E[]) sb.build().toArray() );
    }

    public static <E> Collector<E, ?, Set<E>> into() {
        // The flag is true, so each collector builds a HashedRetrieverSet2 starting at 32 cells.
        if(_IS_CONFIDENCE_HIGHER)
            return Collectors.toCollection( () -> new HashedRetrieverSet2<>(32) );
        else
            return Collectors.toCollection( () -> new HashedRetrieverSet<>(32) );
    }
}
