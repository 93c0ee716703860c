/*
 * Computes and caches a 16x16 ARGB pixel array for each Regfi, kept on its ContentAccess, where
 * UNKNOWN_ARGB_INTS means not computed yet. getArgbInts fills the array lazily from the file's
 * icon, and each computed array is queued and, at most once per interval, appended to a recovery
 * stream. Building the single instance replays any recovery file found on disk and reopens the
 * stream. start loads the main cache file once, and stop rewrites that file when its contents
 * differ from what was loaded, then closes and deletes the recovery file. Both formats store
 * parent path, file name, modification time and the int array, but the main cache groups its
 * records under one header per parent directory.
 */
package oz.zomg.fileaxy.gui.pixel;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.icon.IconFileable;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.HashBic;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfKnownDuplicate;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.icon.TheFileconCaches;

/**
 * 16x16 color thumbnails
 * 
 * TODO  Record size and only use at 16
 */
public class TheArgbPixelizer implements Design.Cache, Design.Service, Design.Singleton
{
	private static final boolean _IS_RECOVERY_STREAM = true;
	private static final boolean _IS_FNF_ALLOWED = true;
	private static final boolean _IS_INCLUDE_PURE_WHITE_ARGB = true;
	/**
	 * Copying loaded pixels to known duplicates by SHA-1 happens only when HashBic is usable and
	 * icon duplicates are enabled.
	 */
	private static final boolean _IS_PROPAGATE_DUPLICATE_ARGB_INTS = HashBic.IS_USABLE && HashBic.isUseIconDuplcate();
	// Waits for the images of duplicated files to finish loading
	private static final boolean _IS_UNALLEVIATED_RACE_CONDITION = HashBic.IS_USABLE;
	private static final boolean _DEBUG = false;
	/**
	 * Minimum gap between two drains of the write queue into the recovery stream.
	 */
	private static final int _WRITE_RECOVERY_EVERY_MILLISEC = 15 * 1000;
	
	private static final String _ARGB_16x16_PATH_NAME = PathConst.APPLICATION_RW_PATH_NAME + "argb-" + (16) + ".jobj";
	
	private static final String _RECOVERY_PATH_NAME = PathConst.APPLICATION_RW_PATH_NAME + "stream-argb-" + (16) + ".jobj";
	
	/**
	 * One shared 16x16 image; getScratchBufferedInts exposes its backing pixel array.
	 */
	public static final transient BufferedImage SCRATCH_BI = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	
	
	
	/**
	 * Declared after the path constants because static fields initialize in textual order, and the
	 * constructor reads _RECOVERY_PATH_NAME.
	 */
	public static final transient TheArgbPixelizer INSTANCE = new TheArgbPixelizer();
	
	
	/**
	 * Null during shutdown or when opening failed; recovery writes and cleanup then do nothing.
	 */
	private final transient ObjectOutputStream fRecoveryOos;
	/**
	 * A concurrent queue lets any thread that computes pixels enqueue without holding the stream
	 * lock.
	 */
	private final transient Queue<_RfArgbInts> fWriteQueue = new ConcurrentLinkedQueue<>();
	
	private transient volatile boolean vIsMediaCacheReadFinished = false;
	/**
	 * Starts at 0, so the first computed array triggers an immediate drain.
	 */
	private transient volatile long vNextWriteMillisec = 0;
	
	/**
	 * Fingerprints of the records applied from the cache file; writeCacheToMedia compares against
	 * them to skip rewriting an unchanged cache.
	 */
	private transient volatile int vRfNameHash = 0, vRfDateHash = 0;
	
	
	
	
	private TheArgbPixelizer()
	{
		if (!TheApplication.INSTANCE.isInShutdown())
		{
			// TODO  Offer to restore.
			final File tFile_Recovery = new File(_RECOVERY_PATH_NAME);
			// Replay runs before start loads the main cache, and readCacheFromMedia fills only
			// arrays still unknown, so replayed values win over cached ones.
			_readRecoveryFromMedia(tFile_Recovery);
			fRecoveryOos = _openRecoveryOos(tFile_Recovery);
		}
		else
		{
			fRecoveryOos = null;
		}
	}
	
	
	
	
	public synchronized void start()
	{
		// The flag is set even when reading failed, so the cache file is read at most once.
		if (!vIsMediaCacheReadFinished && !TheApplication.INSTANCE.isInShutdown())
		{
			final File tFile_Cached = new File(_ARGB_16x16_PATH_NAME);
			readCacheFromMedia(tFile_Cached);
			vIsMediaCacheReadFinished = true;
		}
	}
	
	
	
	public synchronized void stop()
	{
		// The cache is rewritten only after start loaded it; without that, the recovery file is
		// also left in place.
		if (vIsMediaCacheReadFinished)
		{
			writeCacheToMedia();
		}
	}
	
	
	
	
	public int[] getArgbInts(final Regfi aRf, final int aThumbSizePx, final boolean aIsSmoothScale)
	{
		final ContentAccess tAccess = aRf.access();
		int[] tArgbInt_Array = tAccess.getRawArgbInts();
		
		
		// Double-checked: the unsynchronized read skips locking once pixels are known, and the
		// second read under the access lock keeps two threads from computing the same file.
		if (tArgbInt_Array == ContentAccess.UNKNOWN_ARGB_INTS)
		{
			synchronized (tAccess)
			{
				tArgbInt_Array = tAccess.getRawArgbInts();
				
				if (tArgbInt_Array == ContentAccess.UNKNOWN_ARGB_INTS)
				{
					// A symlink takes its target's pixels; the recursive call locks the target's
					// access while this one is still held.
					final Regfi tSymlinkTarget_Rf = !tAccess.isSymbolicLink() ? null : tAccess.followSymlink();
					final int[] tArgbIntUpdated_Array = calculateArgbInts(aRf, aThumbSizePx, aIsSmoothScale, tSymlinkTarget_Rf);
					tAccess.setRawArgbInts(tArgbIntUpdated_Array);
					
					// Returns what the access now holds; a null from calculateArgbInts is stored
					// like any other result.
					tArgbInt_Array = tAccess.getRawArgbInts();
				}
			}
		}
		
		
		return tArgbInt_Array;
	}
	
	
	private int[] calculateArgbInts(final Regfi aRf, final int aThumbSizePx, final boolean aIsSmoothScale, final Regfi aSymlinkTarget_Rf )
	{
		if (aSymlinkTarget_Rf != null)
		{
			return getArgbInts(aSymlinkTarget_Rf, aThumbSizePx, aIsSmoothScale); // NOTE  Recursion - uses the symlink target's pixels.
		}
		
		
		final BufferedImage tSrcBuffIcon = _get16x16BufferedImage(aRf, aThumbSizePx, aIsSmoothScale);
		if (tSrcBuffIcon != null)
		{
			// With scansize 16, getRGB returns a new 256-int row-major array, where pixel (x, y)
			// sits at index y*16+x.
			final int[] tArgb_Array = tSrcBuffIcon.getRGB(0, 0, 16, 16, null, 0, 16);
			// Only freshly computed arrays reach the recovery stream; a symlink's pixels are
			// written under its target by the recursive call.
			writeRecovery(aThumbSizePx, aRf, tArgb_Array);
			
			return tArgb_Array;
		}
		
		
		return null;
	}
	
	
	public void tidy(final Regfi aFrom_Rf, final Regfi aTo_Rf)
	{
		if (aFrom_Rf == aTo_Rf)
		{
			return;
		}
		
		final int[] tArgbInt_Array = aFrom_Rf.access().getRawArgbInts();
		// Only a known array is copied; null or unknown leaves the destination as it is.
		if (tArgbInt_Array != null && tArgbInt_Array != ContentAccess.UNKNOWN_ARGB_INTS)
		{
			aTo_Rf.access().setRawArgbInts(tArgbInt_Array);
		}
	}
	
	
	
	
	
	private void writeRecovery(final int aThumbSizePx, final Regfi aRf, final int[] aArgb_Array)
	{
		if (fRecoveryOos == null)
		{
			return;
		}
		
		if (aArgb_Array == null || aArgb_Array.length == 0)
		{
			return;
		}
		
		
		final _RfArgbInts t_RfArgbInts = new _RfArgbInts(aRf, aArgb_Array);
		fWriteQueue.offer(t_RfArgbInts);
		
		
		// Every entry is enqueued, but draining waits until the interval has passed, so entries
		// queued in between go out with a later drain; during shutdown nothing is drained here.
		if (System.currentTimeMillis() > vNextWriteMillisec && !TheApplication.INSTANCE.isInShutdown())
		{
			// Each drain also trims the icon caches for this thumbnail size.
			TheApplication.INSTANCE.getIconStoresService().limitCache(aThumbSizePx, 500, 0.2f);
			TheFileconCaches.INSTANCE.limitCache(aThumbSizePx, 10000, 0.1f);
			
			try
			{
				// Locking the stream serializes drains from several threads and keeps them from
				// overlapping closeRecoveryFile.
				synchronized (fRecoveryOos)
				{
					while (!fWriteQueue.isEmpty())
					{
						// Record layout matches what _readRecoveryFromMedia reads back: parent
						// path, file name, modification millis, int array.
						final _RfArgbInts tNext_RfArgbInts = fWriteQueue.remove();
						
						// FILE
						fRecoveryOos.writeUTF(tNext_RfArgbInts.fRegFile.getParentPathName());
						fRecoveryOos.writeUTF(tNext_RfArgbInts.fRegFile.getFileName());
						
						// DATE
						final long tFileModifiedDate = tNext_RfArgbInts.fRegFile.access().getFileModificationEpochMillisec();
						fRecoveryOos.writeLong(tFileModifiedDate);
						
						// PAYLOAD
						fRecoveryOos.writeObject(tNext_RfArgbInts.fArgbInts);
					}
					
					fRecoveryOos.flush();
				}
			}
			catch (final IOException eIOException)
			{
				// A failed write is only printed; entries already taken off the queue are not
				// retried, and the next drain still waits a full interval.
				eIOException.printStackTrace();
			}
			
			vNextWriteMillisec = System.currentTimeMillis() + _WRITE_RECOVERY_EVERY_MILLISEC;
		}
	}
	
	
	
	
	
	private static BufferedImage _get16x16BufferedImage(final Regfi aRf, final int aThumbSizePx, final boolean aIsSmoothScale)
	{
		final Icon tIcon = aRf.access().getIcon(aThumbSizePx, aIsSmoothScale);
		// Only IconFileable icons can be turned into pixels; any other icon yields null.
		if (tIcon instanceof IconFileable)
		{
			final IconFileable tFileableIcon = (IconFileable) tIcon;
			if (tFileableIcon.isFail())
			{
				return null;
			}
			
			// For a known duplicate whose image has not loaded yet, polls every 5 ms until it
			// loads, fails or shutdown starts, so null is not stored too early.
			if (_IS_UNALLEVIATED_RACE_CONDITION && tFileableIcon.getBufferedImageNow() == null && HashBic.isUseIconDuplcate() && RfKnownDuplicate.isDuplicated(aRf))
			{
				do
				{
					Util.sleep(5);
				}
				while (tFileableIcon.getBufferedImageNow() == null && !tFileableIcon.isFail() && !TheApplication.INSTANCE.isInShutdown());
			}
			
			final BufferedImage tSrcBuffIcon = tFileableIcon.getBufferedImageNow();
			if (tSrcBuffIcon != null)
			{
				// Scales the loaded image to 16x16 whatever thumbnail size was requested.
				final BufferedImage tOut_BufferedImage = ImageFactory2.createResizedBufferedImage(tSrcBuffIcon, 16, 16, true, true);
				
				return tOut_BufferedImage;
			}
		}
		
		return null;
	}
	
	
	
	
	private static ObjectOutputStream _openRecoveryOos(final File aFile_RecoveryOos)
	{
		IoUtil.ensurePath(aFile_RecoveryOos);
		
		try
		{
			final ObjectOutputStream tRecoveryOos = IoUtil.createSerializer(aFile_RecoveryOos.toPath());
			// Flushing pushes the stream header, written by the ObjectOutputStream constructor,
			// out to the file.
			tRecoveryOos.flush();
			
			return tRecoveryOos;
		}
		catch (final IOException eIOException)
		{
			// Returning null turns recovery off for this run.
			eIOException.printStackTrace();
			
			return null;
		}
	}
	
	
	
	
	private static void _readRecoveryFromMedia(final File aFile_CachedRecovery)
	{
		if (!aFile_CachedRecovery.exists())
		{
			return;
		}
		
		
		try (
				final ObjectInputStream tRecoveryOis = IoUtil.createDeserializer(aFile_CachedRecovery.toPath());
			)
		{
			// Reads records until available() reports nothing left; an exception ends the replay,
			// but records already applied stay.
			while (tRecoveryOis.available() > 0)
			{
				// FILE
				final String tParentPathName = tRecoveryOis.readUTF();
				final String tFileName = tRecoveryOis.readUTF();
				
				// DATE
				tRecoveryOis.readLong();
				
				// PAYLOAD
				final int[] tArgbInt_Array = (int[]) tRecoveryOis.readObject();
				
				// SET
				final Regfi tRegfi = RfCentral.getRf(tParentPathName, tFileName);
				// The modification time read above is discarded, and this overwrites any pixels
				// the Regfi already had.
				tRegfi.access().setRawArgbInts(tArgbInt_Array);
			}
		}
		catch (final ClassNotFoundException | IOException eClassNotFoundException)
		{
			eClassNotFoundException.printStackTrace();
		}
	}
	
	
	
	
	private void readCacheFromMedia(final File aFile_Cached_16x16_ARGB)
	{
		if (!aFile_Cached_16x16_ARGB.exists())
		{
			return;
		}
		
		
		// The active window shows a wait cursor during the load, and finally restores the default.
		final Window tWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (tWindow != null)
		{
			tWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		
		
		int tNew_RfNameHash = 0;
		int tNew_RfDateHash = 0;
		
		long tRf_DateHash = 0;
		try (
				final ObjectInputStream tOldOis = IoUtil.createDeserializer(aFile_Cached_16x16_ARGB.toPath());
			)
		{
			FileUtil.reportBrokenSymlink(aFile_Cached_16x16_ARGB.toPath());
			
			// TODO  Pull to Regfis, merged with other caches.
			final String tRECENT_VERSION = tOldOis.readUTF();
			
			final int tThumbSizePx = tOldOis.readInt();
			if (tThumbSizePx != 16)
			{
				// A file written for another size is rejected; the catch below prints it and
				// nothing is loaded.
				throw new IllegalArgumentException();
			}
			
			// Total record count across all directory groups; each group header then gives how
			// many records follow it, e.g. "/a" with 2 and "/b" with 1 for a total of 3.
			int tFileCount_Remaining = tOldOis.readInt();
			
			// When propagation is off, this stays an empty map that is never written to.
			final Map<Sha1,int[]> tSha1_to_IntArray_Map = _IS_PROPAGATE_DUPLICATE_ARGB_INTS ? new HashMap<>(128) : Collections.emptyMap();
			
			while (tFileCount_Remaining != 0)
			{
				final String tParentPathName = tOldOis.readUTF();
				final boolean tIsDirectoryExists = new File(tParentPathName).exists();
				
				// NOTE  Untracked stepping.
				final int tGroupFileCount = tOldOis.readInt();
				for (int tI = 0; tI < tGroupFileCount; tI++)
				{
					final String tFileName = tOldOis.readUTF();
					
					final long tFileModifiedMillisec = tOldOis.readLong();
					
					final int[] tArgb_Array = (int[]) tOldOis.readObject();
					
					// NOTE  Every record read counts, whether or not it is applied.
					tFileCount_Remaining--;
					
					// Records for folders FolderCentral does not know are still read, to advance
					// the stream, then dropped.
					if (!FolderCentral.INSTANCE.isPresent(tParentPathName))
					{
						continue;
					}
					else
					{
						// RF  Get.
						final Regfi tRf = RfCentral.getRf(tParentPathName, tFileName);
						final ContentAccess tAccess = tRf.access();
						
						
						// RF  Set.
						if (tAccess.getRawArgbInts() == ContentAccess.UNKNOWN_ARGB_INTS && (_IS_INCLUDE_PURE_WHITE_ARGB || !PixelScore.isPureWhite(tArgb_Array)))
						{
							if (tIsDirectoryExists)
							{
								tRf_DateHash = tAccess.getFileModificationEpochMillisec();
								
								// When the directory exists, a record applies only if its time
								// matches or the access reports -1; a changed file is skipped and
								// left out of the fingerprints.
								if (tRf_DateHash == -1 || tRf_DateHash == tFileModifiedMillisec) // NOTE  Set only if registered.
								{
									tAccess.setRawArgbInts(tArgb_Array);
								}
								else
								{
									continue;
								}
							}
							else
							{
								// When the directory is gone, the record applies without a date
								// check.
								tAccess.setRawArgbInts(tArgb_Array);
							}
							
							
							// Same rolling hash as writeCacheToMedia over the same sorted order:
							// names hashing h1 then h2 give 31*h1+h2, and the date hash keeps only
							// the low 32 bits of each time.
							tNew_RfNameHash = tNew_RfNameHash * 31 + tRf.hashCode();
							tNew_RfDateHash = tNew_RfDateHash * 31 + (int) tFileModifiedMillisec;
							
							
							if (_IS_PROPAGATE_DUPLICATE_ARGB_INTS)
							{
								if (RfKnownDuplicate.isDuplicated(tRf))
								{
									final Sha1 tSha1 = tAccess.getSha1(Cancel.NO_CANCELER);
									// One duplicate's array is remembered under its SHA-1 for
									// copying to the rest.
									tSha1_to_IntArray_Map.put(tSha1, tArgb_Array);
								}
							}
						}
					}
				}
			}
			
			
			if (_IS_PROPAGATE_DUPLICATE_ARGB_INTS)
			{
				if (!tSha1_to_IntArray_Map.isEmpty())
				{
					// Every duplicate of a remembered SHA-1 whose pixels are null or unknown gets
					// that array; count() only drives the stream so the peek assignments run.
					tSha1_to_IntArray_Map.keySet()
							.stream()
							.flatMap(RfKnownDuplicate::streamDuplicateRfs)
							.map(Regfi::access)
							.filter((final ContentAccess aAccess) -> aAccess.getRawArgbInts() == null || aAccess.getRawArgbInts() == ContentAccess.UNKNOWN_ARGB_INTS)
							.peek((final ContentAccess tAccess) ->
								{
									final Sha1 tSha1 = tAccess.getSha1(Cancel.NO_CANCELER);
									final int[] tArgb_Array = tSha1_to_IntArray_Map.get(tSha1);
									tAccess.setRawArgbInts(tArgb_Array);
								})
							.count();
				}
			}
		}
		catch (final IllegalArgumentException | ClassNotFoundException | IOException eIOException)
		{
			eIOException.printStackTrace();
		}
		finally
		{
			if (tWindow != null)
			{
				tWindow.setCursor(Cursor.getDefaultCursor());
			}
			
			
			// NOTE  Must be at the end.
			vRfNameHash = tNew_RfNameHash;
			vRfDateHash = tNew_RfDateHash;
		}
	}
	
	
	
	
	private static boolean _hasAnyNonPureWhiteInfo(final Regfi aRf)
	{
		return aRf.isInfoAvailable(ContentAccess.EAvailable.ARGB_PIXELS) && !PixelScore.isPureWhite(aRf.access().getRawArgbInts());
	}
	
	
	
	
	private void writeCacheToMedia()
	{
		final boolean tIsGatherAllCache = true;
		// The flag is constant true, so every Regfi with pixels is included.
		final Predicate<Regfi> tRfIncluder = tIsGatherAllCache ? Fn.truePredicate() : TheArgbPixelizer::_hasAnyNonPureWhiteInfo;
		
		
		// NOTE  Builds full list every time.
		final Regfi[] tRf_SortedArray = RfCentral.getAllBrowsersRfStream()
			.filter((final Regfi aRf) -> aRf.isInfoAvailable(ContentAccess.EAvailable.ARGB_PIXELS))
			.filter(tRfIncluder)
			.sorted()
			.toArray(Regfi.ARRAY_FACTORY)
			;
		
		
		// The grouped format relies on the sort placing all files of one parent together, since
		// each header carries that parent's full count.
		final int tLength = tRf_SortedArray.length;
		if (tLength == 0)
		{
			// With nothing to cache, the old cache file stays and the recovery file is closed and
			// deleted.
			closeRecoveryFile();
			return;
		}
		
		
		int tNew_RfNameHash = 0;
		int tNew_RfDateHash = 0;
		
		for (final Regfi tRf : tRf_SortedArray)
		{
			tNew_RfNameHash = tNew_RfNameHash * 31 + tRf.hashCode();
			tNew_RfDateHash = tNew_RfDateHash * 31 + (int) tRf.access().getFileModificationEpochMillisec();
		}
		// NOTE  Nothing changed since the cache was read.
		if (tNew_RfNameHash == vRfNameHash && tNew_RfDateHash == vRfDateHash)
		{
			// Fingerprints equal to those taken when reading mean the loaded cache already
			// matches, so it is not rewritten.
			closeRecoveryFile();
			return;
		}
		
		
		// Counts files per parent path for the group headers.
		final Histogram32<String> tRf_PathHisto = new Histogram32<>(String.class);
		Stream.of(tRf_SortedArray)
				.map(Regfi::getParentPathName)
				.forEach(tRf_PathHisto::increment)
				;
		
		
		final File tFile_Cached_16x16_ARGB = new File(_ARGB_16x16_PATH_NAME);
		
		
		IoUtil.ensurePath(tFile_Cached_16x16_ARGB);
		
		try (
				final ObjectOutputStream tNewOos = IoUtil.createSerializer(tFile_Cached_16x16_ARGB.toPath());
			)
		{
			// Version string, size and total count form the header readCacheFromMedia expects.
			tNewOos.writeUTF("Fileaxy 1.4.3");
			tNewOos.writeInt(16);
			
			tNewOos.writeInt(tRf_SortedArray.length);
			String tParentFile_LastPathName = null;
			for (final Regfi tRf : tRf_SortedArray)
			{
				// NOTE  Collect as many as directory is equal, and then it is flat.
				
				final String tParentPathName = tRf.getParentPathName();
				
				// A header is written whenever the parent differs from the previous record's.
				if (!PathNameUtil.isEqual(tParentPathName, tParentFile_LastPathName))
				{
					tNewOos.writeUTF(tParentPathName);
					tNewOos.writeInt(tRf_PathHisto.countOf(tParentPathName));
					
					tParentFile_LastPathName = tParentPathName;
				}
				
				
				final ContentAccess tAccess = tRf.access();
				
				// NOTE  Filename only, for loading within a directory.  It resolves to an absolute when looking up Regfi by components.
				tNewOos.writeUTF(tRf.getFileName());
				tNewOos.writeLong(tAccess.getFileModificationEpochMillisec());
				
				final int[] tArgb_Array = tAccess.getRawArgbInts(); // TODO:  [buffered image version]
				tNewOos.writeObject(tArgb_Array);
			}
		}
		catch (final IOException eIOException)
		{
			eIOException.printStackTrace();
			// Returning here skips closeRecoveryFile, so the recovery file survives to be replayed
			// at the next construction.
			return;
		}
		
		
		// Runs only after a successful write; it closes the recovery stream and deletes its
		// file.
		closeRecoveryFile();
	}
	
	
	
	
	/** Shutdown activity. */
	private void closeRecoveryFile()
	{
		if (fRecoveryOos != null)
		{
			synchronized (fRecoveryOos)
			{
				// Closing under the stream lock waits for any drain in progress.
				IoUtil.close(fRecoveryOos);
				
				final File tFile_Recovery = new File(_RECOVERY_PATH_NAME);
				if (tFile_Recovery.exists())
				{
					tFile_Recovery.delete();
				}
			}
		}
	}
		
	
	
	
	
	
	public static int[] getScratchBufferedInts()
	{
		// Returns the image's backing array itself, 256 ints for 16x16 TYPE_INT_ARGB, so writes
		// show up in SCRATCH_BI directly and are shared by all callers.
		return ((DataBufferInt) SCRATCH_BI.getRaster().getDataBuffer()).getData();
	}
	
	
	
	
	
	/**
	 * Pairs a Regfi with its computed pixels while the pair waits in the write queue.
	 */
	private static class _RfArgbInts
	{
		private final Regfi fRegFile;
		private final int[] fArgbInts;
		
		
		
		private _RfArgbInts(final Regfi aRegFile, final int[] aArgbInts)
		{
			fRegFile = aRegFile;
			fArgbInts = aArgbInts;
		}
	}
}
