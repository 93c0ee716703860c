/*
 * Builds JVM diagnostics for small Swing widgets: a label of heap figures refreshed on timer
 * ticks, a version label whose tooltip lists the system properties, and a button whose tooltip
 * shows heap figures and whose click opens a dialog of those properties. Heap text comes from
 * getJvmStatsText, which derives a consumption rate from the free memory it stored on its previous
 * call in the shared _PREV_FREE_MEMORY_ATOM. So the order of calls from different widgets changes
 * each rate, and the button swaps its own sample into that atom around its call. Property and
 * environment text is built as HTML tables sorted by key.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ButtonFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;

/**
 * Holds only static nested widgets and helpers; the private constructor keeps it from being
 * instantiated.
 */
public class GeekSupport
		implements Design.NameSpace {

	public static class JLabel_Periodic_JvmStats
			extends AJLabel_Periodic {

		public JLabel_Periodic_JvmStats() {
			this(-1000); //java: 'fake' a periodic update the very first time
		}
		private JLabel_Periodic_JvmStats( final int updateMillisec ) {
			super(updateMillisec);
			setHorizontalAlignment(RIGHT);
			setFont(Font.decode("SansSerif 11"));
			setBorder(UiConstants.GAP_BORDER);
			setForeground(Color.GRAY);
		}



		@ Override
		public void actionPerformed( final ActionEvent actionEvent ) {
			// Only a Timer tick while the label is on screen computes new figures; any other
			// source, or a tick while hidden, shows the placeholder, so a hidden label does not
			// move the shared free-memory sample.
			if ( actionEvent.getSource() instanceof Timer && isShowing() )
				setText( getJvmStatsText(getUpdateEveryMillisec()) );
			else
				setText("Averaging...");

		}

		/**
		 * Passing -1000 omits the rate, but the call still stores the current free memory in the
		 * shared sample, so the next rate any widget computes is measured from here.
		 */
		public static String getHtmlText() {
			return getJvmStatsText(-1000);
		}

	} //class
	public static final class JLabel_GeekSupport
			extends JLabel {

		public JLabel_GeekSupport() {
			super("Using Java " +getJavaVersion());
			setToolTipText("..."); //java: enable tooltips, text comes from 'getToolTipText(MouseEvent)'
			setBorder(UiConstants.GAP_BORDER);
			setForeground(Color.GRAY);
		}

		@ Override
		public String getToolTipText( final MouseEvent event ) {
			return getSystemPropertiesText();
		}

	} //class
	/**
	 * Keeps its own time and free-memory sample, so hovering yields a rate over the time since its
	 * own previous hover, apart from the periodic label's samples.
	 */
	public static class JButton_GeekSupport
			extends JButton {

		private long mLastEpochMillisec;
		private long mPrevFreeByte;

		public JButton_GeekSupport() {
			super("About Java " +getJavaVersion()+ "...");
			mLastEpochMillisec = System.currentTimeMillis();
			mPrevFreeByte = Runtime.getRuntime().freeMemory();
			setToolTipText("..."); //java: enable 'currentTimeMillis' tracking
			addActionListener(
					actionEvent -> _showJreSummary( SwingUtilities.windowForComponent(this) ));
		}

		@ Override
		public String getToolTipText( final MouseEvent event ) {
			final long currEpochMillisec = System.currentTimeMillis();
			final long dur = currEpochMillisec-mLastEpochMillisec; //paranoia: guard against negative
			mLastEpochMillisec = currEpochMillisec;

			// The label's sample L leaves the atom and this button's previous sample goes in, so
			// getJvmStatsText measures from this button's last hover; it stores the new free value
			// F, which the second swap moves into mPrevFreeByte while putting L back. Example:
			// free falling from 300 MB to 280 MB over 2000 ms gives 10 MB per second.
			final long labelFreeByte = _PREV_FREE_MEMORY_ATOM.getAndSet(mPrevFreeByte);
			// Clamping to at least 1 ms avoids a zero or negative divisor when two hovers land in
			// the same millisecond or the clock steps back.
			final String txt = getJvmStatsText( Math.max((int)dur,1) );
			mPrevFreeByte = _PREV_FREE_MEMORY_ATOM.getAndSet(labelFreeByte);
			return txt;
		}

		/**
		 * Opens a document-modal dialog owned by the button's window, showing the properties table
		 * in a scrollable label; the copy button puts the same HTML string, markup included, on
		 * the clipboard.
		 */
		private static void _showJreSummary( final Window w ) {

			final String text = "<HTML>" +getSystemPropertiesText();
			final JButton copyBtn = new JButton("Copy to Clipboard");
			copyBtn.addActionListener(
					actionEvent -> GuiUtil.clipToHostOS(text) );
			final JScrollPane clipboardScroller = JScrollPaneFactory_.create(
					new JLabel(text),
					JScrollPaneFactory_.EScrollPolicy.VERT_ALWAYS__HORIZ_ALWAYS,
					JScrollPaneFactory_.EUsingInternalBorder.DEFAULT,
					JScrollPaneFactory_.ERequestFocusLater.VERTICAL,
					40);


			final String title = getJavaRuntime() +' '+getJavaVersion();
			final JDialog dialog = new JDialog(w, title, Dialog.ModalityType.DOCUMENT_MODAL);
			dialog.add(copyBtn,"North");
			dialog.add(clipboardScroller,"Center");
			ButtonFactory.conformDefault(copyBtn);
			dialog.setSize(800,600);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// For a modal dialog this call blocks until the dialog is closed, which disposes it.
			dialog.setVisible(true);
		}

	} //class

	private static String getSystemPropertiesText() {
		final char slashChar = PathNameUtil.SLASH_CHAR;


		// Keys sort alphabetically regardless of case; two keys differing only in case would share
		// one entry, keeping just one value.
		final Map<String,String> keyToPairs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		System.getProperties().forEach(
				(kObj,vObj) -> keyToPairs.put(kObj.toString(), vObj.toString()) );

		final StringBuilder b = new StringBuilder("<HTML><TABLE>").append(StrUtil.LINE_SEPARATOR);
		for ( Map.Entry<String,String> e : keyToPairs.entrySet() ) {
			final String val = e.getValue();
			// Values containing the slash character are treated as path lists and get a line break
			// after each path separator, e.g. /x:/y becomes /x:<BR>/y where the separator is a
			// colon.
			final String valPretty = val.indexOf(slashChar)==-1 ? val :val.replace(File.pathSeparator,File.pathSeparator+"<BR>");
			b.append("<TR><TD valign=top align=right>").append("<SMALL>").append(e.getKey()) .append("</SMALL></TD>").append('\t')
			 .append("<TD><B>").append(valPretty)   .append("</B></TD>")
			 .append("</TR>").append(StrUtil.LINE_SEPARATOR);
		}
		b.append("</TABLE>").append(StrUtil.LINE_SEPARATOR);
		return b.toString();
	}
	/**
	 * Same two-column table for environment variables, sorted in case-sensitive key order; only
	 * main uses it.
	 */
	private static String _getEnvironmentDivision() { //java: SYSTEM 'ENVIRONMENT' VARIABLES
		final StringBuilder b = new StringBuilder("<HTML><TABLE>").append(StrUtil.LINE_SEPARATOR);
		final Map<String,String> treeMap = new TreeMap<>(System.getenv()); //SORT! ...via 'TreeMap' constructor
		for ( Map.Entry<String,String> e : treeMap.entrySet() ) {
			b.append("<TR><TD valign=top align=right>").append("<SMALL>").append(e.getKey()) .append("</SMALL></TD>").append('\t')
			 .append("<TD><B>").append(e.getValue()).append("</B></TD>")
			 .append("</TR>").append(StrUtil.LINE_SEPARATOR);
		}
		b.append("</TABLE>").append(StrUtil.LINE_SEPARATOR);
		return b.toString();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static String getJavaRuntime() {
		return System.getProperty("java.runtime.name","Java");
	}
	private static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	private static final String _SPACE = "&nbsp;";
	/** java: very, very poor man's "Speedometer" e.g. heap memory consumption via MB/sec */
	private static final AtomicLong _PREV_FREE_MEMORY_ATOM =
			new AtomicLong();
	private GeekSupport() {}

	@ SuppressWarnings("TooBroadScope")
	private static String getJvmStatsText( final int updateMillisec ) {
		final Runtime runtime = Runtime.getRuntime();
		final int            cpuNum = runtime.availableProcessors();
		final long           freeByte = runtime.freeMemory();
		final long        assumedByte = runtime.totalMemory();
		final long cannotExceedByte = runtime.maxMemory();
		// Used is the reserved heap minus its free part; Available shows totalMemory, the heap
		// reserved now, and Limit shows maxMemory, the most it may grow to.
		final long currUsedByte = assumedByte-freeByte;

		final long   prevFreeMemoryByte = _PREV_FREE_MEMORY_ATOM.get();
		// The rate is the drop in free memory since the stored sample divided by elapsed seconds:
		// 80 MB free before and 70 MB now over 500 ms gives 20 MB per second. After garbage
		// collection free memory rises and the rate turns negative.
		final double sincePrevSecDur = updateMillisec/1000.0, //double duration
					 consumedPerSec = (prevFreeMemoryByte-freeByte)/sincePrevSecDur;

		// -1000 marks a call without a measured period, so no consumption rate is shown
		final String txt = Concat.toStr("<HTML>",
				updateMillisec==-1000 ?"":Concat.toStr("Consumed/sec ","<B>",FileUtil.humanizeByteSize((long)consumedPerSec),"</B>"      ,_SPACE,_SPACE,_SPACE),
				                  Concat.toStr("Free "        ,"<B>",FileUtil.humanizeByteSize(freeByte)           ,"</B>"      ,_SPACE,_SPACE,_SPACE),
				                  Concat.toStr("Used "        ,"<B>",FileUtil.humanizeByteSize(currUsedByte)       ,"</B>"      ,_SPACE,_SPACE,_SPACE),
				                  Concat.toStr("Available "   ,"<B>",FileUtil.humanizeByteSize(assumedByte)         ,"</B>"      ,_SPACE,_SPACE,_SPACE),
				                  Concat.toStr("Limit " ,"<B>",FileUtil.humanizeByteSize(cannotExceedByte)     ,"</B>"                               ,_SPACE,_SPACE,_SPACE),
				                  Concat.toStr("CPUs "        ,"<B>",StrUtil.formatWhole(cpuNum)                  ,"</B>")
		);

		// Stored after the text is built, so the next call measures from this sample.
		_PREV_FREE_MEMORY_ATOM.set(freeByte);

		return txt;
	}

	public static void main( final String[] args ) {
		System.out.println(_getEnvironmentDivision());
	}

} //class
