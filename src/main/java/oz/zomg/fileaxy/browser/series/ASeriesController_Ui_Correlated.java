/*
 * Extends the series display with two correlation indicators. conformDifferenceIndications
 * compares every file of the series against one of its members by name, parent path, modification
 * time and content size. It packs the results into a 4-bit index and sets the matching icon on the
 * header's name label. A correlation button, inserted hidden into the header, holds an array of
 * correlated files set through conformCorrelationButton; it shows their count and an HTML tooltip
 * cached per array. On a mouse press it opens either a new browser of those files or a popup menu,
 * and the static getCorrelations gathers these arrays from any series of this type.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.impl.AJButton_Mute;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Correlated;

/**
 * Implementation-specific series meta-description.
 *
 */
public abstract class ASeriesController_Ui_Correlated extends ASeriesController_UI {


	/**
	 * Per-attribute icons combined by the table below, where bit 3 is size, bit 2 name, bit 1 path
	 * and bit 0 date.
	 */
	private static final Icon SAME_SIZE_ICON = Constants.ICON_DRIVE;

	private static final Icon SAME_NAME_ICON = Constants.ICON_FILE;

	private static final Icon SAME_PATH_ICON = Constants.ICON_FOLDER;

	private static final Icon SAME_DATE_ICON = Constants.ICON_CALENDAR;

	/** Indications for 4 bits. */
	private static final Icon[] _BITS_TO_SAME_INDICATIONS_ICON_MAP = {
		/* 0000 */ null,
		/* 0001 */SAME_DATE_ICON,
		/* 0010 */SAME_PATH_ICON,
		/* 0011 */new MultIcon(MultIcon.EAxis.LINE, SAME_PATH_ICON, SAME_DATE_ICON),
		/* 0100 */SAME_NAME_ICON,
		/* 0101 */new MultIcon(MultIcon.EAxis.LINE, SAME_NAME_ICON, SAME_DATE_ICON),
		/* 0110 */new MultIcon(MultIcon.EAxis.LINE, SAME_NAME_ICON, SAME_PATH_ICON),
		/* 0111 */new MultIcon(MultIcon.EAxis.LINE, new Icon[] { SAME_NAME_ICON, SAME_PATH_ICON, SAME_DATE_ICON }),
		/* 1000 */SAME_SIZE_ICON,
		/* 1001 */new MultIcon(MultIcon.EAxis.LINE, SAME_SIZE_ICON, SAME_DATE_ICON),
		/* 1010 */new MultIcon(MultIcon.EAxis.LINE, SAME_SIZE_ICON, SAME_PATH_ICON),
		/* 1011 */new MultIcon(MultIcon.EAxis.LINE, new Icon[] { SAME_SIZE_ICON, SAME_PATH_ICON, SAME_DATE_ICON }),
		/* 1100 */new MultIcon(MultIcon.EAxis.LINE, SAME_SIZE_ICON, SAME_NAME_ICON),
		/* 1101 */new MultIcon(MultIcon.EAxis.LINE, new Icon[] { SAME_SIZE_ICON, SAME_NAME_ICON, SAME_DATE_ICON }),
		/* 1110 */new MultIcon(MultIcon.EAxis.LINE, new Icon[] { SAME_SIZE_ICON, SAME_NAME_ICON, SAME_PATH_ICON }),
		/* 1111 */new MultIcon(MultIcon.EAxis.LINE, new Icon[] { SAME_SIZE_ICON, SAME_NAME_ICON, SAME_PATH_ICON, SAME_DATE_ICON }), };

	static {
		// One entry for each of the 16 values a 4-bit index can take.
		assert _BITS_TO_SAME_INDICATIONS_ICON_MAP.length == 16;
	}

	/* --// Members //-- */

	private final _CorrelationButton jCorrelationButton = new _CorrelationButton(this);


	/* --// Construct //-- */

	/**
	 * Construct.
	 *
	 * @param paramSeriesName for display
	 * @param paramTailLayout see JPanel_SeriesController_Tail
	 */
	ASeriesController_Ui_Correlated (FilesBrowser paramFilesBrowser, String paramSeriesName, Comparator<Component> paramTailLayout) {
		super(paramFilesBrowser, paramSeriesName, paramTailLayout);

		// Extra button not made visible/present.
		JPanel_SeriesController_Head panelHead = this.getControllerHeadPanel();
		// Counting from the end places the button ahead of the header's last two components,
		// whatever the header added before them.
		panelHead.add(this.jCorrelationButton, (panelHead.getComponentCount() - 2)); // Insert before the last two components.

		// Stays hidden until conformCorrelations is given a non-empty array.
		this.jCorrelationButton.setVisible(false);
	}


	/* --// Series controller methods //-- */


	public boolean hasAlphaNumericNoSeqRf () {
		// An empty series answers false without streaming.
		boolean matches = false;

		if (!this.isEmpty()) {
			// True when any file accepted by RF_ALPHANUM_PREDICATE has an alpha prefix other than
			// "#".
			matches = this.stream()
			   .filter(RfPredicates.RF_ALPHANUM_PREDICATE)
			   .map(Regfi::getAlphaPrefix)
			   .anyMatch(Fn.not("#"::equals));
		}

		return matches;
	}


	/** Show filters correlations. */
	public void conformDifferenceIndications () {
		/* No indication by default. */
		Icon type = null;

		// A single-file or empty series gets no icon, since there is nothing to compare.
		if (this.getCount() > 1) {
			// Any member serves as the reference; with more than one file the Optional is never
			// empty.
			Regfi firstRf = this.stream().findAny().get();

			/* Current characteristics. */
			long currentModTime = firstRf.access().getFileModificationEpochMillisec();
			long currentSize = firstRf.access().getFileContentByteSize();
			String currentPath = firstRf.getParentPathName();


			/* Compare similarity. */
			boolean sameName = this.stream()
			   .map(Regfi::getFileName)
			   .allMatch((name) -> name.equals(firstRf.getFileName()));

			// Path is compared only when names differ, so the name and path bits are never set
			// together.
			boolean samePath = false;
			if (!sameName) {
				samePath = this.stream()
				   .map(Regfi::getParentPathName)
				   .allMatch((path) -> PathNameUtil.isEqual(path, currentPath));
			}
			// Each time is tested with TimeUtil.isWithin2Seconds against the reference file's
			// time, not against neighbouring files.
			boolean sameDate = this.stream()
			   .map(Regfi::access)
			   .mapToLong(ContentAccess::getFileModificationEpochMillisec)
			   .allMatch((time) -> TimeUtil.isWithin2Seconds(currentModTime, time));

			boolean sameSize = false; // Not indicated for duplicates.
			// For a DUPLICATES series the size bit stays clear.
			if (this.getPurpose() != EAssociation.DUPLICATES) {
				sameSize = this.stream()
				   .map(Regfi::access)
				   .mapToLong(ContentAccess::getFileContentByteSize)
				   .allMatch((byteSize) -> byteSize == currentSize);
			}


			/* Assign icon. */
			int bits = 0;
			// Example: equal names and dates with different sizes give bits 0101 = 5, which
			// selects the name-and-date MultIcon; nothing in common gives 0 and a null icon, which
			// clears the label's icon.
			bits |= sameDate ? 1 : 0;
			bits |= sameName ? (1 << 2) : 0;
			bits |= samePath ? (1 << 1) : 0;
			bits |= sameSize ? (1 << 3) : 0;

			type = _BITS_TO_SAME_INDICATIONS_ICON_MAP[bits];
		}

		JLabel seriesName = this.getControllerHeadPanel().jLabel_seriesName;
		seriesName.setIcon(type);
		// Text sits centered below whatever icon is set.
		seriesName.setHorizontalTextPosition(SwingConstants.CENTER);
		seriesName.setVerticalTextPosition(SwingConstants.BOTTOM);
	}

	/** Show the given correlations on the button. */
	public void conformCorrelationButton (Regfi[] paramRf) {
		this.jCorrelationButton.conformCorrelations(paramRf);
	}

	/** Retrieve correlated. */
	private Regfi[] getCorrelatedRfs () {
		return this.jCorrelationButton.getCorrelatedRfs();
	}

	/**
	 * Replace correlated references that have a mapping.
	 *
	 * @param regfMap old to new references
	 */
	public void updateCorrelationButton (Map<Regfi, Regfi> regfMap) {
		// Rewrites the button's own stored array in place, so later getCorrelatedRfs and
		// getCorrelations calls see the new references; entries without a mapping are kept.
		final Regfi[] rfArray = this.jCorrelationButton.getCorrelatedRfs();
		for (int i = 0; i < rfArray.length; ++i) {
			Regfi refi = regfMap.get(rfArray[i]);
			if (refi != null) {
				rfArray[i] = refi;
			}
		}
	}

	/** Compose correlations of the correlated series in the stream. */
	public static Regfi[] getCorrelations (Stream<SeriesControllable> seriesStream) {
		// Series of other types are skipped, and arrays are concatenated without removing
		// duplicates, so a file correlated by two series appears twice.
		return seriesStream
		   .filter(ASeriesController_Ui_Correlated.class::isInstance)
		   .map(ASeriesController_Ui_Correlated.class::cast)
		   .map(ASeriesController_Ui_Correlated::getCorrelatedRfs)
		   .flatMap(Stream::of)
		   .toArray(Regfi.ARRAY_FACTORY);
	}


	/**
	 * Shows correlations.
	 *
	 */
	private static class _CorrelationButton extends AJButton_Mute {


		/** Follows availability of cor's. */
		private static final Map<Regfi[], String> _CORRELATED_RFS_TO_TIP_WEAK_MAP = new WeakHashMap<>();


		/* --// Members //-- */

		private final SeriesControllable fSeriesController;

		/**
		 * Starts as the shared empty array so that length checks work before any conform call.
		 */
		private Regfi[] mCorrelatedRfs = Regfi.NO_RFS;


		/* --// Construct //-- */

		private _CorrelationButton (SeriesControllable paramController) {
			super(null);

			this.fSeriesController = paramController;

			this.setPreferredSize(BUTTON_DIM);
		}


		/* --// Conform //-- */

		/**
		 * Update the graphical display with correlations.
		 *
		 * @param paramCorrelatedRfs correlated files
		 */
		private void conformCorrelations (Regfi[] paramCorrelatedRfs) {
			// An empty array hides the button but still replaces the stored array and the text.
			final boolean mHaveCorrelations = (paramCorrelatedRfs.length != 0);

			/* Display correlation. */
			this.mCorrelatedRfs = paramCorrelatedRfs;

			/* Show or hide, and update count. */
			this.setIcon(Constants.ICON_DUPLICATE_ALPHANUM);
			this.setText(StrUtil.formatCountOf(paramCorrelatedRfs));
			this.setVisible(mHaveCorrelations);

			// The weak map is keyed by array identity, so a tip is built once per array instance
			// and dropped when that array is no longer reachable; for an empty array the computed
			// tip is null, which is not stored and clears the tooltip.
			this.setToolTipText(_CORRELATED_RFS_TO_TIP_WEAK_MAP.computeIfAbsent(paramCorrelatedRfs, _CorrelationButton::_computeTip));
		}


		private static String _computeTip (Regfi[] paramCorrelations) {
			/* Gather correlations. */
			String[] strArray = StrUtil.toStrings(paramCorrelations);
			final int mCountCorr = strArray.length;

			final String tip;

			// Layout is chosen by count: up to 25 names go one per line, up to 400 go into an
			// 8-column table, and beyond that only the count is shown.
			if (mCountCorr == 0) {
				tip = null;

			} else if (mCountCorr <= 25) {
				String joinStr = Concat.separateWith("<BR>", strArray);
				tip = Concat.toStr("<HTML><B>", String.valueOf(mCountCorr), "</B> Correlations<BR><SMALL><SMALL>", joinStr);

			}
			/* Table layout. */
			else if (mCountCorr <= 400) {
				/* Tip with tab layout. */
				StringBuilder sb = new StringBuilder("<HTML><TABLE>");
				sb.append("<CAPTION><SMALL><B>")
				   .append(mCountCorr)
				   .append("</B></SMALL> Correlations</CAPTION><TR>");

				int tabCol = 8;
				for (int i = 0; i < mCountCorr; ++i) {
					// A new row starts every 8 cells, so 30 files give rows starting at indexes 0,
					// 8, 16 and 24, the last holding 6 cells.
					if (i % tabCol == 0) {
						sb.append("</TR><TR>");
					}
					sb.append("<TD><SMALL><SMALL>").append(strArray[i]).append("</SMALL></SMALL></TD>");
				}

				tip = sb.append("</TR>").toString();

			} else {
				tip = Concat.toStr("<HTML><B>", StrUtil.formatWhole(mCountCorr), "</B> Correlations...");
			}

			return tip;
		}


		private Regfi[] getCorrelatedRfs () {
			return this.mCorrelatedRfs;
		}


		/* --// Overrides //-- */

		@Override
		protected void processMouseEvent (MouseEvent paramEvent) {
			// The superclass handles the event first; only a press with correlations present acts
			// here.
			super.processMouseEvent(paramEvent);

			if (paramEvent.getID() == MouseEvent.MOUSE_PRESSED) {
				final Regfi[] correlatedRfs = this.mCorrelatedRfs;

				if (correlatedRfs.length != 0) {
					// An Alt-press opens a new browser of the correlated files, titled from the
					// persisted user note, with its folder tab showing thumbnails; a plain press
					// shows a popup menu of them.
					if (GuiUtil.isAltDown(paramEvent)) {
						String qualifier = this.fSeriesController.getFilesBrowser().getPersister().recallUserNote();

						// An empty note gives the plain title "Correlation".
						if (qualifier.isEmpty()) {
							qualifier = "Correlation";
						} else {
							qualifier = Concat.toStr("Correlation from ", qualifier);
						}

						FilesBrowser browser = BrowserFactory.create(qualifier, correlatedRfs);
						browser.getCommander().viewTab(EAssociation.FOLDER).showThumbnails(true);

					} else {
						JMenu_Correlated menu = new JMenu_Correlated(this.fSeriesController, paramEvent, correlatedRfs);

						menu.showPopup(this, paramEvent);
					}
				}
			}
		}

	}

}
