/*
 * Builds a menu of actions over the duplicate-file series held by one Associator_Duplicate. The
 * constructor enables each item based on the associator's contents and on whether a duplicate
 * search task is running. When there is more than one series and no search is running, it also
 * adds disabled status rows summarizing sizes and selection coverage. actionPerformed dispatches
 * clicks either to the browser's Commander or to private helpers that collect files series by
 * series. Timestamp replication asks for confirmation in a modal dialog and then passes one
 * file-to-time map to an untouch task.
 */
package oz.zomg.fileaxy.gui.menu.associator;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.LongBinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.icon.StringIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.associator.Associator_Duplicate;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.ASeriesController_Ui_Correlated;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.task.CancelTask_GuaranteeFreshness;
import oz.zomg.fileaxy.task.CancelTask_Import;
import oz.zomg.fileaxy.task.CancelTask_Untouch;
import oz.zomg.fileaxy.task.TheWorker;
import oz.zomg.fileaxy.task.hash.CancelTask_FindDuplicates;

/**
 * Serves as its own ActionListener, and actionPerformed tells the items apart only by reference
 * identity, so each item field must stay a distinct instance.
 */
public class JMenu_InventoryDuplicates extends JMenu_ implements ActionListener
{

	/**
	 * The early and later icons both pair a calendar with an arrow, each in its own order; the
	 * disabled pair is built from the disabled variants of the same parts.
	 */
	private static final Icon _ICON_EARLY             = new MultIcon(MultIcon.EAxis.LINE,Constants.ICON_CALENDAR,
	                                                                            Constants.ICON_ARROW_EAST );
	private static final Icon _ICON_LATER             = new MultIcon(MultIcon.EAxis.LINE,Constants.ICON_ARROW_WEST,
	                                                                            Constants.ICON_CALENDAR );


	private static final Icon _DISABLE_ICON_EARLY    = new MultIcon(MultIcon.EAxis.LINE,Constants.DISABLE_ICON_CALENDAR,
	                                                                           Constants.DISABLE_ICON_ARROW_EAST );

	private static final Icon _DISABLE_ICON_LATER    = new MultIcon(MultIcon.EAxis.LINE,Constants.DISABLE_ICON_CALENDAR,
	                                                                           Constants.DISABLE_ICON_ARROW_WEST );

	/**
	 * Overlays a not-equal sign on the file icon, for the differing-names item.
	 */
	private static final Icon _DIFF_NAME_ICON
			= new MultIcon(Constants.ICON_FILE, new StringIcon(Constants.FONT_SANS_12, '\u2260'));

	private static final Icon _ICON_REFRESH
			= IconFactory2.EShape.CLOCK.createIcon(13, Color.DARK_GRAY);


	private static final String _NEW_BROWSER_TIP       = "<HTML>Create a new window with -all- duplicate alphanumeric correlations.<BR>"
	                                                      + "<B>Right-click</B> a particular series to receive less.<BR>"
	                                                      + "<I>Some identical seeming pictures have file contents or<BR>"
	                                                      + "EXIF metadata that actually differs, thus not appear here.";

	private static final String _PROMOTE_TIP           = "<HTML>Promote duplicates if any duplicated file in the series is promoted<BR>"
	                                                      + "<I>This will prefix the file's dot extension with '<B>+</B>'";

	private static final String _EARLY_TIP             = "<HTML>Timestamp duplicates with the date-time of the oldest duplicate in the series<BR>"
	                                                      + "<I>This <B>undoably</B> changes file information";
	private static final String _LATE_TIP              = "<HTML>Timestamp duplicates with the date-time of the newest duplicate in the series<BR>"
	                                                      + "<I>This <B>undoably</B> changes file information";

	private static final String _FRESH_TIP             = "<HTML>Recheck files for modified dates or content<BR>"
	                                                   + "size changes external to this program.";


	/**
	 * Passed straight to the SHA-1 checkbox's setEnabled, so while it is false that checkbox
	 * cannot be clicked.
	 */
	private static final boolean _IS_DISREGARD_SHA1_AVAIL = false;

	private static final boolean _IS_SHOW_REPLICATE_LATER = false;



	private final AbstractButton jItem_CheckAgain              = new ButtonUtil.JItem("Check Again", "Search this window for duplicate files, again.", Constants.ICON_DUPLICATES, Constants.DISABLE_ICON_DUPLICATE),
	                             jItem_GuaranteeFreshness      = new ButtonUtil.JItem("Guarantee Freshness", _FRESH_TIP, _ICON_REFRESH),
	                             jItem_BrowserOfCorrelations   = new ButtonUtil.JItem("Correlations Browser...", _NEW_BROWSER_TIP, Constants.ICON_APPLICATION),
	                             jItem_SelectCorrelations      = new ButtonUtil.JItem("Select All Correlations", "Select only related Alphanumeric Series of these duplicates", Constants.ICON_SELECTION, Constants.DISABLE_ICON_SELECTION),
	                             jItem_SelectDifferingNames    = new ButtonUtil.JItem("Select Differing Names", "Select only duplicate files whose names are not the same", _DIFF_NAME_ICON, Constants.DISABLE_ICON_FILE),
	                             jItem_PromoteConditionally    = new ButtonUtil.JItem("Promote Series Conditionally", _PROMOTE_TIP, Constants.ICON_PROMOTION, Constants.DISABLE_ICON_PROMOTE),
	                             jItem_ReplicateEarlyDates     = new ButtonUtil.JItem("Date Series from Earliest", _EARLY_TIP, _ICON_EARLY, _DISABLE_ICON_EARLY),
	                             jItem_ReplicateLatestDates    = new ButtonUtil.JItem("Date Series from Latest", _LATE_TIP, _ICON_LATER, _DISABLE_ICON_LATER),
	                             jCheck_ComparingSha1          = new ButtonUtil.JCheck("Comparing SHA-1", "Find probable duplicate files by matching digital fingerprint");

	/**
	 * Enablement is read from this associator once, in the constructor, but each action queries it
	 * again when clicked, so a click sees the contents as they are at that moment.
	 */
	private final Associator_Duplicate fDuplicatesAssociator;

	public JMenu_InventoryDuplicates(Associator_Duplicate fDuplicatesAssociator, MouseEvent mouseEvent)
	{
		super();

		this.fDuplicatesAssociator = fDuplicatesAssociator;

		// isGotAll only means the associator is non-empty. In getDifferingNameRfs every series
		// that qualifies contributes at least two files, so its length exceeds one exactly when
		// the result is non-empty.
		final boolean
				isCurrentlyRunning  = TheWorker.isCurrentlyRunning(CancelTask_FindDuplicates.class),
				isGotAll            = !fDuplicatesAssociator.isEmpty(),
				isMultiSeries       = (isGotAll && !isCurrentlyRunning && (fDuplicatesAssociator.getSeriesControllerCount() > 1)),
				isCorrelationMatch  = (isGotAll && (getCorrelations().length > 1)),
				isDifferingNameDpck = (isGotAll && (getDifferingNameRfs().length > 1)),
				isPresentPromoted   = (isGotAll && fDuplicatesAssociator.stream().flatMap(SeriesControllable::stream).anyMatch(RfPredicates.RF_PROMOTED_PREDICATE));

		jItem_BrowserOfCorrelations  .setEnabled(isCorrelationMatch);
		jItem_SelectCorrelations     .setEnabled(isCorrelationMatch);
		jItem_SelectDifferingNames   .setEnabled(isDifferingNameDpck);

		// This matches promoteConditionally, which only acts on series that already contain a
		// promoted file; with no promoted file anywhere, clicking would do nothing.
		jItem_PromoteConditionally   .setEnabled(isPresentPromoted);
		jItem_ReplicateEarlyDates    .setEnabled(isGotAll);
		jItem_ReplicateLatestDates   .setEnabled(isGotAll);

		jItem_CheckAgain           .setEnabled(!isCurrentlyRunning);
		jItem_GuaranteeFreshness   .setEnabled(!isCurrentlyRunning);


		jCheck_ComparingSha1.setEnabled(_IS_DISREGARD_SHA1_AVAIL);


		// These optional rows stay null unless isMultiSeries holds. Even then, at most one of the
		// last two gets assigned, depending on which inventory branch below is taken.
		AbstractButton jItem_RefreshInventory = null,
		               jItem_FindEveryDuplicate = null,
		               jItem_StatusCompact  = null;

		if (isMultiSeries)
		{
			// The total sums the content sizes of every file in every series. The second sum takes
			// only the first file of each series that has one. Both skip sizes that are not
			// positive. Example: one series of three 10-byte files plus one series of two 5-byte
			// files gives a total of 40 and a first-file sum of 15.
			final long totalFileContentSize = fDuplicatesAssociator.stream()
					.flatMap(SeriesControllable::stream)
					.map(Regfi::access).mapToLong(ContentAccess::getFileContentByteSize)
					.filter(Fn.GT_ZERO_LONG)
					.sum(),
					duplicationContentSize = fDuplicatesAssociator.stream()
							.map(SeriesControllable::iterateFileControllers)
							.map(Iterable::iterator)
							.filter(Iterator::hasNext)
							.map(Iterator::next)
							.map(Regfi.Providable::provideRf)
							.map(Regfi::access).mapToLong(ContentAccess::getFileContentByteSize)
							.filter(Fn.GT_ZERO_LONG)
							.sum();

			// The menu label shows humanized sizes, while the tooltip repeats the same two values
			// as exact byte counts.
			final String details = Concat.toStr(StrUtil.formatWhole(fDuplicatesAssociator.getSeriesControllerCount()), " duplications in ", FileUtil.humanizeByteSize(duplicationContentSize), " of ", FileUtil.humanizeByteSize(totalFileContentSize)),
					tip = Concat.toStr(StrUtil.formatWhole(duplicationContentSize), " of ", StrUtil.formatWhole(totalFileContentSize), " bytes");

			jItem_StatusCompact= new ButtonUtil.JItem(details, tip);
			jItem_StatusCompact.setEnabled(false);


			final Inventory theInv = fDuplicatesAssociator
					.getFilesBrowser()
					.getInventory();
			// When the associator holds as many files as the inventory does, the
			// duplicate-coverage row is shown. Otherwise a selection-coverage row is shown only if
			// the inventory has a selection.
			if (fDuplicatesAssociator.getRfCount() == theInv.getCount())
			{
				final String allDup = "Every file has a duplicate";
				jItem_FindEveryDuplicate= new ButtonUtil.JItem(allDup, null, Constants.DISABLE_ICON_DUPLICATE, Constants.DISABLE_ICON_DUPLICATE);
				jItem_FindEveryDuplicate.setEnabled(false);
			}
			else if (theInv.isSelection())
			{
				// Selection Summary
				final int selectionSize      = theInv.getSelectionCount(),
						selectionDuplicated= (int)theInv.streamSelected().filter(fDuplicatesAssociator::isProbablyPresent).count();

				// Example: 5 files selected, 3 of which isProbablyPresent reports as present,
				// gives "2 Selected files are not duplicated"; 3 of 3 gives the "Each" wording,
				// and 0 gives the "No" wording.
				final String allDup = selectionSize == selectionDuplicated
						    ? "Each Selected file has a Duplicate"
						    : (selectionDuplicated == 0
								    ? "No Selected file has a Duplicate"
								    : Concat.toStr(StrUtil.formatWhole(selectionSize - selectionDuplicated), " Selected files are not duplicated"));

				// The selection icon appears only when the whole selection is duplicated; in every
				// other case the row has no icon.
				final Icon select = (selectionSize == selectionDuplicated ? Constants.DISABLE_ICON_SELECTION : null);
				jItem_RefreshInventory = new ButtonUtil.JItem(allDup, null, select, select);
				jItem_RefreshInventory.setEnabled(false);
			}
		}

		// Fixes the menu order: checking items, then the correlation and name selectors, then the
		// promotion and dating items.
		this.add(jItem_CheckAgain).add(jItem_GuaranteeFreshness).addJSeparator()
				.addSlop().add(jItem_BrowserOfCorrelations).add(jItem_SelectCorrelations).add(jItem_SelectDifferingNames)
				.addSlop().addJSeparator()
				.addSlop().add(jItem_PromoteConditionally)
				.addSlop().add(jItem_ReplicateEarlyDates).addSlop(false).add((Component)null)
				;

		// Uses the same condition that built the status rows, so the rows are only appended in the
		// case where the items were prepared.
		if (isMultiSeries)
		{
			this.addSlop()
					.addJSeparator()
					.add(jItem_StatusCompact)
					.add(jItem_FindEveryDuplicate)
					.add(jItem_RefreshInventory);
		}

		this.registerAsListener();
	}

	/**
	 * Shared by the constructor's enablement check and by doCorrelations, so both see the same
	 * correlation set for the associator's current series.
	 */
	private Regfi[] getCorrelations()
	{
		return ASeriesController_Ui_Correlated.getCorrelations(fDuplicatesAssociator.stream());
	}

	/**
	 * When the associator has series, this either opens a new browser on the correlations and
	 * switches it to the alphanumeric tab, or makes the correlations the exclusive selection in
	 * the current browser. When it is empty, the select path clears the selection and beeps, and
	 * the new-browser path does nothing.
	 */
	private void doCorrelations(boolean isNewBrowser)
	{
		final FilesBrowser ffb = fDuplicatesAssociator.getFilesBrowser();

		if (!fDuplicatesAssociator.isEmpty())
		{
			final Regfi[] correlations = getCorrelations();
			if (isNewBrowser)
			{
				// An empty user note gives the plain title "Correlation"; otherwise the note is
				// appended after "Correlation from ".
				final String titular = ffb.getPersister().recallUserNote();

				BrowserFactory.create(titular.isEmpty() ? "Correlation" : Concat.toStr("Correlation from ", titular),
						correlations)
						.getCommander()
						.viewTab(EAssociation.ALPHANUM);
			}
			else
			{
				ffb.getCommander().selectExclusively(correlations);
			}
		}
		else if (!isNewBrowser)
		{
			ffb.getCommander().selectNone();

			GuiUtil.beepWarn();
		}
	}

	/**
	 * Collects every file from each series of two or more files in which at least one name differs
	 * from the first file's name. Example: {a.jpg, a.jpg, b.jpg} contributes all three files,
	 * while {a.jpg, a.jpg} contributes none. Names are compared with String.equals, so the
	 * comparison is case-sensitive.
	 */
	private Regfi[] getDifferingNameRfs()
	{
		final Predicate<Regfi[]> differsInName= (Regfi[] rfs) ->
		{
			final String fileName = rfs[0].getFileName();

			// rfs[0] is read without a length check; the upstream filter only passes series whose
			// count exceeds one. The loop starts at 1 because index 0 is the reference name.
			for (int i1 = 1; i1< rfs.length; i1++){
				if (!rfs[i1].getFileName().equals(fileName))
					return true;
			}

			return false;
		};

		return fDuplicatesAssociator.stream()
				.filter((SeriesControllable sc) -> sc.getCount() > 1)
				.map(SeriesControllable::copyRfs)
				.filter(differsInName)
				.flatMap(Stream::of)
				.toArray(Regfi.ARRAY_FACTORY);
	}

	/**
	 * After the user confirms, each series reduces its files' modification times to the minimum
	 * (early) or the maximum (late), skipping times rejected by NOT_PREHISTORIC. Every file in
	 * that series is then mapped to the result. A series with no usable time reduces to -1, fails
	 * the threshold check, and is left out.
	 */
	private void replicateDates(boolean isEarly)
	{
		String msg = Concat.toStr("<HTML>Undoably change ", StrUtil.formatWhole(fDuplicatesAssociator.getRfCount()), " duplicated file's modification times<BR>to its <B>", isEarly ? "earliest" : "latest", "</B> match?");
		final ModalDialogFactory.EUserResponse uer = ModalDialogFactory
				.showConfirmationQuestion(
						ModalDialogFactory.APPLICATION_MODAL,
						"Confirm Date-Time Change...", msg);

		if (uer == ModalDialogFactory.EUserResponse.YES_OK)
		{
			// Keyed by file, so a file has one entry; putting the same file twice keeps the later
			// value.
			Map<Regfi, Long> inventory = new HashMap<>();

			/*
			 * Aggregate time stamp updates...
			 */
			LongBinaryOperator updateFunction = isEarly ? Math::min : Math::max;
			for (SeriesControllable sc : fDuplicatesAssociator.iterateSeriesControllers())
			{
				final long newDatestamp =
						sc.stream()
								.map(Regfi::access)
								.mapToLong(ContentAccess::getFileModificationEpochMillisec)
								.filter(TimeUtil.NOT_PREHISTORIC)
								.reduce(updateFunction).orElse(-1);

				// Example: times 500000000000 and 600000000000 give 500000000000 for early and
				// 600000000000 for late; both pass this check, so every file in the series
				// receives that value.
				if (newDatestamp > 347133600000L)	// after 1980-12-31 18:00 UTC
				{
					// Boxed once and shared by every entry of this series.
					Long ul = newDatestamp;

					for (Map.Entry<Regfi, ?> rffc : sc.iterate_Rf_Fc_Entries())
						inventory.put(rffc.getKey(), ul);
				}
			}

			// Runs after the loop, so every qualifying series is handed over in a single task.
			new CancelTask_Untouch(
					fDuplicatesAssociator.getFilesBrowser(),
					inventory
			).offer();
		}

	}

	/**
	 * For each series that has at least one promoted file, gathers that series' files that are not
	 * promoted, then promotes all of them in one promoteUi call.
	 */
	private void promoteConditionally()
	{
		final ArrayList<Regfi> coll = new ArrayList<>();
		for (SeriesControllable sc : fDuplicatesAssociator.iterateSeriesControllers())
		{
			final boolean some = sc
					.stream()
					.anyMatch(RfPredicates.RF_PROMOTED_PREDICATE);
			if( some )
				sc.stream()
						.filter(RfPredicates.NOT__PROMOTED_PREDICATE)
						.collect(Collectors.toCollection(()-> coll));
		}

		CommanderUtil.promoteUi(this,true, RfUtil.createArray(coll));
	}





	/**
	 * Fetches the Commander before dispatching, even for branches that don't use it, so every
	 * click goes through getFilesBrowser().
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();

		final Commander cmdr = fDuplicatesAssociator.getFilesBrowser().getCommander();

		if (src == jItem_CheckAgain){
			cmdr.checkForDuplicates();
		} else if (src == jItem_GuaranteeFreshness){
			cmdr.refreshImports(
					CancelTask_GuaranteeFreshness.EExhaustivePathImport.DISABLE, CancelTask_GuaranteeFreshness.EFileModificationCheck.ENABLE,
					CancelTask_Import.EInventorySelect.NONE);
		} else if (src == jItem_BrowserOfCorrelations)
			doCorrelations(true);
		else if (src == jItem_SelectCorrelations)
			doCorrelations(false);
		else if (src == jItem_SelectDifferingNames)
			cmdr.selectExclusively(getDifferingNameRfs());
		else if (src == jItem_PromoteConditionally)
			promoteConditionally();
		else if (src == jItem_ReplicateEarlyDates)
			replicateDates(true);
		else if (src == jItem_ReplicateLatestDates)
			replicateDates(false);
		else if (src == jCheck_ComparingSha1)
		{
		}
	}

}
