/*
 * Builds a menu or menu item listing file paths, where choosing a path hands its File to a
 * caller-supplied consumer, or scrolls the Path tab to it when "Go To Path" is checked. The
 * constructor shows up to 25 disabled placeholder items at once and hands the full list to
 * TheWorker. The task's callback sorts the paths and builds the real items, then queues a Swing
 * runnable that swaps the placeholders for those items, optionally truncating the list. The menu
 * stays disabled until that runnable enables it, and showPopup keeps retrying until then. The
 * static factories choose between a disabled "None" item, a single plain item, or this menu, based
 * on how many paths there are.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.UiConstants.EEnableWhen;
import oz.zomg.fileaxy._common.gui.UiConstants.EFileLabel;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.task.TheWorker;

public class JMenu_Fb_PathsReceiver extends JMenu_Fb implements ActionListener
{

	/**
	 * DISABLE stops the list just past the placeholder count and appends a "truncated" marker
	 * item. ENABLE replaces the overflow with a truncator item from JMenuItemFactory.
	 */
	public enum ETruncator implements EnumNamingConvention.AbleName
	{
		ENABLE, DISABLE;
	}

	/**
	 * ENABLE appends a separator and the "Go To Path" check once the real items are in.
	 */
	public enum EGoToPathOption
	{
		ENABLE, DISABLE;
	}
	
	/**
	 * While selected, choosing a path scrolls to it instead of calling the directory consumer.
	 */
	private final AbstractButton jCheck_ScrollToPath = new ButtonUtil.JCheck("Go To Path", "Scroll to directory in Path tab");

	public JMenu_Fb_PathsReceiver(
			final Icon icon,
			final String menuLabel,
			final String toolTip,
			final FilesBrowser browser,
			final String[] filePaths,
			BiConsumer<FilesBrowser, File> dirConsumer)
	{
		// Defaults: absolute path labels, truncation on, no Go To Path option, items enabled only
		// for existing files, and the menu enabled once the items are built.
		this(icon, menuLabel, toolTip, browser, EFileLabel.ABSOLUTE_PATH, ETruncator.ENABLE, EGoToPathOption.DISABLE, EEnableWhen.EXIST, true, filePaths, dirConsumer);
	}
	
	public JMenu_Fb_PathsReceiver(
			final Icon icon,
			final String menuLabel,
			final String toolTip,
			final FilesBrowser browser,
			final EFileLabel kEFileLabel,
			final ETruncator truncator,
			final EGoToPathOption kEGoToPathOption,
			final EEnableWhen kEEnableWhen,
			final boolean enableOnDone,
			final String[] filePaths,
			BiConsumer<FilesBrowser, File> dirConsumer)
	{
		super(browser, menuLabel, icon);
		this.setToolTipText(toolTip);
		// Disabled until the item-building runnable runs, and only then if enableOnDone is true.
		this.setEnabled(false);
		assert dirConsumer != null;
		this.fDirectoryBiConsumer = dirConsumer;
		//placeholder items shown until the paths have been gathered
			int quickIters = Math.min(filePaths.length, 25);
		for(int i = 0;  i < quickIters;  ++i)
			this.add(new JMenuItem_File(new File(filePaths[i]), EFileLabel.ABSOLUTE_PATH, icon, Constants.ICON_UPDATE, EEnableWhen.NEVER, null));

		TheWorker.offerTask
			("Gathering paths"
			, filePaths
			, paths ->	{
				// The items below are built from paths in the order left by this call.
				PathNameUtil.orderCaseInsensitive(paths);
				final JMenuItem[] menuItems = new JMenuItem[paths.length];
					for(int i = 0;  i < paths.length;  ++i)
					{
						String path = paths[i];
						menuItems[i] = new JMenuItem_File(path,
								(!kEFileLabel.isHtml()) ? kEFileLabel : EFileLabel.ABSOLUTE_PATH,
								icon, Constants.DISABLE_ICON_FOLDER, kEEnableWhen, this);
						// With DISABLE and 40 paths, the loop stops after index 26, which is the
						// last index the runnable adds.
						if(i > quickIters  &&  truncator == ETruncator.DISABLE)
							break;
						// The result is discarded; for blocking label kinds this only touches the
						// file system here, before any Swing work.
						if(kEFileLabel.isBlocking())
							new File(path).exists();
					}
				
				// Non-null whenever it is used: the runnable reaches the ENABLE branch only when i
				// exceeds quickIters, which requires paths.length > quickIters.
				final JMenuItem jItem_Truncator	= ((truncator.isEnable() &&  paths.length > quickIters))
						? JMenuItemFactory.createJMenuItem_Truncator(this, menuLabel, quickIters, menuItems)
						: null;
				Runnable thyRunnable = () -> {
					// Removes the placeholders before the real items go in. Items the creator added
					// after the placeholders are kept and go back after the real items.
					final Component[] extras = Arrays.copyOfRange(this.getMenuComponents(), quickIters, this.getMenuComponentCount());
					this.removeAll();
						for(int i = 0;  i < paths.length;  ++i)
						{
							this.add(!kEFileLabel.isHtml()
										? menuItems[i]
										: new JMenuItem_File(paths[i], kEFileLabel, icon, Constants.DISABLE_ICON_FOLDER, kEEnableWhen, this));
								// Stops after index quickIters + 1, so 40 paths with quickIters 25
								// show 27 path items, then a separator and the truncation item.
								// Shorter lists never reach this branch.
								if(i > quickIters)
								{
									this.addSeparator();
										if(truncator == ETruncator.DISABLE)
											(this).add(JMenuItemFactory.createJMenuItem_Truncated());
										else
											(this).add((Component) jItem_Truncator);
									break;
								}
						}
						for(final Component extra : extras)
							this.add(extra);
						if(kEGoToPathOption == EGoToPathOption.ENABLE)
						{
							jCheck_ScrollToPath	.setFocusable(false);
							jCheck_ScrollToPath	.setMargin(UiConstants.MENU_INSET);
							this	.addJSeparator()
									.add(jCheck_ScrollToPath);
						}
						if(enableOnDone)
						{
							this.setEnabled(true);
						}	};
					// Queued with invokeLater so every change to the menu's children runs on the
					// Swing event thread.
					SwingUtilities.invokeLater(thyRunnable);	}	);
	}
//

	@Override
	public void showPopup(final Component src, final MouseEvent atMe)
	{
		// While the paths are still being gathered, the popup request is retried every 200 ms
		// instead of opening an empty or placeholder menu.
		if(this.isEnabled())
			super.showPopup(src, atMe);
		else
			//retry until the paths have been gathered
			GuiUtil.invokeDelayed(200, () -> this.showPopup(src, atMe));	}
	@Override
	public void actionPerformed(final ActionEvent evt)
	{
		final Object src = evt.getSource();
			// Only file items trigger navigation; the Go To Path check is also a source but is not
			// a JMenuItem_File.
			if(src instanceof JMenuItem_File)
			{
				final File dir = ((JMenuItem_File)src).getFilePath();
				if(!jCheck_ScrollToPath.isSelected())
					this.fDirectoryBiConsumer.accept(this.provideFilesBrowser(), dir);
				else
					this.provideFilesBrowser().getScrollery().scrollTo(dir);
			}
	}
	
	/**
	 * The enable condition is tested once, when the item is created, not each time it is shown.
	 */
	private static JMenuItem _getSingleMenuItem(final Icon icon, final String text, final String toolTip, final EEnableWhen enableCondition, final String path, final FilesBrowser browser, BiConsumer<FilesBrowser, File> dirConsumer)
	{
		assert dirConsumer != null;
		final JMenuItem jItem_NavPath = new JMenuItem(text, icon);
		jItem_NavPath.setToolTipText(toolTip);
		jItem_NavPath.setFont(Constants.FONT_FOR_FOLDER);
		final File dir = new File(path);
		jItem_NavPath.setEnabled(enableCondition.test(dir));
		jItem_NavPath.addActionListener(e -> dirConsumer.accept(browser, dir));
		return jItem_NavPath;
	}	

	static Component create(
			final Icon icon,
			final String menuLabelIncomplete,
			final String menuLabelComplete,
			final String toolTip,
			final FilesBrowser browser,
			final ETruncator truncator,
			final EGoToPathOption kEGoToPathOption,
			final EEnableWhen enableCondition,
			final String[] paths,
			final BiConsumer<FilesBrowser, File> dirConsumer)
	{
		assert (browser != null)  &&  (dirConsumer != null);
		// 0 paths give a disabled "None" item. 1 path gives a plain item labelled with the
		// complete label. More paths give a menu labelled with the incomplete label.
		switch(paths.length)
		{
		case 0:
			JMenuItem jItem = new JMenuItem("None");
				jItem.setEnabled(false);
			return jItem;
		case 1:
			return _getSingleMenuItem(icon, menuLabelComplete, toolTip, enableCondition, paths[0], browser, dirConsumer);
		default:
			return new JMenu_Fb_PathsReceiver
						(icon, menuLabelIncomplete, toolTip, browser, EFileLabel.ABSOLUTE_PATH, truncator, kEGoToPathOption, enableCondition, true, paths, dirConsumer);
		}	}


	/**
	 * Choosing a path opens that folder in the host window manager through CommanderUtil.reveal.
	 */
	public static Component createFolderReveal(final FilesBrowser browser, final ETruncator truncator, final String[] paths)
	{
		BiConsumer<FilesBrowser, File> dirConsumer = (b, f) -> CommanderUtil.reveal(f);
		final Component c = JMenu_Fb_PathsReceiver.create(
				Constants.ICON_REVEAL_DIR,
				Concat.toStr("Reveal 1 of ", StrUtil.formatCountOf(paths), "..."),
				"Reveal...",							Concat.toStr("Open folder in ", Constants.HOST_WINDOW_MANAGER),
				browser,
				truncator,
				EGoToPathOption.ENABLE,
				EEnableWhen.EXIST,	paths,
				dirConsumer);
			// Only the single-path case gets the R mnemonic, on its plain menu item.
			if(paths.length == 1  &&  c instanceof AbstractButton)
				((AbstractButton)c).setMnemonic(KeyEvent.VK_R);
		return c;
	}
	
	/**
	 * Uses HTML path labels, no truncation, items that are always enabled, and enableOnDone false,
	 * so the enabled state is set here rather than when the paths are done.
	 */
	public static Component createChildSelector(final FilesBrowser browser, final String[] paths)
	{
		JMenu_Fb_PathsReceiver jMenu_Fb_PathsReceiver = new JMenu_Fb_PathsReceiver(
				Constants.ICON_FOLDER, "only children in ",
				"Select and scroll to path's imported files",
				browser,
				EFileLabel.ABSOLUTE_PATH_HTML,
				ETruncator.DISABLE, EGoToPathOption.DISABLE,
				EEnableWhen.ALWAYS,
				false,
				paths,
				(b, p) -> {
							// Switches to the Path tab before selecting the folder's children and
							// scrolling to it.
							b.getCommander().viewTab(EAssociation.PATH);
							Associator_Path.get(b, p).selectChildren();
							b.getScrollery().show(p); });
				jMenu_Fb_PathsReceiver.setIcon(Constants.ICON_VERT_SPACER);
				// With no paths, or an empty browser inventory, the menu stays disabled and its
				// tooltip explains why; otherwise it is enabled immediately, and showPopup can
				// open it before the real items arrive.
				if(paths.length == 0  ||  browser.getInventory().isEmpty())
				{
					jMenu_Fb_PathsReceiver.setToolTipText("Disabled because files were not folder imported");
					jMenu_Fb_PathsReceiver.setEnabled(false);
				}
				else
					jMenu_Fb_PathsReceiver.setEnabled(true);
		return jMenu_Fb_PathsReceiver;
	}

	/**
	 * Receives the browser and the chosen path's File when a path item is clicked and Go To Path
	 * is unchecked.
	 */
	private final BiConsumer<FilesBrowser, File> fDirectoryBiConsumer;
}
