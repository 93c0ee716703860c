/*
 * A toolbar panel that stays hidden until a non-empty array of search hits is stored, then shows a
 * "Hits" popup button with the hit count. Each time the popup factory runs, it builds a new
 * JMenu_Fb_SearchHit from the stored hits and the browser's current selection. The menu offers a
 * new browser of the hits, selecting only the hits, clearing the search, and a scrollable list of
 * hits. For quoted name searches that do not need every term, the menu also groups hits by how
 * many literal terms they match, using the recursive _termsMatchedCount_to_RfsMap. Browser reset
 * notifications clear the hits.
 */
package oz.zomg.fileaxy.gui.panel.tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.cell.JList_MC_Rf;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

/**
 * Displays list of files found from query
 */
public class JPanel_SearchNavigate extends AJPanel_Fb implements Elementor.Listenable<Regfi>, Reseter.Resetable {

    private static final boolean _IS_RESULTS_JCOMBO = false;
    private static final boolean _IS_RESULTS_JLABEL = false;
    private static final boolean _IS_MULTI_TERM_MENU = false;
    private static final boolean _IS_LITERAL_TERM_RECURSION = true;
    private static final boolean _IS_COMBINED_HITS = true;
    private static final String _INDICATE_POPUP_MENU = " \u25bc ";
    /**
     * Icon that stacks the search and go-to icons along a line, used for the Hits button.
     */
    private static final Icon _GO_TO_HIT = new MultIcon(MultIcon.EAxis.LINE, Constants.ICON_SEARCH, Constants.ICON_GO_TO);
    /**
     * Search icon overlaid with a red slash of size 13, marking the Clear Search item.
     */
    private static final Icon _CLEAR_SEARCH_ICON = new MultIcon(Constants.ICON_SEARCH, IconFactory2.EShape.SLASH.createIcon(13, Color.RED));
    final Regfi[] _SINGLE_STUB_RFS = Regfi.NO_RFS;

    private final JLabel jLabel_IndicatePopup;
    private final JLabel jLabel_Info;
    private final JComboBox<Regfi> jCombo_Rf;
    private final JToggle_Popper jPopper;

    /**
     * Current hits; the setters only ever replace it with a non-empty array or NO_RFS.
     */
    private Regfi[] mFoundRfs = Regfi.NO_RFS;


    public JPanel_SearchNavigate(FilesBrowser browser ) {
        super(browser, null);
        jLabel_IndicatePopup = new JLabel();
        jLabel_Info = new JLabel();
        jCombo_Rf = null;
        // The factory lambda creates a new menu each time it is invoked, so enabled states and
        // term groups reflect the hits and selection at that moment rather than at construction.
        jPopper = new JToggle_Popper(_GO_TO_HIT, (Icon)null, "Hits", "Go to search hit", e -> new JMenu_Fb_SearchHit(getFilesBrowser()));

        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        // Stays hidden until setSearchHits receives at least one hit.
        setVisible(false);

        add(jPopper);

        // Element events are ignored by notify; the reset subscription is what clears hits through
        // reset().
        browser.getNotifications().getPublisher_RfElements().addListenerWeakly(this);
        browser.getNotifications().getPublisher_Reset().addListenerWeakly(this);
    }

    public void clearSearchHits() {
        setVisible(false);
        jLabel_IndicatePopup.setText(null);
        jLabel_Info.setText(null);
        mFoundRfs = Regfi.NO_RFS;
    }

    public void setSearchHits(Regfi[] hits) {
        // Null and empty arrays both take the clear path, which hides the panel.
        if( Util.isNullOrEmpty(hits) ) {
            clearSearchHits();
        } else {
            setHitLabel(hits.length);
            mFoundRfs = hits;
            setVisible(true);
        }
    }

    public Regfi[] getSearchHitRfs() {
        return mFoundRfs != null ? mFoundRfs : Regfi.NO_RFS;
    }


    private void setHitLabel(int count) {
        // A count of zero gives null text; for example, 42 gives the formatted 42 followed by "
        // Hits ".
        String label = count != 0 ? Concat.toStr(StrUtil.formatWhole(count), " Hits ") : null;
        jPopper.setText(label);
    }


    @Override // Elementor
    public void notify(Elementor.EElemental e, Regfi[] rfs) {
        // Every element notification falls to default and returns, so this panel does not react to
        // file changes.
        switch( e ) {
            default:
                return ;
        }
    }


    @Override // Resetable
    public void reset() {
        clearSearchHits();
    }


    /**
     * Recursively groups files by how many literal terms their names match;
     * groups with more matched terms are added to the list first.
     */
    private static List<Regfi[]> _termsMatchedCount_to_RfsMap(String searchText, int termsMatchedCount,
            Set<Regfi> remainingMatches, List<Regfi[]> termHitsList
    ) {
        // Trace with hits {A,B,C}: level 1 passes A and B, which are removed, leaving {C} in the
        // caller's set; level 2 on {A,B} passes A, leaving {B}; level 3 on {A} passes nothing and
        // adds nothing; then [A] is added, then [B], giving [[A],[B]].
        if( !remainingMatches.isEmpty() ) {
            RfPredicates.LiteralTermsPredicator p = new RfPredicates.LiteralTermsPredicator(termsMatchedCount, DelimitUtil.stream(searchText));
            Set<Regfi> matchedCountHits = remainingMatches.stream().filter(p).collect(SetFactory.into());
            if( !matchedCountHits.isEmpty() ) {
                // Removing the passing files shrinks the caller's set, so it is left holding only
                // the files that failed this level.
                remainingMatches.removeAll(matchedCountHits);
                // Recursing before adding lets the deeper level remove its files from
                // matchedCountHits first, so this level's array holds only files that did not pass
                // the next level, and higher counts land earlier in the list.
                _termsMatchedCount_to_RfsMap(searchText, termsMatchedCount + 1, matchedCountHits, termHitsList);

                // This array may be empty when every file here also passed the next level; the
                // menu builder skips such entries.
                Regfi[] rfs = RfUtil.createArray(matchedCountHits);
                Arrays.sort(rfs, RfComparators.FILE_NAME_COMPARATOR);
                termHitsList.add(rfs);
            }
        }
        return termHitsList;
    }


    /**
     * Popup menu for the Hits button; its fixed items are handled in actionPerformed, while the
     * term-group items carry their own lambdas.
     */
    private class JMenu_Fb_SearchHit extends JMenu_Fb implements ActionListener {

        private final AbstractButton jItem_NewBrowserOfSearchHit =
            new ButtonUtil.JItem("New Browser of Hits...", "Create a new window from files that match search criteria", Constants.ICON_APPLICATION);
        private final AbstractButton jItem_SelectOnlySearchHit =
            new ButtonUtil.JItem("Select only Hits", "Select files that match search criteria", Constants.ICON_SELECTION, Constants.DISABLE_ICON_SELECTION);
        private final AbstractButton jItem_ClearSearch =
            new ButtonUtil.JItem("Clear Search", "Clear search text and any hits", _CLEAR_SEARCH_ICON);


        private JMenu_Fb_SearchHit(FilesBrowser browser ) {
            super(browser);

            // Select indicate current search hit selection state; disables if same fileset as selection
            Regfi[] searchHits = getSearchHitRfs();
            boolean hasHits = searchHits.length != 0;
            boolean isIdentical = false;
            // Comparing counts first avoids the per-file scan; when the counts match and every hit
            // is selected, the selection already equals the hits (given no repeated hits), so
            // Select only Hits is disabled.
            if( hasHits && searchHits.length == browser.getInventory().getSelectionCount() ) {
                isIdentical = Stream.of(searchHits).allMatch( provideFilesBrowser().getInventory()::isSelected );
            }
            jItem_SelectOnlySearchHit.setEnabled(hasHits && !isIdentical);
            jItem_NewBrowserOfSearchHit.setEnabled(hasHits);



            // only enable if there are hits
            boolean isRelaunchSearchHits = hasHits;



            // quoted name search: offer submenus grouped by number of literal terms matched
            if( hasHits ) {
                Searcher.SearchPredicator sp = browser.getSearcher().getSearchPredicator();
                if( sp != null && sp.getSearchWhere() == Searcher.ESearchWhere.Name ) {
                    String searchText = sp.getSearchText();

                    // Grouping applies only when the text begins with a quote and the predicator
                    // does not require all terms.
                    if( !searchText.isEmpty() && searchText.charAt(0) == '"' && !sp.isNeedMatchAll() ) {
                        // Quotes become spaces so DelimitUtil splits the text into plain terms.
                        searchText = searchText.replace('"', ' ');

                        // A copy is made because the recursion removes from it; searchHits itself
                        // stays intact for the items below.
                        Set<Regfi> hits = SetFactory.createHashing(searchHits);
                        List<Regfi[]> termHitsList = new ArrayList<>();
                        // Starts at one term; list index 0 holds the highest term count reached.
                        termHitsList = _termsMatchedCount_to_RfsMap(searchText, 1, hits, termHitsList);

                        List<JMenu_> jParentMenus = new ArrayList<>();
                        // The list holds one entry per level from 1 up to its size, so entry i
                        // belongs to level size minus i.
                        for( int iMatchedCount = 0; iMatchedCount < termHitsList.size(); iMatchedCount++ ) {
                            Regfi[] originalTermRfs = termHitsList.get(iMatchedCount);
                            // Skips levels whose files all matched more terms.
                            if( originalTermRfs.length == 0 )
                                continue;

                            // Clicking a listed file scrolls the browser to it.
                            JList_MC_Rf jList_MC_Rf = new JList_MC_Rf(browser, false, null, originalTermRfs, (fb, rf) -> fb.getScrollery().scrollTo(rf));
                            Component jScrollPane_MC_Rf = JList_MC_Rf.createScrollPane(browser.getUi().getOwningWindow(), jList_MC_Rf, 3, 5);

                            // this term group combined with all groups matching more terms
                            Regfi[] regfis = IntStream.rangeClosed(0, iMatchedCount).mapToObj(termHitsList::get).flatMap(Stream::of).toArray(Regfi.ARRAY_FACTORY);


                            AbstractButton jItem_NewBrowserOfSearchMatchedSubset = new ButtonUtil.JItem("New Browser of...", "Create a new window from these files", Constants.ICON_APPLICATION);
                            jItem_NewBrowserOfSearchMatchedSubset.addActionListener( (e)-> {
                                BrowserFactory.create("Hits", regfis);
                            });
                            AbstractButton jItem_SelectSearchMatchedSubset = new ButtonUtil.JItem("Select Hits", "Select only these non-numeric matches and better", Constants.ICON_SELECTION);
                            jItem_SelectSearchMatchedSubset.addActionListener( (e)-> {
                                JPanel_SearchNavigate.this.getFilesBrowser().getCommander().selectExclusively(regfis);
                            });

                            // With [[A],[B]], index 0 reads "2 terms in" with A's count and index
                            // 1 reads "1 terms in" with B's count.
                            String menuLabel = Concat.toStr(StrUtil.formatWhole(termHitsList.size() - iMatchedCount), " terms in ", StrUtil.formatCountOf(originalTermRfs), " files");

                            JMenu_ jMenu_ = new JMenu_(menuLabel, Constants.ICON_GO_TO);
                            jMenu_.add(jItem_NewBrowserOfSearchMatchedSubset);
                            jMenu_.add(jItem_SelectSearchMatchedSubset);
                            jMenu_.addJSeparator();
                            jMenu_.add(jScrollPane_MC_Rf);
                            jParentMenus.add(jMenu_);
                        }

                        // After the recursion, hits holds only files that failed the one-term
                        // level, so the full list appears only when such files remain.
                        isRelaunchSearchHits = !hits.isEmpty();


                        // A single group is added directly with its label reworded; several groups
                        // are nested under one parent menu.
                        if( jParentMenus.size() == 1 ) {

                            JMenu_ jMenu_ = jParentMenus.get(0);
                            jMenu_.setText(jMenu_.getText().replace(" terms in ", " exactly matching terms in "));
                            add(jMenu_);

                        } else if( jParentMenus.size() > 1  ) {

                            JMenu_  jMenu_ = new JMenu_("Exactly matching",  Constants.ICON_VERT_SPACER);
                            jParentMenus.stream().forEach(jMenu_::add);
                            add(jMenu_);

                        }
                    }
                }
            }



            // The separator and the full list are included only when isRelaunchSearchHits holds.
            add(jItem_NewBrowserOfSearchHit).
                add(jItem_SelectOnlySearchHit).
                add(jItem_ClearSearch).
                addJSeparator( isRelaunchSearchHits ).
                add( isRelaunchSearchHits ?
                        searchResultsComponent(browser, searchHits): null)
            ;

            registerAsListener();
        }


        private Component searchResultsComponent(FilesBrowser fb, Regfi[] rfs) {
            // Unlike the group lists, this list shows every hit; clicking a file scrolls its
            // browser to it.
            JList_MC_Rf list = new JList_MC_Rf(fb, false, null, rfs, (fb1, rf) -> fb1.getScrollery().scrollTo(rf));
            Component jScrollPane_Rfs = JList_MC_Rf.createScrollPane(fb.getUi().getOwningWindow(), list, 3, 7);
            return jScrollPane_Rfs;
        }


        @Deprecated
        private JMenu_ getMultiLiteralTermSubmenu(FilesBrowser fb, Regfi[] searchHits) {
            fb.getSearcher().getSearchPredicator();
            return null;
        }


        @Deprecated
        private List<JMenu_> addLiteralTermSubmenu(FilesBrowser fb, String searchText, int termsMatchedCount,
                Set<Regfi> remainingMatches, List<JMenu_> jMenu_FoundSortedList
        ) {
            return jMenu_FoundSortedList;
        }


        /**
         * Executed when user clicks menu  item
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            Object src = event.getSource();
            final FilesBrowser browser = provideFilesBrowser();
            if( src == jItem_NewBrowserOfSearchHit ) {
                String userNote = browser.getPersister().recallUserNote();
                // The title is "Hits", or "Hits from " plus the recalled user note when that note
                // is not empty.
                String browserTitle = userNote.isEmpty() ? "Hits" : Concat.toStr("Hits from ", userNote);
                BrowserFactory.create(browserTitle, JPanel_SearchNavigate.this.getSearchHitRfs());
            } else if( src == jItem_SelectOnlySearchHit ) {
                Regfi[] rfs = JPanel_SearchNavigate.this.getSearchHitRfs();
                browser.getCommander().selectExclusively(rfs);
            } else if( src == jItem_ClearSearch ) {
                // Clears this panel's hits before clearing the browser's search text.
                JPanel_SearchNavigate.this.clearSearchHits();
                browser.getUi().clearSearch();
            }
        }

    }

}
