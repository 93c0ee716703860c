/*
 * Keeps one ThumbnailIconCache per square pixel size in a concurrent map, creating each one lazily
 * on the first request for that size, and sends every icon lookup to the cache for the requested
 * size. Icons that FileconFactory reports as not thumbnailable are built at once and bypass the
 * caches entirely. The bulk operations (verify, update, flush and the dimension lookup) walk every
 * per-size cache while holding the singleton's lock, so they do not interleave with each other.
 * writeCacheToMedia only empties all caches, and does nothing if the class was initialized while
 * the application was already shutting down.
 */
package oz.zomg.fileaxy.gui.icon;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.gui.icon.IconFileable;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;

public class TheFileconCaches implements Design.Cache, Design.Service, Design.Singleton {

	private static final boolean _IS_PERSIST_TO_DISK              = false;
	/**
	 * Evaluated once, during class initialization, so it records whether the singleton was first
	 * touched during shutdown, not whether shutdown is in progress now.
	 */
	private static final boolean _WAS_STARTED_AT_SHUTDOWN         = TheApplication.INSTANCE.isInShutdown();
	private static final boolean _DEBUG = false;
	private static final String  _THUMBS_PATH_NAME                = Concat.toStr(PathConst.APPLICATION_RW_PATH_NAME, "thumbs", PathNameUtil.SLASH_CHAR);
	private static final FilenameFilter _THUMBS_FILE_NAME_FILTER  = (dir, name) -> name.startsWith("thumbs-") && name.endsWith(".jobj");

	public static final TheFileconCaches INSTANCE = new TheFileconCaches();

	/**
	 * ConcurrentHashMap lets getTic create caches from any thread without the instance lock, while
	 * the synchronized bulk methods iterate its values.
	 */
	private final Map<Integer, ThumbnailIconCache> fPixelHxW_to_TicMap = new ConcurrentHashMap<>();

	private TheFileconCaches() { super(); }

	private ThumbnailIconCache getTic(final int pixelHxW) {
		final Integer key = CachedInteger.valueOf(pixelHxW);
		// computeIfAbsent creates at most one cache per size, even when first calls for that size
		// race; readCacheFromMedia is only the factory here.
		return fPixelHxW_to_TicMap.computeIfAbsent(key, this::readCacheFromMedia);
	}

	public Icon getCachedIcon(final Regfi rf, final int pixelHxW) {
		// Returns null on a miss and never builds an icon, though a first call for a new size does
		// register an empty cache for it.
		return getTic(pixelHxW).getIfCached(rf);
	}

	@Deprecated
	private Icon getIconNow(final Regfi rf, final int pixelHxW, final boolean needHighQuality) {
		return getTic(pixelHxW).getIconNow(rf, needHighQuality);
	}

	public Icon getIconOrDefer(final Regfi rf, final int pixelHxW, final boolean needHighQuality, final Component actualSizedRepaintComponent) {
		return getIconOrDefer(rf, pixelHxW, needHighQuality, actualSizedRepaintComponent, (BiConsumer)null);
	}

	public Icon getIconOrDefer(final Regfi rf, final int pixelHxW, final boolean needHighQuality, final BiConsumer<Icon, Boolean> actualSizedRepaintConsumer) {
		return getIconOrDefer(rf, pixelHxW, needHighQuality, (Component)null, actualSizedRepaintConsumer);
	}

	private Icon getIconOrDefer(final Regfi rf, final int pixelHxW, final boolean needHighQuality, final Component actualSizedRepaintComponent, final BiConsumer<Icon, Boolean> actualSizedRepaintConsumer) {
		// When rf cannot be thumbnailed at this size, the icon is built synchronously and not
		// cached; the consumer gets FALSE, the same flag the cache uses for an icon returned
		// without deferral, and a component gets no callback because the icon is returned
		// directly.
		if (FileconFactory.isThumbnailable(rf, pixelHxW)) {
			return getTic(pixelHxW).getIconOrDefer(rf, needHighQuality, actualSizedRepaintComponent, actualSizedRepaintConsumer);
		} else {
			final Icon icon = FileconFactory.createFileIconNow(rf, pixelHxW, needHighQuality);
			if (actualSizedRepaintConsumer != null) {
				actualSizedRepaintConsumer.accept(icon, Boolean.FALSE);
			}
			return icon;
		}
	}

	public synchronized long verify(final Regfi rf) {
		final long lastModified = rf.createFileSpec().lastModified();
		// File.lastModified yields 0 for a missing or unreadable file; in that case no cache is
		// touched and -1 is returned, otherwise the timestamp is passed to every per-size cache
		// and returned.
		if (lastModified != 0L) {
			for (final ThumbnailIconCache tic : fPixelHxW_to_TicMap.values()) {
				tic.verify(rf, lastModified);
			}
			return lastModified;
		}
		return -1;
	}

	public synchronized Dimension getDimensionIfCached(final Regfi rf) {
		// Scans the caches in no fixed order; the first cached IconFileable found supplies its
		// source width and height, and null is returned when no size holds one.
		return fPixelHxW_to_TicMap.values().stream().map(t -> t.getIfCached(rf)).filter(IconFileable.class::isInstance).map(IconFileable.class::cast).map(t -> new Dimension(t.getSourceWidth(), t.getSourceHeight())).findAny().orElse(null);
	}

	public void limitCache(final int pixelHxW, final int lowerCacheSizeLimit, final float upperMemoryLimit) {
		final Integer key = CachedInteger.valueOf(pixelHxW);
		// Only an existing cache is trimmed; an unknown size is ignored rather than creating an
		// empty cache as getTic would.
		if (fPixelHxW_to_TicMap.containsKey(key)) {
			fPixelHxW_to_TicMap.get(key).limitCache(lowerCacheSizeLimit, upperMemoryLimit);
		}
	}

	//====--------------------------------------------------------------------
	//   Series
	//   One TIC per "instance", where instance currently means pixelHxW size.
	//====--------------------------------------------------------------------

	public synchronized void flushCaches() {
		// Each cache is cleared first so its pending tasks are cancelled before the map drops it;
		// later requests then create fresh caches.
		fPixelHxW_to_TicMap.values().forEach(ThumbnailIconCache::clear);
		fPixelHxW_to_TicMap.clear();
	}

	public synchronized void update(final Regfi[] rfs, final Regfi[] nrfs) {
		for (final ThumbnailIconCache tic : fPixelHxW_to_TicMap.values()) {
			// Each cache cancels pending work for the rfs and moves its entries to the matching
			// nrfs.
			tic.update(rfs, nrfs);
		}
	}

	//====--------------------------------------------------------------------
	//   Serialization
	//====--------------------------------------------------------------------

	private ThumbnailIconCache readCacheFromMedia(final int pixelHxW) {
		// Starts an empty cache; nothing is read here.
		return new ThumbnailIconCache(pixelHxW);
	}

	public synchronized void writeCacheToMedia() {
		if (_WAS_STARTED_AT_SHUTDOWN) {
			return;
		}
		flushCaches();
	}

	//====--------------------------------------------------------------------
	//   Static functions
	//====--------------------------------------------------------------------

	private static File _getTicFilePath(final int pixelHxW) {
		// No on-disk location is defined for thumbnail caches.
		return null;
	}

	private static boolean _isUsingPixelSize(final int pixelHxW, final FilesBrowser[] baws) {
		// True when any browser's persisted icon size equals pixelHxW; an empty array yields
		// false.
		for (final FilesBrowser baw : baws) {
			if (baw.getPersister().getIconHxW() == pixelHxW) {
				return true;
			}
		}
		return false;
	}

	private static synchronized Map<File, Regfi> _createRecoveryMapping() {
		// Maps each browser Regfi's file spec back to the Regfi; Collectors.toMap throws
		// IllegalStateException if two Regfis give equal File keys.
		return RfCentral.getAllBrowsersRfStream().collect(Collectors.toMap(Regfi::createFileSpec, UnaryOperator.identity()));
	}

	private static void writeTicFile(final Integer key, final ThumbnailIconCache cache) {
		cache.writeCacheToMedia(_getTicFilePath(key));
	}
}
