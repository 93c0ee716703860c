/*
 * Series of files grouped under one alpha prefix. It is shown as a tail panel whose first child is
 * a header with the prefix name, a view button, the Select/Deselect button and the count label.
 * The tail panel is both the component and the container of the series. So reset empties it and
 * re-adds the header before the parent reset runs, and selectSeries relabels the header button
 * before the parent changes the selection.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_AlphanumSeq;

public class SeriesController_AlphanumSeq extends ASeriesController {
	
	private static final Border _YELLOW_HILITE_BORDER = BorderFactory.createMatteBorder(1,5,1,5,Color.YELLOW);
	private static final Border _MAGENTA_HILITE_BORDER = BorderFactory.createMatteBorder(1,5,1,5,Color.MAGENTA);
	
	private final String fAlphaPrefixText;
	
	private final JPanel_AlphanumSeqSC_Head jPanel_head;
	private final JPanel jPanel_tail;
	
	public SeriesController_AlphanumSeq(final FilesBrowser b, final String prefix, final Comparator<Component> comparator) {
		super(b);
		fAlphaPrefixText = prefix;
		// Called from this constructor, so an override such as the Misc. series' runs before that
		// subclass's own fields are set.
		jPanel_head = createHeadPanel(false);
		jPanel_tail = new JPanel_SeriesController_Tail.JPanel_SeriesController_Tail_Cbpii(this,comparator);
		jPanel_tail.add(jPanel_head);
	}
	
	
	/**
	 * Overridden by SC_AlphanumSeq_Misc for instance.
	 */
	JPanel_AlphanumSeqSC_Head createHeadPanel(final boolean nameless) {
		return new JPanel_AlphanumSeqSC_Head(this,nameless);
	}
	
	public boolean isNonAlphaPrefixSeq() { return false; }
	
	
	
	@Override
	public void reset() {
		jPanel_head.jLabel_seriesInfo.setText("");
		jPanel_head.ab_seriesSelectDeselect.setText("Select");
		getContainer().removeAll();
		getContainer().add(jPanel_head); // add head first so it can be first
		super.reset();
	}
	
	@Override public void refreshDescriptiveText() { jPanel_head.refreshDescriptiveText(); }
	@Override
	public void selectSeries(final boolean select) {
		jPanel_head.ab_seriesSelectDeselect.setText(select ? "Deselect" : "Select");
		super.selectSeries(select);
	}
	
	
	@Override public Component getComponent() { return jPanel_tail; }
	@Override public Container getContainer() { return jPanel_tail; }
	
	
	@Override public JMenu_ createContextMenu(final MouseEvent e) {
		return new JMenu_Series_AlphanumSeq(this,false);
	}
	
	
	
	@Override
	public EAssociation getPurpose() {
		return EAssociation.ALPHANUM;
	}
	
	@Override
	public String toString() {
		return fAlphaPrefixText;
	}

	
	static class JPanel_AlphanumSeqSC_Head extends JPanel_SeriesController_Head {
		/**
		 * Always calls the named parent constructor, so jLabel_seriesName exists here. nameless
		 * only switches the label from a yellow highlight to small white text on magenta.
		 */
		JPanel_AlphanumSeqSC_Head(final ASeriesController asc, final boolean nameless) {
			super(asc);
			final JLabel jlabel = jLabel_seriesName;
			// Opaque so the highlight colour paints behind the label text.
			jlabel.setOpaque(true);
			if (!nameless) {
				jlabel.setBackground(Color.YELLOW);
				jlabel.setBorder(_YELLOW_HILITE_BORDER);
			} else {
				jlabel.setFont(SMALL_FONT);
				jlabel.setBackground(Color.MAGENTA);
				jlabel.setForeground(Color.WHITE);
				jlabel.setBorder(_MAGENTA_HILITE_BORDER);
			}
			///assemble
			add(jlabel);
			add(new ViewButton(asc));
			add(ab_seriesSelectDeselect);
			add(jLabel_seriesInfo); // might hide, but must be added here in proper order after .ab
		}
	}
	
	
}
