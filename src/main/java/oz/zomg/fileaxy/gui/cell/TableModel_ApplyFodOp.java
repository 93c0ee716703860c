/*
 * Presents the files or folders of one sync operation as table rows, each with an APPLY checkbox,
 * and keeps a running byte total of the rows that will be applied. Apply state is sparse: a row
 * falls back to the operation's default unless it is stored in fFod_to_ApplyMap. Every change to
 * that state goes through setApplyingOp or applyEach, which update the total and notify
 * fCountSizeConsumer later on the Swing thread. A right-click builds a context menu whose "here"
 * and "table" items call back into actionPerformed. actionPerformed applies the toggle direction
 * that the most recent popup stored in mIsApplyToggle, so a popup must be built before its items
 * fire.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel_Array;
import oz.zomg.fileaxy._common.gui.cell.CellSort;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.icon.StringIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_DestPathSync;
import oz.zomg.fileaxy.task.diff.Fod;

public class TableModel_ApplyFodOp
	extends AEnumTableModel_Array<Fod,TableModel_ApplyFodOp.EColumn>
	implements ActionListener
{
	/**
	 * The Macintosh line is included only when the JVM runs on a Mac; the other indicator kinds
	 * are always listed.
	 */
	private static final String
	_INFO_INDICATOR_COLUMN_TIP = Concat.toStr
	(
		"<B><U>Emp</U></B>ty,<BR>",
		"destination <B><U>Rev</U></B>ersion,<BR>",
		"intra-source <B><U>Dup</U></B>licate,<BR>",
		PlatformUtil.IS_JVM_ON_MAC? "<B><U>Mac</U></B>intosh Resource,<BR>":"",
		"or overwrite size<BR>change <B><U>&lt;</U></B>, <B><U>=</U></B>, <B><U>&gt;</U></B>"
	);
	//
	enum EColumn
	implements Providers.WidthProvidable,Providers.EnabledProvidable,Providers.ClassProvidable,Providers.TipProvidable
	{
		APPLY (50,Boolean.class,"sync operation at the destination",true),
		PATH  (-1,CellSort.HumanizePath.class,"file or folder location on media<BR>Right-click to reveal"),
		DATE  (96,CellSort.HumanizeDate.class,"modification date"),
		SIZE  (90,CellSort.HumanizeByteSize.class,"byte size of content"),
		I     (36,String.class,_INFO_INDICATOR_COLUMN_TIP),
		R     (24,String.class,"read access issue"),
		W     (24,String.class,"write access issue"),
		;
		private final int fWidth;
		private final Class<?> fKlass;
		private final boolean fIsEditable;
		private final String fTip;
		//
		private EColumn(final int pWidth, final Class<?> pKlass, final String pTip){this(pWidth,pKlass,pTip,false);}
		private EColumn(final int pWidth,final Class<?> pKlass,final String pTip,final boolean pIsEditable)
		{
			fWidth=pWidth;
			fIsEditable=pIsEditable;
			fKlass=pKlass;
			fTip=pTip;
		}
		@Override public int provideWidth(){return fWidth;}
		@Override public Class<?> provideClass(){return fKlass;}
		@Override public boolean provideIsEnabled(){return fIsEditable;}
		@Override public String provideTipText(){return fTip;}
	}
	//
	private static final DefaultTableCellRenderer _DTCR = new DefaultTableCellRenderer();
	private static final Icon _3_BAR_ICON = new StringIcon(Constants.FONT_SANS_13,'\u2630');
	//
	private final YDialog_Fb_DestPathSync.ESyncOp fSyncOpEnum;
	/**
	 * This is the apply state of any row that has no entry in fFod_to_ApplyMap.
	 */
	private final Boolean fDefaultApplyOp;
	private final boolean fIsDirectoryOp;
	/**
	 * Holds only rows whose state differs from fDefaultApplyOp; getApplyCount counts on that, so
	 * entries equal to the default must be removed rather than stored.
	 */
	private final Map<Fod,Boolean> fFod_to_ApplyMap = new HashMap<>();
	private final UnaryOperator<Fod> fRenamingFromFn;
	private final Consumer<TableModel_ApplyFodOp> fCountSizeConsumer;
	/**
	 * Only positive sizes count, e.g. sizes {100, 0, -1, 50} give 150.
	 */
	private final long fTotalFileSize;
	private volatile long vApplySize;
	/**
	 * The state that the "here" and "table" menu items will set; it is written when a popup is
	 * built and read in actionPerformed.
	 */
	private boolean mIsApplyToggle;
	//
	public TableModel_ApplyFodOp
	(
		final YDialog_Fb_DestPathSync.ESyncOp pSyncOpEnum,
		final Fod[] pFods,
		final UnaryOperator<Fod> pRenamingFromFn,
		final Consumer<TableModel_ApplyFodOp> pCountSizeConsumer
	)
	{
		super
		(
			Fod.class,
			pSyncOpEnum.getEditable(),
			AEnumTableModel.ERowSelection.NO_SELECTION,
			JScrollPaneFactory_.ERequestFocusLater.VERTICAL,
			AEnumTableModel.EColorize.ALT_BAR_1,
			EColumn.values()
		);
		fSyncOpEnum=pSyncOpEnum;
		fDefaultApplyOp=pSyncOpEnum.isApplyFileOpDefault();
		fIsDirectoryOp=pSyncOpEnum.isDirectoryOp();
		fRenamingFromFn=pRenamingFromFn;
		fCountSizeConsumer=pCountSizeConsumer;
		//
		toggelSortColumn(EColumn.PATH);
		final JTable jTable=getJTable();
		jTable.getTableHeader().setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY,1));
		jTable.setFont(Constants.FONT_SERIF_12);
		jTable.setRowHeight(18);
		if (pSyncOpEnum.isFail()) jTable.setBackground(Color.PINK);
		if (pSyncOpEnum.isDelete()) jTable.setForeground(Constants.COLOR_UNSYNCHED);
		// With editing disabled, the APPLY column is collapsed to zero width instead of being
		// removed, so column ordinals still match EColumn.
		if (pSyncOpEnum.getEditable()==AEnumTableModel.EEditable.DISABLE) // edit off
		{
			final TableColumn jColumnApply=jTable.getColumnModel().getColumn(EColumn.APPLY.ordinal());
			jColumnApply.setMinWidth(0);
			jColumnApply.setMaxWidth(0);
			jColumnApply.setWidth(0);
		}
		_DTCR.setHorizontalAlignment(SwingConstants.RIGHT);
		jTable.getColumnModel().getColumn(EColumn.SIZE.ordinal()).setCellRenderer(_DTCR);
		//
		setRows(pFods);
		fTotalFileSize=Stream.of(pFods).mapToLong(Fod::getSize).filter(Fn.GT_ZERO_LONG).sum();
		// The total starts at the full size when rows apply by default and at 0 otherwise, which
		// matches an empty exception map.
		setApplySize(fDefaultApplyOp.booleanValue()?fTotalFileSize:0l);
		//
		addPopupFactoryListener(GuiFactory.EContextMenuGesture.RIGHT_CLICK_ONLY,this::popupMenuFactory);
	}
	// CONTEXT-MENU ==============================================================================
	private JMenu_ popupMenuFactory(final Fod pFod)
	{
		final File jFile=pFod.getAbsolutePath().toFile();
		// Only file operations on readable, non-empty, non-program files offer "Open...".
		final boolean isOpenable=!fIsDirectoryOp
			&&pFod.isReadable()
			&&!pFod.isEmpty()
			&&!PlatformUtil.isProgram(pFod.getAbsolutePath())
			;
		//
		mIsApplyToggle=!isApplyingOp(pFod);
		// The renaming function returns the same instance when a row has no rename; _getMenuTitle
		// tests for that by identity.
		final Fod jFodRenamed=fRenamingFromFn.apply(pFod);
		final String menuTitle=_getMenuTitle(pFod,jFodRenamed);
		final String applyText,folder;
		final String tipForToggleFolder,tipForToggleTable;
		final String fileCount;
		{
			final String SHOW="Toggle apply status to ";
			applyText=mIsApplyToggle?"Apply":"Unapply";
			final String things=fIsDirectoryOp
				?"directories"
				:"files"
				;
			// For a directory operation the folder is the row itself; for a file operation it is
			// the row's parent.
			folder=fIsDirectoryOp
				?pFod.getAbsolutePath().toString()
				:pFod.getAbsolutePath().getParent().toString()
				;
			final Predicate<Fod> isFodSameOrBelow=(matcher)->PathNameUtil.isEqualOrChild(folder,matcher.toString());
			// Directory operations show no count; file operations show the number and total size
			// of rows at or below the folder.
			fileCount=fIsDirectoryOp?"":
				Concat.toStr
				(
					"<B>",StrUtil.formatWhole(streamRows().filter(isFodSameOrBelow).count()),"</B>",
					"  ",
					"(<I><B>",FileUtil.humanizeByteSize(streamRows().filter(isFodSameOrBelow).mapToLong(Fod::getSize).sum()),"</B></I>)",
					" "
				);
			tipForToggleFolder=Concat.toStr("<HTML>",SHOW,fileCount,(things),(" in"),("<BR>"),HtmlUtil.sanitizeToHtml(folder));
			tipForToggleTable=Concat.toStr(SHOW,things,(" of this operation"));
		}
		final Icon icon=fIsDirectoryOp
			?Constants.ICON_REVEAL_DIR
			:RfCentral.getRf(jFile).getSmallHostOsIcon()
			;
		final String tipReveal=Concat.toStr("Reveal ",jFodRenamed.toString());
		final String tipOpenParent=Concat.toStr("Open parent folder in ",Constants.HOST_WINDOW_MANAGER);
		final AbstractButton jiTitle=new ButtonUtil.JItem(menuTitle,tipReveal,icon);
		final AbstractButton jiFrom=new ButtonUtil.JItem("Reveal From...",tipOpenParent,Constants.ICON_REVEAL_DIR);
		final AbstractButton jiTo=new ButtonUtil.JItem("Reveal To...",tipOpenParent,Constants.ICON_REVEAL_DIR);
		final AbstractButton jiThis=new ButtonUtil.JItem("Reveal...",tipOpenParent,Constants.ICON_REVEAL_DIR);
		final AbstractButton jiOpen=new ButtonUtil.JItem("Open...","Open this file with your default editor or viewer",Constants.ICON_OPEN);
		final AbstractButton jiHere=new ButtonUtil.JItem(applyText+" here",tipForToggleFolder,Constants.ICON_FOLDER);
		final AbstractButton jiTable=new ButtonUtil.JItem(applyText+" table",tipForToggleTable,_3_BAR_ICON);
		{
			jiTitle.setFont(Constants.FONT_SERIF_13);
			// actionPerformed reads the action command: "*" selects every row, and a path selects
			// rows equal to or below it.
			jiTable.setActionCommand("*");
			jiHere.setActionCommand(folder);
			jiOpen.setVisible(isOpenable);
			// Move/rename and overwrite show separate "Reveal From" and "Reveal To" items; every
			// other operation shows a single "Reveal".
			switch (fSyncOpEnum)
			{
				case TO_MOVE_RENAME_FILE:
				case TO_OVERWRITE_FILE:
					jiThis.setVisible(false);
					break;
				default:
					jiFrom.setVisible(false);
					jiTo.setVisible(false);
					break;
			}
		}
		final ActionListener openParent=(e)->CommanderUtil.reveal(jFile);
		// "Reveal From" reveals the renamed row's path, while "Reveal To", "Reveal" and the title
		// reveal this row's own file.
		jiFrom.addActionListener((e)->CommanderUtil.reveal(jFodRenamed.getAbsolutePath().toFile()));
		jiTo.addActionListener(openParent);
		jiThis.addActionListener(openParent);
		jiTitle.addActionListener((e)->CommanderUtil.reveal(jFile));
		jiOpen.addActionListener((e)->CommanderUtil.openInHostOs(jFile));
		jiHere.addActionListener(this);
		jiTable.addActionListener(this);
		//
		return (isCanEditApply())?
			(new JMenu_()).add(jiTitle).add(jiThis).add(jiFrom).add(jiTo).add(jiOpen).addJSeparator().addSlop().add(jiHere).addSlop().add(jiTable):
			(new JMenu_()).add(jiThis).add(jiOpen);
	}
	private static String _getMenuTitle
	(
		final Fod pOriginalFod,
		final Fod pRenamedFod
	)
	{
		if (pOriginalFod==pRenamedFod) return Concat.toStr(".",PathNameUtil.SLASH_STRING,pOriginalFod.getName());
		//
		final String t1,t2;
		// Renames within the same parent compare names only; moves to another parent compare whole
		// relative paths.
		if (Objects.equals(pRenamedFod.getRelativePath().getParent(),pOriginalFod.getRelativePath().getParent()))
		{
			t1=HtmlUtil.sanitizeToHtml(pRenamedFod.getName());
			t2=HtmlUtil.sanitizeToHtml(pOriginalFod.getName());
		}
		else
		{
			t1=HtmlUtil.sanitizeToHtml(pRenamedFod.getRelativePath().toString());
			t2=HtmlUtil.sanitizeToHtml(pOriginalFod.getRelativePath().toString());
		}
		// The shorter string is passed first; the title italicizes parts 0 and 2 and puts part 1,
		// underlined and coloured, between them.
		final String[] tDiff=(t1.length()>=t2.length())?StrUtil.diff(t2,t1):StrUtil.diff(t1,t2); // [a,cd,f]  [abe,cd,f]
		final String tColor=(t1.length()>t2.length())?"#0099BB":(t1.length()==t2.length()?"#009900":"#BB0099"); // longer=blue, same=green, shorter=purple
		return Concat.toStr
		(
			"<HTML>",
			".",PathNameUtil.SLASH_STRING,
			"<I>",tDiff[0],"</I>",
			"<FONT color=",tColor,"><B><U>",tDiff[1],"</U></B></FONT>",
			"<I>",tDiff[2],"</I>"
		);
	}
	// COLUMNS AND YSTEM =========================================================================
	private boolean isCanEditApply()
	{
		// Row 0 stands for the whole column's editability, so an empty table counts as not
		// editable.
		return (getRowCount()!=0)&&isCellEditable(0,EColumn.APPLY.ordinal());
	}
	/**
	 * With default true, the stored exceptions are the unapplied rows, e.g. 10 rows and 3 stored
	 * give 7; with default false, the stored rows are the applied ones.
	 */
	public int getApplyCount(){return fDefaultApplyOp.booleanValue()?getRowCount()-fFod_to_ApplyMap.size():fFod_to_ApplyMap.size();}
	public long getApplySize(){return vApplySize;}
	//
	private Boolean isApplyingOp(final Fod foddy)
	{
		return fFod_to_ApplyMap.getOrDefault(foddy,fDefaultApplyOp);
	}
	private void setApplyingOp(final Fod pFod, final boolean pApply)
	{
		// Returning early keeps the size from being added or subtracted twice for a row that is
		// already in the requested state.
		if (isApplyingOp(pFod).booleanValue()==pApply) return; // already in that state, size unchanged
		final long size=pFod.getSize();
		if (pApply!=fDefaultApplyOp.booleanValue()) fFod_to_ApplyMap.put(pFod,pApply);
		else fFod_to_ApplyMap.remove(pFod);
		//
		setApplySize(vApplySize+(size*((pApply)?1:-1)));
	}
	private void setApplySize(final long pLong)
	{
		vApplySize=pLong;
		// Each call queues its own notification, so a bulk change made row by row posts one
		// callback per row.
		SwingUtilities.invokeLater(()->fCountSizeConsumer.accept(this));
	}
	public Stream<Fod> streamApplied(){return streamRows().filter(this::isApplyingOp);}
	//
	private void applyEach(final Boolean apply)
	{
		// Does nothing when APPLY cannot be edited or the table is empty.
		if (isCanEditApply())
		{
			final long jTotalSize=apply.booleanValue()
				?fTotalFileSize
				:0l
				;
			setApplySize(jTotalSize);
			// fast algorithm (avoid singular slower setApplyingOp())
			if (apply.booleanValue()!=fDefaultApplyOp.booleanValue()) for (final Fod fod : getRows()) fFod_to_ApplyMap.put(fod,apply);
			else fFod_to_ApplyMap.clear();
			//
			fireTableDataChanged();
		}
	}
	public void applyAll() {applyEach(Boolean.TRUE);}
	public void applyNone() {applyEach(Boolean.FALSE);}
	/**
	 * Applies every row, then unapplies rows until at least pCountOrSize bytes have been removed;
	 * a value of zero or less leaves all rows applied.
	 */
	public void applySome(final long pCountOrSize)
	{
		applyAll();
		if (pCountOrSize>0) // unapply rows until about the given size is reached
		{
			// After reversal, rows with isNotPromoted true come first, then larger sizes first,
			// then paths in descending order, so promoted rows are unapplied last.
			final Comparator<Fod> comparator=Comparator // readable, but probably inefficient
				.comparing(Fod::isNotPromoted).thenComparingLong(Fod::getSize)
				.thenComparing(Fod::getRelativePath).reversed();
			final AtomicLong remaining=new AtomicLong(pCountOrSize);
			// The stages after sorted run one element at a time, so each filter check sees the
			// subtractions made so far. With a budget of 150 and sizes 100, 80 and 30, the first
			// two rows are unapplied (remaining 50, then -30) and 30 stays applied.
			streamRows().filter(this::isApplyingOp)
				.sorted(comparator)
				.filter((t)->remaining.get()>0)
				.peek((t)->remaining.addAndGet(-t.getSize()))
				.forEach((t)->setApplyingOp(t,false))
				;
			fireTableDataChanged();
		}
	}
	/**
	 * Sets matching rows, compared by absolute path, to applied; it never unapplies other rows and
	 * fires no table change itself.
	 */
	public void applySet(final Set<Path> pPath)
	{
		streamRows().filter((p)->pPath.contains(p.getAbsolutePath())).forEach((p)->setApplyingOp(p,true));
	}
	// ===========================================================================================
	@Override
	public Object getValueOf(final Fod pFod, final EColumn pColumnEnum)
	{
		switch (pColumnEnum)
		{
			case APPLY: return isApplyingOp(pFod);
			case PATH: return new CellSort.HumanizePath(pFod.getAbsolutePath());
			case DATE: return new CellSort.HumanizeDate(pFod.getModifEpochMillisec());
			case SIZE: return getSize(pFod);
			case I: return getIndicator(pFod);
			case R: return _getRead(pFod);
			case W: return _getWrite(pFod);
			default: return "ERR";
		}
	}
	@Override
	public void setValueOf(final Object pEditedValue, final Fod pFod, final EColumn pColumnEnum)
	{
		switch (pColumnEnum)
		{
			// Only APPLY is editable, so edits to any other column are ignored.
			case APPLY: setApplyingOp(pFod,_isTrue(pEditedValue)); break;
		}
	}
	//
	@Override
	public void actionPerformed(final ActionEvent pActionEvent)
	{
		final Object jObject=pActionEvent.getSource();
		if (jObject instanceof AbstractButton)
		{
			// A null action command is skipped; the menu items set either "*" or a folder path.
			final String folder=((AbstractButton)jObject).getActionCommand();
			if (folder!=null)
			{
				for (final Fod fod : getRows())
				{
					if ("*".equals(folder)||PathNameUtil.isEqualOrChild(folder,fod.toString()))
					{
						setApplyingOp(fod,mIsApplyToggle);
					}
				}
				// One table refresh follows the loop, rather than one per row.
				fireTableDataChanged();
			}
		}
	}
	private CellSort.HumanizeByteSize getSize(final Fod pFod)
	{
		// On Windows, directory operations show no size.
		return fIsDirectoryOp&&PlatformUtil.IS_JVM_ON_MSWIN
			?CellSort.HumanizeByteSize.NO_DISPLAY // directory sizes are not shown on Windows
			:new CellSort.HumanizeByteSize(pFod.getSize());
	}
	private String getIndicator(final Fod pFod)
	{
		// Directory rows are flagged only when empty.
		if (fIsDirectoryOp) return pFod.isEmpty()?"<HTML><FONT color=#444444><I>Emp":"";
		if (pFod instanceof Fod.RelFileContent)
		{
			final Fod.RelFileContent jRelFile=(Fod.RelFileContent)pFod;
			// Flags are checked in this order and the first match wins: Mac resource fork, empty,
			// duplicate within the source, then the size comparison for overwrites only.
			return jRelFile.isMacResourceFork()?"<HTML><FONT color=#FF0000>Mac":
				pFod.isEmpty()?"<HTML><FONT color=#444444><I>Emp":
				jRelFile.isIntraDuplicate()?"<HTML><FONT color=#CC00CC>Dup":
				(fSyncOpEnum==YDialog_Fb_DestPathSync.ESyncOp.TO_OVERWRITE_FILE)?_getOverwriteIndicator(jRelFile):
				"";
		}
		return "";
	}
	private static String _getOverwriteIndicator(final Fod.RelFileContent pRelFile)
	{
		// A destination that is not newer is shown as "Rev"; otherwise the size symbols are the
		// reverse of the method names, so "less" shows ">" and "more" shows "<".
		return (!pRelFile.isRelativeNewer())?"<HTML><FONT color=#EE5500>Rev":
			pRelFile.isRelativeLess()?">":
			pRelFile.isRelativeMore()?"<":
			"=";
	}
	/**
	 * The assert runs only with assertions enabled; a non-Boolean value fails on the cast, and a
	 * null one fails on unboxing.
	 */
	private static boolean _isTrue(final Object pObject){assert pObject instanceof Boolean;return (Boolean) pObject;}
	private static String _getRead(final Fod pFod)
		{return (pFod.isReadable())?(""):"<HTML><FONT color=red><B>r!";}
	private static String _getWrite(final Fod pFod)
		{return (pFod.isWritable())?(""):(pFod.isTo())?"<HTML><FONT color=red><B>w!":"<HTML><FONT color=gray>w!";}
}
