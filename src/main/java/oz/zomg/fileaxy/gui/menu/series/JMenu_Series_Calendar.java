/*
 * Builds the calendar series menu from a calendar title submenu and a file age item, followed by
 * the shared view, reveal, refresh, size, trash, count and remove items; clicks are handled by
 * AJMenu_Series after registerAsListener.
 */
package oz.zomg.fileaxy.gui.menu.series;

import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;

/** A calendar series inspector.
 */
public class JMenu_Series_Calendar extends AJMenu_Series {



	  // == Construction ===============================================================================

	public JMenu_Series_Calendar( SeriesControllable sc ) {
		super( sc );

		add( new JMenu_TitleSeries_Calendar(sc) )
			.add( MenuItemFactory.createJMenuItem_InfoAge( sc.copyRfs() ) ).addJSeparator()
			.add( jItem_ViewContent )
			.add(fFoldersRevealComponent)
			.add(jItem_RefreshDirs).addJSeparator()
			.add( new JMenuItem_ByteSize(sc) )
			.add( jItem_TrashSeriesFiles ).addJSeparator()
			.add(jItem__InfoSeriesCount)
			.add(jItem_RemoveSeries);

		registerAsListener();
	}



}
