/*
 * Bundles the comparators and sort-key settings that define one ordering of a files browser's
 * components. The constructor turns the secondary sort key into a file-record comparator, building
 * a browser-bound preview comparator for the two preview keys. It wraps that comparator with the
 * series-controller comparator in a private component comparator. That comparator puts series
 * controllers ahead of file controllers and orders files by the secondary key, with a
 * case-insensitive name tie-break. The copy constructor keeps every setting but the secondary key,
 * so a new comparator is built for the new key.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.util.Comparator;
import java.util.EnumSet;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators.ESortBy;
import oz.zomg.fileaxy.core.file.RfComparators.RfPreviewComparator;
import oz.zomg.fileaxy.core.file.ui.FileControllable;

/**
 * Encapsulates a coherent ordering of file records and its file and series controllers.
 */
public class SeriesOrdering {
	
	private final FilesBrowser fFilesBrowser;
	
	// Fields passed to the constructor:
	private final Comparator<Regfi> fRfComparator;
	private final Comparator<Component> fSeriesControllerComparator;
	private final ESortBy fDefault2ndarySortByEnum;
	private final ESortBy fSecondarySortByEnum;
	private final EnumSet<ESortBy> fDisallowedSecondarySortKeySet;
	
	// Derived fields.
	private final Comparator<Component> fScFcComponentComparator;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Copy constructor with a different secondary sort key. */
	public SeriesOrdering(SeriesOrdering supr, ESortBy secondarySortBy) {
		// Passes the original's set and comparators through unchanged, so both orderings share one
		// disallowed-key set.
		this(
				supr.fFilesBrowser,
				supr.fDefault2ndarySortByEnum,
				secondarySortBy,
				supr.fDisallowedSecondarySortKeySet,
				supr.fRfComparator,
				supr.fSeriesControllerComparator);
	}
	
	/**
	 * Ctor.
	 * CAVEAT: makes no defensive copies of incoming collections.
	 */
	public SeriesOrdering(
			final FilesBrowser filesBrowser,
			final ESortBy default2ndarySortByEnum,
			final ESortBy secondarySortByEnum,
			final EnumSet<ESortBy> disallowedSecondarySortKeySet,
			final Comparator<Regfi> rfCmp,
			final Comparator<Component> scCmp) {
		
		// The default secondary key is not checked and may be null.
		assert(   rfCmp != null
				&& filesBrowser != null
				&& scCmp != null
				&& secondarySortByEnum != null
				&& disallowedSecondarySortKeySet != null);
		
		final Comparator<Regfi> fc2ndaryCcmp;
		// A null secondary key throws NullPointerException at this switch when assertions are
		// disabled.
		switch (secondarySortByEnum) {
			// The preview orderings need the browser, so they are built here rather than taken
			// from the enum, and PREVIEW_REV is the same comparator reversed.
			case PREVIEW:
				fc2ndaryCcmp = new RfPreviewComparator(filesBrowser);
				break;
			case PREVIEW_REV:
				fc2ndaryCcmp = new RfPreviewComparator(filesBrowser).reversed();
				break;
			default:
				fc2ndaryCcmp = secondarySortByEnum.getComparator();
		}
		
		fFilesBrowser = filesBrowser;
		fRfComparator = rfCmp;
		fSeriesControllerComparator = scCmp;
		
		fDefault2ndarySortByEnum = default2ndarySortByEnum;
		fSecondarySortByEnum = secondarySortByEnum;
		fDisallowedSecondarySortKeySet = disallowedSecondarySortKeySet;
		
		// Only the component comparator uses the resolved secondary comparator; getRfComparator
		// still returns the caller's rfCmp.
		fScFcComponentComparator = new _SC_FC_Comparator(scCmp, fc2ndaryCcmp, secondarySortByEnum);
	}
	
	public Comparator<Regfi> getRfComparator() {
		return fRfComparator;
	}
	
	public Comparator<Component> getComponentComparator() {
		return fScFcComponentComparator;
	}
	
	public ESortBy getDefault2ndarySortBy() {
		return fDefault2ndarySortByEnum;
	}
	
	public ESortBy getSecondarySortBy() {
		return fSecondarySortByEnum;
	}
	
	/**
	 * Returns the live set, so a change made through it is seen by every ordering built from that
	 * set.
	 */
	public EnumSet<ESortBy> disallowedSecondarySortKeys() {
		return fDisallowedSecondarySortKeySet;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final class _SC_FC_Comparator implements Comparator<Component> {
		private final Comparator<Component> fSeriesControllerComparator;
		private final Comparator<Regfi> fRfComparator;
		private final ESortBy fSortByEnum;
		
		private _SC_FC_Comparator(
				final Comparator<Component> scCmp,
				final Comparator<Regfi> fcCcmp,
				final ESortBy sortByEnum) {
			assert(scCmp != null
					&& fcCcmp != null
					&& sortByEnum != null);
			
			fSeriesControllerComparator = scCmp;
			fRfComparator = fcCcmp;
			fSortByEnum = sortByEnum;
		}
		
		/** Series controllers sort before file controllers. */
		@Override
		public int compare(final Component coa, final Component cob) {
			// The same component compares equal without any type check.
			if (coa == cob) {
				return 0;
			}
			// Mixed kinds never reach a comparator: series against file gives -1, and file against
			// series gives 1.
			if (coa instanceof SeriesControllable.Providable) {
				if (cob instanceof SeriesControllable.Providable) {
					return fSeriesControllerComparator.compare(coa, cob);
				}
				else if (cob instanceof FileControllable.Providable) {
					return -1;
				}
			}
			else if (coa instanceof FileControllable.Providable) {
				if (cob instanceof SeriesControllable.Providable) {
					return 1;
				}
				else if (cob instanceof FileControllable.Providable) {
					// Assumes every file controller also implements Regfi.Providable.
					final Regfi rfA = ((Regfi.Providable)coa).provideRf();
					final Regfi rfB = ((Regfi.Providable)cob).provideRf();
					int fcCmp = fRfComparator.compare(rfA, rfB);
					// A tie under any key other than the four name-based ones is broken by
					// case-insensitive name.
					if (fcCmp == 0) {
						// Name-based orderings need no further tie-break by name.
						switch (fSortByEnum) {
							case CI_NAME:
							case CI_NAME_REV:
							case ALPHANUMERIC:
							case ALPHANUMERIC_REV:
								break;
							default:
								fcCmp = ESortBy.CI_NAME.getComparator().compare(rfA, rfB);
								break;
						}
					}
					return fcCmp;
				}
			}
			// Reached when either argument is neither a series nor a file controller.
			assert(false);
			throw new IllegalArgumentException();
		}
		
		@Override
		public int hashCode() {
			// Uses the same three fields that equals compares, so equal comparators share a hash
			// code.
			return fSeriesControllerComparator.hashCode()
					^ fRfComparator.hashCode()
					^ fSortByEnum.hashCode();
		}
		
		@Override
		public boolean equals(final Object that) {
			if (that == this) {
				return true;
			}
			if (that == null || that.getClass() != this.getClass()) {
				return false;
			}
			final _SC_FC_Comparator thot = (_SC_FC_Comparator)that;
			// The sort key is compared by identity, since enum constants are singletons.
			return (   fSortByEnum == thot.fSortByEnum
					&& fRfComparator.equals(thot.fRfComparator)
					&& fSeriesControllerComparator.equals(thot.fSeriesControllerComparator));
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
}
