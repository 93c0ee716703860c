/*
 * Builds a menu of the browser's imported folder paths in one of two modes. In navigation mode an
 * item is enabled when the path associator has its path. In refresh mode an item is enabled when
 * the folder exists on disk, and "Refresh Each" items appear on top. Clicking a folder item
 * scrolls the browser to it and then passes the browser and folder to the BiConsumer chosen by the
 * factory method. The refresh items call the commander's refreshImports, with flags taken from the
 * modifier keys held at click time.
 */
package oz.zomg.fileaxy.gui.menu.associator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_FolderChooser;
import oz.zomg.fileaxy.task.CancelTask_GuaranteeFreshness;
import oz.zomg.fileaxy.task.CancelTask_Import;

public class JMenu_ChoosePath extends JMenu_ implements ActionListener
{
	/**
	 * HTML tooltip shared by both refresh items; it names the option-click gesture that also
	 * selects newly added files.
	 */
	private static final String		_REFRESH_EACH_TIP = Concat.toStr("<HTML>Catch up files shown here from<BR>actual, visible files on drive media<HR>", Constants.OPT_CLICK, " to select newly added<BR>");

	private final AbstractButton	jItem_SyncEach = new ButtonUtil.JItem("Refresh Each \u2325", _REFRESH_EACH_TIP, null, null, true), jItem_SyncEach_ALT = new ButtonUtil.JItem("Refresh Each and Select", _REFRESH_EACH_TIP);

	private final Associator_Path	fPathAssociator;
	private final BiConsumer<FilesBrowser, File> fDirectoryBiConsumer;

	private JMenu_ChoosePath(final Associator_Path zPathAssociator, final MouseEvent zEvent, final String[] zPathNames, final boolean zIsParentMenu, final BiConsumer<FilesBrowser, File> zDirectoryBiConsumer)
	{
		super();
		fPathAssociator = zPathAssociator;
		fDirectoryBiConsumer = zDirectoryBiConsumer;

		if (!zIsParentMenu) {
			this.add(jItem_SyncEach);
			// Which argument reaches add depends on whether Alt was held in the mouse event that
			// opened the menu.
			this.add(GuiUtil.isAltDown(zEvent) ? jItem_SyncEach_ALT : null);
		}
		if (zPathNames.length != 0) {
			// The separator only divides the refresh items from the paths, so navigation menus,
			// which have no refresh items, skip it.
			if (!zIsParentMenu) this.addSeparator();
			final JMenuItem[] sItemPool = new JMenuItem[zPathNames.length];
			JMenuItem jItem;
			for (int i = 0; i < zPathNames.length; ++i) {
				jItem = new JMenuItem_File(zPathNames[i], UiConstants.EFileLabel.LEAF_NAME, Constants.ICON_FOLDER, Constants.DISABLE_ICON_FOLDER, UiConstants.EEnableWhen.SUPER_IS_ENABLE, this);
				// Navigation items depend on the associator knowing the path, and refresh items
				// depend on the folder still existing. A missing folder therefore shows disabled
				// rather than hidden.
				jItem.setEnabled(zIsParentMenu ? zPathAssociator.has(((JMenuItem_File)jItem).getFilePath()) : ((JMenuItem_File)jItem).getFilePath().exists());
				// For example, with 30 paths, items 0 through 25 are added directly, all 30 go
				// into the pool, and a truncator item is appended for the rest.
				if (i <= 25) this.add(jItem);
				sItemPool[i] = jItem;
			}
			// remaining paths are reachable through the truncator item
			if (zPathNames.length > 25) this.add((Component)JMenuItemFactory.createJMenuItem_Truncator(this, zIsParentMenu ? "Go to Path" : "Refresh Path", 25, sItemPool));
		}
		// Listeners are registered even when the items were not added, as in navigation mode.
		jItem_SyncEach.addActionListener(this);
		jItem_SyncEach_ALT.addActionListener(this);
	}
	@Override public void actionPerformed(final ActionEvent zE)
	{
		final Object jSrc = zE.getSource();
		final FilesBrowser browser = fPathAssociator.getFilesBrowser();
		final Commander commander = browser.getCommander();

		if (jSrc == jItem_SyncEach) {
			// Ctrl and Alt held together count as an eager sync. The exhaustive-import flag gets
			// the negation of that test.
			final boolean jIsEagerSync = GuiUtil.isCtrlDown(zE) && GuiUtil.isAltDown(zE);
			final CancelTask_GuaranteeFreshness.EExhaustivePathImport jExhaustive = EnumNamingConvention.AbleName.toEnum(CancelTask_GuaranteeFreshness.EExhaustivePathImport.class, !jIsEagerSync);
			// Only Alt without Ctrl selects introduced files. Ctrl+Alt, or no Alt at all, selects
			// none. Every path here passes DISABLE for the modification check.
			final CancelTask_Import.EInventorySelect jSelect = (jIsEagerSync || !GuiUtil.isAltDown(zE)) ? CancelTask_Import.EInventorySelect.NONE : CancelTask_Import.EInventorySelect.INTRODUCED;
			commander.refreshImports(jExhaustive, CancelTask_GuaranteeFreshness.EFileModificationCheck.DISABLE, jSelect);
		} else if (jSrc == jItem_SyncEach_ALT) {
			// The alternate item always imports exhaustively and selects introduced files,
			// whatever keys are held.
			commander.refreshImports(CancelTask_GuaranteeFreshness.EExhaustivePathImport.ENABLE, CancelTask_GuaranteeFreshness.EFileModificationCheck.DISABLE, CancelTask_Import.EInventorySelect.INTRODUCED);
		} else if (jSrc instanceof JMenuItem_File) {
			final File f = ((JMenuItem_File)jSrc).getFilePath();
			// The scroll happens before the consumer runs, so any dialog it opens follows the
			// browser's move to the folder. A null consumer limits the click to the scroll.
			browser.getScrollery().scrollTo(f);
			if (fDirectoryBiConsumer != null) fDirectoryBiConsumer.accept(browser, f);
		}
	}

	@Deprecated private static JMenu_ createChildSelect(final Associator_Path zAssociator, final MouseEvent zE, final String[] zPathNames)
	{
		final JMenu_ mi = new JMenu_ChoosePath(zAssociator, zE, zPathNames, true, (fb, dirFile) -> Associator_Path.get(fb, dirFile).selectChildren());
		mi.setText("only children in");
		return mi;
	}

	public static JMenu_ createImportedPath_ScrollTo(final Associator_Path zAssociator, final MouseEvent zE)
	{
		// Navigation menu: the folder chooser's scroll dialog opens only when the clicked folder
		// contains child directories.
		return new JMenu_ChoosePath(zAssociator, zE, _getImportedPaths(zAssociator), true, (fb, dirFile) -> {
			if (DirectoryUtil.isContainingAnyChildDirs(dirFile)) YDialog_Fb_FolderChooser.showScrollDialog(fb, dirFile);
		});
	}
	public static JMenu_ createImportedPath_Refresh(final Associator_Path zAssociator, final MouseEvent zE)
	{
		// Refresh menu: adds the refresh items and opens the import dialog for the clicked folder.
		return new JMenu_ChoosePath(zAssociator, zE, _getImportedPaths(zAssociator), false, (fb, dirFile) -> YDialog_Fb_FolderChooser.showImportDialog(fb, dirFile));
	}
	/**
	 * Both factories read the same list of imported path names from the associator's browser.
	 */
	private static String[] _getImportedPaths(final Associatable zAssociator)
	{
		return zAssociator.getFilesBrowser().getPathsImported().getPathNames();
	}
}
