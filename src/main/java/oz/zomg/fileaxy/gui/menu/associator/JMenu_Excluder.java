/*
 * Builds a radio menu of the reorder associator's excluders: every SeriesController_Reorder except
 * the one at index 0, ordered by a toString comparator. The current excluder is checked and
 * disabled so it cannot be chosen again. Choosing another excluder makes it current through the
 * commander, while "Add Excluder" creates a new one and sets it current directly on the
 * associator.
 */
package oz.zomg.fileaxy.gui.menu.associator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.associator.Associator_Reorder;
import oz.zomg.fileaxy.browser.series.SeriesController_Reorder;

public class JMenu_Excluder extends JMenu_ implements ActionListener
{
	private final AbstractButton	jItem_NewExcluder = new ButtonUtil.JItem("Add Excluder", "Create a new Excluder group" );

	private final Associator_Reorder	fReorderAssociator;

	public JMenu_Excluder(final Associator_Reorder zReorderAssociator)
	{
		super();
		fReorderAssociator = zReorderAssociator;

		// Keeps only reorder controllers and drops index 0, so that controller never appears as an
		// excluder choice.
		final SeriesController_Reorder[] sExcluders = zReorderAssociator.stream().filter(SeriesController_Reorder.class::isInstance).map(SeriesController_Reorder.class::cast).filter(scrm -> scrm.getIndex() != 0).sorted(StrUtil.getToStringComparator(false)).toArray(SeriesController_Reorder[]::new);
		for (final SeriesController_Reorder excluder : sExcluders) {
			final boolean selected = zReorderAssociator.getCurrentExcluder().equals(excluder);
			final JMenuItem jItem_Scrm = new JRadioButtonMenuItem(excluder.toString(), selected);
			jItem_Scrm.setEnabled(!selected);
			// Stores the excluder on its item so actionPerformed can recover it from the event
			// source.
			GuiUtil.putDuckType(jItem_Scrm, SeriesController_Reorder.class, excluder);
			this.add(jItem_Scrm);
			jItem_Scrm.addActionListener(this);
		}
		// The add item appears only while the listed excluders, which leave out index 0, number
		// fewer than MAX_EXCLUDER_COUNT - 1.
		if (sExcluders.length < SeriesController_Reorder.MAX_EXCLUDER_COUNT - 1) this.addSlop().addJSeparator().addSlop().add(jItem_NewExcluder);
		jItem_NewExcluder.addActionListener(this);
	}
	@Override
	public void actionPerformed(final ActionEvent zE)
	{
		final Object jSrc = zE.getSource();
		if (jSrc == jItem_NewExcluder) {
			fReorderAssociator.setCurrentExcluder(fReorderAssociator.associateNewScrm());
		} else if (jSrc instanceof AbstractButton) {
			final SeriesController_Reorder excluder = GuiUtil.getDuckType((AbstractButton)jSrc, SeriesController_Reorder.class);
			fReorderAssociator.getFilesBrowser().getCommander().setCurrentExcluder(excluder);
		}
	}
}
