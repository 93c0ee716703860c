/*
 * Builds a tag-word search menu from a histogram of words taken from inventory paths, keeping
 * words of 3 to 28 characters and excluding most stop words. If any word occurs more than once, a
 * ">" sub-menu with up to 90 popular entries and a separator comes first. An alphabetical entry
 * menu follows, and both lists pass the chosen entry to the consumer.
 */
package oz.zomg.fileaxy.gui.menu;

import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.JMenu;

import oz.zomg.fileaxy._common.gui.cell.JList_MC_Histogram;
import oz.zomg.fileaxy._common.gui.factory.JMenuFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.TagWords;
import oz.zomg.fileaxy.core.Constants;

public class JMenu_Fb_TagWords extends JMenu_Fb {

    private static final int _MAX_POPULAR_COUNT = 90;

    public JMenu_Fb_TagWords(FilesBrowser fb, Consumer<Map.Entry<String, Number>> consumer) {
        super(fb);
        final Histogram32<String> hist = new TagWords(fb, TagWords.EStopWord.EXCLUDE_MOST, Searcher.ESearchWhere.Path)
                .setWordLengthFilter(3, 28)
                .histogramTagWords();
        final int maxFreq = hist.isEmpty() ? 0 : hist.getMaximumFrequencyEntry().getValue();
        // With a top frequency above 1, words seen only once are dropped from both lists; an empty
        // histogram gives maxFreq 0, and like a top frequency of 1 it keeps minimum 1, so every
        // word is shown.
        final int minFreq = maxFreq > 1 ? 2 : 1;

        if (maxFreq > 1) {
            final JList jList = TagWords.createJList(fb,
                    JList_MC_Histogram.EAlphaSeparator.DISABLE,
                    TagWords.filterPopularEntries(hist, minFreq, _MAX_POPULAR_COUNT),
                    consumer);
            final JMenu jMenu = new JMenu_(">", "Search by most frequent tag words").add(jList);
            jMenu.setFont(Constants.FONT_SANS_13);
            add(jMenu).addJSeparator();
        }
        JMenuFactory.populateEntryMenu(this,
                fb.getUi().getOwningWindow(),
                Constants.ICON_SEARCH,
                JList_MC_Histogram.getPlainTextEntryStringerFn(),
                0.25F,
                JList_MC_Histogram.EAlphaSeparator.ENABLE,
                TagWords.filterAlphaEntries(hist, minFreq, Integer.MAX_VALUE),
                entry -> TagWords.HISTO_ENTRY_TIPPER.apply(fb, entry),
                consumer);
    }

}
