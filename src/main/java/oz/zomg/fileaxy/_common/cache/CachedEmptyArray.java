/*
 * Lazily creates one zero-length array per element class and keeps it in a concurrent map so later
 * calls reuse the same instance. Object and Class arrays are seeded at load time; get creates any
 * other type by reflection on first request and stores it.
 */
package oz.zomg.fileaxy._common.cache;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oz.zomg.fileaxy._common.Design;

public class CachedEmptyArray implements Design.Cache {

	public static final Object[] NO_OBJECTS = new Object[] {};
	public static final Class<?>[] NO_CLASSES = new Class[] {};
	public static final int[] NO_INTS = new int[] {};
	public static final byte[] NO_BYTES = new byte[] {};

	private final static Map<Class<?>, Object> _CLASS_TYPE_TO_EMPTY_ARRAY_MAP;

	static {
		_CLASS_TYPE_TO_EMPTY_ARRAY_MAP = new ConcurrentHashMap<>();
		_CLASS_TYPE_TO_EMPTY_ARRAY_MAP.put(Object.class, NO_OBJECTS);
		_CLASS_TYPE_TO_EMPTY_ARRAY_MAP.put(Class.class, NO_CLASSES);
	}

	private CachedEmptyArray() {}

	@SuppressWarnings("unchecked")
	public static <T> T[] get(final Class<T> elmClass) {
		// A miss makes a new zero-length array through Array.newInstance and stores it, so later
		// calls for the same class return that stored array.
		T[] result = (T[]) _CLASS_TYPE_TO_EMPTY_ARRAY_MAP.get(elmClass);
		if (result == null) {
			result = (T[]) Array.newInstance(elmClass, 0);
			_CLASS_TYPE_TO_EMPTY_ARRAY_MAP.put(elmClass, result);
		}
		return result;
	}
}
