package oz.zomg.fileaxy.core.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.OrderedUtil;
import oz.zomg.fileaxy._common.util.Util;

public class RfKnownDuplicate
{
	/**
	 * Maps each content hash to the sorted Rfs that share it. It is filled lazily from RfCentral
	 * on first use, and single-Rf entries are kept.
	 */
	private static final Map<Sha1, Regfi[]> _SHA1_TO_RFS_MAP = new TandemHashMap<>(Sha1.COMPARATOR, Sha1.class, Regfi[].class);
	
	/** Set <code>true</code> once the map is built, cleared by {@link #reset()}. */
	private static final AtomicBoolean _IS_READY__KNOWN_DUPLICATE_MAP_ATOM = new AtomicBoolean();
	
	private static final boolean _DEBUG = false;
	
	private RfKnownDuplicate()
	{
		// Never
	}
	
	public static void reset()
	{
		synchronized ( _SHA1_TO_RFS_MAP )
		{
			_SHA1_TO_RFS_MAP.clear();
			_IS_READY__KNOWN_DUPLICATE_MAP_ATOM.set(false);
		}
	}
	
	static void remove(Regfi rf, Sha1 sha1)
	{
		if ( sha1 == null )
			// No SHA to find duplicates
			return;

		// Avoid combing through everything if there is no point
		if ( _IS_READY__KNOWN_DUPLICATE_MAP_ATOM.get() )
			synchronized ( _SHA1_TO_RFS_MAP )
			{
				if ( _SHA1_TO_RFS_MAP.isEmpty() )
					return;
				
				final Map<Sha1, Regfi[]> map = _getDuplicatesMap();
				if ( map.containsKey(sha1) )
				{
					final Regfi[] rfs = map.get(sha1);
					switch ( rfs.length )
					{
					case 0: ;
					case 1:
						// Only one element, it must be this one, just remove the entry
						map.remove(sha1);
						break;
	
					default:
						// Multiple, withdraw this one and keep the others
						map.put(sha1, OrderedUtil.withdraw(rf, rfs));
					}
				}
			}
	}
	
	static void add(Regfi rf, Sha1 sha1)
	{
		assert rf != null;
		
		// Empty-file and poisoned hashes are never entered, so empty files are never reported as
		// duplicates of one another.
		if ( sha1 == null || sha1.isEmptyFile() || sha1.isPoisoned() )
			// No SHA, or not SHA 
			return;
		
		synchronized ( _SHA1_TO_RFS_MAP )
		{
			final Map<Sha1, Regfi[]> map = _getDuplicatesMap();
			
			map.put( sha1, (!map.containsKey(sha1))
					? /*  now only element   */ (Regfi[]) Util.createArrayWrapper(Regfi.class, rf)
					: /*  fresh duplicate    */ OrderedUtil.combine(rf, map.get(sha1)));
		}
	}

	/**
	 * True only when at least two Rfs share this Rf's hash.
	 */
	public static boolean isDuplicated(Regfi rf)
	{
		if ( rf.isInfoAvailable(ContentAccess.EAvailable.SHA1) )
		{
			final Regfi[] rfs = _getDuplicateRfs(rf.access().getSha1(Cancel.NO_CANCELER));
			return rfs != null;
		}
		else
		{
			return false;
		}
	}

	private static Regfi[] _getDuplicateRfs(Sha1 sha1)
	{
		if ( sha1 == null || sha1.isPoisoned() )
			return null;
		
		final Regfi[] rfsForSha;
		synchronized ( _SHA1_TO_RFS_MAP )
		{
			final Regfi[] held = _getDuplicatesMap().get(sha1);
			rfsForSha = (held == null) ? null : held.clone();
		}
		// Single entries stay in the map but are not reported as duplicates.
		return ( (rfsForSha == null || rfsForSha.length <= 1) 
			? (null)
			: (rfsForSha));
	}
	
	public static Stream<Regfi> streamDuplicateRfs(Sha1 sha1)
	{
		final Regfi[] rfs = _getDuplicateRfs(sha1);
		return ( rfs == null
				? (Stream.<Regfi>empty())
				: (Stream.of(rfs)) );
	}
	
	public static Stream<ContentAccess> streamOtherContent(ContentAccess contextual)
	{
		return ( (contextual == null || !ContentAccess.EAvailable.SHA1.test(contextual))
				? (Stream.<ContentAccess>empty())
				: (streamDuplicateRfs(contextual.getSha1(Cancel.NO_CANCELER))
						.map(Regfi::access)
						.filter(other -> other != contextual)) );
	}
	
	/**
	 * To be called when a regfi's SHA1 is changed.
	 * <code>oldSha1</code> is the previous, may be null, <code>newSha1</code> is the new value.
	 */
	static void change(Regfi rf, Sha1 oldSha1, Sha1 newSha1)
	{
		// Only one should be removing or adding an SHA1 at a time
		synchronized ( _SHA1_TO_RFS_MAP )
		{
			if ( !Objects.equals(oldSha1, newSha1) )
				remove(rf, oldSha1);

			add(rf, newSha1);
		}
	}
	
	/**
	 * Replaces each old Rf by the new Rf at the same index; both arrays have the same length.
	 */
	static void update(Regfi[] oldRfs, Regfi[] newRfs)
	{
		assert oldRfs.length == newRfs.length;

		// An unbuilt map needs no update. The later build reads current Rfs from RfCentral.
		if ( !_IS_READY__KNOWN_DUPLICATE_MAP_ATOM.get() )
			return;
		
		final List<Sha1> multiRfOrderAfterSortList = new ArrayList<>();

		synchronized ( _SHA1_TO_RFS_MAP )
		{
			if ( _SHA1_TO_RFS_MAP.isEmpty() )
				return;
		
			for ( int i = 0; i < oldRfs.length; ++i )
			{
				final Regfi oldRf = oldRfs[i];
				if ( !oldRf.isInfoAvailable(ContentAccess.EAvailable.SHA1) )
					continue;

				final Sha1 sha1 = oldRf.access().getSha1(Cancel.NO_CANCELER);
				final Regfi[] earlierRegfis = _SHA1_TO_RFS_MAP.get(sha1);
				if ( earlierRegfis == null )
					continue;

				// Matches by identity, since the old and new Rf may compare equal.
				final int elementOfInterest = Util.indexOfIdentity(oldRf, earlierRegfis);

				if ( elementOfInterest == -1 )
					continue;
					
				// Replaces the element in place in the array held by the map, so no put is needed.
				earlierRegfis[elementOfInterest] = newRfs[i];
				
				// Replaced element may break the order, sort afterwards
				if ( earlierRegfis.length > 1 )
					multiRfOrderAfterSortList.add(sha1);
			}
			
			// Sorting after all replacements handles several indexes landing in the same array.
			multiRfOrderAfterSortList.stream().map(_SHA1_TO_RFS_MAP::get).forEach(Arrays::sort);
		}
	}
	
	private static Map<Sha1, Regfi[]> _getDuplicatesMap()
	{
		synchronized ( _SHA1_TO_RFS_MAP )
		{
			if ( !_IS_READY__KNOWN_DUPLICATE_MAP_ATOM.get() )
			{
				// Drops poisoned and empty-file hashes, as add does, and sorts each array so that
				// later updates start from ordered arrays.
				final Map<Sha1, Regfi[]> temp =  RfCentral.stream()
						.filter(RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE)
						.map(Regfi::access)
						.filter(ContentAccess.EAvailable.SHA1)
			    		.collect( Collectors.groupingBy(ca -> ca.getSha1(Cancel.NO_CANCELER)) )
						.entrySet().stream()
						.filter(e -> !e.getKey().isPoisoned() && !e.getKey().isEmptyFile())
						.collect( Collectors.<Map.Entry<Sha1, List<ContentAccess>>, Sha1, Regfi[]>toMap(
								Map.Entry::getKey, 
								e -> e.getValue().stream().map(ContentAccess::getRf).sorted().toArray(Regfi.ARRAY_FACTORY)) );
				
				_SHA1_TO_RFS_MAP.putAll(temp);
				// Set under the lock, after putAll, so readers never see the ready flag before the
				// entries are present.
				_IS_READY__KNOWN_DUPLICATE_MAP_ATOM.set(true);
				temp.clear();
			}

			return _SHA1_TO_RFS_MAP;
		}
	}
}
