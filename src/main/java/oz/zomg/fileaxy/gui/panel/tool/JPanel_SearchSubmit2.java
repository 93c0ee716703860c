/*
 * A search bar that pairs the base class's text field with a combo choosing which part of a file
 * to search, and runs searches through the browser's commander. Searches submitted from the field,
 * or reported by the search publisher, enter a newest-first history of at most 12 predicates. The
 * field's right-click menu lists that history so a search can be run again. The combo offers every
 * search target, minus MIME and SHA-1 when the platform lacks support for them, and both controls
 * are enabled only while the inventory is non-empty. Element notifications call hilite on the
 * panel while the search tab is selected.
 */
package oz.zomg.fileaxy.gui.panel.tool;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.AJPanel_Search;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.TagWords;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;

public class JPanel_SearchSubmit2 extends AJPanel_Search implements
        Mutator.Listenable<FilesBrowser,NotificationHolder.EStateMutation,Searcher.SearchPredicator>,
        Elementor.Listenable<Regfi>,
        FilesBrowser.Provider
{

    private static final String _COMBO_TIP =
            "<HTML>" +
            "Choose what information to search<BR>"+
            "<HR>"+
            "<B>Name</B> is file name only<BR>"+
            "<B>Path</B> is all parent directories and file name<BR>"+
            "<B>Folder</B> is file's immediate parent only<BR>"+
            "<B>Directory</B> is Path without file name<BR>"+
            "<B>Owner</B> is user account that created file<BR>"+
            "<B>MIME</B> is Multi-purpose Internet Mail Extensions<BR>"+
            "<B>SHA-1</B> is Secure Hashing Algorithm v1<BR>"+
            "&nbsp;&nbsp;&nbsp;<SMALL><I>but only on selections that have been SHA-1 'clipped'</I></SMALL><BR>";

    private static final String _FIELD_TIP =
        "<HTML>" +
            "Enter search terms<HR>" +
            "<TT"+">Ctl+X,C,V</"+"TT>"+" to cut, copy, paste terms<BR>"+
            "<TT"+">Right-click</"+"TT>"+" for recent searches<BR>"+
            "For <B>regex</B>, see '<U>Select by Words</U>'<BR>"+
            "<HR>"+
            "<B"+">quotes</B>"+" require exact match, ex. <I>\"a\"</I><BR>"+
            "<B"+">'&'</B>"+" will require each search term be present, ex. <I>Sun & Moon</I><BR>"+
            "<B"+">'*'</B>"+" will wildcard a prefix, ex. <I>2013*</I><BR>or wildcard a suffix, ex. <I>*.png</I><BR>";

    private static final Searcher.ESearchWhere[] _SEARCH_WHERE_ENUMS;
    static {
        // Built once when the class loads: all ESearchWhere values, minus MIME when the platform
        // is not MIME aware and minus SHA1 when no SHA-1 hash is available.
        EnumSet<Searcher.ESearchWhere> en = EnumSet.allOf(Searcher.ESearchWhere.class);
        if( !Constants.IS_PLATFORM_MIME_AWARE )
            en.remove(Searcher.ESearchWhere.MIME);
        if( !IoUtil.Hash.hasSha1() )
            en.remove(Searcher.ESearchWhere.SHA1);
        _SEARCH_WHERE_ENUMS = en.toArray(new Searcher.ESearchWhere[en.size()]);
    }
    // most recent searches kept first
    private static final int _MRU_SEARCH_SIZE = 12;

    private final JComboBox<Searcher.ESearchWhere> jCombo_LookIn = new JComboBox<>(_SEARCH_WHERE_ENUMS);

    /**
     * Recent predicates, newest first; shared by mruSearch and the popup menu.
     */
    private final Deque<Searcher.SearchPredicator> fSearchDeq = new ArrayDeque<>();


    public JPanel_SearchSubmit2(FilesBrowser browser ) {
        super(EWordSuggestion.ENABLE, 2, 180, _FIELD_TIP);
        set(browser);


        jCombo_LookIn.setToolTipText(_COMBO_TIP);
        jCombo_LookIn.setFocusable(false); jCombo_LookIn.setMaximumSize(Constants.SMALL_BUTTON_DIMENSION);
        // Restores the last persisted search target.
        jCombo_LookIn.setSelectedItem(browser.getPersister().recallSearchWhereEnum());

        // The combo goes in at index 0 with a 4-pixel strut at index 1, so it sits before the
        // components added by the base class.
        add(jCombo_LookIn, 0);
        add(Box.createHorizontalStrut(4), 1);
        // Combo changes reach actionPerformed, which calls doSearchContextChanged.
        jCombo_LookIn.addActionListener(this);


        NotificationHolder broadcaster = browser.getNotifications();

        // listen to search predicate changes
        broadcaster.getPublisher_Search().addListenerWeakly(this);

        broadcaster.getPublisher_RfElements().addListenerWeakly(this);

        broadcaster.enableWhenInventoryNonEmpty(jCombo_LookIn);
        broadcaster.enableWhenInventoryNonEmpty(getSearchField());


        // When the history is empty, the factory returns null instead of a menu.
        GuiFactory.addPopupFactoryListener(getSearchField(), event->{
                if( !fSearchDeq.isEmpty() ) {
                    JMenu_SearchField menu = new JMenu_SearchField();
                    return menu;
                }
                return null;
            });
    }





    /*
     * AJPanel_Search
     */

    @Override
    protected void doSearch(String searchText) {
        // The search target is read from the combo at the moment of the search, not from the
        // persisted value.
        Searcher.ESearchWhere whereWhat = getSearchWhereEnum();
        provideFilesBrowser(). getCommander().search(searchText, whereWhat);
    }


    @Override
    protected String[] getSuggestedWords() {
        // Suggestions depend on the selected target; TagWords excludes most stopwords and keeps
        // only words 3 to 28 characters long.
        Searcher.ESearchWhere sWhat = getSearchWhereEnum();
        // Stopwords: smaller than 3 can return a lot of items
        String[] words = new TagWords(provideFilesBrowser(), TagWords.EStopWord.EXCLUDE_MOST, sWhat).setWordLengthFilter(3,28).getOrderedTagWords();
        return words;
    }


    private Searcher.ESearchWhere getSearchWhereEnum() {
        return (Searcher.ESearchWhere)jCombo_LookIn.getSelectedItem();
    }

    private Searcher.SearchPredicator getCurrentSp() {
        // Builds a new predicator on each call; the menu compares it with history entries using
        // equals.
        return new Searcher.SearchPredicator(getSearchWhereEnum(), getSearchField().getText());
    }




    /*
     * Elementor
     */

    @Override
    public void notify(Elementor.EElemental e, Regfi[] rfs) {

        FilesBrowser browser = provideFilesBrowser();
        // This only happens while the search tab is shown; hilite is called first with gray, then
        // with its default.
        if( browser.getUi().getSelectedTab() == JTabs_Thumbler.EView.SEARCH_TAB ) {
            GuiUtil.hilite(this, Color.GRAY);
            GuiUtil.hilite(this);
        }
    }

    /**
     * Reflect searching started from outside of this panel; programatically
     */
    @Override
    public void notify(FilesBrowser browser, NotificationHolder.EStateMutation mutation, Searcher.SearchPredicator search) {

        switch( mutation ) {
            case SEARCH_PREDICATE:
                if( search != null ) {
                    // A predicate equivalent to the current combo and text, such as one from a
                    // search typed here, changes nothing, so the field is not rewritten and the
                    // history is not reordered.
                    if( !search.isEquivalent(getSearchWhereEnum(), getSearchField().getText()) ) {
                        getSearchField().setText(search.getSearchText());
                        jCombo_LookIn.setSelectedItem(search.getSearchWhere());
                        mruSearch(search);
                    }
                } else {
                    // A null predicate clears the text but leaves the combo and the history alone.
                    getSearchField().setText("");
                }
                break;
            default:
                break;
        }
    }






    private void mruSearch(Searcher.SearchPredicator pred) {
        // Empty text never enters the history.
        if( !pred.getSearchText().isEmpty() ) {

            // Relies on SearchPredicator.equals, so a repeated search moves to the front instead
            // of appearing twice; with 12 entries, a new one makes 13 and the oldest at the tail
            // is dropped, while a repeat keeps the size at 12.
            if( fSearchDeq.contains(pred) )
                fSearchDeq.remove(pred);
            fSearchDeq.addFirst(pred);
            if( fSearchDeq.size() > _MRU_SEARCH_SIZE )
                fSearchDeq.removeLast();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object src = event.getSource();
        if( src == jCombo_LookIn ) {
            doSearchContextChanged();
        } else if( src == getSearchField() ){
            // remember MRU
            mruSearch(getCurrentSp());
            // History is recorded here because notify skips it when the reported predicate matches
            // the field, which is the case for searches typed in it; recording happens before the
            // base class handles the event.
            super.actionPerformed(event);
        } else  {
            super.actionPerformed(event);
        }
    }




    /**
     * Right-click menu listing the history entries newest first, with Clear Menu at the end.
     */
    private class JMenu_SearchField extends JMenu_ implements ActionListener {

        private final boolean _IS_SELECTED_TEXT_RANGE_NOT_RESET_BY_FOCUS_LISTENER = false;

        private final AbstractButton jItem_Cut = new ButtonUtil.JItem("Cut", null);
        private final AbstractButton jItem_Copy = new ButtonUtil.JItem("Copy", null);
        private final AbstractButton jItem_Paste = new ButtonUtil.JItem("Paste", null);

        private final AbstractButton jItem_ClearMenu = new ButtonUtil.JItem("Clear Menu", "Forget previous searches");

        private JMenu_SearchField() {

            if( !fSearchDeq.isEmpty() ) {
                // recent search history; current search is disabled
                Searcher.SearchPredicator menuSp = getCurrentSp();

                for( Searcher.SearchPredicator menuSp2 : fSearchDeq ) {
                    AbstractButton jItem = new ButtonUtil.JItem(menuSp2.getSearchText(), null, Constants.ICON_SEARCH, Constants.DISABLE_ICON_SEARCH);
                    // Each item carries its predicate, which actionPerformed reads back.
                    GuiUtil.putDuckType(jItem, Searcher.SearchPredicator.class, menuSp2);
                    // Disables the entry equal to the current combo and text.
                    jItem.setEnabled(!menuSp2.equals(menuSp));
                    add(jItem);
                }
                addJSeparator(). add(jItem_ClearMenu);
            }

            registerAsListener();
        }

        @Override
        public void actionPerformed(ActionEvent event) {

            Object src = event.getSource();

            getSearchField();

            if( src == jItem_ClearMenu ) {
                // Empties the history, so the next right-click gets no menu.
                fSearchDeq.clear();
            } else if( src instanceof AbstractButton ) {
                AbstractButton jItemSearch = (AbstractButton)src;

                Searcher.SearchPredicator sp = GuiUtil.getDuckType(jItemSearch, Searcher.SearchPredicator.class);
                // Runs the stored text and target again; the field and combo change only if the
                // search publisher reports a differing predicate to notify.
                provideFilesBrowser().getCommander().search(sp.getSearchText(), sp.getSearchWhere());
            }
        }

    }

}
