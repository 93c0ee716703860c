/*
 * Adds a menu item that offers to set the modification date of files in a series back to their
 * creation date, but only on platforms that record creation dates. The constructor enables the
 * item when at least one file in the series matches the edited predicate, and it registers this
 * menu as the item's listener. actionPerformed asks the user to confirm, showing the file count.
 * On yes/OK it hands the series files to a cancelable untouch task, and it passes every other
 * event source to the superclass.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.task.CancelTask_Untouch;

class JMenu_TitleSeries_Calendar extends JMenu_TitleSeries
{
	//
	// ----------------------------------------------------------------------------
	//
	private static final Icon _EARLY_ICON = new MultIcon(MultIcon.EAxis.LINE, Constants.ICON_CALENDAR, Constants.ICON_ARROW_EAST);
	private static final Icon _DISABLE_EARLY_ICON = new MultIcon(MultIcon.EAxis.LINE, Constants.DISABLE_ICON_CALENDAR, Constants.DISABLE_ICON_ARROW_EAST);
	//
	// ----------------------------------------------------------------------------
	//
	private static final String _UNTOUCH_TIP =
			"<HTML>Change modification date to creation date.<BR>"
			+ "This <B>undoably</B> changes file information.";

	private final AbstractButton jItem_Untouch = new ButtonUtil.JItem
			("Date Series from Creation", _UNTOUCH_TIP, _EARLY_ICON, _DISABLE_EARLY_ICON);
	//
	// ----------------------------------------------------------------------------
	//
	JMenu_TitleSeries_Calendar(SeriesControllable seriesManipulable)
	{
		super(seriesManipulable);

		// Without platform creation-date support the item is never added or wired, so
		// actionPerformed never sees it as a source.
		if (Constants.IS_PLATFORM_CREATION_DATE_AWARE)
		{
			final boolean isEditedRf = Constants.IS_PLATFORM_CREATION_DATE_AWARE
					&& seriesManipulable.stream().anyMatch(RfPredicates.RF_EDITED_PREDICATE);
			// Left disabled when no file in the series matches the edited predicate.
			jItem_Untouch.setEnabled(isEditedRf);
	
			addSlop().add(jItem_Untouch);
			jItem_Untouch.addActionListener(this);
		}
	}
	//
	// ----------------------------------------------------------------------------
	//
	@Override
	public void actionPerformed(ActionEvent e)
	{
		final Object src = e.getSource();

		if (src == jItem_Untouch)
		{
			// The count in the question is the whole series size, not just the files that match
			// the edited predicate.
			final String confirmStr = Concat.toStr(
					"<HTML>Undoably change ",
					StrUtil.formatWhole(fSeriesControllable.getCount()),
					" file modification times to its creation time?");

			if (ModalDialogFactory.showConfirmationQuestion(ModalDialogFactory.APPLICATION_MODAL,
			                                                "Confirm Time Change...",
			                                                confirmStr) == ModalDialogFactory.EUserResponse.YES_OK)
			{
				// The task gets the result of copyRfs() taken at confirmation time; nothing is
				// offered unless the answer was YES_OK.
				new CancelTask_Untouch(provideFilesBrowser(), fSeriesControllable.copyRfs()).offer();
			}
		}
		else
		{
			// Any other source, such as items the superclass added, is handled there.
			super.actionPerformed(e);
		}
	}
	//
	// ----------------------------------------------------------------------------
}
