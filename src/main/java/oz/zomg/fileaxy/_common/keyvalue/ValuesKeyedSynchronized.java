/*
 * Wraps another ValuesKeyable so that each counting, lookup, add and remove call runs while
 * holding this wrapper's monitor and then delegates unchanged. The inherited default removeOnesies
 * also locks this wrapper and calls back through it. The only constructor is package-private and
 * asserts a non-null delegate.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

public class ValuesKeyedSynchronized<K,V> implements ValuesKeyable<K,V> {

	private final ValuesKeyable<K,V> fUnderlyingVK;

	ValuesKeyedSynchronized(final ValuesKeyable<K,V> underlying) {
		super();
		assert underlying != null;
		fUnderlyingVK = underlying;
	}

	@Override
	public synchronized int countValues(final K key)
		{ return fUnderlyingVK.countValues(key); }

	@Override
	public synchronized boolean has(final K key)
		{ return fUnderlyingVK.has(key); }

	@Override
	public synchronized Collection<V> get(final K key)
		{ return fUnderlyingVK.get(key); }

	@Override
	public synchronized boolean addMulti(final K key, final V value)
		{ return fUnderlyingVK.addMulti(key, value); }

	@Override
	public synchronized void addAll(final K key, final Collection<V> values)
		{ fUnderlyingVK.addAll(key, values); }

	@Override
	public synchronized boolean removeValue(final K key, final V value)
		{ return fUnderlyingVK.removeValue(key, value); }

	@Override
	public synchronized Collection<V> removeKey(final K key)
		{ return fUnderlyingVK.removeKey(key); }

	@Override
	public synchronized void removeAll()
		{ fUnderlyingVK.removeAll(); }

	@Override
	public synchronized int countKeys()
		{ return fUnderlyingVK.countKeys(); }

	@Override
	public synchronized int countValues()
		{ return fUnderlyingVK.countValues(); }

	/**
	 * Not synchronized: the returned stream and iterable come from the delegate, and they are
	 * traversed outside this wrapper's lock.
	 */
	@Override
	public Stream<K> stream()
		{ return fUnderlyingVK.stream(); }

	@Override
	public Iterable<Map.Entry<K,Collection<V>>> iterateMapEntries()
		{ return fUnderlyingVK.iterateMapEntries(); }

}
