/*
 * Wraps one StoresService rooted at the previews directory, whose named stores hold icon previews
 * keyed by Regfi. Store names encode a signed pixel size: getStorageName builds them, and
 * getCompositePixelHxW and countIconsLoaded parse them back to the same number. The remaining
 * methods forward to the delegate, read a store directory's age or size, or compare sizes with
 * what open browsers show.
 */
package oz.zomg.fileaxy.gui.icon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.store.Retrieval;
import oz.zomg.fileaxy._common.store.StoresService;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;

/**
 * on-disk stores of icon previews, keyed by file
 */
public class IconStoresService implements Design.Service {

	private static final String _PREVIEWS_STORE_PATH_NAME = Concat.toStr(
			PathConst.APPLICATION_RW_PATH_NAME, "previews", PathNameUtil.SLASH_CHAR );

	/**
	 * Keys are written as absolute path names and read back by looking the path up in RfCentral,
	 * and they are ordered by the file-path comparator.
	 */
	private static final Retrieval.Keyable<Regfi> _RF_KEYER = new Retrieval.Keyable<Regfi>() {
		@Override
		public Class<Regfi> getKeyClass() {
			return Regfi.class;
		}

		@Override
		public String toString( Regfi aFns ) {
			return aFns.getAbsolutePathName();
		}

		@Override
		public Regfi toKey( String aExternal ) {
			return RfCentral.getRf( aExternal );
		}

		@Override
		public int compare( Regfi aKey0, Regfi aKey1 ) {
			return RfComparators.FILE_PATH_COMPARATOR.compare( aKey0, aKey1 );
		}
	};

	/**
	 * Cached names are keyed by signed size, positive for high quality and negative otherwise, so
	 * both kinds share one map without clashing.
	 */
	private static final Map<Integer, String> _Q_PIXEL_SIZE_TO_STORAGE_NAME = new HashMap<>();

	private final StoresService fDelegateStoresService;

	public IconStoresService( Thread.UncaughtExceptionHandler aCrashHandler ) {
		fDelegateStoresService = new StoresService(
				_PREVIEWS_STORE_PATH_NAME,
				Collections.unmodifiableSet( EnumSet.of(
						Retrieval.EAutoCommit.WHEN_UNCOMITTED_IS_HALF_MEMORY,
						Retrieval.EAutoCommit.WHEN_3_MINUTES ) ),
				false, aCrashHandler );
	}

	/**
	 * maps to thumbs_ (high quality) or thumbs with a negated size
	 */
	public static String getStorageName( int aArbitraryAboveOrEqualPixelSize, boolean aIsHiqh ) {
		// E.g. 64 in high quality gives key 64 and name thumbs_64, while 64 otherwise gives key
		// -64 and, by concatenating the negative key, thumbs-64.
		if ( aIsHiqh ) {
			return _Q_PIXEL_SIZE_TO_STORAGE_NAME.computeIfAbsent(
					CachedInteger.valueOf( aArbitraryAboveOrEqualPixelSize ),
					size -> "thumbs_" + size );
		} else {
			return _Q_PIXEL_SIZE_TO_STORAGE_NAME.computeIfAbsent(
					CachedInteger.valueOf( -aArbitraryAboveOrEqualPixelSize ),
					size2 -> "thumbs" + size2 );
		}
	}

	public String[] getOpenStorageNames() {
		return fDelegateStoresService.getOpenStorageNames();
	}

	public boolean isOpen( String aStorageName ) {
		return fDelegateStoresService.isOpen( aStorageName );
	}
	/**
	 * generates storage name from dims
	 */
	public Retrieval.Storable<Regfi> access( int aArbitraryAboveOrEqualPixelSize, boolean aIsHiqh ) {
		return access( getStorageName( aArbitraryAboveOrEqualPixelSize, aIsHiqh ) );
	}

	public Retrieval.Storable<Regfi> access( String aStorageName ) {
		return fDelegateStoresService.access( aStorageName, _RF_KEYER );
	}

	public void limitCache( int aInclusivePixelLowLimit, int aExclusivePixelHighLimit,
			float aInclusiveMaxFreeToTotalMemoryPctRatio ) {
		final double freeMem = Runtime.getRuntime().freeMemory();
		final double totalMem = Runtime.getRuntime().totalMemory();
		final double freePct = freeMem / totalMem;
		// Only the high-quality store at the low limit is closed, and only when free memory is
		// below the given fraction of total; 20 MB free of 400 MB is 0.05, which closes it for a
		// ratio of 0.1, then a collection is requested.
		if ( freePct < aInclusiveMaxFreeToTotalMemoryPctRatio ) {
			close( getStorageName( aInclusivePixelLowLimit, true ) );
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * causes preview to be removed from memory, not from the disk cache
	 * 
	 * raw ARGB int arrays are unloaded too when aPlainOnly is set
	 */
	public void unloadIcons( Stream<Regfi> aRfs, boolean aPlainOnly ) {
		// Lets every element through when aPlainOnly is set and none otherwise, so icons are
		// always unloaded but raw ARGB ints only for aPlainOnly.
		final Predicate<ContentAccess> _TEST = aPlainOnly
																						? Fn.<ContentAccess> truePredicate()
																						: Fn
																								.<ContentAccess> falsePredicate();
		// Only files whose content is available now are touched, and peek unloads their icons
		// before the filter decides on the raw ints.
		aRfs.filter( RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE )
				.map( Regfi::access )
				.peek( ContentAccess::unloadIcons )
				.filter( _TEST )
				.forEach( ContentAccess::unloadRawArgbInts );
	}

	public void closeAll() {
		for ( String name : getOpenStorageNames() ) {
			close( name );
		}
	}

	public void close( String aStorageName ) {
		fDelegateStoresService.close( aStorageName, Retrieval.EChanges.KEEP );
	}

	public void delete( String aStorageName ) {
		fDelegateStoresService.delete( aStorageName );
	}

	/**
	 * forwards request to open storages
	 */
	public void update( Regfi[] aOlds, Regfi[] aNews ) {
		// Each listed name is checked again with isOpen before access, then each open store gets
		// both arrays through reassignKeys.
		Stream.of( getOpenStorageNames() )
				.filter( this::isOpen )
				.map( this::access )
				.forEach( s -> s.reassignKeys( aOlds, aNews ) );
	}

	public String[] getDirNames() {
		final Path basePslf = fDelegateStoresService.getBaseDirectoryPath();
		try {
			// Keeps only direct children that are directories, following links; try-with-resources
			// closes the listing, and an IOException yields an empty array.
			try ( Stream<Path> pslfs = Files.list( basePslf ) ) {
				return pslfs.filter( p -> Files.isDirectory( p, FileUtil.FOLLOW_LINK_OPTIONS ) )
						.map( Path::getFileName ).map( Path::toString )
						.toArray( StrUtil.ARRAY_FACTORY );
			}
		} catch ( IOException e ) {
			return StrUtil.NO_STRINGS;
		}
	}

	public String getLastModificationAge( String aStorageName ) {
		final Path pslf = fDelegateStoresService.getStorageDirectoryPath( aStorageName );
		try {
			// Age is measured from the store directory's own modification time.
			final long msUtc = Files.getLastModifiedTime( pslf, FileUtil.FOLLOW_LINK_OPTIONS )
					.toMillis();

			/* timestamps this old are treated as unknown */
			if ( msUtc <= 347133600000L )
				return "Unknown Age";
			final long ageMS = System.currentTimeMillis() - msUtc;
			return TimeUtil.humanizeAge( ageMS );
		} catch ( IOException e ) {
			return "Unknown Age";
		}
	}

	public long getSizeOnDisk( String aStorageName ) {
		final Path pslf = fDelegateStoresService.getStorageDirectoryPath( aStorageName );
		try {
			try ( Stream<Path> filePsfls = Files.list( pslf ) ) {
				// Only regular files directly in the store directory are summed, and an I/O error
				// reports 0.
				final long sizeB = filePsfls.filter(
						p -> Files.isRegularFile( p, FileUtil.FOLLOW_LINK_OPTIONS ) )
						.map( Path::toFile )
						.mapToLong( File::length )
						.sum();
				return sizeB;
			}
		} catch ( IOException e ) {
			return 0;
		}
	}

	public void end() {
		fDelegateStoresService.end( Retrieval.EChanges.KEEP );
	}

	public static int getCompositePixelHxW( String aIconStoreName ) {
		/* thumbs_ or thumbs */
		final boolean retvalIsAbsolute = aIconStoreName.indexOf( '_' ) != -1;
		// Both prefixes are seven characters long: thumbs_64 gives 64, and thumbs-64, which has no
		// underscore, gives -64, matching the keys from getStorageName.
		final String pixelChars = aIconStoreName.substring( "thumbs_".length() );
		/* throws NumberFormatException for malformed names */
		return Integer.parseInt( pixelChars ) * ( retvalIsAbsolute ? 1 : -1 );
	}

	public static int countIconsLoaded( String aIconStoreName ) {
		try {
			final boolean isWxHAbsolute = aIconStoreName.indexOf( '_' ) != -1;
			final int squarePixelSize = Integer.parseInt( aIconStoreName.substring(
					"thumbs_".length() ) )
					* ( isWxHAbsolute ? 1 : -1 );

			final ArrayList<Integer> ihwList = new ArrayList<>();
			// Counts every loaded icon size that equals the store's signed size, over each file
			// whose content is ready now; a malformed name returns -1 instead of throwing.
			return (int) RfCentral.stream()
					.filter( RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE )
					.map( Regfi::access )
					.map( a -> a.getLoadedIconHxWList( ihwList ) )
					.filter( Fn.NOT_EMPTY_COLLECTION )
					.flatMap( Collection::stream )
					.mapToInt( i -> i )
					.filter( i -> i == squarePixelSize )
					.count();
		} catch ( NumberFormatException e ) {
			return -1;
		}
	}

	/**
	 * smallest high quality icon size shown by a browser that encompasses the
	 * source image
	 * 
	 * @return -1 for cache not available
	 */
	public static int getEncompassingIconStoreHxW( int aGlobalLargestSrcPxlLength,
			ContentAccess aAlreadyLoadedContent ) {
		// Linked dimensions are taken in first so the availability test sees them, and without
		// dimensions no store can be chosen.
		aAlreadyLoadedContent.absorbAnyLinkedDimensions();
		if ( !ContentAccess.EAvailable.DIMENSION.test( aAlreadyLoadedContent ) )
			return -1;

		final int extremumPixelLength = Math.max(
				aAlreadyLoadedContent.getSourceImageHeight(),
				aAlreadyLoadedContent.getSourceImageWidth() );
		if ( extremumPixelLength > aGlobalLargestSrcPxlLength ) {
			return -1;
		} else {
			// E.g. a 300x200 source under a 1024 limit gives 300; with high-quality browser sizes
			// 128, 512 and 1024 the smallest size of at least 300 is 512, and with none -1 is
			// returned.
			return Browsers.stream()
					.map( FilesBrowser::getPersister )
					.filter( Persister::isShowingIcon )
					.filter( Persister::isIconHighQuality )
					.mapToInt( Persister::getIconHxW )
					.filter( c -> extremumPixelLength <= c )
					.min()
					.orElse( -1 );
		}
	}

	/**
	 * true if a browser shows high quality icons of this size
	 */
	public static boolean isIconStoreApplicable( int aCompositePixelHxW ) {
		// Matches only an exact size shown by some browser with high-quality icons.
		return Browsers.stream()
				.map( FilesBrowser::getPersister )
				.filter( Persister::isShowingIcon )
				.filter( Persister::isIconHighQuality )
				.mapToInt( Persister::getIconHxW )
				.anyMatch( c -> c == aCompositePixelHxW );
	}
}
