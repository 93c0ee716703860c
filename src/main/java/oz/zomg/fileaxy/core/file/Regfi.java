package oz.zomg.fileaxy.core.file;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.gui.icon.FileconFactory;

/** A regular file: its folder and file name, with lazily created
 * {@link ContentAccess}.
 */
public class Regfi implements Comparable<Regfi>, Design.Immutable
{
	////////////////////////////////////////
////////////////////////////////////////
	/** Provider of a {@link Regfi}. */
	@FunctionalInterface
	public static interface Providable
	{
		public Regfi provideRf();

	} // Providable
////////////////////////////////////////
////////////////////////////////////////





	public static final Regfi NONE = new Regfi();
	public static final Regfi[] NO_RFS = new Regfi[0];
	/**
	 * A size of 0 yields the shared NO_RFS rather than a new empty array.
	 */
	public static final IntFunction<Regfi[]> ARRAY_FACTORY = c -> c != 0? new Regfi[c] : NO_RFS;
	private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();



	private static final boolean _THE_BABADOOK = false;


	private final Folder fFolder;
	private final String fFileName;
	/**
	 * Precomputed from the parent path and the file name. It must stay equal for any two Regfis
	 * that equals() treats as equal, including parent paths PathNameUtil.isEqual matches.
	 */
	private final int fHashcode;


	/** The lower-case, String#intern()ed extension, assigned lazily by
	 * {@link #getExtension()}. */
	private String mExtension;



	/** NULL until created by {@link #access()}. */
	private volatile ContentAccess vContentAccess;





	/** The {@link #NONE} Regfi. */
	Regfi()
	{
		fFolder = Folder.NONE;
		fFileName = "[NONE]";
		fHashcode = 0;
		// Preset so getExtension() never parses "[NONE]".
		mExtension = ""; // See getExtension#(). (Unlike Folder.NONE's.)
		// A ready ContentAccess means access() never creates one for NONE.
		vContentAccess = ContentAccess.NONE;
	}



	Regfi(final Folder folder, final String fileName, final String extension)
	{
		fFolder = folder;
		fFileName = fileName;
		fHashcode = RfFactory.hash(folder.getAbsolutePathName(), fileName);
		// Created eagerly only when an extension is given. Otherwise access() creates it on first
		// use.
		vContentAccess = (extension == null) || extension.isEmpty()?
				null :
				new ContentAccess(this, extension);
	} // CTOR

	



	public File createFileSpec()
	{
		return new File(getParentPathName(), getFileName());
	}


	public Path createPath()
	{
		try
		{
			return FileSystems.getDefault().getPath(getParentPathName(), getFileName());
		}
		catch (InvalidPathException ouch)
		{
			return FileSystems.getDefault().getPath(".", "[InvalidPathException]");
		}
	} // createPath



	public boolean isViewable()
	{
		// Reuse the extension if it was already looked up.
		String ext = mExtension != null? mExtension : ExtensionsUtil.getExtension(getFileName());
		// Mac "._" companion files are never viewable, whatever their extension.
		return _GLOBAL_PERSISTER.getBuffImageCreator().isReadableKind(ext) && !PlatformUtil.isMac_DotUnderscrore(getFileName());
	}



	/** Responds with an all-lower-case extension (aka, file suffix,
	 * "[my-file].<B>doc</B>").
	 * @return Never NULL, but possibly empty. */
	public String getExtension()
	{
		if (mExtension == null)
		{
			String ext = ExtensionsUtil.getExtension(fFileName);
			if (!ext.isEmpty())
				ext = ext.toLowerCase();
			// Interned so all Regfis with the same extension share one key string, as
			// ExtensionHistogram's map does.
			mExtension = ext.intern();
		}

		return mExtension;
	} // getExtension


	/** Responds with the file name with the extension's length cut off its
	 * end. */
	public String getExtensionlessFileName()
	{
		String name = getFileName();
		String ext = getExtension();
		// Cuts as many characters as the extension has, e.g. a 9-character name with a 3-character
		// extension keeps its first 6 characters.
		return name.substring(0, name.length() - ext.length());
	} // getExtensionlessFileName





//===========//
// Accessers //
//===========//



	public Folder getFolder() { return fFolder; }
	public String getParentPathName() { return fFolder.getAbsolutePathName(); }
	public String getFileName() { return fFileName; }

	/** Only attempts to provide the folder and file name. Nothing else.
	 * @return the folder and file name all crammed into one. */
	public String getAbsolutePathName()
	{
		final StringBuilder sb = StrUtil.getThreadLocal_StringBuilder();
		final char slash = PathNameUtil.SLASH_CHAR;
		final String path = getParentPathName();
		// Adds a slash only when the parent path lacks a trailing one, e.g. "/" plus "a.txt" gives
		// "/a.txt". The parent path must not be empty.
		if (path.charAt(path.length()-1) != slash)
			sb.append(path).append(slash).append(getFileName());
		else
			sb.append(path).append(getFileName());
		// toString() copies the text out of the thread-local builder, so the builder can be reused
		// afterwards.
		return sb.toString();
	} // getAbsolutePathName


	/** Responds with this Regfi's parent folder base name. */
	public String getFolderName() { return fFolder.getFolderName(); }


	/** Responds with the partition name of this Regfi's folder. */
	public String getVolumeName() { return fFolder.getPartitionName(); }




//================//
// Overridable ...
//================//


	/** @return whether this file has been promoted. */
	public boolean isPromoted() { return false; }

	public boolean isAlphanumSequenced() { return false; }

	/** @return the alphabetic prefix of a sequenced file name. */
	public String getAlphaPrefix() { return ""; }


	/** @return the number postfix of a sequenced file name. */
	public int getSequencePostfixNumber() { return 0; }


//==================================//
// RfThumbnailIconManager Stuff ... //
//==================================//




	/** @return whether a {@link ContentAccess} already exists. */
	public boolean isAccessAvailableNow() { return vContentAccess != null; }



	/** Immediately responds with this instance's {@link ContentAccess}. If
	 * none, it is created. */
	public ContentAccess access()
	{
		// Reads the volatile once. When it is null, a new ContentAccess is created and published.
		final ContentAccess slackAssCAX = vContentAccess;

		return slackAssCAX != null? slackAssCAX : (vContentAccess = new ContentAccess(this));
	}


	/** If all RfInfos are available, respond with TRUE without
	 * sending the thread off on an "information errand".*/
	public boolean isAllInfoAvailable(final FileControlConfig fcc)
	{
		final ContentAccess fcay = vContentAccess;

		// With no ContentAccess yet, the answer depends only on whether this config may block.
		return fcay == null? !fcc.isBlockingPossible() : fcc.isAllInfoAvailable(fcay);
	}


	/** Responds with TRUE if all RfInfos are available *now*.*/
	public boolean isAllInfoAvailable(final EnumSet<ContentAccess.EAvailable> infoSet)
	{
		final ContentAccess fcay = vContentAccess;

		if (fcay != null)
			for (final ContentAccess.EAvailable info : infoSet)
				if (!info.test(fcay))
					return false;

		// FALSE when no ContentAccess exists, even for an empty set.
		return fcay != null;
	}




	/** Does NOT block. The single-info counterpart to
	 * {@link #isAllInfoAvailable(EnumSet)}.
	 */
	public boolean isInfoAvailable(final ContentAccess.EAvailable info)
	{
		final ContentAccess fcay = vContentAccess;

		return fcay != null && info.test(fcay);
	}





	/** Unloads and forgets the {@link ContentAccess}, so it is recreated on
	 * the next {@link #access()}. */
	public void fileContentsChanged()
	{
		final ContentAccess amnesia = vContentAccess;
		if (amnesia != null)
		{
			// Unloaded before it is dropped, so the old instance releases what it had loaded.
			amnesia.unload();
			vContentAccess = null;
		}
	}





	/** Takes over the info of another Regfi's {@link ContentAccess}. */
	private void absorb(ContentAccess fcay)
	{
		// Holds the source's monitor while copying its info into the new ContentAccess.
		synchronized (fcay)
		{
			vContentAccess = new ContentAccess(fcay, this);
		}
	} // absorb








//==========//
// Comforts //
//==========//




	public Border provideBorder(final RfAttributes itsAtts)
	{
		// Checked in priority order: missing, trashed, promoted, then alphanumeric sequenced. The
		// first match wins.
		if (!itsAtts.isExisting)
			return Constants.BORDER_FILE_NOT_FOUND;

		if (itsAtts.isInTrash)
			return Constants.BORDER_TRASHED;

		if (isPromoted())
			return Constants.BORDER_PROMOTED;

		if (isAlphanumSequenced())
			return Constants.BORDER_ALPHA_NUM;

		return null;
	} // provideBorder




	/**
	 * @return the small host-OS icon for this file's extension. */
	public Icon getSmallHostOsIcon()
	{
		return FileconFactory.getSmallHostOsIconNow(getExtension());
	}




	/** File path name collation via {@link RfComparators#FILE_PATH_COMPARATOR}. */
	@Override
	public int compareTo(final Regfi rf)
	{
		return (this == rf) ? 0 : RfComparators.FILE_PATH_COMPARATOR.compare(this, rf);
	}



	@Override
	public int hashCode() { return fHashcode; }

	/** Equal when both file name and parent path name are equal. */
	@Override
	public boolean equals(final Object dude)
	{
		if (dude == this)
			return true;

		if (!(dude instanceof Regfi))
			return false;

		final Regfi rf = (Regfi) dude;

		// The file name must match exactly. The parent paths are compared with
		// PathNameUtil.isEqual.
		return getFileName().equals(rf.getFileName()) &&
			   PathNameUtil.isEqual(getParentPathName(), rf.getParentPathName());

	} // equals



	@Override
	public String toString()
	{
		return getFileName();
	}




//========//
// Update //
//========//



	/** Each Regfi in {@code upRfs} absorbs the existing {@link ContentAccess}
	 * of the Regfi at the same index in {@code prevRfs}. */
	static void update(final Regfi[] prevRfs, final Regfi[] upRfs)
	{
		// Only previous Regfis that already have a ContentAccess are mapped, so access() creates
		// none here. Collectors.toMap throws IllegalStateException on a duplicate key.
		final Map<Regfi, ContentAccess> accessLess_to_AccessionedMap =
			Stream.of(prevRfs)
				.filter(RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE)
				.map(Regfi::access)
				.collect(Collectors.toMap(ContentAccess::getRf, UnaryOperator.identity()));

		// The two arrays are paired by index, so upRfs must not be longer than prevRfs.
		for (int ddd = 0, ttt = upRfs.length; ddd < ttt; ++ddd)
		{
			ContentAccess fcay = accessLess_to_AccessionedMap.get(prevRfs[ddd]);
			if (fcay != null)
				upRfs[ddd].absorb(fcay);
		}
	} // update

} // Regfi
