/*
 * Manages one column of a file-renaming workspace. Index 0 is the "Include" column, where the user
 * orders files by dragging, types a prefix and renames them; indexes 1 and up are Excluder columns
 * that hold files kept out of renaming. The tail panel is both the displayed component and the
 * container: its child 0 is always the head panel of controls, and the file components after it
 * define the rename order. The tail remembers where a file component was last removed, so that a
 * same-named file added next returns to that slot. It also restarts a short one-shot timer on
 * every add or remove, and when the timer fires it decides whether Rename or Reorder is shown.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oz.zomg.fileaxy._common.gui.DragNDrop;
import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JTextFieldFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_NeverEmpty;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.layout.CornerInsetLayout2;
import oz.zomg.fileaxy._common.gui.layout.VerticalFlowLayout;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.Renamer;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.menu.series.JMenu_ForceSortSC;

public class SeriesController_Reorder extends ASeriesController
{
	/**
	 * File names are compared after replacing this marker with a plain "."; for example "pic+.jpg"
	 * and "pic.jpg" count as the same file when restoring a removed component's position.
	 */
	private static final String _PROMOTED_INDICATION = "+.";
	
	/**
	 * Highlights the current Excluder: it is the head background and the tail border colour in
	 * setUiExcluder.
	 */
	static final Color _CURRENT_COLOR = new Color( 34, 34, 119);
	/**
	 * A 1-pixel gray line on the right, plus 20 pixels of empty space below and 5 to the right.
	 */
	private static final Border _BOTTOM_PAD_BORDER = BorderFactory.createCompoundBorder(
		BorderFactory.createMatteBorder(
			0, 0, 0, 1, Color.GRAY),
		BorderFactory.createEmptyBorder(
			0, 0, 20, 5));
	private static final Border _CURRENT_BORDER = BorderFactory.createLineBorder( _CURRENT_COLOR, 2);
	
	/**
	 * One layout instance is shared by every head panel this class creates.
	 */
	private static final LayoutManager _HORIZ_EXPANDING_VERTICAL_FLOW_LAYOUT = new VerticalFlowLayout( 1, 3, 3, true, false);
	
    /**
     * The Unicode capital Roman numerals one through twelve; Excluder index n is labelled with
     * element n-1 by toString.
     */
    private static final char[] _ROMAN_CAP_NUMERALS = { '\u2160', '\u2161', '\u2162', '\u2163', '\u2164', '\u2165', '\u2166', '\u2167', '\u2168', '\u2169', '\u216A', '\u216B' };
    /**
     * Equals 12, the largest Excluder index toString can label; a higher index would overflow the
     * numeral array.
     */
    public static final int MAX_EXCLUDER_COUNT = _ROMAN_CAP_NUMERALS.length;
    
	/**
	 * The Alt-click variant shown here is the one actionPerformed runs when Alt is held on
	 * ab_Rename.
	 */
	private static final String _RENAME_HINT = Concat.toStr( "<HTML>Change file name prefix only, preserving previous sequence and order<HR>", Constants.OPT_CLICK, " to rename files sequentially with prefix, starting at '1'");
    /**
     * The Alt-click variant shown here is the one actionPerformed runs when Alt is held on
     * ab_Reorder.
     */
    private static final String _REORDER_HINT = Concat.toStr( "<HTML>Starting at '1', rename files sequentially with prefix<HR>", Constants.OPT_CLICK, " to preserve previous numeric sequence and do not reorder");

    // --------------------------------------------------------------
    
    private final int fIndex; // 0 for Series, others for Excluder.
    /**
     * True only for index 0; it switches on the prefix field, rename buttons, drop target and
     * standoff timer.
     */
    private final boolean fIsIncludeInReorder;
    private final JPanel_Reorder_Head jPanel_head;
    private final JPanel_Reorder_Tail jPanel_tail;
    
    /**
     * The last successful Renamer. It is kept so undoRename can reverse it, and it is null when
     * nothing can be undone, after an undo, or after a failed rename.
     */
    private Renamer mUndoRenamer = null;
    
    // --------------------------------------------------------------
    // ConstructorS
    
    /**
     * @param group unused if Include-in-reordering Series controller
     * @param index 0 if Include-in-reordering
     */
    public SeriesController_Reorder( FilesBrowser parentBrowser, ButtonGroup group, int index)
	{
        super( parentBrowser);
        
        // Set before either panel is built, because both panel constructors read
        // fIsIncludeInReorder and the head constructors call toString, which reads fIndex.
        fIndex = index;
        fIsIncludeInReorder = ( fIndex == 0);
        
        jPanel_tail = new JPanel_Reorder_Tail();
        jPanel_head = fIsIncludeInReorder ? new JPanel_Reorder_Head() : new JPanel_Reorder_Head( group);
        
        // The head becomes child 0 of the tail; getComponentOrderedRfs skips it, and flavorDrop
        // refuses drops at index 0 so no file lands above it.
        jPanel_tail.add( jPanel_head);
        
        // getComponent returns the tail, so the whole column starts hidden.
        getComponent().setVisible( false);
    }
    
    // --------------------------------------------------------------
    // Api
    
    public int getIndex()
    {
    	return fIndex;
    }
    
	/**
	 * Does not rename files, just resorts the components in-place.
	 */
	public void applyOneShotSort( Comparator<Regfi> comparator)
	{
        final Container container = jPanel_tail;
		
        // Clears any remembered removal slot, so a component matched by name cannot be inserted at
        // a stale index during the re-adds.
        jPanel_tail.disableRestoreOrderComponentIndex();
        
		final Regfi[] sortedRf = copyRfs();
		
		Arrays.sort( sortedRf, comparator);
		
		// Adding a component the container already holds moves it to the end, so re-adding in
		// sorted order leaves the files sorted after the head.
		for ( Regfi rf: sortedRf)
			container.add( getAssociation(rf).getComponent());
	}
	
	public void orderByGroupedDuplicates() 
	{
        jPanel_tail.disableRestoreOrderComponentIndex();
		
		// Starts from the current on-screen order, so the first file of each duplicate group keeps
		// its relative position.
		final Regfi[] orderedRf = getComponentOrderedRfs();
		
		final Set<Regfi> remainingSet = SetFactory.createHashing( orderedRf);
		
		final List<Regfi> duplicatesList = new ArrayList<>( orderedRf.length);
		
		for ( Regfi rf: orderedRf)
		{
			// Files already pulled in as duplicates of an earlier file are skipped here.
			if ( remainingSet.contains( rf))
			{
				// Each file's limited checksum is compared first; a full SHA-1 comparison runs
				// only when the checksums match.
				final int checksum = rf.access().getLimitedContentChecksum();
				
				duplicatesList.add( rf);
				remainingSet.remove( rf);
				
				// A checksum of -1 skips the search, so that file forms a group of its own.
				if ( checksum != -1)
				{
					// Duplicates are taken in the set's iteration order, not component order.
					// Example: the order A, B, C where C matches A becomes A, C, B.
					for ( Iterator<Regfi> ri = remainingSet.iterator(); ri.hasNext();)
					{
						final Regfi rf2 = ri.next();
						
						if ( checksum == rf2.access().getLimitedContentChecksum())
						{
							if ( Objects.equals( rf.access().getSha1( Cancel.NO_CANCELER), rf2.access().getSha1( Cancel.NO_CANCELER)))
							{
								ri.remove();
								duplicatesList.add( rf2);
							}
						}
					}
				}
			}
		}
		
		// Every file is placed exactly once: each is removed from the set either as a group leader
		// or as a duplicate.
		assert remainingSet.isEmpty() && duplicatesList.size() == orderedRf.length;
		
		final Container container = jPanel_tail;
		
		for ( Regfi rf: duplicatesList)
			container.add( getAssociation(rf).getComponent());
	}
	
	/**
	 * Returns the most frequent alphabetical prefix among the files, or "" when there are no
	 * files.
	 */
	private static String _inferPrefix( final Regfi[] rfs)
	{
		final Histogram32<String> histogram = new Histogram32<>( String.class);
		
		// Only files accepted by the alphanumeric predicate contribute their alpha prefix here.
		Stream.of( rfs)
			.filter( RfPredicates.RF_ALPHANUM_PREDICATE)
			.map( Regfi::getAlphaPrefix)
			.forEach( histogram::increment);
		
        // This fallback runs only when no file passed the predicate.
        if ( histogram.isEmpty())
        {
        	for ( final Regfi rf: rfs)
        	{
                String fileName = rf.getFileName();
                
                // Cut the name at the first '.' or digit.
                for ( int r = 0; r < fileName.length(); ++r)
            	{
            		final char c = fileName.charAt(r);
            		// For example "photo12.jpg" becomes "photo". A name that starts with "." or a
            		// digit is cut to an empty string.
            		if ( c == '.' || Character.isDigit( c))
            		{
            			fileName = fileName.substring( 0, r);
            			break;
            		}
            	}
                
                histogram.increment( fileName);
        	}
        }
        
		return ( histogram.isEmpty() ? "" : histogram.getMaximumFrequencyEntry().getKey());
	}
	
	/**
	 * Returns the files in on-screen order, which is the order renaming uses. The head and any
	 * other child that provides no file controllable are filtered out.
	 */
	private Regfi[] getComponentOrderedRfs()
	{
		final Regfi[] rfs = ContainerUtil.stream( getContainer())
			.filter( FileControllable.Providable.class::isInstance)
			.map( FileControllable.Providable.class::cast)
			.map( FileControllable.Providable::provideFileControllable)
			.map( Regfi.Providable::provideRf)
			.toArray( Regfi.ARRAY_FACTORY);
		
		return rfs;
	}
	
	/**
	 * <H3>Hierarchy</H3><OL>
	 * <LI>File order does not match alphanum order
	 * <LI>Any sequence numbers or postfixes are identical
	 * <LI>Else true
	 * </OL>
	 */
	private boolean isInAlphanumOrderAndNoDoubleSeqs()
	{
		final Regfi[] rfs = getComponentOrderedRfs();

		final Regfi[] sortedRfs = rfs.clone();
		// The clone leaves the on-screen array intact for comparison; Arrays.equals then compares
		// element by element.
		Arrays.sort( sortedRfs, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);
		
		if ( !Arrays.equals( rfs, sortedRfs))
			return false;
		
		// Only consecutive files in sorted order are compared. For example, sequence numbers 1, 2,
		// 2 give false. A first file reporting -1 also counts as a repeat.
		int lastSeq = -1;
		for ( Regfi rf: sortedRfs)
		{
			if ( rf.getSequencePostfixNumber() == lastSeq)
				return false;
			else
				lastSeq = rf.getSequencePostfixNumber();
		}
		
		return true;
	}

	/**
	 * Renames the files in component order using the prefix; on failure beeps and disables undo.
	 * 
	 * @param prefix
	 * @param tryPreserveSeq
	 */
	private void prefixedReorder( final String prefix, final boolean tryPreserveSeq)
	{
		final Regfi[] regfis = getComponentOrderedRfs();
		
		final Renamer renameArgs = new Renamer( prefix, regfis, tryPreserveSeq);
		
		if ( renameArgs.doIt())
		{
			// Only a successful Renamer is kept for undo. A failure also discards any older undo,
			// so an undo can never apply to the wrong rename.
			mUndoRenamer = renameArgs;
			jPanel_head.ab_Undo.setEnabled( true);
		}
		else
		{
			GuiUtil.beep();
			jPanel_head.ab_Undo.setEnabled( false);
			mUndoRenamer = null;
		}
	}
	
	private void undoRename()
	{
		if ( mUndoRenamer != null)
		{
			// Undo is disabled before the rename is reversed, and the renamer is dropped
			// afterwards, so each rename can be undone at most once.
			jPanel_head.ab_Undo.setEnabled( false);
			
			mUndoRenamer.undoRename();
			mUndoRenamer = null;
		}
	}
	
	public void preparePrefixRename()
	{
		// Only the Include column has a prefix field and a Common Prefix button wired to a
		// listener.
		assert fIsIncludeInReorder;
		
		// The programmatic click runs actionPerformed, which fills the field with the inferred
		// prefix.
		jPanel_head.ab_InferPrefix.doClick();

		final JTextField jField_Prefix = jPanel_head.jField_Prefix;
		
		GuiUtil.scrollTo( jField_Prefix);
		
		// The whole suggestion is selected, so whatever the user types replaces it.
		jField_Prefix.selectAll();
		jField_Prefix.requestFocusInWindow();
	}
	
	/**
	 * isCurrent true highlights this Excluder and checks its radio button; false restores the
	 * tail's background and removes the border.
	 */
	public void setUiExcluder( final boolean isCurrent)
	{
		if ( isCurrent)
		{
        	jPanel_head.ab_SelectExcluderRadio.setSelected( true);
            jPanel_head.ab_SelectExcluderRadio.setForeground( Color.WHITE);
            
        	jPanel_head.setBackground( _CURRENT_COLOR);
        	jPanel_head.setOpaque( true);

        	jPanel_tail.setBorder( _CURRENT_BORDER);
		}
		else
		{
        	jPanel_head.ab_SelectExcluderRadio.setSelected( false);
            jPanel_head.ab_SelectExcluderRadio.setForeground( Color.BLACK);
            
        	jPanel_head.setBackground( jPanel_tail.getBackground());
        	jPanel_head.setOpaque( false);
        	
        	jPanel_tail.setBorder( null);
		}
	}
	
    @Override
    public void refreshDescriptiveText() 
    {
        jPanel_head.jLabel_seriesNameInfo.setText( toString());
        
        // The sort button shows the file count and is enabled only for two or more files, since
        // sorting fewer changes nothing.
        jPanel_head.ab_ForceSort.setText( StrUtil.formatWhole( getCount()));
        jPanel_head.ab_ForceSort.setEnabled( getCount() > 1);
    }

    // --------------------------------------------------------------
    // Overrides
    
	@Override
	public void reset()
	{
		final Container container = getContainer();
		
		// removeAll also removes the head, so it is added back first to stay at index 0.
		container.removeAll();
		container.add( jPanel_head);
		
		// removeAll does not pass through the overridden remove, so an older remembered slot is
		// cleared here explicitly.
		jPanel_tail.disableRestoreOrderComponentIndex();
		
		super.reset();
	}
	
	/**
	 * Order comes from user drags and the explicit sort methods, not from the inherited
	 * comparator-based reorder.
	 */
	@Override
	public void reorder( final Comparator<Component> c)
	{
		// Intentionally no-op at this level.
	}

    // --------------------------------------------------------------
    // Implementations
    
	@Override
	public Container getContainer()
	{
		return jPanel_tail;
	}
    
    @Override
    public final Component getComponent()
    {
        return jPanel_tail;
    }
    
    @Override
	public JMenu_ createContextMenu( MouseEvent e)
    {
    	return null;
    }
    
    @Override
    public EAssociation getPurpose()
    {
    	return EAssociation.REORDER;
    }
    
    // --------------------------------------------------------------
    
    @Override
    public String toString()
    {
    	// Include has a leading space. Excluder n gets numeral n-1, so index 1 shows the first
    	// numeral.
    	return (fIsIncludeInReorder ? " Include" : Concat.toStr( "Excluder ", _ROMAN_CAP_NUMERALS[ fIndex - 1]));
    }
    
    // ----------------------------------------------------------------------------
    // Types
    
    private final class JPanel_Reorder_Head extends JPanel 
    implements SeriesControllable.Providable, ActionListener, DocumentListener
    {
    	private final JLabel jLabel_seriesNameInfo = new JLabel();
		/**
		 * The prefix typed here is passed to Renamer by doRename and doReorder.
		 */
		private final JTextField jField_Prefix = JTextFieldFactory.create( 36, JTextFieldFactory.MONO_BOLD_14_FONT, "Type the prefix to be used when renaming files");
		private final AbstractButton ab_InferPrefix = new ButtonUtil.JButton_( "Common Prefix", "Type the most common alphabetical prefix from the selection");
		/**
		 * The label and icon of this button and ab_Reorder swap while Alt is held in the prefix
		 * field; see the key listener.
		 */
		private final AbstractButton ab_Rename = new ButtonUtil.JButton_( "Rename \u2325", 
    			_RENAME_HINT,
    			Constants.ICON_ALPHANUM, Constants.DISABLE_ICON_ALPHANUM);
		private final AbstractButton ab_Reorder = new ButtonUtil.JButton_( "Reorder \u2325",
    			_REORDER_HINT,
    			Constants.ICON_REORDER, Constants.DISABLE_ICON_REORDER);
		private final AbstractButton ab_Undo = new ButtonUtil.JButton_( "Undo",
        	"Restore file names");
        private final AbstractButton ab_Swap = new ButtonUtil.JButton_( "Swap",
            "Exchange Reorder selection with current Excluder");
        private final AbstractButton ab_Exclude = new ButtonUtil.JButton_( "Exclude",
        	"Do not include these in renaming");
        private final AbstractButton ab_Clear = new ButtonUtil.JButton_( "Clear",
            "Drop excluded files in Excluder working area");
		/**
		 * Only Excluder heads display this; the shared ButtonGroup keeps a single Excluder
		 * checked.
		 */
		private final AbstractButton ab_SelectExcluderRadio = new JRadioButton();
        /**
         * Each press builds a fresh force-sort menu bound to this controller.
         */
        private final AbstractButton ab_ForceSort = new JToggle_Popper( Constants.ICON_SORT, Constants.DISABLE_ICON_SORT, "Force one-time sorting", e -> { 
			return new JMenu_ForceSortSC( SeriesController_Reorder.this);
		});
        private final AbstractButton ab_Prefix = new JToggle_Popper( "Common Prefix", "Choose an alphabetical prefix from the selection", e -> {
			return null;
		});
        
        /**
         * Shared setup for both head kinds. Rename and Reorder start hidden until the tail's
         * standoff timer shows exactly one of them.
         */
        private JPanel_Reorder_Head( boolean isExcluder) 
    	{
        	super( _HORIZ_EXPANDING_VERTICAL_FLOW_LAYOUT);        		
    		
    		setBorder( ASeriesController.BARRED_RIGHT_BORDER);
    		
			ab_ForceSort.setHorizontalTextPosition( SwingConstants.LEFT);
        	
    		ab_Reorder.setVisible( false);
    		ab_Rename.setVisible( false);
    	}
        
        /**
         * Builds the Include head: the info and sort row, the prefix field, and the rename and
         * undo row.
         */
        JPanel_Reorder_Head()
        {
        	this( false);
        	assert fIsIncludeInReorder;
        	
        	((JButton) ab_Rename).setDefaultCapable( true);
    		      	
    		// These stay disabled until the prefix field has text (see the document listener) or a
    		// rename succeeds (for Undo).
    		ab_Rename.setEnabled( false);
        	ab_Reorder.setEnabled( false);
    		
        	ab_Undo.setEnabled( false);
    		
    		jLabel_seriesNameInfo.setText( SeriesController_Reorder.this.toString());
    		
    		jField_Prefix.requestFocusInWindow();
    		
    		final JPanel_ topPanel = JPanelFactory.createLineBoxedJPanel()
				.add( jLabel_seriesNameInfo)
				.add( Box.createHorizontalGlue())
				.add( ab_Exclude)
				.add( Box.createHorizontalGlue())
				.add( ab_ForceSort);
    		     		
    		final JPanel_ bottomPanel = JPanelFactory.createLineBoxedJPanel()
				.add( ab_InferPrefix)
				.add( Box.createHorizontalGlue())
				.add( ab_Undo)
				.add( GuiFactory.createGap())
				.add( ab_Reorder)
				.add( ab_Rename);

    		final Container container = this;
    		container.add( topPanel);
            container.add( jField_Prefix);
            container.add( bottomPanel);
            
            final AbstractButton[] abs = ContainerUtil.getAbstractButtons( container);
            // Buttons never take focus, so keyboard focus stays in the prefix field after a click.
            for ( AbstractButton ab: abs)
            {
            	ab.setFocusable( false);
            	ab.setMargin( UiConstants.ZERO_INSET);
            }
            
            jField_Prefix.addActionListener( this);
            jField_Prefix.getDocument().addDocumentListener( this);
            
            jField_Prefix.addKeyListener( new KeyAdapter()
		    {
				@Override
				public void keyPressed( KeyEvent e)
				{
					// While Alt is held, each button shows the action an Alt-click would run,
					// matching the swap in actionPerformed.
					if ( GuiUtil.isAltDown( e))
					{
						ab_Reorder.setText( "<HTML><B>Rename");
						ab_Rename.setText( "<HTML><B>Reorder");
						
						ab_Reorder.setIcon( Constants.ICON_ALPHANUM);
						ab_Rename.setIcon( Constants.ICON_REORDER);
					}
				}
				
				// Any key release, not only Alt, restores the normal labels and icons.
				@Override
				public void keyReleased( KeyEvent e)
				{
					ab_Reorder.setText( "Reorder \u2325");
					ab_Rename.setText( "Rename \u2325");
					
					ab_Reorder.setIcon( Constants.ICON_REORDER);
					ab_Rename.setIcon( Constants.ICON_ALPHANUM);
				}
		    });

            // One listener serves every button; actionPerformed tells them apart by source.
            ButtonUtil.addActionListener( this, abs);
    	}
        
		/**
		 * Builds the Excluder head: a radio button labelled with the Excluder's numeral, the sort
		 * button, Swap and Clear.
		 */
		JPanel_Reorder_Head( final ButtonGroup excluderRadioButtonGroup)
		{
			this( true);
			assert fIsIncludeInReorder == false ;
	        	
			excluderRadioButtonGroup.add( ab_SelectExcluderRadio);
    		ab_SelectExcluderRadio.setText( SeriesController_Reorder.this.toString());
    		
    		final Container container = this;
    		container.add( ab_SelectExcluderRadio);
    		container.add( ab_ForceSort);
    		container.add( ab_Swap);
    		container.add( ab_Clear);
    		
            final AbstractButton[] abs = ContainerUtil.getAbstractButtons( container);
            for ( AbstractButton ab: abs)
            {
            	ab.setFocusable( false);
            	ab.setMargin( UiConstants.ZERO_INSET);
            }
            
    		ButtonUtil.addActionListener( this, abs);
    	}
    	
    	// ----------------------------------------------------------------------------

    	private void doRename()
    	{
    		// Keeps the existing numbering and only changes the prefix; the selection lets the
    		// next keystroke replace the text.
    		final String mPrefix = jField_Prefix.getText();
    		jField_Prefix.selectAll();
    		SeriesController_Reorder.this.prefixedReorder( mPrefix, true);
    	}
    	
    	private void doReorder()
    	{
    		final String mPrefix = jField_Prefix.getText();
    		jField_Prefix.selectAll();
    		// Unlike doRename, this clears the remembered removal slot before renumbering, so no
    		// file is matched back to an old position.
    		SeriesController_Reorder.this.jPanel_tail.disableRestoreOrderComponentIndex();
    		SeriesController_Reorder.this.prefixedReorder( mPrefix, false);
    	}
    	
    	// ----------------------------------------------------------------------------
    	// ActionListener
    	
        @Override
		public void actionPerformed( ActionEvent e)
        {
        	final Object src = e.getSource();
        	final boolean aDown = GuiUtil.isAltDown( e);
        	
            // The commander carries out selection changes and switches the current Excluder.
            final Commander commander = getFilesBrowser().getCommander();
            
            if ( src == ab_SelectExcluderRadio)
            {
                commander.setCurrentExcluder( SeriesController_Reorder.this);
            }
            else if ( src == ab_Clear || src == ab_Exclude)
            {
                SeriesController_Reorder.this.jPanel_tail.disableRestoreOrderComponentIndex();
            	jField_Prefix.setText( "");
                // Include has no Excluder files to drop, so it clears the selection through the
                // commander. An Excluder detaches all of its files and relays out.
                if ( fIsIncludeInReorder)
                	commander.selectNone();
                else
                {
                	final Regfi[] rfs = getComponentOrderedRfs();
                	SeriesController_Reorder.this.disassoc_AnyRemain( rfs);
                	
                	SeriesController_Reorder.this.getContainer().invalidate();
                	TheRepVal.validate( SeriesController_Reorder.this.getContainer());
                }
            }
            else if ( src == ab_Swap)
            {
                // Makes this the current Excluder, then selects exactly its files, exchanging them
                // with the Reorder selection.
                commander.setCurrentExcluder( SeriesController_Reorder.this);
                commander.selectExclusively( getComponentOrderedRfs());
            	jField_Prefix.setText( "");
            }
            else if ( src == ab_InferPrefix)
            {
            	final Regfi[] rfs = getComponentOrderedRfs();
            	
            	jField_Prefix.setText( _inferPrefix( rfs));
            	jField_Prefix.selectAll();
            	jField_Prefix.requestFocusInWindow();
            }
            else if ( src == ab_Rename)
            {
            	// Alt inverts the button's meaning: an Alt-click on Rename renumbers instead.
            	if ( aDown == false)
            		doRename();
            	else
            		doReorder();
            }
            else if ( src == ab_Reorder)
            {
            	if ( aDown == false)
            		doReorder();
            	else
            		doRename();
            }
            else if ( src == ab_Undo)
            {
            	jField_Prefix.setText( "");
            	SeriesController_Reorder.this.undoRename();
            }
            else if ( src == jField_Prefix)
            {
            	// invoked by [Enter] in Alphanumeric text field.
            	if ( isInAlphanumOrderAndNoDoubleSeqs())
            		ab_Rename.doClick( UiConstants.CLICK_DURATION_MILLISEC);
            	else
            		ab_Reorder.doClick( UiConstants.CLICK_DURATION_MILLISEC);
            	
            	jField_Prefix.requestFocusInWindow();
            	jField_Prefix.selectAll();
            }
        }
    	
		@Override
		public SeriesControllable provideSeriesControllable()
		{
			return SeriesController_Reorder.this;
		}
		
		@Override
		public String toString()
		{
			return SeriesController_Reorder.this.toString();
		}
    	
		// ----------------------------------------------------------------------------
		// DocumentListener
		
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			// Rename and Reorder are enabled only while the prefix is non-empty.
			boolean enabled = (jField_Prefix.getText().isEmpty() == false);
			ab_Reorder.setEnabled( enabled);
			ab_Rename.setEnabled( enabled);
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			boolean enabled = (jField_Prefix.getText().isEmpty() == false);
			ab_Reorder.setEnabled( enabled);
			ab_Rename.setEnabled( enabled);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {}
    }
    
    private class JPanel_Reorder_Tail extends JPanel 
    implements SeriesControllable.Providable, DragNDrop.DropChildTargetable, DragGestureListener, JPanel_NeverEmpty.CanBePresentIfInvisible, ActionListener
    {
    	/**
    	 * Adds and removes that fall within this window of each other produce a single order
    	 * check.
    	 */
    	private static final int _STAND_OFF_MILLISEC = 300;
    	private final Timer fStandoffTimer;
    	
    	private FileControllable mDraggingFc = null;
    	private String mLastRemovedFileName = "";
    	private int mLastRemovedComponentIndex = -1;
    	
    	JPanel_Reorder_Tail()
    	{
    		super( new CornerInsetLayout2( true, 5));
    		
    		setBorder( _BOTTOM_PAD_BORDER);
    		
			// Only Include gets the timer and a drop target, so only it can be reordered by
			// dragging.
			fStandoffTimer = fIsIncludeInReorder ? new Timer( _STAND_OFF_MILLISEC, this) : null;
    		
    		if ( fIsIncludeInReorder)
    		{
    			// One-shot and coalesced: each restart pushes the check back, and it fires once
    			// after activity stops.
    			fStandoffTimer.setRepeats( false);
    			fStandoffTimer.setCoalesce( true);
    			
    			new DropTarget( this, new ComponentDropTargetListenerImpl( this));
    		}
    	}
    	
    	/**
    	 * Returns the remembered index (or -1) and forgets both the index and the name, so a slot
    	 * can be used at most once.
    	 */
    	private int disableRestoreOrderComponentIndex()
    	{
			mLastRemovedFileName = ""; // To prevent addRestore.
			int i = mLastRemovedComponentIndex;
			mLastRemovedComponentIndex = -1;
			return i;
    	}
    	
    	// ----------------------------------------------------------------------------
    	// Component
    	
		@Override 
		public void removeNotify()
		{
			// Stopping and detaching the timer keeps it from firing after the panel leaves the
			// hierarchy.
			if ( fStandoffTimer != null)
			{
				fStandoffTimer.removeActionListener( this);
				fStandoffTimer.stop();
			}
			
			super.removeNotify();
		}
		
		@Override
		public void remove( final Component compToRemove)
		{
			// The old bounds are repainted so the area the component occupied is cleared.
			repaint( compToRemove.getBounds());
			
			if ( fIsIncludeInReorder && compToRemove instanceof FileControllable)
			{
				// The position is found by identity. For example, a file at child index 3 records
				// 3 together with its file name, so a same-named add can return to index 3.
				int i = Util.indexOfIdentity( compToRemove, getComponents());
				if ( i != -1)
        		{
					mLastRemovedComponentIndex = i;
        			mLastRemovedFileName = ((FileControllable) compToRemove).provideRf().getFileName();
        		}
				
				fStandoffTimer.restart();
			}
			
			super.remove( compToRemove);
		}
		
		@Override
		public Component add( final Component comp)
		{
			// Restores position only for the first added file whose name matches the last removal.
			// Example: "pic+.jpg" removed at 4 and then "pic.jpg" added goes back to 4, clearing
			// the slot. A non-matching file is appended and the slot is kept.
			if ( fIsIncludeInReorder && mLastRemovedComponentIndex != -1 && comp instanceof FileControllable)
			{
				final Regfi rf = ((FileControllable) comp).provideRf();
				if ( mLastRemovedFileName.equals( rf.getFileName()) || mLastRemovedFileName.replace( _PROMOTED_INDICATION, ".").equals( rf.getFileName().replace( _PROMOTED_INDICATION, ".")))
				{
					return super.add( comp, disableRestoreOrderComponentIndex());
				}
			}
			
			return super.add( comp);
		}
    	
		@Override
		protected void addImpl( final Component comp, final Object v, final int index)
		{
			super.addImpl( comp, v, index);
			
			// Every add path, including indexed inserts from a drop, restarts the order check.
			if ( fIsIncludeInReorder && comp instanceof FileControllable.Providable)
				fStandoffTimer.restart();
		}
		
    	// ----------------------------------------------------------------------------
    	// DragGestureListener

		@Override
		public void dragGestureRecognized( final DragGestureEvent dge)
		{
			final Component comp = dge.getComponent();
			
			if ( comp.isEnabled() && comp instanceof FileControllable.Providable)
			{
				// Remembered so flavorDrop can move this component; the transferred string itself
				// is not used for placement.
				mDraggingFc = ((FileControllable.Providable) comp).provideFileControllable();

				// Dragging an unselected file selects it first.
				if ( mDraggingFc.isSelected() == false)
				{
					SeriesController_Reorder.this.getFilesBrowser().getCommander().select( true, mDraggingFc.provideRf());
				}
		
				// Disabled during the drag as a sign it is being moved; dragDropEnd re-enables it
				// whether or not the drop succeeded.
				comp.setEnabled( false);

				final String absolutePathStr = mDraggingFc.provideRf().getAbsolutePathName();
				
				final Transferable transferable = new StringSelection( absolutePathStr);
				
				DragSource.getDefaultDragSource().startDrag( dge, DragSource.DefaultMoveDrop, transferable, new DragSourceAdapter()
				{
					@Override
					public void dragDropEnd( final DragSourceDropEvent dsde)
					{
						comp.setEnabled( true);
					}
				});
			}
		}
		
    	// ----------------------------------------------------------------------------
		// SeriesControllable.Providable
		
		@Override
		public SeriesControllable provideSeriesControllable()
		{
			return SeriesController_Reorder.this;
		}
		
		// ----------------------------------------------------------------------------
		// ActionListener
		
		@Override
		public void actionPerformed( ActionEvent e)
		{
			// Shows exactly one of Rename or Reorder: Rename when the on-screen order already
			// matches alphanumeric order with distinct sequence numbers.
			if ( e.getSource() == fStandoffTimer && fIsIncludeInReorder)
			{
				final boolean isInAlphanumOrder = isInAlphanumOrderAndNoDoubleSeqs();
				
				jPanel_head.ab_Reorder.setVisible( isInAlphanumOrder == false);
				jPanel_head.ab_Rename.setVisible( isInAlphanumOrder);
			}
		}
		
		@Override
		public String toString()
		{
			return SeriesController_Reorder.this.toString();
		}
		
		// ----------------------------------------------------------------------------
		// Innards
		
		private class ComponentDropTargetListenerImpl extends DragNDrop.ADropTarget<String>
		{
			ComponentDropTargetListenerImpl( JPanel dropTargetComponent)
			{
				super( DataFlavor.stringFlavor, dropTargetComponent, DragNDrop.EDropCursor.PROXY_FILE);
			}
			
			// ----------------------------------------------------------------------------
			
			@Override
			public void flavorDrop( final DragNDrop.ChildDropTargetDropEvent childDropEvent, final String droppedString)
			{
				// Acts only on drags started in this panel and never at index 0, which is the
				// head.
				if ( childDropEvent.siblingComponentIndex > 0 && JPanel_Reorder_Tail.this.mDraggingFc != null)
				{
					final Container container = JPanel_Reorder_Tail.this;
					
					// A drop past the last child appends the file.
					if ( childDropEvent.siblingComponentIndex == container.getComponentCount())
					{
						container.add( JPanel_Reorder_Tail.this.mDraggingFc.getComponent());
					}
					else
					{
						int draggingComponentIndex = Util.indexOf( JPanel_Reorder_Tail.this.mDraggingFc.getComponent(), container.getComponents());
						// Removing a component that sits above the target shifts the target up by
						// one. Example: [head, A, B, C] with A dropped at 3 becomes [head, B, A,
						// C] through an insert at 2.
						if ( draggingComponentIndex != -1 && draggingComponentIndex < childDropEvent.siblingComponentIndex)
							container.add( JPanel_Reorder_Tail.this.mDraggingFc.getComponent(), childDropEvent.siblingComponentIndex-1);
						else
							container.add( JPanel_Reorder_Tail.this.mDraggingFc.getComponent(), childDropEvent.siblingComponentIndex);
					}
				}
				
				// Cleared on every drop, including ignored ones, so a stale drag can never move a
				// file later.
				JPanel_Reorder_Tail.this.mDraggingFc = null;
			}
		}
    }
}
