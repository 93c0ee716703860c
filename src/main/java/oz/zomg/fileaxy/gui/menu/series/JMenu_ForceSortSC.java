/*
 * Offers one-shot reorderings of a series. Each sort item picks a comparator from RfComparators,
 * which the Reverse checkbox can flip, and passes it to applyOneShotSort. Group Duplicates instead
 * calls orderByGroupedDuplicates and ignores the checkbox. The constructor shows Numeric only when
 * some file is alphanumerically sequenced, and Created only when the platform tracks creation
 * dates and some file passes RF_EDITED_PREDICATE.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy.browser.series.SeriesController_Reorder;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;

/** A context-aware SC ordering launcher menu.
 * <p>This mechanism forces a one-shot sort of the series.
 */
public class JMenu_ForceSortSC extends JMenu_ implements ActionListener {



	  // == Construction ===============================================================================

	public JMenu_ForceSortSC( SeriesController_Reorder sc ) {
		super();

		fReorderSc = sc;

		// A single alphanumerically sequenced file in the series is enough to show Numeric.
		boolean isAlphanumSequence = sc.anyMatch( (fc) -> fc.provideRf().isAlphanumSequenced() );
		jItem_Numeric.setVisible(                             isAlphanumSequence );
		boolean isCreationDateAware = Constants.IS_PLATFORM_CREATION_DATE_AWARE
			   && sc.anyMatch( (fc) -> RfPredicates.RF_EDITED_PREDICATE.test(fc.provideRf()) );
		jItem_Created.setVisible(                               isCreationDateAware );

		jCheck_Reverse.setFocusable( false );
		jCheck_Reverse.setMargin( UiConstants.MENU_INSET );

		add( jItem_GroupDuplicates ).addJSeparator()
		                            .add(jItem_Path)
		                            .add(jItem_Alphanum)
		                            .add(jItem_Numeric).addGap()
		                            .add(jItem_Created)
		                            .add(jItem_Modified).addJSeparator()
		                            .add(jCheck_Reverse);

		registerAsListener();
	}




	  // == ActionListener =============================================================================

	@Override
	public void actionPerformed( ActionEvent ev ) {
		Object    src = ev.getSource();

		// Stays null for Group Duplicates and for any other source such as the checkbox, so the
		// sort block at the end is skipped.
		Comparator cmp = null;
		if ( src == jItem_Path ) {
			cmp = RfComparators.CI_PPN_CI_NAME_COMPARATOR;  // ordering by containing folder, then by file name
		}
		else if ( src == jItem_Alphanum ) {
			cmp = RfComparators.ALPHANUM_SEQUENCE_COMPARATOR;
		}
		else if ( src == jItem_Numeric ) {
			cmp = RfComparators.NUMERIC_COMPARATOR;
		}
		else if ( src == jItem_Created ) {
			cmp = RfComparators.FILE_CREATED_EPOCH_COMPARATOR;
		}
		else if ( src == jItem_Modified ) {
			// Reversed here, so Modified with Reverse unchecked runs against
			// FILE_MODIFIED_EPOCH_COMPARATOR; checking Reverse flips it back to that comparator's
			// own order.
			cmp = RfComparators.FILE_MODIFIED_EPOCH_COMPARATOR.reversed();
		}
		else if ( src == jItem_GroupDuplicates ) {
			fReorderSc.orderByGroupedDuplicates();
		}

		if ( cmp != null ) {
			// Applied after the item is chosen; for example Path with Reverse checked gives the
			// path order back to front.
			if ( jCheck_Reverse.isSelected() )
				cmp = cmp.reversed();
			fReorderSc.applyOneShotSort( cmp );
		}
	}



	  // == Fields =====================================================================================

		/** <p>The series being reordered.
		 */
		private final SeriesController_Reorder     fReorderSc;

	// == Children Components ==========================================================================

		private final AbstractButton jItem_GroupDuplicates = new ButtonUtil.JItem( "Group Duplicates"
			, "Pull together any duplicate files" );
		private final AbstractButton jItem_Path            = new ButtonUtil.JItem( "Force Path Order"
			, "Put files into path order" );
		private final AbstractButton jItem_Alphanum        = new ButtonUtil.JItem( "Force Alphanumeric Order"
			, "Put files into name and number order" );
		private final AbstractButton jItem_Numeric         = new ButtonUtil.JItem( "Force Numeric Order"
			, "Put files into number order" );
		private final AbstractButton jItem_Created         = new ButtonUtil.JItem( "Force Date Created Order"
			, "Put files into the order they were created" );
		private final AbstractButton jItem_Modified        = new ButtonUtil.JItem( "Force Date Modified Order"
			, "Put files into the order they were modified" );
		/**
		 * Its state is read only when a sort item is clicked; clicking it alone matches no branch
		 * and sorts nothing.
		 */
		private final AbstractButton jCheck_Reverse        = new ButtonUtil.JCheck( "Reverse", "But in the opposite order" );

}
