/*
 * Lists icon store names as table rows and reads every cell live from the application's
 * IconStoresService. Each cell call first asks the service whether the store is open, and only an
 * open store is accessed. Columns that need an open store show empty text when it is closed. The
 * constructor stores the name of the store being browsed, which the CURRENT column marks with a
 * diamond. It also installs a hover tip listing the browsers that use a store, and sorts the rows
 * by NAME.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.event.MouseEvent;
import java.util.stream.Collectors;

import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel_Array;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.store.Retrieval;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.BrowserPredicate;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.gui.icon.IconStoresService;

public class TableModel_IconStore extends AEnumTableModel_Array<String, TableModel_IconStore.EColumn> {

    /**
     * Each constant gives a column width and header text. values() passes them to the superclass
     * in declaration order.
     */
    enum EColumn implements Providers.WidthProvidable, Providers.DisplayTextProvidable {
	CURRENT	    (22,    ""),
	NAME	    (100,   "Name"),
	QLTY	    (44,    "Qlty"),
	LOADED	    (80,    "Loaded"),
	PENDING	    (100,   "Pending"),
	ICONS	    (80,    "Icons"),
	ON_DISK	    (100,   "On Disk"),
	MODIFIED    (-1,    "Modified");

	private final int fWidth;
	private final String fText;
	EColumn(int width, String text) {
	    fWidth = width;
	    fText  = text;
	}

	@Override
	public int provideWidth() {
	    return fWidth;
	}
	@Override
	public String provideDisplayText() {
	    return fText;
	}
    }//enum



    /**
     * The plain diamond marks an open current store. The HTML gray diamond marks a closed one, so
     * the current row is marked either way.
     */
    private static final String
	    _CUR_BROWSER_ICONS_OPEN	= "◆",
	    _CUR_BROWSER_ICONS_CLOSED	= "<HTML><FONT color=gray>◆</FONT>"
	    ;
    /**
     * Fetched once when the class loads and shared by every model instance.
     */
    private static final IconStoresService _STORES_SERVICE = TheApplication.INSTANCE.getIconStoresService();

    /**
     * getValueOf calls equals on this for each row, so it must not be null.
     */
    private final String fIndicateStorageName;

    public TableModel_IconStore(String currentlyBrowsedStoreName) {
	super(String.class, AEnumTableModel.EEditable.DISABLE,  AEnumTableModel.ERowSelection.MULTIPLE_INTERVAL_SELECTION,
	      JScrollPaneFactory_.ERequestFocusLater.VERTICAL, EColorize.DISABLE, EColumn.values());
	fIndicateStorageName  = currentlyBrowsedStoreName;

	getJTable().setTipBehavior(this::getTip);
	toggelSortColumn(EColumn.NAME);
    }

    /** lists the browsers using the store, at most 25 */
    private String getTip(MouseEvent mouseEvent, String storeName) {
	final String tip;

	// Filters all browsers by the store predicate and maps each to its Ui text. It keeps the first
	// 25 and joins them with HTML breaks, so two matches give "A<BR>B".
	final String browsersUsing  = Browsers.stream()
			.filter(new BrowserPredicate.IconStorePredicator(storeName))
			.map(FilesBrowser::getUi)
			.map(Ui::toString)
			.limit(25)
			.collect(Collectors.joining("<BR>"));
	// An empty join means no browser matched, so the tip says the cache is unused.
	if (!browsersUsing.isEmpty())
	    tip = Concat.toStr("<HTML><I>", "<B>", storeName, "</B> cache used by", "</I>", "<BR>", browsersUsing);
	else
	    tip = Concat.toStr("<HTML><I>", "<B>", storeName, "</B> cache not used by any Browser");
	return tip;
    }

    @Override
    public Object getValueOf(String storeName, EColumn column) {
	// Checked on every cell call. A closed store is never accessed by this method.
	final boolean isOpen	 = _STORES_SERVICE.isOpen(storeName);
	final Retrieval.Storable store  = isOpen ? _STORES_SERVICE.access(storeName) : null;

	switch (column) {
	    case CURRENT:
		// Only the row whose name equals the stored name gets a marker.
		if (!fIndicateStorageName.equals(storeName))
		    return "";
		return isOpen ? _CUR_BROWSER_ICONS_OPEN : _CUR_BROWSER_ICONS_CLOSED;

	    case NAME:
		return storeName;

	    case QLTY:
		// Names containing an underscore show nothing, and all other names show "Low".
		return storeName.indexOf('_') != -1 ? "" : "Low";

	    case LOADED:
		return store != null ? StrUtil.formatWhole(IconStoresService.countIconsLoaded(storeName)) : "";

	    case PENDING:
		return store != null ? FileUtil.humanizeByteSize(store.getSizeOfUncommittedChanges()) : "";

	    case ICONS:
		return store != null ? StrUtil.formatWhole(store.getCommittedCount()) : "";

	    case ON_DISK:
		// An open store reports its committed size. A closed one falls back to the service's
		// on-disk size, so this column is filled for every row.
		final long disk = store != null ? store.getCommittedSizeOnDisk() : _STORES_SERVICE.getSizeOnDisk(storeName);
		return FileUtil.humanizeByteSize(disk);

	    case MODIFIED:
		return _STORES_SERVICE.getLastModificationAge(storeName);

	    default:
		break;
	}
	// Reached only by a column that has no case above.
	return "ERR";
    }

}//class
