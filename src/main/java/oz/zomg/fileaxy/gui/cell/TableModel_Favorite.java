/*
 * Lists the folders favorited in a PathsFavorited, with editable "Protected" and "Automatic"
 * checkboxes. An edit toggles the matching flag on the FavoriteDir and passes the owning
 * PathsFavorited along. The icon and path text show whether the folder exists and holds anything.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;

import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel_Array;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.core.Constants;

public class TableModel_Favorite
extends AEnumTableModel_Array<PathsFavorited.FavoriteDir,TableModel_Favorite.EColumn>
{
	enum EColumn
	implements Providers.WidthProvidable,Providers.EnabledProvidable,Providers.DisplayTextProvidable,Providers.TipProvidable,Providers.ClassProvidable
	{
		/**
		 * PROTECT and AUTO_SYNC are the only editable columns; both hold Boolean checkbox values.
		 */
		PROTECT  (68,Boolean.class, true,"Protected","if drive media changes are prevented"),
		/**
		 * The icon column has an empty header and no tooltip.
		 */
		ICON     (24,Icon.class,   false,"",null),
		PATH     (-1,String.class, false,"Favorite Folder","folder location path on drive media"),
		AUTO_SYNC(68,Boolean.class, true,"Automatic","if imported path is automatically refreshed when OS indicates change"),
		;
		private final int fWidth;
		private final boolean fIsEditable;
		private final String fText;
		private final String fTip;
		private final Class<?> fKlass;
		//
		private EColumn(final int pWidth, final Class<?> pKlass, final boolean pIsEditable, final String pText, final String pTip)
		{
			fWidth=pWidth;
			fIsEditable=pIsEditable;
			fText=pText;
			fTip=pTip;
			fKlass=pKlass;
		}
		@Override public int provideWidth(){return fWidth;}
		@Override public boolean provideIsEnabled(){return fIsEditable;}
		@Override public String provideDisplayText(){return fText;}
		@Override public String provideTipText(){return fTip;}
		@Override public Class<?> provideClass(){return fKlass;}
	}
	//
	private final PathsFavorited fPathsFavorited;
	//
	public TableModel_Favorite(final PathsFavorited pPathsFavorited)
	{
		super(PathsFavorited.FavoriteDir.class,
			NO_DIMENSION,AEnumTableModel.EEditable.ENABLE,AEnumTableModel.ERowSelection.MULTIPLE_INTERVAL_SELECTION,
			AEnumTableModel.EScrolling.VERTICALLY_ONLY,AEnumTableModel.EShowHeader.ENABLE,
			AEnumTableModel.EAutoSorter.ENABLE,AEnumTableModel.EAutoMenu.DISABLE,AEnumTableModel.EShowGrid.DISABLE,
			JScrollPaneFactory_.ERequestFocusLater.NONE,
			AEnumTableModel.EColorize.DISABLE,Constants.FONT_SERIF_12,EColumn.values());
		fPathsFavorited=pPathsFavorited;
		toggelSortColumn(EColumn.PATH);
		final JTable jTable=getJTable();
		jTable.setRowHeight(24);
		jTable.setFillsViewportHeight(true);
		jTable.getTableHeader().setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY,1));
		jTable.getTableHeader().setFont(Constants.FONT_SANS_11);
		// Rows are loaded from getFavoriteDirs when the model is built.
		setRows(pPathsFavorited.getFavoriteDirs());
	}
	//
	@Override
	public Object getValueOf(final PathsFavorited.FavoriteDir pFavoriteDir, final EColumn pColumnEnum)
	{
		switch (pColumnEnum)
		{
			case PROTECT:   return pFavoriteDir.isProtect();
			case ICON:      return _getIcon(pFavoriteDir);
			case PATH:      return _getUxPath(pFavoriteDir);
			case AUTO_SYNC: return pFavoriteDir.isAutoSync();
			default:        return "ERR";
		}
	}
	@Override
	public void setValueOf(final Object pEditedValue, final PathsFavorited.FavoriteDir pFavoriteDir, final EColumn pColumnEnum)
	{
		switch (pColumnEnum)
		{
			case PROTECT:
				// Toggling only when the edited value differs keeps an unchanged checkbox commit
				// from flipping the flag.
				if (pFavoriteDir.isProtect()!=_isTrue(pEditedValue))
					pFavoriteDir.toggleProtect(fPathsFavorited);
				break;
			case AUTO_SYNC:
				if (pFavoriteDir.isAutoSync()!=_isTrue(pEditedValue))
					pFavoriteDir.toggleAutoSync(fPathsFavorited);
				break;
		}
	}
	//
	private static boolean _isTrue(final Object pObject){assert pObject instanceof Boolean;return (Boolean) pObject;}
	private static Icon _getIcon(final PathsFavorited.FavoriteDir pFavoriteDir)
	{
		// The favorite icon needs a folder that both exists and contains something; a missing or
		// empty folder gets the disabled icon.
		return (pFavoriteDir.exists()&&DirectoryUtil.isContainingAnything(pFavoriteDir))
				?Constants.ICON_FOLDER_FAVORITE
				:Constants.DISABLE_ICON_FOLDER
				;
	}
	private static String _getUxPath(final PathsFavorited.FavoriteDir pFavoriteDir)
	{
		final String s=UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(pFavoriteDir);
		// Only a folder that exists but is empty is greyed; a missing folder keeps normal text
		// even though its icon is disabled.
		return (pFavoriteDir.exists()&&!DirectoryUtil.isContainingAnything(pFavoriteDir))?Concat.toStr("<HTML><FONT color=#777777>",s):s;
	}
}
