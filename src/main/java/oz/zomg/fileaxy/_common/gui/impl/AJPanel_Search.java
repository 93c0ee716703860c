/*
 * A right-aligned search field with a clear button that waits for a pause in typing. Each insert
 * or removal restarts a 666 ms one-shot timer; when it fires, the panel may show word suggestions
 * and then runs the search. Searches go to the subclass's doSearch later on the event thread, and
 * only when the text is empty or has reached the configured length. Pressing Enter selects the
 * text and searches at once. The timer listener is attached in addNotify, and removeNotify
 * detaches it, stops the timer and disposes any popup.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JTextFieldFactory;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;

/**
 * A search-with-field feature
 *
 */
@SuppressWarnings("serial")
public abstract class AJPanel_Search
        extends JPanel_
        implements ActionListener, DocumentListener
{
    // Static
    //
    public static enum EWordSuggestion implements EnumNamingConvention.AbleName {
        ENABLE, DISABLE
    }

    private static final Font _DIALOG_16_FONT = Font.decode("Dialog 16");


    private final int fSearchWhenCharCount;

    private final AbstractButton ab_ClearSearch = new ButtonUtil.JButton_(String.valueOf('\u232B'),
            "Clear search text and any results" );
    private final JTextField jField_Search = JTextFieldFactory.create(18, JTextFieldFactory.MONO_BOLD_13_FONT);

    /**
     * The timer is built with this as its listener; addNotify removes and re-adds it so only one
     * registration exists.
     */
    private final Timer fStandoffTimer = new Timer(666, this);
    private final boolean fIsSuggestingWords;

    /** The Swing dialog window used to display suggested words and phrases.
     */
    private YWindow_SuggestWordPopup mSwpDialog = null;


    protected AJPanel_Search(
            final EWordSuggestion suggestWordsOrNot, final int setSearchWhenCharCount,
            final int searchFieldWidthInPixels, final String searchFieldTooltip)
    {
        super(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        fStandoffTimer.setRepeats(false);
        fStandoffTimer.setCoalesce(true);

        fSearchWhenCharCount = setSearchWhenCharCount;
        fIsSuggestingWords = suggestWordsOrNot.isEnable();

        final Dimension CLEAR_BOX_DIMENSION = new Dimension(26, 28);

        final Dimension searchBoxDimension = new Dimension(searchFieldWidthInPixels, CLEAR_BOX_DIMENSION.height);

        ab_ClearSearch.setFocusable(false);
        ab_ClearSearch.setBorder(null);
        ab_ClearSearch.setContentAreaFilled(false);
        ab_ClearSearch.setFont(_DIALOG_16_FONT);
        ab_ClearSearch.setMargin(UiConstants.ZERO_INSET);
        ab_ClearSearch.setPreferredSize(CLEAR_BOX_DIMENSION);
        ab_ClearSearch.setMinimumSize(CLEAR_BOX_DIMENSION);
        ab_ClearSearch.setEnabled(false);

        // Allows about ten pixels per column, so 180 px gives 18 columns.
        jField_Search.setColumns(searchFieldWidthInPixels/10);
        jField_Search.setToolTipText(searchFieldTooltip);
        jField_Search.setPreferredSize(searchBoxDimension);
        jField_Search.setMaximumSize(searchBoxDimension);
        jField_Search.setHorizontalAlignment(JTextField.CENTER);
        jField_Search.setMargin(UiConstants.ZERO_INSET);
        jField_Search.setFocusCycleRoot(true);

        this.add(jField_Search);
        this.add((ab_ClearSearch.getBorder() != null) ? Box.createHorizontalStrut(4) : Box.createHorizontalStrut(0));
        this.add(ab_ClearSearch);

        ab_ClearSearch.addActionListener(this);
        jField_Search.addActionListener(this);
        jField_Search.getDocument().addDocumentListener(this);
    }

    protected abstract void doSearch(final String searchField);
    protected abstract String[] getSuggestedWords();

    public final JTextComponent getSearchField() {
        return jField_Search;
    }

    /** Ideally done when the search context changes, *before* doing a new search.
     */
    protected void doSearchContextChanged() {
        dismissSuggestionsPopup();
        // An empty field triggers nothing here; otherwise the search runs again after the standoff
        // delay.
        if (!jField_Search.getText().isEmpty()) {
            fStandoffTimer.restart();
        }
    }

    private boolean isNoSearchTerm() {
        return jField_Search.getText().trim().isEmpty();
    }

    public void clearTerms() {
        // doClick fires only when the button is enabled, and doTextSearch enables it only for
        // non-empty text.
        ab_ClearSearch.doClick();
    }

    private void doTextSearch() {
        // The grey background marks a pending search until the queued task restores the normal
        // color.
        jField_Search.setBackground(Color.LIGHT_GRAY);
        String searchField = jField_Search.getText();

        ab_ClearSearch.setEnabled(!searchField.isEmpty());
        // With a threshold of 3, "ab" queues no search but "abc" does; empty text always searches,
        // so results can be cleared. The queued task reads the field again, so it uses whatever
        // text is there when it runs.
        if (searchField.isEmpty() || (searchField.length() >= fSearchWhenCharCount)) {
            SwingUtilities.invokeLater(() -> {
                doSearch(jField_Search.getText());
                jField_Search.setBackground(JTextFieldFactory.FIELD_BACK_COLOR);
            });
        }
    }
    public void requestSearchFieldAsFocus() {
        jField_Search.requestFocusInWindow();
    }

    /**
     * Both popup methods lock this panel, so their checks and updates of mSwpDialog do not
     * interleave.
     */
    private synchronized void doSuggestionsPopup() {
        if (!fIsSuggestingWords) { return; }

        // A popup is needed only while the field has focus and the caret sits at the end of
        // non-empty text with nothing selected; a start other than 0 rules out empty text.
        boolean needsSwpDialog =
                    jField_Search.isFocusOwner()
                    && (jField_Search.getSelectionStart() != 0)
                    && (jField_Search.getSelectionStart() == jField_Search.getSelectionEnd())
                    && (jField_Search.getSelectionEnd() == jField_Search.getText().length());

        // Show the popup when needed, dismiss it once no longer needed
        if ((mSwpDialog == null) && needsSwpDialog) {
            // A popup is created once per showing; while one is open, later timer ticks only
            // decide whether to dismiss it.
            String[] wordList = getSuggestedWords();
            mSwpDialog = new YWindow_SuggestWordPopup(jField_Search, wordList);
            mSwpDialog.setVisible(true);
            mSwpDialog.toFront();

        } else if ((mSwpDialog != null) && !needsSwpDialog) {
            dismissSuggestionsPopup();
        }
    }

    private synchronized void dismissSuggestionsPopup() {
        if (mSwpDialog != null) {
            mSwpDialog.dispose();
            mSwpDialog = null;
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        fStandoffTimer.removeActionListener(this); // avoids a duplicate listener
        fStandoffTimer.addActionListener(this);
    }

    @Override
    public void removeNotify() {
        fStandoffTimer.removeActionListener(this); // weakly suspenders-and-belt
        fStandoffTimer.stop();
        dismissSuggestionsPopup();

        super.removeNotify();
    }

    // Inherited  ActionListener
    @Override
    public void actionPerformed(final ActionEvent evt) {
        final Object srcNow = evt.getSource();

        // A timer tick means the pause after typing has elapsed.
        if (srcNow == fStandoffTimer) {
            doSuggestionsPopup();
            doTextSearch();

        } else if (srcNow == ab_ClearSearch) {
            dismissSuggestionsPopup();

            ab_ClearSearch.setEnabled(false);
            // The emptied document fires removeUpdate, which restarts the timer, so the empty
            // search runs after the delay.
            jField_Search.setText("");  // keep AFTER the above block; changes control state

        } else if (srcNow == jField_Search) {
            dismissSuggestionsPopup();

            // Selecting all lets the next keystroke replace the whole term.
            jField_Search.selectAll();

            doTextSearch();
        }
    }

    // Inherited DocumentListener
    @Override
    public void changedUpdate(final DocumentEvent evt) {}
    /**
     * Attribute changes are ignored; only inserts and removals restart the timer, so steady typing
     * puts off the search until a 666 ms pause.
     */
    @Override
    public void insertUpdate(final DocumentEvent evt) { fStandoffTimer.restart(); }
    @Override
    public void removeUpdate(final DocumentEvent evt) { fStandoffTimer.restart(); }
}
