/*
 * Fills a series title menu item with a file-extension report. Clicking the item toggles whether
 * the whole series is selected, until accept finds the report too long and turns the item into a
 * summary that opens a tally dialog instead.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_ExtensionTally;

@SuppressWarnings("serial")
abstract class AJMenu_Fb_TitleSeries extends JMenu_Fb implements ActionListener
{
	final AbstractButton			jItem__InfoExtension	= MenuItemFactory.createJMenuItem_ExtensionReportInit();
	
	final SeriesControllable		fSeriesControllable;
	
	
	AJMenu_Fb_TitleSeries(String zTitle,SeriesControllable sc)
	{
		super(sc.getFilesBrowser(),zTitle);
		
		fSeriesControllable = sc;
		
		// Clicks reach actionPerformed below through this listener, until accept removes it for a
		// long report.
		jItem__InfoExtension.setToolTipText("Toggle series selection");
		jItem__InfoExtension.addActionListener(this);
	}
	
	
	
	void accept(FilesBrowser fb,ExtensionHistogram xh)
	{
		// An empty histogram clears, disables and hides the item but leaves the menu's own enabled
		// state as it was.
		if(xh.isEmpty())
		{
			jItem__InfoExtension.setText(null);
			jItem__InfoExtension.setEnabled(false);
			jItem__InfoExtension.setVisible(false);
			return;
		}
		
		// Only a path-based series controller asks the histogram for its authoritative HTML.
		boolean		isAuthoritative	= fSeriesControllable instanceof SeriesController_Path;
		final String	xhtml		= xh.getHtmlText(isAuthoritative);
		long				lineCount	= xhtml.chars()
											.filter(value -> value=='\n')
											.count();
		
		// A report with up to 30 newline characters is shown inline; at 31 the item switches to
		// the short summary built below.
		if(lineCount <= 30)
		{
			SwingUtilities.invokeLater(() ->
			{
				jItem__InfoExtension.setText(xhtml);
				jItem__InfoExtension.invalidate();
				
				setEnabled(true);
				invalidate();
			});
			return;
		}
		
		String	text	= Concat.toStr("Info on ",StrUtil.formatWhole(xh.getExtensionInfos(false).length)," Kinds..."); 
		jItem__InfoExtension.setText(text);
		jItem__InfoExtension.setToolTipText(null);
		jItem__InfoExtension.setFont(null);
		// Removing this listener stops a click on the summary from also toggling the series
		// selection, so the click only opens the tally dialog.
		jItem__InfoExtension.removeActionListener(this);
		jItem__InfoExtension.addActionListener(e ->
		{
			String	title	= Concat.toStr("Info on ",fSeriesControllable.getPurpose().getText()," ",fSeriesControllable.toString());
			YDialog_Fb_ExtensionTally.createAndShow(provideFilesBrowser(),title,xh);
		});
		
		setEnabled(true);
		
	}
	@Override public void actionPerformed(ActionEvent ae)
	{
		Object	eventSource	= ae.getSource();
		
		if(eventSource==jItem__InfoExtension)
		{
			fSeriesControllable.selectSeries(!fSeriesControllable.isEntireSeriesSelected());
		}
	}
	
	
	
}
