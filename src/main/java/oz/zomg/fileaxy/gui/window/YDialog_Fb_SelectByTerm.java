/*
 * Builds a resizable modal dialog that selects files whose name, path, folder or directory matches
 * typed search terms. The user types terms or clicks tag words taken from a histogram of the
 * inventory's words, and each click appends the word with " & ". The words are shown in
 * alphabetical tabs, one per first letter, and in a frequency list. The Regex and Case Sensitive
 * choices are kept per browser in static weak maps that outlive the dialog. The choice of where to
 * search is read from the persister, and changing it rebuilds the tag words. Select validates the
 * input, runs the search if the search tab is showing, then reselects the matching files later on
 * the event queue.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oz.zomg.fileaxy._common.SearchTerm3;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.JList_MC_Histogram;
import oz.zomg.fileaxy._common.gui.factory.ButtonGroupFactory;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JTextFieldFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.JTabs_MouseMoveSelect;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.TagWords;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;

public class YDialog_Fb_SelectByTerm
extends AYDialog_Fb
implements ActionListener, DocumentListener {
  private static final String
    _SEARCH_TERM_TIP = "<HTML>Enter search terms <I>or select below tags</I><HR>"
    + "<TT>Ctl+X,C,V</TT> to cut, copy, paste terms<BR>"
    + "<HR>"
    + "<B>quotes</B> require exact match, ex. <I>\"a\"</I><BR>"
    + "<B>'&'</B> will require each search term be present, ex. <I>Sun & Moon</I><BR>"
    + "<B>'*'</B> will wildcard a prefix, ex. <I>2013*</I><BR>"
    + "or wildcard a suffix, ex. <I>*.png</I><BR>"
    ,
    _SELECT_TIP = "<HTML>Select only files matching your search terms<BR>"
    + "<I>Disabled when empty term or invalid regex</I>";

  private static final String
    _CASE_TIP = "<HTML>Select only search matches with the same upper/lower letter case<BR>"
    + "Ex. <I>Abstract</I> will not match <I>abstract</I>";

  private static final String
    _REGEX_TIP = "<HTML>Select matches by \"regular expression\" pattern in above field.  See<BR>"
    + "<I>http://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html</I>";

  /**
   * Default used when a browser's case-sensitive entry is first created.
   */
  private static final boolean _DEFAULT_CASE_SENSE = false;

  /**
  Remember regex state per browser across instantiations.
  Not persisted.
  */
  private static final Map<FilesBrowser, Boolean> _WEAK_BROWSER_TO_REGEX_MAP = new WeakHashMap<>();
  /**
   * Like the regex map, keyed weakly by browser, so entries vanish once the browser is no longer
   * referenced.
   */
  private static final Map<FilesBrowser, Boolean> _WEAK_BROWSER_TO_CASE_SENSITIVE_MAP = new WeakHashMap<>();


  private final RfPredicates.ENegate fNegate;


  /**
   * Alphabetical view; its tabs are removed and rebuilt by populateTagWords.
   */
  private final JTabbedPane jTab_TagWord = new JTabs_MouseMoveSelect();
  /**
   * Frequency view's list, pulled out of the scroll pane so its model can be replaced on each
   * rebuild.
   */
  private final JList<Map.Entry<String, Number>> jList_Frequency;


  /**
   * Aliases the inherited ab_Ok, so source checks in actionPerformed refer to the south-panel
   * confirm button.
   */
  private final AbstractButton ab_Select    = ab_Ok;
  private final AbstractButton ab_Name      = new ButtonUtil.JRadio("Name",       "Search file name only");
  private final AbstractButton ab_Path      = new ButtonUtil.JRadio("Path",       "Search all parent directories and file name");
  private final AbstractButton ab_Folder    = new ButtonUtil.JRadio("Folder",     "Search file's immediate parent only");
  private final AbstractButton ab_Directory = new ButtonUtil.JRadio("Directory  ","Search Path without file name");
  private final AbstractButton ab_UseRegex      = new ButtonUtil.JCheck("Regex",           _REGEX_TIP);
  private final AbstractButton ab_CaseSensitive = new ButtonUtil.JCheck("Case Sensitive",  _CASE_TIP);

  private final JTextField jField = JTextFieldFactory.create(24, _SEARCH_TERM_TIP);


  /**
   * Current search scope; it is set by the radio buttons and used both for tag words and for the
   * search.
   */
  private Searcher.ESearchWhere mSearchWhereEnum;


  private YDialog_Fb_SelectByTerm(final FilesBrowser fb, final RfPredicates.ENegate negate) {
    super(fb, "Select by Words", YDialog_Modal.EResizable.ENABLE, YDialog_Modal.ESouthPanel.CANCEL_OK, new ButtonUtil.JButton_("Select", _SELECT_TIP, Constants.ICON_SELECTION, Constants.DISABLE_ICON_SELECTION));
    fNegate = negate;

    // -----------------------------------------------------------------------------------------------

    final AbstractButton b =  new JButton_DismissableHelp(_SEARCH_TERM_TIP, fb.getPersister().recallIsHelpBoxVisible());
    b.setHorizontalAlignment(SwingConstants.LEFT);

    // putIfAbsent returns the previous value, which is null the first time a browser opens this
    // dialog. That gives false and also seeds the map, so doSearch later finds an entry.
    final Boolean boolBefore = _WEAK_BROWSER_TO_REGEX_MAP.putIfAbsent(fb, false);
    final Boolean caseSensitiveBefore = _WEAK_BROWSER_TO_CASE_SENSITIVE_MAP.putIfAbsent(fb, _DEFAULT_CASE_SENSE);
    final boolean regex = (boolBefore != null && boolBefore);
    final boolean caseSensitve = caseSensitiveBefore != null && caseSensitiveBefore;
    ab_UseRegex.setSelected(regex);
    ab_CaseSensitive.setSelected(caseSensitve);


    // Only the four scopes with radio buttons are kept; any other recalled constant falls back to
    // Path.
    final Searcher.ESearchWhere searchWhereEnum =  fb.getPersister().recallSearchWhereEnum();
    switch(searchWhereEnum) {
      case Name:
      case Path:
      case Folder:
      case Directory:
        mSearchWhereEnum = searchWhereEnum;
        break;
      default:
        mSearchWhereEnum = Searcher.ESearchWhere.Path;
    }


    final String searchWhat = fb.getPersister().recallSearchWhatText();
    jField.setText(searchWhat);
    // Initial enablement reflects the recalled text, since no document event fires for it.
    ab_Select.setEnabled(doInputValidation());


    final JPanel targetIn = JPanelFactory.createPageBoxedJPanel();

    ButtonGroupFactory.enumifyTruncatedButtonGroup(Searcher.ESearchWhere.values(), mSearchWhereEnum, targetIn,
      ab_Name, ab_Path, ab_Folder, ab_Directory);
    targetIn.add(GuiFactory.createGap());


    final JPanel_ jPanelCheck_AccelSelect = JPanelFactory.createLineBoxedJPanel()
      .add(ab_CaseSensitive)
      .add(Box.createHorizontalGlue())
      .add(ab_UseRegex);

    final JPanel_ jTerm =
      JPanelFactory.createTopFlowJPanel()
      .add(jField)
      .add(jPanelCheck_AccelSelect)
      .add(b);

    JPanel_ jPanelNorth = JPanelFactory.createBorderPanel()
      .add(jTerm, BorderLayout.CENTER)
      .add(targetIn, BorderLayout.WEST);

    // The frequency list starts empty and is filled by populateTagWords; clicking a tag calls
    // accept.
    final JScrollPane jScrollPane_TagWordFrequency =
      TagWords.createScrollingJList(fb, JList_MC_Histogram.EAlphaSeparator.DISABLE, KeyValueUtil.getEmptyMapEntryArray(), this::accept);

    // Must happen before populateTagWords, which replaces this list's model.
    jList_Frequency = _extractJList(jScrollPane_TagWordFrequency);

    final JTabbedPane jTabbedPane =  new JTabs_MouseMoveSelect(JTabbedPane.BOTTOM);
    jTabbedPane.setFocusable(false);
    jTabbedPane.setPreferredSize(new Dimension(728, 280));
    jTabbedPane.addTab(
      "Alpha", null,
      jTab_TagWord,
      "Count of tag word occurrence in first letter order"
    );
    jTabbedPane.addTab(
      "Frequency", null,
      jScrollPane_TagWordFrequency,
      "Count of tag word occurrence by descending order"
    );

    add(jPanelNorth, BorderLayout.NORTH)
    .add(jTabbedPane, BorderLayout.CENTER);

    populateTagWords(mSearchWhereEnum);


    pack();
    locateUnderMouse(UiConstants.EHorizAlign.LEFT);

    registerAsListener();

    jField.requestFocusInWindow();
  }

  /**
   * Takes the first JList found in the viewport, so the scroll pane must contain one or indexing
   * [0] fails.
   */
  private static JList<Map.Entry<String, Number>> _extractJList(final JScrollPane jScrollPane_TagWordFrequency) {
    JList<Map.Entry<String, Number>> jList;
    //noinspection CodeBlock2Expr
    jList =
      ContainerUtil.getChildren(
        JList.class,
        jScrollPane_TagWordFrequency.getViewport()
      )[0]
    ;
    return jList;
  }

  // -----------------------------------------------------------------------------------------------

  private void populateTagWords(final Searcher.ESearchWhere searchWhere) {
    assert searchWhere != null;

    // The selected tab's title is saved before removeAll, because clearing drops the selection; it
    // is restored by title at the end.
    final String nonEmptyTitle =
      jTab_TagWord.getSelectedIndex() == -1 ? "" : jTab_TagWord.getTitleAt(jTab_TagWord.getSelectedIndex());

    jTab_TagWord.removeAll();

    // Rebuilt for the given scope, because the words differ between names, folders and full paths.
    final Histogram32 h =
      new TagWords(getFilesBrowser(), TagWords.EStopWord.EXCLUDE_SOME, searchWhere)
      .setWordLengthFilter(3, 28)
      .histogramTagWords();

    final Map.Entry<String, Number>[] atagWordNumbers =
      TagWords.getPopularEntries(h);

    jList_Frequency.setModel(GuiFactory.createImmutableListModel(atagWordNumbers));

    // -----------------------------------------------------------------------------------------------

    final Map.Entry<String, Number>[] aAlphaOrderTagWordNumbers = TagWords.getAlphaEntries(h);

    // Each index marks where a first-letter group starts, and the array ends with the total
    // length.
    final int[] iGroupIndexes = _getGroupIndexes(aAlphaOrderTagWordNumbers);

    List<Map.Entry<String, Number>> sub = new ArrayList<>(128);

    // Example: alpha words [apple, art, bee] give indexes [0, 2, 3]. i=0 adds nothing and makes no
    // tab, i=2 makes tab "a" from entries 0 and 1, and i=3 makes tab "b" from entry 2.
    int iOldIndex = 0;
    for (int i : iGroupIndexes) {
      // i is one after each group
      for (int j = iOldIndex;   j < i;   j++) {
        sub.add(aAlphaOrderTagWordNumbers[j]);
      }
      iOldIndex = i;

      if (!sub.isEmpty()) {
        // Snapshot
        final Map.Entry<String, Number>[] aSub =  KeyValueUtil.createMapEntryArray(sub);
        sub.clear();

        final JScrollPane jScrollPane_TagWord =
          TagWords.createScrollingJList(getFilesBrowser(), JList_MC_Histogram.EAlphaSeparator.ENABLE, aSub, this::accept);

        // The tab title is the group's first character after StrUtil.stripDiacritical.
        final String title = Character.toString(StrUtil.stripDiacritical(aSub[0].getKey().charAt(0), true));
        jTab_TagWord.addTab(
          title,
          null,
          jScrollPane_TagWord,
          Concat.toStr(StrUtil.formatCountOf(aSub), " tag words")
        );
      }
    }

    // -----------------------------------------------------------------------------------------------

    // Select desired tab if selection existed before clearing tab panel.
    if (!nonEmptyTitle.isEmpty()) {
      // If the old title no longer exists, the tab pane keeps its default selection, the first tab
      // added.
      for (int i = 0;   i < jTab_TagWord.getTabCount();   i++) {
        if (nonEmptyTitle.equals(jTab_TagWord.getTitleAt(i))) {
          jTab_TagWord.setSelectedIndex(i);
          break;
        }
      }
    }
  }

  // -----------------------------------------------------------------------------------------------

  private static int[] _getGroupIndexes(final Map.Entry<String, Number>[] aAlphaOrderTagWordNumbers) {
    // No words yields no indexes, so populateTagWords adds no alphabetical tabs.
    if (aAlphaOrderTagWordNumbers.length == 0) return CachedEmptyArray.NO_INTS;


    final IntStream.Builder intStreamBuilder = IntStream.builder();
    char cPrefix = 0;
    for (int i = 0;   i < aAlphaOrderTagWordNumbers.length;   i++) {
      final String word = aAlphaOrderTagWordNumbers[i].getKey();

      // Groups split on the exact first char, so 'A' and 'a' form separate groups. An empty word
      // starts no group and stays in the preceding one.
      if (word.isEmpty() || word.charAt(0) == cPrefix) continue;
      cPrefix = word.charAt(0);

      intStreamBuilder.accept(i);
    }
    // Trailing sentinel, so the final group is flushed by the loop in populateTagWords.
    intStreamBuilder.accept(aAlphaOrderTagWordNumbers.length);

    final int[] a = intStreamBuilder.build().toArray();

    return a;
  }

  // -----------------------------------------------------------------------------------------------

  private boolean doInputValidation() {
    // Reads the checkboxes directly, so it can run before their values are stored in the maps.
    final boolean useRegex = ab_UseRegex.isSelected();
    final boolean ignoreCase = !ab_CaseSensitive.isSelected();
    final String text = jField.getText();
    final boolean isValid =
                                                (!text.isEmpty())
      &&                                      (!useRegex         || new SearchTerm3<>(text, true, ignoreCase).isValidRegularExpression())
    ;
    return isValid;
  }

  // -----------------------------------------------------------------------------------------------

  private void doSearch() {
    // Validates again because the Select button's enabled state can be stale.
    if (doInputValidation()) {
      final FilesBrowser fb = getFilesBrowser();
      final Commander commander = fb.getCommander();
      final String term = jField.getText();
      // Regex and case come from the per-browser maps, which actionPerformed keeps in step with
      // the checkboxes. ignoreCase is true only when the stored case-sensitive value is exactly
      // false.
      final boolean regex = Boolean.TRUE.equals(_WEAK_BROWSER_TO_REGEX_MAP.get(fb));
      final boolean ignoreCase = Boolean.FALSE.equals(_WEAK_BROWSER_TO_CASE_SENSITIVE_MAP.get(fb));


      // The visible search tab is only updated when it is the one showing; the selection is
      // cleared first so stale picks don't linger.
      if (fb.getUi().getSelectedTab() == JTabs_Thumbler.EView.SEARCH_TAB) {
        commander.selectNone();
        commander.search(term, mSearchWhereEnum);
      }



      // Reselect later so the search tab can update first.
      final Regfi[] inSelection =  fb.getNapReducer().queryWords(fNegate, term, mSearchWhereEnum, regex, ignoreCase);
      SwingUtilities.invokeLater( () -> getFilesBrowser().getCommander().selectExclusively(inSelection));
    } else
      GuiUtil.beep();
  }

  // -----------------------------------------------------------------------------------------------

  private void addSearchTerm(final String text) {
    // Example: field "sun" plus tag "moon" gives "sun & moon", which requires both terms. With an
    // empty field the result is just "moon".
    String s = jField.getText();

    String word = Concat.toStr(s, s.isEmpty() ? "" : " & ", text);
    jField.setText(word);
  }

  // -----------------------------------------------------------------------------------------------

  private void accept(final Map.Entry<String, Number> e) {
    // Callback for a click in either the alphabetical or the frequency list.
    addSearchTerm(e.getKey());
  }

  // -----------------------------------------------------------------------------------------------

  @Override
  public void insertUpdate (final DocumentEvent e) {ab_Select.setEnabled(doInputValidation());}
  /**
   * Every edit re-validates Select, as does toggling Regex. Toggling Case Sensitive does not, so
   * doSearch validates again and beeps when the input is invalid.
   */
  @Override
  public void removeUpdate (final DocumentEvent e) {ab_Select.setEnabled(doInputValidation());}
  @Override
  public void changedUpdate(final DocumentEvent e) {/* this is a plainer, not a styled */}

  // -----------------------------------------------------------------------------------------------

  @Override
  public void actionPerformed(final ActionEvent e) {
    final Object source = e.getSource();
    Searcher.ESearchWhere eNewWhere = null;

    final FilesBrowser fb =  getFilesBrowser();

    // Search runs before dispose; the reselection it queues with invokeLater still runs after the
    // dialog closes.
    if (source == ab_Select) {
      doSearch();
      dispose();
    } else if (source == jField) {
      ab_Select.doClick(UiConstants.CLICK_DURATION_MILLISEC);
    } else if (source == ab_Name) {
      // Changing scope updates the field used by doSearch and rebuilds the tag words for that
      // scope.
      eNewWhere = mSearchWhereEnum =  Searcher.ESearchWhere.Name;
    } else if (source == ab_Path) {
      eNewWhere = mSearchWhereEnum =  Searcher.ESearchWhere.Path;
    } else if (source == ab_Folder) {
      eNewWhere = mSearchWhereEnum =  Searcher.ESearchWhere.Folder;
    } else if (source == ab_Directory) {
      eNewWhere = mSearchWhereEnum =  Searcher.ESearchWhere.Directory;
    } else if (source == ab_UseRegex) {
      // The stored value is remembered for later dialogs on this browser; a regex that does not
      // compile disables Select.
      final Boolean regex = ab_UseRegex.isSelected();

      _WEAK_BROWSER_TO_REGEX_MAP.put(fb, regex);
      ab_Select.setEnabled(doInputValidation());
    } else if (source == ab_CaseSensitive) {
      // Stored only; enablement is not recomputed here.
      final Boolean caseSensitive = ab_CaseSensitive.isSelected();

      _WEAK_BROWSER_TO_CASE_SENSITIVE_MAP.put(fb, caseSensitive);
    }

    if (eNewWhere != null) {
      populateTagWords(eNewWhere);
    }
  }

  // -----------------------------------------------------------------------------------------------

  public static void show(final FilesBrowser fb, final RfPredicates.ENegate negate) {
    (new YDialog_Fb_SelectByTerm(fb, negate)).showWithinScreen();
  }
}
