/*
 * Holds a fixed snapshot of which file attributes a display shows, its sort key and its icon pixel
 * size. It is built from an associator's persister, from explicit flags, or by merging two
 * configurations. isBlockingPossible and isAllInfoAvailable tell callers whether slow attribute
 * reads are needed or already done. readInfo_IsExist does those reads while holding the lock on
 * the ContentAccess and records whether the file exists. When it stores a new modification date or
 * size, it passes the values to TheFileRanger, so the age and size ranges used for shading can
 * widen. NONE is a blank default that stands in for null.
 */
package oz.zomg.fileaxy.core.file.ui;

import java.io.File;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.icon.IconFileable;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.TheFileRanger;
import oz.zomg.fileaxy.gui.icon.FileconFactory;

/**
 * Configuration for UI controls of <code>Regfi</code> being displayed.
 */
public class FileControlConfig {

	/** Blank instance used to avoid null. */
	public static final FileControlConfig NONE = new FileControlConfig();

	/**
	 * The browser, associator, purpose and sort key are null in NONE, and all but the browser are
	 * null in the browser-only constructor, so readers must allow for null.
	 */
	public final FilesBrowser fFilesBrowser;
	public final Associatable fAssociator;
	public final EAssociation fAssocPurpose;
	public final RfComparators.ESortBy fSortByEnum;
	public final boolean fIsShowingName;
	public final boolean fIsShowingParent;
	public final boolean fIsShowingVolume;
	public final boolean fIsShowingSize;
	public final boolean fIsShowingDateTime;
	public final boolean fIsShowingAge;
	public final boolean fIsShowingCreation;
	public final boolean fIsShowingOwner;
	public final boolean fIsShowingMime;
	public final boolean fIsShowingDimension;
	public final boolean fIsShowingIcon;
	public final boolean fIsIconHighQuality;
	public final boolean fIsShading;
	/**
	 * Pixel size passed to icon lookups and thumbnail checks; 128 in NONE and in the browser-only
	 * configuration.
	 */
	public final int fPixelHxW;
	
	/**
	 * The NONE instance.
	 */
	private FileControlConfig() {
		fFilesBrowser = null;
		fAssociator = null;
		fAssocPurpose = null;
		fSortByEnum = null;
		fIsShowingName = true;  // Always true!
		fIsShowingParent = false;
		fIsShowingVolume = false;
		fIsShowingSize = false;
		fIsShowingDateTime = false;
		fIsShowingAge = false;
		fIsShowingCreation = false;
		fIsShowingOwner = false;
		fIsShowingMime = false;
		fIsShowingDimension = false;
		fIsShowingIcon = false;
		fIsIconHighQuality = false;
		fIsShading = false;
		fPixelHxW = 128;
	}

	/**
	 * To support non-associators. 
	 * 
	 * @param filesBrowser the files browser
	 * @param isShowingDateTime whether showing date/time
	 * @param isShowingSize whether showing size
	 */
	public FileControlConfig(
			FilesBrowser filesBrowser, 
			final boolean isShowingDateTime, 
			final boolean isShowingSize) {
		
		// Only enforced when assertions are enabled; otherwise a null browser is stored as is.
		assert filesBrowser != null;
		
		fFilesBrowser = filesBrowser;
		fAssociator = null;
		fAssocPurpose = null;
		fSortByEnum = null;
		fIsShowingName = true;  // Always true!
		fIsShowingParent = false;
		fIsShowingVolume = false;
		fIsShowingSize = isShowingSize;
		fIsShowingDateTime = isShowingDateTime;
		// Age display follows the date/time flag, so enabling date/time turns on both.
		fIsShowingAge = isShowingDateTime;
		fIsShowingCreation = false;
		fIsShowingOwner = false;
		fIsShowingMime = false;
		fIsShowingDimension = false;
		fIsShowingIcon = false;
		fIsIconHighQuality = false;
		fIsShading = false;
		fPixelHxW = 128;
	}
	
	/**
	 * It's not great to encapsulate a non-final instance,
	 * but it's helpful to pass along reflective details
	 * of the <code>Associatable</code> when possible.
	 * 
	 * @param associator given associator
	 */
	public FileControlConfig(final Associatable associator) {
		// The associator must be non-null and must supply a files browser; its persister is
		// fetched once and read for every flag below.
		final Persister persister = associator.getFilesBrowser().getPersister();

		fFilesBrowser = associator.getFilesBrowser();
		fAssociator = associator;
		fAssocPurpose = associator.getPurpose();
		// The sort key is recalled per associator and falls back to the series ordering's default
		// secondary key when none is stored.
		fSortByEnum = persister.recallSortBy(
				associator, associator.getSeriesOrdering().getDefault2ndarySortBy());
		fIsShowingName = persister.isShowingName();
		fIsShowingParent = persister.isShowingParent();
		fIsShowingVolume = persister.isShowingVolume();
		fIsShowingSize = persister.isShowingSize();
		fIsShowingDateTime = persister.isShowingDateTime();
		fIsShowingAge = persister.isShowingAge();
		fIsShowingCreation = persister.isShowingCreation();
		fIsShowingOwner = persister.isShowingOwner();
		fIsShowingMime = persister.isShowingMime();
		fIsShowingDimension = persister.isShowingDimension();
		fIsShowingIcon = persister.isShowingIcon();
		fIsIconHighQuality = persister.isIconHighQuality();
		fIsShading = persister.isRelativeShader();
		fPixelHxW = persister.getIconHxW();
	}
	
	/**
	 * Constructor with <code>Associatable</code> and <code>EStateMutation</code>.
	 *  
	 * @param associator given associator
	 * @param stateMutation the mutation to explicitly show
	 */
	public FileControlConfig(
			final Associatable associator, 
			final NotificationHolder.EStateMutation stateMutation) {
		
		final Persister persister = associator.getFilesBrowser().getPersister();

		fFilesBrowser = associator.getFilesBrowser();
		fAssociator = associator;
		fAssocPurpose = associator.getPurpose();
		fSortByEnum = persister.recallSortBy(
				associator, associator.getSeriesOrdering().getDefault2ndarySortBy());
		// Each flag is forced true only when the mutation names that attribute, and otherwise
		// follows the persister; at most one flag is forced per instance.
		fIsShowingName = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_NAMED) ? true : persister.isShowingName();
		fIsShowingParent = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_PARENTED) ? true : persister.isShowingParent();
		fIsShowingVolume = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_VOLUMED) ? true : persister.isShowingVolume();
		fIsShowingSize = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_SIZED) ? true : persister.isShowingSize();
		fIsShowingDateTime = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_DATE_TIMED) ? true : persister.isShowingDateTime();
		fIsShowingAge = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_AGED) ? true : persister.isShowingAge();
		fIsShowingCreation = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_CREATED) ? true : persister.isShowingCreation();
		fIsShowingOwner = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_OWNED) ? true : persister.isShowingOwner();
		fIsShowingMime = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_MIMED) ? true : persister.isShowingMime();
		fIsShowingDimension = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_DIMENSIONED) ? true : persister.isShowingDimension();
		fIsShading = (stateMutation == NotificationHolder.EStateMutation.FILE_IS_SHADED) ? true : persister.isRelativeShader();
		// Icon display, icon quality and pixel size have no matching mutation and always come from
		// the persister.
		fIsShowingIcon = persister.isShowingIcon();
		fIsIconHighQuality = persister.isIconHighQuality();
		fPixelHxW = persister.getIconHxW();
	}

	/**
	 * Needed for sorting.
	 * 
	 * @param associator given associator
	 * @param sortByEnum the sort key
	 */
	public FileControlConfig(
			final Associatable associator, 
			final RfComparators.ESortBy sortByEnum) {
		
		final Persister persister = associator.getFilesBrowser().getPersister();

		fFilesBrowser = associator.getFilesBrowser();
		fAssociator = associator;
		fAssocPurpose = associator.getPurpose();
		// Unlike the other associator constructors, the sort key comes from the argument and is
		// not recalled from the persister.
		fSortByEnum = sortByEnum;
		fIsShowingName = persister.isShowingName();
		fIsShowingParent = persister.isShowingParent();
		fIsShowingVolume = persister.isShowingVolume();
		fIsShowingSize = persister.isShowingSize();
		fIsShowingDateTime = persister.isShowingDateTime();
		fIsShowingAge = persister.isShowingAge();
		fIsShowingCreation = persister.isShowingCreation();
		fIsShowingOwner = persister.isShowingOwner();
		fIsShowingMime = persister.isShowingMime();
		fIsShowingDimension = persister.isShowingDimension();
		fIsShowingIcon = persister.isShowingIcon();
		fIsIconHighQuality = persister.isIconHighQuality();
		fIsShading = persister.isRelativeShader();
		fPixelHxW = persister.getIconHxW();
	}
	
	/**
	 * To apply overrides onto a base configuration.
	 * 
	 * @param base the configuration deferred to
	 * @param overrides the nulls in this defer to base
	 */
	public FileControlConfig(
			final FileControlConfig base, 
			final FileControlConfig overrides) {
		
		// Object fields take the override when it is non-null and the base otherwise. Boolean
		// flags are OR-ed, so overrides can turn a column on but never off. For example, a base
		// showing size merged with NONE shows name and size.
		fFilesBrowser = overrides.fFilesBrowser == null ? base.fFilesBrowser : overrides.fFilesBrowser;
		fAssociator = overrides.fAssociator == null ? base.fAssociator : overrides.fAssociator;
		fAssocPurpose = overrides.fAssocPurpose == null ? base.fAssocPurpose : overrides.fAssocPurpose;
		fSortByEnum = overrides.fSortByEnum != null ? overrides.fSortByEnum : base.fSortByEnum; 
		fIsShowingName = overrides.fIsShowingName || base.fIsShowingName;
		fIsShowingParent = overrides.fIsShowingParent || base.fIsShowingParent;
		fIsShowingVolume = overrides.fIsShowingVolume || base.fIsShowingVolume;
		fIsShowingSize = overrides.fIsShowingSize || base.fIsShowingSize;
		fIsShowingDateTime = overrides.fIsShowingDateTime || base.fIsShowingDateTime;
		fIsShowingAge = overrides.fIsShowingAge || base.fIsShowingAge;
		fIsShowingCreation = overrides.fIsShowingCreation || base.fIsShowingCreation;
		fIsShowingOwner = overrides.fIsShowingOwner || base.fIsShowingOwner;
		fIsShowingMime = overrides.fIsShowingMime || base.fIsShowingMime;
		fIsShowingDimension = overrides.fIsShowingDimension || base.fIsShowingDimension;
		fIsShowingIcon = overrides.fIsShowingIcon || base.fIsShowingIcon;
		fIsIconHighQuality = overrides.fIsIconHighQuality || base.fIsIconHighQuality;
		fIsShading = overrides.fIsShading || base.fIsShading;
		// Pixel size is not merged and is always taken from overrides, so merging with NONE yields
		// 128.
		fPixelHxW = overrides.fPixelHxW;
	}

	/**
	 * Whether showing anything that could impact rendering performance.
	 * 
	 * @return whether possible that information could take longer than desirable to load
	 */
	public boolean isBlockingPossible() {
		// Name, parent, volume and icon quality are not part of this test. A sort key counts only
		// when it reports itself as performance intensive.
		return fIsShading || 
				fIsShowingSize ||
				fIsShowingDateTime ||
				fIsShowingAge ||
				fIsShowingCreation ||
				fIsShowingOwner ||
				fIsShowingMime ||
				fIsShowingDimension ||
				fIsShowingIcon ||
				fAssocPurpose == EAssociation.CALENDAR ||
				(fSortByEnum != null && fSortByEnum.isPerformanceIntensive());
	}

	/**
	 * Whether all deserved information has been discovered.
	 * 
	 * @param ca the contentacccess to consider
	 * @return whether all attributes available for the item
	 */
	public boolean isAllInfoAvailable(final ContentAccess ca) {
		// Tests run in a fixed order, and the first attribute that is wanted but not yet available
		// returns false.
		final Regfi rf = ca.getRf();
		if (
				(fIsShowingAge || fIsShowingDateTime || fAssocPurpose == EAssociation.CALENDAR) 
					&& 
					!ContentAccess.EAvailable.DATE_MODIF.test(ca)) 
		{
			return false;
		} else if (
				fIsShowingCreation 
					&& 
					!ContentAccess.EAvailable.DATE_CREATE.test(ca)) 
		{
			return false;
		} else if (fIsShowingSize && !ContentAccess.EAvailable.SIZE.test(ca)) {
			return false;
		} else if (
				fIsShading 
					&& (
						!ContentAccess.EAvailable.SIZE.test(ca) 
						|| 
						!ContentAccess.EAvailable.DATE_MODIF.test(ca)
					))
		{
			return false;
		} else if (
				fIsShowingDimension 
					&& 
					rf.isViewable() 
					&& 
					!ContentAccess.EAvailable.DIMENSION.test(ca)) 
		{
			return false;
		} else if (fIsShowingMime && !ContentAccess.EAvailable.MIME.test(ca)) {
			return false;
		} else if (fIsShowingOwner && !ContentAccess.EAvailable.OWNER_NAME.test(ca)) {
			return false;
		} else if (fSortByEnum != null && fSortByEnum.isPerformanceIntensive()) {
			// Sort-key checks only run once every display check above has passed. Keys whose
			// attribute those checks already covered skip the test; for example, sorting by
			// MODIFIED with shading on already had its date tested in the shading branch.
			switch (fSortByEnum) {
			case CHECKSUM:
			case CHECKSUM_REV:
				if (!ContentAccess.EAvailable.CHECKSUM_LTD.test(ca)) {
					return false;
				}
				break;
			case MIME:
			case MIME_REV:
				if (!ContentAccess.EAvailable.MIME.test(ca)) {
					return false;
				}
				break;
			case DIMENSION:
			case DIMENSION_REV:
				if (rf.isViewable()) {
					if (!ContentAccess.EAvailable.DIMENSION.test(ca)) {
						return false;
					}
				}
				break;
			case PREVIEW:
			case PREVIEW_REV:
				// A preview is required only when the file can be thumbnailed at this size, and is
				// then satisfied by a cached icon of matching size and quality.
				final int hxw = fPixelHxW;
				if (FileconFactory.isThumbnailable(rf, hxw)) {
					if (ca.getCachedIcon(hxw, fIsIconHighQuality) == null) {
						return false;
					}
				}
				break;
			case MODIFIED:
			case MODIFIED_REV:
				if (!fIsShading && !fIsShowingAge && !fIsShowingDateTime) {
					if (!ContentAccess.EAvailable.DATE_MODIF.test(ca)) {
						return false;
					}
				}
				break;
			case CREATED:
			case CREATED_REV:
				if (!fIsShowingCreation) {
					if (!ContentAccess.EAvailable.DATE_CREATE.test(ca)) {
						return false;
					}
				}
				break;
			case SIZE:
			case SIZE_REV:
				if (!fIsShading && !fIsShowingSize) {
					if (!ContentAccess.EAvailable.SIZE.test(ca)) {
						return false;
					}
				}
				break;
			// Other performance-intensive keys add no requirement here.
			default:
				break;
			}
		}
		return true;
	}
	
	/**
	 * Read info to ensure not blocking; return whether files exists.
	 * 
	 * @param ca the contentaccess
	 * @return whether file exists
	 */
	public boolean readInfo_IsExist(final ContentAccess ca) {
		final Regfi rf = ca.getRf();
		final File fileSpec = rf.createFileSpec();
		// The folder is checked before the file, so a missing folder reports the file as absent
		// without relying on the file check.
		final boolean isExist = rf.getFolder().isExists() && fileSpec.exists();
		if (isExist) {
			// For NONE no attributes are read and existence is not marked true; only a missing
			// file gets recorded.
			if (this != NONE) {
				// This is to read properties that will otherwise block for an indeterminate
				// amount of time, such as can happen with sorting.
				// Condition 
				// 1. Notify file not existing ASAP
				// 2. Do not load more info than is necessary!
				// 3. Try to minimize time spent blocking other threads.
				synchronized (ca) {
					// Return values in this block are discarded. Each call is made only so that
					// the ContentAccess reads the value now, while its lock is held, mirroring
					// what isAllInfoAvailable later tests.
					if (fSortByEnum != null && fSortByEnum.isPerformanceIntensive()) {
						switch (fSortByEnum) {
						case CHECKSUM:
						case CHECKSUM_REV:
							ca.getLimitedContentChecksum();
							break;
						case MIME:
						case MIME_REV:
							ca.getMime();
							break;
						case DIMENSION:
						case DIMENSION_REV:
							if (rf.isViewable()) {
								ca.getSourceImageHeight();
							}
							break;
						case PREVIEW:
						case PREVIEW_REV:
							final int hxw = fPixelHxW;
							if (FileconFactory.isThumbnailable(rf, hxw) && 
									ca.getCachedIcon(hxw, fIsIconHighQuality) == null) 
							{
								// When the icon is an IconFileable, its image is also requested
								// immediately rather than left for later.
								final Icon icon = ca.getIcon(hxw, fIsIconHighQuality);
								if (icon instanceof IconFileable) {
									((IconFileable) icon).getBufferedImageNow();
								}
							}
							break;
						default:
							break;
						}
					}
					if (fIsShowingMime) {
						ca.getMime();
					}
					if (fIsShowingOwner) {
						ca.getOwnerName();
					}
					if (fIsShowingDimension) {
						if (rf.isViewable()) {
							ca.getSourceImageHeight();
						}
					}
					// Set only when a date or size is newly read from the file system here, so the
					// ranger is updated only for newly stored values.
					boolean isRangeChanged = false;
					if (fIsShading || fIsShowingAge || fIsShowingDateTime || fAssocPurpose == EAssociation.CALENDAR) {
						if (!ContentAccess.EAvailable.DATE_MODIF.test(ca)) {
							isRangeChanged = true;
							// The ranger ignores epochs outside its accepted window, such as a
							// zero time for a file that vanished after the existence check.
							final long lastModified = fileSpec.lastModified();
							ca.setModification(lastModified);
						}
					}
					if (fIsShowingCreation) {
						if (!ContentAccess.EAvailable.DATE_CREATE.test(ca)) {
							// Creation time is attempted through the attribute update and does not
							// affect the ranger.
							ca.updateFromAttributes();  // See whether can succeed.
						}
					}
					if (fIsShading || fIsShowingSize) {
						if (!ContentAccess.EAvailable.SIZE.test(ca)) {
							isRangeChanged = true;
							ca.setSize(fileSpec.length());
						}
					}
					if (isRangeChanged) {
						// Both current values are sent even if only one changed. The ranger only
						// widens its ranges, so resending a known value leaves them as they are;
						// for example, a size of 50 against a known range of 10 to 100 changes
						// nothing.
						TheFileRanger.INSTANCE.adjustRange(
								ca.getFileModificationEpochMillisec(), 
								ca.getFileContentByteSize());
					}
				}
				
				// Existence is recorded after the lock on the ContentAccess has been released.
				ca.setExisting(Util.ETriState.TRUE);
			}
		} else {
			// A missing file or folder is marked false for every configuration, NONE included.
			ca.setExisting(Util.ETriState.FALSE);
		}
		
		return isExist;
	}
	
}
