/*
 * Tabulates per-extension statistics from ExtensionInfo rows in a monospaced, right-aligned table
 * with a styled header. Size and date cells wrap their raw numbers in the CellSort
 * HumanizeByteSize and HumanizeDate types that the columns declare. A row whose extension is
 * non-empty and does not start with '.' is rendered as a total line counting all other rows. The
 * model listens to its own table's selection and forwards the selected model row to a callback.
 * The public constructor passes null, so nothing is forwarded there, and the row selection mode is
 * NO_SELECTION.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;
import java.awt.Font;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel_Array;
import oz.zomg.fileaxy._common.gui.cell.CellSort.HumanizeByteSize;
import oz.zomg.fileaxy._common.gui.cell.CellSort.HumanizeDate;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ExtensionHistogram.ExtensionInfo;

public class TableModel_Kind extends AEnumTableModel_Array<ExtensionInfo, TableModel_Kind.EColumn>
							implements ListSelectionListener {

    /**
     * Font for the data cells. The header uses the sans 11 constant instead.
     */
    private static final Font _FONT_MONO_12 = Font.decode("Monospaced 12");

    /**
     * Each constant supplies a pixel width, header text and the cell class used for that column.
     */
    public static enum EColumn implements Providers.WidthProvidable, Providers.DisplayTextProvidable, Providers.ClassProvidable {
	EXTENSION   (-1,   "Extension",	    String.class),
	COUNT	    (80,   "Count",	    Integer.class),
	TOTAL_SIZE  (110,  "Total of Sizes",   HumanizeByteSize.class),
	MAX_SIZE    (110,  "Largest Size",     HumanizeByteSize.class),
	MEDIAN_SIZE (110,  "Median Size",   HumanizeByteSize.class),
	MODIF_EPOCH (100,  "Most Recent",	    HumanizeDate.class)
	;

	private final int	    kPixelWidth;
	private final String  kDisplayText;
	private final Class<?> kOfClassType;
	EColumn(int kPixelWidth, String kDisplayText, Class<?> kOfClassType) {
	    this.kPixelWidth  = kPixelWidth;
	    this.kDisplayText = kDisplayText;
	    this.kOfClassType = kOfClassType;
	}

	@Override
	public int provideWidth() {
	    return kPixelWidth;
	}
	@Override
	public String provideDisplayText() {
	    return kDisplayText;
	}
	@Override
	public Class<?> provideClass() {
	    return kOfClassType;
	}

    }//enum EColumn

    /** callback for selected row */
    private final Consumer<ExtensionInfo> fExtInfoCallback;

    /** do-not-want selection */
    public TableModel_Kind() {
	// A null callback makes valueChanged return at once.
	this(null);
    }
    /**
     * Private, so the only callback passed in the shown code is null.
     */
    private TableModel_Kind(Consumer<ExtensionInfo> extInfoCallback) {
	super(ExtensionInfo.class, AEnumTableModel.EEditable.DISABLE, AEnumTableModel.ERowSelection.NO_SELECTION, JScrollPaneFactory_.ERequestFocusLater.NONE, AEnumTableModel.EColorize.DISABLE, EColumn.values());
	fExtInfoCallback = extInfoCallback;

	final JTable table = getJTable();

	table.setFont(_FONT_MONO_12);

	table.getTableHeader().setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
	table.getTableHeader().setFont(Constants.FONT_SANS_11);

	// A single renderer instance is reused for every cell, so the icon is cleared before text
	// values. Without that, a previous cell's icon would remain. The ICON_FILE constant is not
	// drawn as an icon but goes through super.setValue like any other value.
	final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
	    @Override
	    protected void setValue(Object value) {
		if (value instanceof Icon && value != Constants.ICON_FILE)
		    setIcon((Icon) value);
		else {
		    setIcon(null);
		    super.setValue(value);
		}
	    }
	};
	// Every column shares this renderer, so all cells are right-aligned.
	renderer.setHorizontalAlignment(SwingConstants.RIGHT);
	for (int life = 0; life < getColumnCount(); life++)
	    table.getColumnModel().getColumn(life).setCellRenderer(renderer);

	// callback
	table.getSelectionModel().addListSelectionListener(this);
    }


    @Override
    public Object getValueOf(ExtensionInfo extInfo, EColumn column) {
	switch (column) {
	    case EXTENSION:
		return getExtension(extInfo);
	    case COUNT:
		return CachedInteger.valueOf(extInfo.getCount());
	    case TOTAL_SIZE:
		return new HumanizeByteSize(extInfo.getTotalByteSize()); // Humanly readable word byte strings
	    case MODIF_EPOCH:
		return new HumanizeDate(extInfo.getNewestEpochMillisec());
	    case MEDIAN_SIZE:
		// The median is shown only for more than 2 files and the maximum only for more than 1. For
		// example, a count of 2 shows a largest size but no median.
		return extInfo.getCount() > 2 ? new HumanizeByteSize(extInfo.getMedianSize()) : HumanizeByteSize.NO_DISPLAY;
	    case MAX_SIZE:
		return extInfo.getCount() > 1 ? new HumanizeByteSize(extInfo.getMaxByteSize()) : HumanizeByteSize.NO_DISPLAY;
	}
	// Reached only by a column without a case.
	return "ERR";
    }

    private String getExtension(ExtensionInfo extInfo) {
	final String ext    = extInfo.getExtension();
	final boolean empty = ext.isEmpty();
	// An empty extension shows "NO EXTENSION", and ".jpg" shows as preformatted HTML. Any other
	// value marks the total row, so 8 rows give "Total of 7 Kinds".
	final String display = empty ?	   "NO EXTENSION"
				: ext.charAt(0) == '.' ?   Concat.toStr("<HTML><PRE><FONT size=+0>", ext)
				:			   Concat.toStr("<HTML><B>", " Total of ", StrUtil.formatWhole(getRowCount() - 1/* excluding this total row */), " Kinds", "</B>");
	return display;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
	if (fExtInfoCallback == null)
	    return;
	// Ignores intermediate events while the selection is still changing.
	if (event.getValueIsAdjusting())
	    return;

	final ListSelectionModel listSelectionModel = (ListSelectionModel) event.getSource();
	if (listSelectionModel.isSelectionEmpty())
	    return;

	// Uses the lead index despite the variable name, and -1 means there is none.
	final int anchorSelectionIndex = listSelectionModel.getLeadSelectionIndex();
	if (anchorSelectionIndex == -1)
	    return;

	// Converts the view row to a model row because sorting can reorder them. When sorted, view row
	// 0 may be model row 4.
	final int providerIndex	 = getJTable().convertRowIndexToModel(anchorSelectionIndex);
	final ExtensionInfo extInfo = provideRow(providerIndex);
	if (fExtInfoCallback != null)
	    fExtInfoCallback.accept(extInfo);
    }

}//class
