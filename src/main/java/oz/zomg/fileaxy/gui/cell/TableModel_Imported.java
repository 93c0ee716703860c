/*
 * Shows folder rows for a browser's imported paths: an icon, an HTML path and a count of imported
 * children. The constructor takes the path names from PathsImported. When there are none, it uses
 * the most common parent paths of the browser's files instead. The names become File rows set
 * once. Each cell is computed on demand: isImported picks the icon and the gray path text, and the
 * browser's PATH associator supplies counts. The table has no header, selection, scrolling, grid
 * or auto sorter, and its row height and font depend on the number of rows.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JTable;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel_Array;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.PathsImported;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.FolderUtil;

public class TableModel_Imported extends AEnumTableModel_Array<File, TableModel_Imported.EColumn> {

    /**
     * Used instead of the 12-point serif when there are more than 12 rows.
     */
    private static final Font _FONT_SERIF_10  = Font.decode("Serif 10");
    private static final boolean _IS_RIGHT_CLICK_MENU = false;

    /**
     * Supplies both the import status of each folder and the owning browser.
     */
    private final PathsImported fPathsImported;

    public TableModel_Imported(PathsImported pathsImported) {
	super(File.class, AEnumTableModel.NO_DIMENSION,
	      AEnumTableModel.EEditable.DISABLE,
	      AEnumTableModel.ERowSelection.NO_SELECTION,
	      AEnumTableModel.EScrolling.DISABLE,
	      EShowHeader.DISABLE,
	      AEnumTableModel.EAutoSorter.DISABLE,
	      AEnumTableModel.EAutoMenu.DISABLE,
	      AEnumTableModel.EShowGrid.DISABLE,
	      JScrollPaneFactory_.ERequestFocusLater.NONE,
	      EColorize.DISABLE, null,
	      EColumn.values());
	fPathsImported			   = pathsImported;
	final FilesBrowser browser = pathsImported.getFilesBrowser();

	// Sorts by the PATH column before any rows are set.
	toggelSortColumn(EColumn.PATH);
	// without imported paths, show the most common parent paths of the browser's files
	final String[] importPaths = pathsImported.getPathNames();
	// With no imported paths, the parent path names of the browser's files are reduced to their
	// most common ones.
	String[] displayPaths      = importPaths.length == 0 ? PathNameUtil.extractMostCommonPathNames(RfUtil.gatherParentPathNames(browser)) : importPaths;
	final File[] displayFiles  = Stream.of(displayPaths).map(File::new).toArray(FileUtil.ARRAY_FACTORY);
	setRows(displayFiles);

	final JTable table = getJTable();
	table.setFocusable(false);
	// Twelve or fewer rows get 24-pixel rows in 12-point serif. Thirteen rows switch to 14 pixels
	// in serif 10.
	if (displayFiles.length <= 12) {
	    table.setRowHeight(24);
	    table.setFont(Constants.FONT_SERIF_12);
	} else {
	    table.setRowHeight(14);
	    table.setFont(_FONT_SERIF_10);
	}
    }
    private JMenu_ createMenu(File file) {
	return null;
    }

    private boolean isImported(File file) {
	return fPathsImported.isImported(file);
    }
    public FilesBrowser getFilesBrowser() {
	return fPathsImported.getFilesBrowser();
    }
    public PathsImported getPathsImported() {
	return fPathsImported;
    }

    @Override
    public Object getValueOf(File path, EColumn column) {
	switch (column) {
	    default: break;
	    // ICON returns an Icon and COUNT an Integer, matching the classes declared by EColumn.
	    case ICON:
		final Icon icon = getIcon(path);
		return icon;

	    case PATH:
		return getUxPath(path);

	    case COUNT:
		return getImportedCount(path);

	}
	// The empty default case falls through to here.
	return "ERR";
    }

    private Integer getImportedCount(File file) {
	// The cast requires that the PATH associator be an Associator_Path.
	final Associator_Path associator = (Associator_Path) getFilesBrowser().getAssociatorCast(EAssociation.PATH);
	final SeriesController_Path folderSC = associator.get(file);
	// Returns null when there is no controller or it has zero children, so the cell stays blank
	// instead of showing 0. Five children give CachedInteger 5.
	final Integer countChildren = folderSC == null || folderSC.countChildren() == 0 ? null : CachedInteger.valueOf(folderSC.countChildren());
	return countChildren;
    }
    /**
     * A missing path gets the disabled folder icon. An existing path that is not imported gets the
     * file icon. An imported path gets its special folder icon from FolderUtil.
     */
    private Icon getIcon(File path) {
	return   !path.exists()	  ? Constants.DISABLE_ICON_FOLDER
		: !isImported(path) ? Constants.ICON_FILE
		:		    FolderUtil.getSpecialFolderIcon(getFilesBrowser(), path);
    }
    private String getUxPath(File folder) {
	final String text = UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(folder);
	// Only existing folders that are not imported are grayed. Missing and imported folders keep
	// the plain path text.
	return !isImported(folder) && folder.exists() ? Concat.toStr("<HTML>", "<FONT color=#777777>", text) : text;
    }

    /** right-click popup menu */
    private void scrollToFile(File file, ActionEvent actionEvent) {
	// Delegates to the browser's scroller to bring the file into view. The ActionEvent is not
	// read.
	getFilesBrowser().getScrollery().scrollTo(file);
    }

    /**
     * Each column carries a width, a cell class, header text and a tip. ICON has empty header text
     * and no tip.
     */
    enum EColumn implements Providers.WidthProvidable, Providers.DisplayTextProvidable, Providers.TipProvidable, Providers.ClassProvidable {
	ICON	(24,    Icon.class,   "",	    null),
	PATH	(-1,    String.class, "Folder",	    "folder location path on drive media"),
	COUNT	(68,    Integer.class, "Import",    "Count presently imported total including sub-directories");

	private final int fWidth;
	private final String fText, fTip;
	private final Class<?> fKlass;
	EColumn(int width, Class<?> klass, String text, String tip) {
	    fWidth = width;
	    fText = text;
	    fTip = tip;
	    fKlass = klass;
	}

	@Override
	public int provideWidth() {
	    return fWidth;
	}
	@Override
	public String provideDisplayText() {
	    return fText;
	}
	@Override
	public String provideTipText() {
	    return fTip;
	}
	@Override
	public Class<?> provideClass() {
	    return fKlass;
	}
    }
}
