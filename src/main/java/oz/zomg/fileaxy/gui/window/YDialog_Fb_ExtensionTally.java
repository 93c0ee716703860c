package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;
import oz.zomg.fileaxy.gui.cell.TableModel_Kind;
import oz.zomg.fileaxy.task.CancelTask_ExtensionHistoRf;

/**
 * Dialog showing a table of the file extension tally of a {@link FilesBrowser},
 * which can be copied to the clipboard as CSV.
 */
public class YDialog_Fb_ExtensionTally
  extends AYDialog_Fb
  implements ActionListener
{
	private static final String
		_CLIP_TIP = "<HTML>Place this information on the OS paste buffer." +
					"<BR><I>CSV means Comma Separated Values from the table";

	/**
	 * The south panel's OK button is reused as the copy button, so actionPerformed tells it apart
	 * by comparing the source with ab_Ok.
	 */
	private final AbstractButton ab_CopyToClipboard = ab_Ok;

	private final TableModel_Kind jTableModel_Kind = new TableModel_Kind();

	private YDialog_Fb_ExtensionTally( FilesBrowser filesBrowser, String title, ExtensionHistogram.ExtensionInfo[] extensionInfos)
	{
		super(filesBrowser, title, EResizable.ENABLE, ESouthPanel.OK, new ButtonUtil.JButton_("Put CSV on Clipboard", _CLIP_TIP));

		// WIDE dialog
		Component custom = Box.createHorizontalStrut(640);
		JScrollPane scroller = jTableModel_Kind.getJScrollPane();
		jTableModel_Kind.setRows(extensionInfos);

		// The 640-pixel strut in NORTH makes pack() give the table a dialog at least that wide.
		add(custom, BorderLayout.NORTH);
		add(scroller, BorderLayout.CENTER);
		pack();
		locateUnderMouse(UiConstants.EHorizAlign.LEFT);

		registerAsListener();
	}

	// Get comma separated value from displayed table.
	private String concatCsv()
	{
		// The header starts with '#', which sorts before digits and letters, so after the line
		// sort it normally stays the first line.
		StringBuilder summary = new StringBuilder(
			"#[EXTENSION,COUNT,TOTAL-SIZE,LARGEST-SIZE,MEDIAN-SIZE,MOST-RECENTLY-MODIFIED]\n");

		for( int r = 0, rL=jTableModel_Kind.getRowCount(); r<rL; r++)
		{
			for( int c = 0, cL=jTableModel_Kind.getColumnCount(); c<cL; c++)
			{
				Object extInfo = jTableModel_Kind.getValueAt( r, c);
				// A comma goes before every column except the first, so no line ends with a comma.
				if( c != 0) summary.append(',');

				// Each value is stripped alone, as the HTML parser drops line breaks, and quoted
				// when it holds a comma, such as "2,294 bytes".
				String value = HtmlUtil.stripHtml( String.valueOf( extInfo));
				summary.append( value.indexOf(',') < 0 ? value : Concat.toStr( "\"", value, "\""));
			}
			summary.append('\n');
		}

		// Sort the table before saving to clipboard.
		String summaryStr = summary.toString();

		String[] lines = DelimitUtil.getLines( summaryStr);
		// Whole lines are sorted as strings, so the CSV is ordered by extension text, whatever
		// order the table shows.
		Arrays.sort( lines);

		return Concat.separateWith( StrUtil.LINE_SEPARATOR, lines);
	} // concatCsv


	@Override
	public void actionPerformed( ActionEvent anEvent)
	{
		if( anEvent.getSource() == ab_CopyToClipboard)
		{
			GuiUtil.clipToHostOS( concatCsv());
			// The dialog closes once the CSV is placed on the clipboard.
			dispose();
		}
	} // actionPerformed


	// Show dialog of the extension tally of the browser's inventory.
	public static void createAndShowInventory( FilesBrowser filesBrowser)
	{
		CancelTask_ExtensionHistoRf task =
			new CancelTask_ExtensionHistoRf(
				filesBrowser
				, filesBrowser.getInventory().stream()
				, true
				, YDialog_Fb_ExtensionTally::_createAndShow);

		task.offer();
	} // createAndShowInventory

	// Response task.
	private static void _createAndShow( FilesBrowser filesBrowser, ExtensionHistogram extensionHistogram)
	{
		String userNote = filesBrowser.getPersister().recallUserNote();
		// If no user note is saved, the title falls back to a fixed default.
		if( userNote.isEmpty()) userNote = "Available File Tally"; else
			userNote = Concat.toStr
			(
				"Available file tally of  "
				, userNote
			);
		createAndShow(
			filesBrowser
			, userNote
			, extensionHistogram
		);
	} // _createAndShow


	public static void createAndShow( FilesBrowser filesBrowser, String title, ExtensionHistogram extensionHistogram)
	{
		// Rows are sorted by count unless the histogram is a onesie.
		boolean isSortByCount = !extensionHistogram.isOnesie(); // Summarize dialog by count if more than one.

		ExtensionHistogram.ExtensionInfo[] extensionInfos = extensionHistogram.getExtensionInfos( isSortByCount);

		// The dialog is built and shown on the event dispatch thread, so this can be called from
		// the task's response.
		SwingUtilities.invokeLater
		(
			() -> new YDialog_Fb_ExtensionTally
			( 	filesBrowser
				, title
				, extensionInfos
			).showWithinScreen()
		);
	} // createAndShow
}
