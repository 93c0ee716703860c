/*
 * Groups files into series keyed by their file extension, gathering files with an empty extension
 * under one sentinel key. provideKey yields each file's key, apply creates a SeriesController_Kind
 * for each new key with the series ordering's component comparator, and addToolComponents fills
 * the toolbar with a scroll popper, a help button, a spacer and a tally button.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Container;
import java.util.EnumSet;
import java.util.Map;

import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Kind;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.gui.factory.ScrollPopperButtonFactory;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;

public class Associator_Kind extends AAssociator_Series_Ui<String>
{
	/**
	 * Key given to files whose extension is empty; it is public so other code can recognise that
	 * series.
	 */
	public static final String NO_EXTENSION=" NO EXTENSION ";

	private final Map<String, SeriesControllable> fExtension_to_SeriesControlMap=getScMap();

	Associator_Kind(final FilesBrowser browser)
	{
		// The allowed sort set includes KIND alongside CHECKSUM, while the folder association
		// allows only CHECKSUM.
		super(browser,
				"Files are grouped by their file type prefix",
				RfComparators.ESortBy.PATH_NAME,
				EnumSet.of(RfComparators.ESortBy.CHECKSUM, RfComparators.ESortBy.KIND),
				String.class,
				RfComparators.FILE_EXTENSION_COMPARATOR,
				OrderedGuiUtil.COMPONENT_TO_STRING_COMPARATOR);
	}

	@Override
	public EAssociation getPurpose()
	{return EAssociation.KIND;}

	@Override
	public void addToolComponents(final Container container, final boolean dismissable)
	{
		container.add(ScrollPopperButtonFactory.createKind_SPB(this));
		container.add(new JButton_DismissableHelp(
				JButton_DismissableHelp.EBorder.WEST,
				"<HTML>Scroll to files which have<BR>the same dot extension", dismissable));
		container.add(GuiFactory.createSlop());
		container.add(ToolButtonFactory.createKind_ShowTally(this));
	}

	@Override
	SeriesControllable apply(final FilesBrowser browser, final String key)
	{
		return new SeriesController_Kind(browser, key, getSeriesOrdering().getComponentComparator());
	}

	@Override
	public String provideKey(final Regfi regfi)
	{
		// Example: a file with extension "txt" gets key "txt", while a file whose getExtension
		// returns an empty string gets NO_EXTENSION instead of an empty key.
		final String extension=regfi.getExtension();
		return !extension.isEmpty()? extension:NO_EXTENSION;
	}
}
