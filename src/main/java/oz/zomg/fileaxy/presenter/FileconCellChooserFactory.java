/*
 * Builds an application-modal dialog that fills the parent window's bounds with a wrapping grid of
 * file icons for picking one file. The given files are sorted by path, and icon size and quality
 * come from the browser's persister or, with no browser, from the smallest thumbnail size and low
 * quality. Choosing a cell passes the file to the callback and then disposes the dialog. The grid
 * paints every cell through one shared painter reconfigured per cell, and shows each file's tip
 * text under the mouse.
 */
package oz.zomg.fileaxy.presenter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.WindowConstants;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.cell.AJList;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.util.JListUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.gui.cell.Component_FileconCellPainter;

//<editor-fold defaultstate="collapsed" desc="JavaDoc">
/**
 * Builds a modal dialog showing a grid of file icons to choose one file from.
 */
//</editor-fold>

class FileconCellChooserFactory implements Design.Factory {


	/**
	 * One painter instance serves every cell of every grid; setContext reconfigures it for each
	 * cell before it is returned. File names are not painted.
	 */
	private static final Component_FileconCellPainter	_CELL_PAINTER_COMPONENT = new Component_FileconCellPainter(Component_FileconCellPainter.EFileName.DISABLE, Component_FileconCellPainter.EPerimeter.NORMAL);

	/**
	 * Added to the icon size for each cell side: a 128-pixel icon gives 132 by 132 cells.
	 */
	private static final int		_CELL_MARGIN = 4;
	/**
	 * Fallback used when no browser is given.
	 */
	private static final int		_DEFAULT_SMALLEST_HxW = 128;


	//<editor-fold defaultstate="collapsed" desc="ctor...">
	private FileconCellChooserFactory() {		/* static factory only */ }
	//</editor-fold>


	static JDialog createDialog(final Window aParentWindow, final FilesBrowser aFilesBrowser_orKiln_maybe, final Regfi aRegfi, final Regfi[] aSelectedRegfiArray,
										final Consumer<Regfi> aCallback) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// shown.
		final JDialog dialog =  new JDialog(aParentWindow, "Choose a file...", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setLayout(JPanelFactory.SINGLETON_MAXI_LAYOUT);

		//sort and populate the grid...

		Arrays.sort(aSelectedRegfiArray, RfComparators.FILE_PATH_ALPHANUM_COMPARATOR);
		// Arrays.sort above reorders the caller's array in place. Without a browser, high quality
		// is false and the size falls back to Browsers.getSmallestThumbnailHxW.
		final int iconPixelHxW = aFilesBrowser_orKiln_maybe != null ? aFilesBrowser_orKiln_maybe.getPersister().getIconHxW() : Browsers.getSmallestThumbnailHxW(_DEFAULT_SMALLEST_HxW);
		final AJList<Regfi> rfGrid = new _JList_RfGrid(
												iconPixelHxW,
												aFilesBrowser_orKiln_maybe != null ? aFilesBrowser_orKiln_maybe.getPersister().isIconHighQuality() : false,
												aRegfi, aSelectedRegfiArray,
												chosenRegfi -> {
													// The callback runs before dispose, so it sees the
													// choice while the dialog still exists.
													aCallback.accept(chosenRegfi);
													dialog.dispose();
												}
							   );

		// Scrolls vertically only; horizontal width comes from the wrapping grid.
		dialog.add(JScrollPaneFactory_.create(rfGrid,
											  JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_NONE,
											  JScrollPaneFactory_.EUsingInternalBorder.NONE,
											  JScrollPaneFactory_.ERequestFocusLater.NONE,
											  iconPixelHxW));

		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Not resizable, so the dialog keeps the parent window's size set just below.
		dialog.setResizable(false);

		//match the rectangle of the parent window...

		dialog.setBounds(aParentWindow.getBounds());

		// Returned without being made visible; the caller must show it.
		return dialog;
	}


	private static class _JList_RfGrid extends AJList<Regfi> {

		private final int		fIconPixelHxW;
		private final boolean	fIsIconHighQuality;


		//<editor-fold defaultstate="collapsed" desc="ctor...">
		private _JList_RfGrid(final int aIconPixelHxW, final boolean aIsIconHighQuality,
															final Regfi aTitleElement, final Regfi[] aElements,
															final Consumer<Regfi> aCallback) {
			super(aTitleElement, aElements, aCallback);

			fIconPixelHxW = aIconPixelHxW;
			fIsIconHighQuality = aIsIconHighQuality;

			// A non-null tooltip text registers the list with Swing's tooltip manager, so
			// getToolTipText(MouseEvent) below is called for each hover.
			setToolTipText("...");

			setBackground(Color.BLACK);
			// HORIZONTAL_WRAP with a visible row count of 0 fits as many cells per row as the
			// width allows and adds rows as needed.
			setLayoutOrientation(HORIZONTAL_WRAP);
			setVisibleRowCount(0);

			// Fixed cell sizes spare the list from measuring each cell through the renderer.
			setFixedCellHeight(_CELL_MARGIN + aIconPixelHxW);
			setFixedCellWidth( _CELL_MARGIN + aIconPixelHxW);

			// The list is its own renderer, via getListCellRendererComponent below.
			setCellRenderer(this);
		}
		//</editor-fold>


		@Override
		public boolean provideIsEnabled(final Regfi aElement) {
			return true;
		}


		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;		//wrap cells to the viewport width instead of scrolling horizontally
		}


		//<editor-fold defaultstate="collapsed" desc="core Swing method impls...">
		@Override
		public String getToolTipText(final MouseEvent aMouseEvent) {
			// Shows the tip text of the file under the mouse, or the list's own "..." text when no
			// cell is hit.
			final Regfi onMouseRegfi = JListUtil.getElement(this, aMouseEvent);
			return onMouseRegfi != null ? onMouseRegfi.access().getTipText() : super.getToolTipText();
		}


		@Override
		public Component getListCellRendererComponent(final JList<? extends Regfi> aJList, final Regfi aRegfi, final int aIndex,
														final boolean aIsSelected, final boolean aCellHasFocus) {
			// A null element gets an empty stub component instead of the shared painter.
			if( aRegfi != null ) {
				return _CELL_PAINTER_COMPONENT.setContext(fIconPixelHxW, fIsIconHighQuality,
															aIsSelected, aCellHasFocus,
															aJList, aRegfi);
			}
			return ComponentStubFactory.create();
		}
		//</editor-fold>

	}

}
