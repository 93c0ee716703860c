/*
 * Groups files into series keyed by the lower-cased name of each file's parent folder, so files in
 * different paths whose folders share a name, ignoring case, land in one series. provideKey
 * derives that key, apply builds a SeriesController_Folder for each new key using the series
 * ordering's component comparator, and addToolComponents adds a scroll popper and a help button to
 * the toolbar. A static cache maps parent path names to keys and is emptied by unleak.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Container;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Folder;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.gui.factory.ScrollPopperButtonFactory;

public class Associator_Folder extends AAssociator_Series_Ui<String>
{
	/**
	 * Static, so every instance shares it; it gains one entry per distinct parent path name seen
	 * and keeps them until unleak clears it.
	 */
	private static final Map<String, String> _PATH_TO_LC_FOLDER_NAME_MAP=new HashMap<>(128);

	private final Map<String, SeriesControllable> fFolder_to_SeriesControlMap=getScMap();

	Associator_Folder(final FilesBrowser browser)
	{
		super(browser,
				"Files are grouped by the name of the folder into which they were placed",
				RfComparators.ESortBy.CI_NAME,
				EnumSet.of(RfComparators.ESortBy.CHECKSUM),
				String.class,
				RfComparators.FOLDER_CI_NAME_COMPARATOR,
				OrderedGuiUtil.COMPONENT_TO_STRING_COMPARATOR);
	}

	@Override
	public EAssociation getPurpose()
	{return EAssociation.FOLDER;}

	@Override
	public void addToolComponents(final Container container, final boolean dismissable)
	{
		container.add(ScrollPopperButtonFactory.createFolder_SPB(this));
		container.add(new JButton_DismissableHelp(
				JButton_DismissableHelp.EBorder.WEST,
				"<HTML>Scroll to files which have the<BR>same parent folder name", dismissable));
	}

	@Override
	SeriesControllable apply(final FilesBrowser browser, final String key)
	{
		return new SeriesController_Folder(browser, key, getSeriesOrdering().getComponentComparator());
	}

	@Override
	public String provideKey(final Regfi regfi)
	{
		// The parent path is the cache key, so the name extraction, lower-casing and interning run
		// once per parent path; interning makes equal folder keys the same String instance.
		return _PATH_TO_LC_FOLDER_NAME_MAP.computeIfAbsent(
				regfi.getParentPathName(),
				ppn -> PathNameUtil.getName(ppn).toLowerCase().intern());
	}

	@Override
	public void unleak()
	{
		// Cleared before the inherited cleanup so the static cache does not keep keys for files
		// that are no longer associated.
		_PATH_TO_LC_FOLDER_NAME_MAP.clear();
		super.unleak();
	}
}
