/*
 * Shows a window of word completions just below a text component and keeps it in step with what is
 * typed there. The constructor builds a non-focusable list inside a scroll pane, pins the window
 * under the component, sizes it once, and then listens to the list, the component and the
 * component's document. Insertions rebuild the list at once, while deletions wait for a 350 ms
 * one-shot timer; both rebuilds work from the last space-separated word of the text. Picking an
 * entry rewrites that word in the component, and removeNotify unregisters every listener the
 * constructor added.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.window.YWindow;
import oz.zomg.fileaxy._common.util.StrUtil;

/**
 * Non-focusable popup shown under a text component, listing suggested completions for the word being typed.
 */
public class YWindow_SuggestWordPopup extends YWindow
   implements ActionListener
   		,AncestorListener
   		,DocumentListener
   		,FocusListener
   		,ListSelectionListener
{
	//________________________________________________________________________________
	private static final boolean _DEBUG = false;

	/**
	 * Fragments shorter than this leave the list empty; "fil" is searched but "fi" is not.
	 */
	private static final int _MIN_CHARS_FOR_SUGGEST = 3;
	//________________________________________________________________________________

	private static final Font _MONO_12_FONT = Font.decode( "Monospaced 12" );

	/**
	 * One-shot, coalescing timer set up in the constructor; removeUpdate restarts it, so a run of
	 * deletions leads to a single adjustList about 350 ms after the last one.
	 */
	private final Timer fStandoffTimer = new Timer( 350, this );

	private final JList<String> jList = new JList<>();
	private final JTextComponent jTextComponent;

	/**
	 * adjustList compares these with a lower-cased fragment using startsWith and keeps only the
	 * first adjacent run of matches, so the words need to be lower case and sorted for every match
	 * to be found.
	 */
	private final String[] fSuggestWords;

	/**
	 * Last non-empty result of adjustList; it is searched instead of the full list when the new
	 * fragment only extends mPrevFragment, e.g. going from "fil" to "file".
	 */
	private String[] mNarrowedWords = StrUtil.NO_STRINGS;
	/**
	 * Last fragment of at least 3 characters that was searched; empty until the first such search.
	 */
	private String mPrevFragment = "";

	public YWindow_SuggestWordPopup( final JTextComponent jTextComponent, final String[] suggestWords ) {
		super();
		this.fStandoffTimer.setRepeats( false );
		this.fStandoffTimer.setCoalesce( true );

		//----------------------------------------
		this.fSuggestWords = suggestWords;
		this.jTextComponent = jTextComponent;
		//----------------------------------------
		{
			this.setLayout( JPanelFactory.SINGLETON_MAXI_LAYOUT );
			// Neither the window, the list nor the scroll pane can take focus, so keystrokes stay
			// in the text component while the popup is up.
			this.setFocusableWindowState( false );
			this.setFocusable( false );
			this.jList.setFocusable( false );
			this.jList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			this.jList.setLayoutOrientation( JList.VERTICAL );  //IS default orientation
			this.jList.setFont( _MONO_12_FONT );
			final Component fp = JScrollPaneFactory_.create( this.jList,
				JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_NONE,
				JScrollPaneFactory_.EUsingInternalBorder.NONE );
			fp.setFocusable( false );
			this.add( fp );
		}
		//----------------------------------------
		this.moveUnder( jTextComponent );
		// Sizes the popup from the text the component already holds.
		this.adjustList();
		//----------------------------------------
		this.jList.addListSelectionListener(this);
		// Each listener added here is removed again in removeNotify.
		jTextComponent.addAncestorListener( this );
		jTextComponent.addFocusListener( this );
		jTextComponent.getDocument().addDocumentListener( this );
		//----------------------------------------
	}

	/**
	 * Pins the popup's top-left to the component's bottom-left in screen coordinates: the point
	 * (0, height) is converted into the owning window's space, then shifted by that window's
	 * location.
	 */
	private void moveUnder( final Component component ) {
		final Window win = SwingUtilities.windowForComponent( component );
		final Point pinPoint = SwingUtilities.convertPoint( component, 0, component.getHeight(), win );
		final Point pinPointScreen = win.getLocation();
		pinPointScreen.translate( pinPoint.x, pinPoint.y );

		this.setLocation( pinPointScreen );
	}

	/**
	 * Rebuilds the list model from the last word of the text and resizes the popup. newWords stays
	 * empty in four cases: there is no last word, the word is under 3 characters, nothing matches,
	 * or the only match equals the word.
	 */
	private void adjustList() {
		String[] newWords = StrUtil.NO_STRINGS;
		final String fullText = this.jTextComponent.getText();

		final int startIndex = _startIndex( fullText );
		if ( startIndex != -1 ) {
			final String trimmedText = fullText.substring( startIndex ).toLowerCase();
			if ( trimmedText.length() >= _MIN_CHARS_FOR_SUGGEST ) {
				// Narrowing holds only when the new fragment is longer and starts with the old
				// one; after a deletion or a new word, the full list is searched again.
				final boolean addingToPrevious = !mPrevFragment.isEmpty() && trimmedText.length() > mPrevFragment.length() && trimmedText.startsWith( mPrevFragment );
				mPrevFragment = trimmedText;
				final String[] searchInWords = addingToPrevious ? mNarrowedWords : fSuggestWords;
				int sf = 0;
				// sf stops on the first match and sl just past the run that follows it; e.g. "fil"
				// in [ "edit", "file", "filter", "find" ] gives sf 1, sl 3, two matches.
				while ( sf < searchInWords.length && !searchInWords[sf].startsWith( trimmedText ) ) { sf += 1; }
				if ( sf != searchInWords.length ) {
					int sl = sf;
					while ( sl < searchInWords.length && searchInWords[sl].startsWith( trimmedText ) ) { sl += 1; }
					final int matchLength = sl - sf;
					// A single match that is exactly the typed word has nothing left to complete,
					// so the list stays empty.
					if ( matchLength >= 2 || matchLength == 1 && !trimmedText.equals( searchInWords[sf] ) ) {
						newWords = new String[ matchLength ];
						System.arraycopy( searchInWords, sf, newWords, 0, matchLength );
						mNarrowedWords = newWords;
					}
				}
			}
 		}

		this.jList.setModel( GuiFactory.createImmutableListModel( newWords ) );

		// Height is the list's preferred height, capped at half the owning window's height; the
		// scroll pane covers longer lists, and the width follows the text component.
		final int maxHeight = SwingUtilities.windowForComponent( this.jTextComponent ).getSize().height / 2;
		final int prefHeight = this.jList.getPreferredSize().height;
		final int calcHeight = Math.min( maxHeight, prefHeight );

		final int width = this.jTextComponent.getWidth();
		this.setMinimumSize( width, calcHeight );
		this.setSize( width, calcHeight );
	}

	@Override
	public void removeNotify() {
		// Stopping the timer and detaching from the component and its document keeps them from
		// calling back into a popup that is no longer displayable.
		this.fStandoffTimer.removeActionListener( this );
		this.fStandoffTimer.stop();
		this.jTextComponent.removeAncestorListener( this );
		this.jTextComponent.removeFocusListener( this );
		this.jTextComponent.getDocument().removeDocumentListener( this );
		super.removeNotify();
	}

	@Override
	public void actionPerformed( final ActionEvent ae ) {
		if ( ae.getSource() == this.fStandoffTimer ) {
			this.adjustList();
		}
	}

	@Override
	public void valueChanged( final ListSelectionEvent e ) {
		// Acts only once the selection settles. The chosen word replaces everything after the last
		// space, e.g. "open fil" with "filter" becomes "open filter".
		if ( !e.getValueIsAdjusting() ) {
			final Object newWord = this.jList.getSelectedValue();
			if ( newWord != null ) {
				final String fullText = this.jTextComponent.getText();
				final int startIndex = _startIndex( fullText );
				if ( startIndex != -1 ) {
					final String trimmedText = fullText.substring( 0, startIndex );
					// setText changes the document, which reaches the listeners below and rebuilds
					// the list for the completed word.
					jTextComponent.setText( trimmedText + newWord.toString() );
				}
			}
		}
	}

	//DocumentListener ==============================

	@Override
	public void insertUpdate( final DocumentEvent e ) {
		// Insertions refresh the list immediately.
		this.adjustList();
	}
	@Override
	public void removeUpdate( final DocumentEvent e ) {
		// Deletions are deferred through the timer.
		this.fStandoffTimer.restart();
	}
	@Override
	public void changedUpdate( final DocumentEvent e ) {}

	//FocusListener ==============================
	@Override
	public void focusGained( final FocusEvent e ) {
		// The popup stays above other windows only while its text component has focus.
		this.setAlwaysOnTop( true );
	}
	@Override
	public void focusLost( final FocusEvent e ) {
		this.setAlwaysOnTop( false );
	}

	//AncestorListener ==============================

	@Override
	public void ancestorAdded( final AncestorEvent aEvent ) {}
	@Override
	public void ancestorRemoved( final AncestorEvent aEvent ) {}
	@Override
	public void ancestorMoved( final AncestorEvent aEvent ) {
		// Follows the text component when it or one of its ancestors moves.
		this.moveUnder( jTextComponent );
	}

	//----------------------------------------
	private static int _startIndex( final String fullText ) {
		final int lastWordStart = fullText.lastIndexOf( ' ' );
		return lastWordStart == -1
			? ( fullText.isEmpty() ? -1 : 0 )
			: ( ( lastWordStart + 1 ) < fullText.length() ? ( lastWordStart + 1 ) : -1 );
	}
	//__________
}
