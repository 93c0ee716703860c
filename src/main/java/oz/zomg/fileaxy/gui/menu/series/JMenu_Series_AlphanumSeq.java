/*
 * Builds the menu for an alphanumerically sequenced series: a title submenu and a Rename item
 * above the view, reveal, open, size, trash, count and remove items from AJMenu_Series. Rename
 * passes one file of the series to the commander's reorderAlphanumSeries; every other action goes
 * to the superclass. When the menu is already hosted elsewhere, the title and Rename are left out.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_AlphanumSeq;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;

/** A change-aware 'files sequence' series inspector, scrollery's homebrew alphanumerically prefixed file name ordering.
 */
public class JMenu_Series_AlphanumSeq extends AJMenu_Series {



	  // == Construction ===============================================================================

	public JMenu_Series_AlphanumSeq( SeriesControllable sc, boolean isAlreadyHosted ) {
		super( sc );

		jItem_RenameSeriesFiles.setMnemonic( KeyEvent.VK_F2 );

		// Rename is shown only for a non-empty, unhosted series whose text is not "#", and not for
		// an alphanumeric-sequence controller that reports a non-alpha prefix; for example an
		// empty series hides it.
		boolean isVisibleRenSeq = !sc.isEmpty()  &&  !isAlreadyHosted
			                  &&  !"#". equals(sc.toString())
			                  && ( !( sc instanceof SeriesController_AlphanumSeq ) ||
			                           !( ( (SeriesController_AlphanumSeq) sc ).isNonAlphaPrefixSeq() ) );
		jItem_RenameSeriesFiles.setVisible(                   isVisibleRenSeq );
		// Being visible is not enough: the item is enabled only when write commands apply as well.
		jItem_RenameSeriesFiles.setEnabled( isVisibleRenSeq && fIsWriteCommandApplicable );

		JMenu_TitleSeries   jTitleSeries   = new JMenu_TitleSeries(sc);

		if ( !isAlreadyHosted ) {
			add( jTitleSeries ).addGap()
			                            .add(jItem_RenameSeriesFiles).addJSeparator();
		}

		add( jItem_ViewContent )
			.add(fFoldersRevealComponent)
			.add(jItem_OpenFiles).addJSeparator()
			.add( new JMenuItem_ByteSize(sc) )
			.add( jItem_TrashSeriesFiles ).addJSeparator()
			.add(jItem__InfoSeriesCount)
			.add(jItem_RemoveSeries);

		registerAsListener();
	}



	  // == ActionListener =============================================================================

	@Override
	public void actionPerformed( ActionEvent ev ) {
		Object src = ev.getSource();

		if ( src == jItem_RenameSeriesFiles ) {
			// Any one file of the series is passed as the commander's handle on it; the item is
			// hidden for an empty series, which would leave findAny with nothing.
			Regfi seriesOne = getSC().stream().findAny().get();
			getFilesBrowser().getCommander().reorderAlphanumSeries( seriesOne, true );
		} else {
			super.actionPerformed( ev );
		}
	}



	  // == Children Components ==========================================================================

	private final AbstractButton jItem_RenameSeriesFiles = new ButtonUtil.JItem("Rename...", "Rename this imported series files...");

}
