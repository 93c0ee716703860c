/*
 * Builds the "previous" submenu that lists the browser's earlier selections, each as a nested file
 * list with a "Select these" item, followed by a Clear Menu item. Each "Select these" item carries
 * its saved Regfi array as a duck-typed value. The class itself listens to those items and to
 * Clear Menu. Choosing a saved set first offers to reimport any files the inventory no longer
 * holds, then selects exactly that set.
 */
package oz.zomg.fileaxy.gui.menu.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.cell.Component_FileconCellPainter;
import oz.zomg.fileaxy.gui.factory.MenuFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;

class JMenu_Fb_PreviousSelections extends JMenu_Fb
		implements ActionListener
{
	private static final String _TIP = "Restore previous selection by clicking a file";

	private final AbstractButton jItem_ClearPrevSelections = new ButtonUtil.JItem("Clear Menu", "Forget previous selections");



	/*‹--------------------------------------------------------------------------------------------------------*/
	/*= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	/*‹--------------------------------------------------------------------------------------------------------*/

	JMenu_Fb_PreviousSelections(final FilesBrowser filesBrowser)
	{
		super(filesBrowser, "previous", Constants.ICON_VERT_SPACER);

		this.setToolTipText(_TIP);

		// The array is reversed in place before the menus are built, so entries appear in the
		// reverse of the order getAllPrevSelectedRfs returns.
		final Regfi[][] allPrevSelectedRfs = filesBrowser.getPrevSelection().getAllPrevSelectedRfs();
		Util.reverseOrderInPlace(allPrevSelectedRfs);
		// With no saved selections, both this menu and Clear Menu are disabled.
		final boolean hasSelections = allPrevSelectedRfs.length != 0;
		this.setEnabled(hasSelections);
		jItem_ClearPrevSelections.setEnabled(hasSelections);

		{
			for (final Regfi[] prevSelectedFiles : allPrevSelectedRfs) {
				final JMenuItem jItem_show = new ButtonUtil.JItem("Select these", "Restore this previous selection", Constants.ICON_SELECTION);

				// Storing the array on the item lets actionPerformed recover the chosen set
				// without a separate listener per item.
				GuiUtil.putDuckType(jItem_show, Regfi[].class, prevSelectedFiles);

				jItem_show.addActionListener(this);
				final JMenuItem jMenuItem = createMenuItem(jItem_show, prevSelectedFiles);

				add(jMenuItem);
			}
		}

		addJSeparator().add(jItem_ClearPrevSelections); // .............................. Clear Selection History

		jItem_ClearPrevSelections.addActionListener(this);
	}

	/**
	 * Wraps the "Select these" item in a file list headed by the file count; the list's action
	 * lambda ignores its file argument and exclusively selects the whole saved set, without the
	 * reimport prompt of doSelect.
	 */
	private JMenuItem createMenuItem(final JMenuItem menu, final Regfi[] prevSelectedFiles)
	{
		// Precondition: every saved set holds at least one file; this is checked only when
		// assertions are enabled.
		assert prevSelectedFiles.length != 0;
		final JMenu jMenuItem;
		{
			final Component_FileconCellPainter.EFileName displayPathEtc = Component_FileconCellPainter.EFileName.DISABLE;
			final Component_FileconCellPainter.EPerimeter perimeterThickness = Component_FileconCellPainter.EPerimeter.HALVED;
			final String headingText;
			headingText = StrUtil.formatCountOf(prevSelectedFiles);

			jMenuItem = MenuFactory.createJMenu_RfMcList(provideFilesBrowser(), provideFilesBrowser().getPersister().isShowingIcon(), displayPathEtc, perimeterThickness,
					headingText, menu, null, prevSelectedFiles, (browser, Rf) -> browser.getCommander().selectExclusively(prevSelectedFiles));
			jMenuItem.setIcon(null);
			jMenuItem.setToolTipText(_TIP);
		}
		return jMenuItem;
	}

	/**
	 * If the inventory lacks any file of the set, the user is asked first, and any answer other
	 * than YES returns with the selection unchanged.
	 */
	private void doSelect(final Regfi[] prevSelectedFiles)
	{
		final FilesBrowser selfSeatered = provideFilesBrowser();

		final Inventory inventory = selfSeatered.getInventory();
		if (!inventory.containsAll(prevSelectedFiles)) {
			if (ModalDialogFactory.showConfirmationQuestion(this, "Reimport Files", "Import previously dropped files?")
					!= ModalDialogFactory.EUserResponse.YES_OK) {
				return;
			}
			final Inventory inventory1 = selfSeatered.getInventory();
			// Only the files missing from the inventory are turned into File specs and imported,
			// non-recursively.
			final File[] array = Stream.of(prevSelectedFiles).filter(Fn.not(inventory1::contains)).map(Regfi::createFileSpec).toArray(FileUtil.ARRAY_FACTORY);
			selfSeatered.getCommander().nonrecursiveImport(array);
		}
		// Runs after any import and replaces the current selection with the saved set.
		selfSeatered.getCommander().selectExclusively(prevSelectedFiles);
	}




/*‹--------------------------------------------------------------------------------------------------------------------------------------------*/
/*§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENER§-§LISTENERS§*/

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final Object source = e.getSource();

		// Clearing forgets the stored history; this menu's existing entries are not removed here.
		if (source == jItem_ClearPrevSelections) {
			provideFilesBrowser().getPrevSelection().clearAll();
		}

		else if (source instanceof JMenuItem) {
			// Menu items with no stored array are ignored.
			final Regfi[] prevSelectedFiles = GuiUtil.getDuckType((JMenuItem) source, Regfi[].class);
			if (prevSelectedFiles != null) {
				doSelect(prevSelectedFiles);
			}
		}
	}




}
