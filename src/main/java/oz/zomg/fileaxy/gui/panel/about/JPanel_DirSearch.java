package oz.zomg.fileaxy.gui.panel.about;

import java.io.File;
import java.util.stream.IntStream;

import javax.swing.ListModel;

import oz.zomg.fileaxy._common.SearchTerm3;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.gui.cell.AJList;
import oz.zomg.fileaxy._common.gui.impl.AJPanel_Search;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;

/**
 * Search box over a list of folders: selects every folder whose name matches the search text.
 */
@SuppressWarnings("serial")
class JPanel_DirSearch extends AJPanel_Search {

    private static final String _FIELD_TIP = "<HTML>Select folders by name<BR>"
            + "<B>quotes</B> require exact match, ex. <I>\"a\"</I><BR>"
            + "<B>'*'</B> will wildcard a prefix or a suffix";

    private final AJList<File> fDirList;

    JPanel_DirSearch(final AJList<File> dirList) {
        super(EWordSuggestion.ENABLE, 2, 160, _FIELD_TIP);
        this.fDirList = dirList;
    }

    /**
     * Takes the keyboard focus once the panel is showing, such as after its tab is selected.
     */
    void stealFocus() {
        GuiUtil.requestFocusInWindowLater(getSearchField());
    }

    /**
     * Empty text, or text no folder name matches, clears the selection.
     */
    @Override
    protected void doSearch(final String searchField) {
        final ListModel<File> model = fDirList.getModel();
        final SearchTerm3<String> term = new SearchTerm3<>(searchField, false, true);
        final int[] matches = term.isEmptyTerm()
                ? CachedEmptyArray.NO_INTS
                : IntStream.range(0, model.getSize())
                        .filter(i -> term.doesMatch(PathNameUtil.getName(model.getElementAt(i))))
                        .toArray();

        if (matches.length == 0) {
            fDirList.clearSelection();
        } else {
            fDirList.setSelectedIndices(matches);
            fDirList.ensureIndexIsVisible(matches[0]);
        }
    }

    /**
     * The listed folder names, lowercased, sorted and without repeats, as the suggestion popup
     * needs them.
     */
    @Override
    protected String[] getSuggestedWords() {
        final ListModel<File> model = fDirList.getModel();
        return IntStream.range(0, model.getSize())
                .mapToObj(i -> PathNameUtil.getName(model.getElementAt(i)).toLowerCase())
                .distinct()
                .sorted()
                .toArray(String[]::new);
    }
}
