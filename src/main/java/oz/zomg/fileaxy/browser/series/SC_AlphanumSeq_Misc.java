/*
 * Alphanumeric series with the Misc. header that also maps each associated file's alpha prefix to
 * its file control, so callers can look a control up by prefix. associate and disassoc_AnyRemain
 * keep that map in step with the parent's associations, and reset clears both. Emptiness is judged
 * by the map alone.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_AlphanumSeq;

/**
 * A SeriesControllable that stores all file series that Files Browser does not store seqAlphanum files in.
 */
public class SC_AlphanumSeq_Misc extends SeriesController_AlphanumSeq implements MiscSeriesControllable {
	
	/**
	 * Prefix text and header label of the misc. series.
	 */
	public static final String MISC_SERIES_KEY = " Misc. ";
	
	/**
	 * Holds one entry per prefix: a second file with the same prefix replaces the earlier control,
	 * and removing either file drops the entry.
	 */
	private final Map<String,FileControllable> fPrefix_to_ControlMap;
	
	
	public SC_AlphanumSeq_Misc(final FilesBrowser b, final Comparator<Component> comparator) {
		super(b,MISC_SERIES_KEY,comparator);
		fPrefix_to_ControlMap = new HashMap<String,FileControllable>();
	}
	
	
	
	@Override JPanel_AlphanumSeqSC_Head createHeadPanel(final boolean nameless) {
		// Always builds a named header, whatever nameless says, and overwrites the name label with
		// MISC_SERIES_KEY.
		return new SeriesController_AlphanumSeq.JPanel_AlphanumSeqSC_Head(this,false) {
			{ jLabel_seriesName.setText(MISC_SERIES_KEY); }
			@Override public String toString() { return " :"; }
		};
	}
	
	
	
	
	@Override
	public boolean disassoc_AnyRemain(final Regfi[] files) {
		for (Regfi rf : files) {
			fPrefix_to_ControlMap.remove(rf.getAlphaPrefix());
		}
		return super.disassoc_AnyRemain(files);
	}
	
	@Override
	public void associate(final Regfi rf, final FileControllable fileControllable) {
		super.associate(rf,fileControllable);
		fPrefix_to_ControlMap.put(rf.getAlphaPrefix(),fileControllable);
	}
	
	
	
	@Override
	public FileControllable getFileControl(final String prefix) {
		return fPrefix_to_ControlMap.get(prefix);
	}
	
	@Override
	public boolean hasFileControl(final String prefix) {
		return (getFileControl(prefix)!=null);
	}
	
	
	
	/**
	 * Looks only at the prefix map, not at the parent's count, so a series whose files all share
	 * one removed prefix reads as empty.
	 */
	@Override
	public boolean isEmpty() {
		return fPrefix_to_ControlMap.isEmpty();
	}
	
	
	@Override
	public void reset() {
		fPrefix_to_ControlMap.clear();
		super.reset();
	}
	
	
	
	@Override
	public JMenu_ createContextMenu(final MouseEvent e) {
		return new JMenu_Series_AlphanumSeq(this,true);
	}
	
	
	
	@Override
	public String toString() {
		return " ";
	}
	
	
	
}
