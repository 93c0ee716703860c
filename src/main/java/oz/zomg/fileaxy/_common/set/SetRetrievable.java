package oz.zomg.fileaxy._common.set;

import java.util.Set;

/**
 * A Set that can return the held instance equal to a query, not only report that one is present.
 */
public interface SetRetrievable<E> extends Set<E>
{
    /**
     * Looks up the held member that equals the query.
     * @param query the element to look for
     * @return the held member equal to the query, or null if there is none
     */
    E has(E query);

    /**
     * Grows the underlying table to at least the given capacity.
     * @param capacity the demanded capacity
     */
    void setCapacity(int capacity);
}
