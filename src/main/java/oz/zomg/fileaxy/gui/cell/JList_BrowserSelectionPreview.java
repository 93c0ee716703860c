/*
 * Shows the browser's current file selection as a path-sorted, wrapping list of thumbnails or
 * names, kept in step with the browser's notifications. Selection notifications add, remove or
 * clear elements in an ordered model. Each change then runs through transition, which enables the
 * list and animates its background when it turns from empty to populated or back. Reset,
 * selection, integer and boolean publishers hold their listeners weakly, so this list and its
 * lambda field must stay referenced elsewhere. Clicking or selecting a cell scrolls the browser to
 * that file; dragging exports the browser's inventory selection, and dropped files are imported.
 * Calls to componentResized restart a one-shot timer that later recomputes the thumbnail size.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.event.Selectator;
import oz.zomg.fileaxy._common.gui.Animate;
import oz.zomg.fileaxy._common.gui.DragNDrop;
import oz.zomg.fileaxy._common.gui.DragNDropDirsFiles;
import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.OrderedListModel2;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.icon.IconGridIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_DefineRfSelection;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_RfsSelected;

public class JList_BrowserSelectionPreview extends JList<Regfi> implements
		ListCellRenderer<Regfi>,
		Reseter.Resetable,
		Regfi.Providable,
		FilesBrowser.Provider,
		Mutator.IntegerListenable<FilesBrowser,NotificationHolder.EStateMutation>,
		Selectator.Listenable<Regfi>,
		DragNDropDirsFiles.FilesListener,
		ListSelectionListener,
		ActionListener
{
	// features
	private static final boolean _IS_DRAG_SUPPORTED = true;
	/**
	 * When true, adds of newly selected files scroll into view through a time throttle instead of
	 * on every call.
	 */
	private static final boolean _IS_CAN_SLOWER_PREVIEW = true;
	/**
	 * When true, transition animates the background between the empty and populated colors.
	 */
	private static final boolean _IS_ANIMATED_TRANSITION = true;

	/**
	 * Pixels added to the icon side to get the fixed cell width and height, and subtracted from
	 * the followed parent's extent when sizing the icon.
	 */
	private static final int _CELL_MARGIN = 4;
	/**
	 * Passed to setFixedCellWidth and setFixedCellHeight; JList then sizes cells from the renderer
	 * instead of a fixed value.
	 */
	private static final int _DEFAULT_CELL_HxW = -1;
	/**
	 * Throttle gap for ensureIndexIsVisible in add.
	 */
	private static final int _SCROLL_NO_MORE_OFTEN_THAN_MILLISEC = 250;
	/**
	 * Empty and populated backgrounds; transition animates from one to the other.
	 */
	private static final Color _EMPTY_COLOR = Color.GRAY;
	private static final Color _POPULATED_COLOR = Color.DARK_GRAY;

	private static final String _NO_CELLS_TIP = Concat.toStr(
			"<HTML>"
			,"Selected files appear here"
			,"<BR>"
			,"<HR>"
			,"Select files from the left side by <TT>clicking</TT> or with commands, or"
			,"<BR>"
			,"<TT><B>drag</B></TT> from here into another Fileaxy browser window to <B>import</B>, or"
			,"<BR>"
			,"<TT><B>drag</B></TT> from here into "
			,Constants.HOST_WINDOW_MANAGER
			," windows to <B>move</B> or <B>copy</B> files."
	);

	/**
	 * Orders the list model and also the related files opened by a Ctrl+Alt click, so both show
	 * the same sequence.
	 */
	private static final java.util.Comparator<Regfi> _LIST_ORDER_COMPARATOR = RfComparators.FILE_PATH_ALPHANUM_COMPARATOR;
	/**
	 * One painter shared by every instance and reconfigured through setContext for each cell just
	 * before it is painted.
	 */
	private static final Component_FileconCellPainter _CELL_PAINTER_COMPONENT = new Component_FileconCellPainter(
			Component_FileconCellPainter.EFileName.DISABLE
			,Component_FileconCellPainter.EPerimeter.HALVED
	);



	/**
	 * Fires once, one second after the last restart; with setRepeats(false) and coalescing, a
	 * burst of resizes yields a single actionPerformed.
	 */
	private final javax.swing.Timer fStandoffTimer = new javax.swing.Timer( 1_000, this );
	private final OrderedListModel2<Regfi> fListModel;
	private final ListCellRenderer<Regfi> fDefaultLcr;

	/**
	 * Icon side in pixels handed to the painter; stays 0 until setIconHxW runs with a followed
	 * parent.
	 */
	private int mIconHxW = 0;
	private boolean mIsIconHighQuality = false;
	/**
	 * Component whose size bounds the icon; setIconHxW does nothing while this is null.
	 */
	private java.awt.Component mFollowParentComponent = null;
	/**
	 * Earliest wall-clock time at which add may scroll again.
	 */
	private long mScrollTimeMillisec = 0;

	// held as a field because the publisher only keeps a weak reference
	private final Mutator.BooleanListenable<FilesBrowser,NotificationHolder.EStateMutation> fBooleanListenable = (browser,mutation,isHighQuality) -> {
		// Only THUMBNAIL_IS_HI_QUALITY is handled; every other mutation is ignored.
		switch( mutation ) {
			case THUMBNAIL_IS_HI_QUALITY:	setThumbnailQuality(isHighQuality);		break;
		}
	};



	public JList_BrowserSelectionPreview(
		final FilesBrowser browser
		,final boolean isMultiSelect
	) {
		// The model is created here so the cast into fListModel below always finds an
		// OrderedListModel2.
		super( new OrderedListModel2<>( _LIST_ORDER_COMPARATOR ) );

		set( browser );

		// One-shot: each restart postpones the single firing instead of queuing more.
		fStandoffTimer.setRepeats( false );
		fStandoffTimer.setCoalesce( true );
		fListModel = (OrderedListModel2<Regfi>)this.getModel();
		// Captured before any setCellRenderer(this), so a thumbnail size of zero or less can
		// restore JList's default renderer.
		fDefaultLcr = (ListCellRenderer<Regfi>)getCellRenderer();



		//// Attributes ////////////////////////////////////////////////

		setToolTipText( _NO_CELLS_TIP );
		// Starts disabled and gray; transition enables it once elements arrive.
		setEnabled( false );
		setSelectionForeground( Color.WHITE );
		setSelectionBackground( Color.BLACK );
		setForeground( Color.WHITE );
		setBackground( _EMPTY_COLOR );

		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// HORIZONTAL_WRAP with a visible row count of 0 lets JList wrap cells to fill the
		// available width.
		setLayoutOrientation( JList.HORIZONTAL_WRAP );
		setVisibleRowCount( 0 );

		// Seeds thumbnail quality from persisted settings; later changes arrive through
		// fBooleanListenable.
		mIsIconHighQuality = browser.getPersister().isIconHighQuality();

		// In icon mode this list paints its own cells, but cells stay unsized until setIconHxW
		// runs.
		if( browser.getPersister().isShowingIcon() ) {
			setCellRenderer( this );
			setFont( Constants.FONT_SERIF_12 );
		} else {
			// default
			setFont( Constants.FONT_FOR_FILE );
		}



		//// Observers ////////////////////////////////////////////////
		// notifications

		final NotificationHolder notifications = browser.getNotifications();

		notifications.getPublisher_Reset().addListenerWeakly( this );
		notifications.getPublisher_RfSelection().addListenerWeakly( this );
		notifications.getPublisher_Integer().addListenerWeakly( this );
		// The field is registered instead of a fresh lambda so the weakly held listener lives as
		// long as this list.
		notifications.getPublisher_Boolean().addListenerWeakly( fBooleanListenable );



		//// Listen ////////////////////////////////////////////////////

		addListSelectionListener( this );



		//// Mouse Events //////////////////////////////////////////////

		addMouseListener(
			EventConsumer.mouseClicked(
					this::mouseClicked
			)
		);



		//// Drag N Drop ///////////////////////////////////////////////

		if( _IS_DRAG_SUPPORTED ) {
			// The user is dragging us, so submit the data flavor.
			setDragEnabled( true );
			// The handler exports the browser's inventory selection, not the element selected in
			// this list.
			setTransferHandler( new _TransferHandler_FileList( browser ) );
			// This JComponent will import files from outside the app into the browser's directory
			DragNDropDirsFiles.register( this, this );
		}
	}



	@Override
	public void addNotify() {
		super.addNotify();
		// Restores what removeNotify took away, for a list that is added to a hierarchy again.
		fStandoffTimer.removeActionListener( this );
		// The Timer constructor already registered this listener, so the removal just before keeps
		// it registered once instead of firing actionPerformed twice.
		fStandoffTimer.addActionListener( this );

		if( _IS_DRAG_SUPPORTED ) {
			// Mirrors the unregister in removeNotify so drops work again after re-adding.
			DragNDropDirsFiles.register( this, this );
		}
	}



	@Override
	public void removeNotify() {
		fStandoffTimer.removeActionListener( this );
		// Stopping the timer drops any pending resize recomputation for a list that has left its
		// hierarchy.
		fStandoffTimer.stop();

		if( _IS_DRAG_SUPPORTED ) {
			DragNDropDirsFiles.unregister( this );
		}

		super.removeNotify();
	}



	//// DragNDrop //////////////////////////////////////////////////

	@Override
	public void notify(
		final DragNDrop.ChildDropTargetDropEvent e
		,final File[] files
	) {
		// Dropped files are handed to the browser's commander for import.
		provideFilesBrowser().getCommander().recursiveImport( true, files );
	}



	//// Notifications //////////////////////////////////////////////

	@Override
	public void notify(
		final FilesBrowser browser
		,final NotificationHolder.EStateMutation mutation
		,final Integer thumbnailHxW
	) {
		switch( mutation ) {
			case THUMBNAIL_HxW_PIXEL:

				// The size value itself is not used beyond its sign; setIconHxW reads the
				// persisted size. Passing true forces the fixed cell size to be set even if the
				// icon side is unchanged.
				if( thumbnailHxW > 0 ) {
					setCellRenderer( this );
					// also set font
					setFont( Constants.FONT_SERIF_12 );
					setIconHxW( true );
				} else {
					// reset
					setCellRenderer( fDefaultLcr );
					// set font
					setFont( Constants.FONT_FOR_FILE );
					// Resetting to -1 lets the default renderer size its text cells.
					setFixedCellWidth( _DEFAULT_CELL_HxW );
					setFixedCellHeight( _DEFAULT_CELL_HxW );
				}

				break;
		}
	}



	//// Notify ////////////////////////////////////////////////

	@Override
	public void notify(
		final Selectator.ESelect eSelect
		,final Regfi[] rfArray
	) {
		// clear element selection
		this.clearSelection();

		// SELECT adds as newly selected, which may scroll; SELECT_ALL changes no elements and only
		// leaves the selection cleared.
		switch( eSelect ) {
			case SELECT:			this.add( true, rfArray );		break; // clears selection, adds elements
			case DESELECT: 			this.remove( rfArray );			break; // clears selection and removes from elements
			case DESELECT_ALL: 		this.reset(); 					break; // clears selection and all elements
			case SELECT_ALL: 									break;
		}
	}



	//// Elements //////////////////////////////////////////////

	private void remove(
		final Regfi[] elements
	) {
		// Captured before the model changes so transition can tell whether the list became empty.
		final boolean wasNotEmpty = !fListModel.isEmpty();

		clearSelection();

		// Focus is off while the model changes, as in add.
		setFocusable( false );
		fListModel.remove( elements );
		setFocusable( true );

		transition( wasNotEmpty );
	}



	private void add(
		final boolean isNewlySelected
		,final Regfi[] rfAdd
	) {
		final boolean wasNotEmpty = ! fListModel.isEmpty();

		// An empty array changes no elements, but transition below still re-applies the enabled
		// state.
		if( rfAdd.length == 0 ) {
			// noop

		} else {
			final boolean isMaybeLaggingJvm = _IS_CAN_SLOWER_PREVIEW
					&& isNewlySelected;

			// The clock is read only when throttling applies; otherwise 0 is kept and never
			// compared.
			final long scrollTimeMillisec =
					isMaybeLaggingJvm
						? System.currentTimeMillis()
						: 0L;



			// add the elements

			// The visible selection changes on `JList`, so clear the `JList` selection first.

			clearSelection();

			setEnabled(true);

			// Push the selected elements into the `JList`.
			// Disable focus until complete to avoid side effects in the GUI.

			setFocusable( false );
			// Scrolling happens only when the model reports that it changed.
			final boolean wasAdded = fListModel.add( rfAdd );

			if( isNewlySelected
				&&
				wasAdded
			) {
				// focus the first item

				if( isMaybeLaggingJvm ) {
					// scroll less often than every n milliseconds (default is 250)

					if( scrollTimeMillisec >= mScrollTimeMillisec ) {
						// Scrolls to the sorted position of the first given file. Example: an add
						// at t=1000 with a deadline of 0 scrolls and sets it to 1250; an add at
						// t=1100 does not scroll but pushes the deadline to 1350.
						this.ensureIndexIsVisible( fListModel.searchIndex( rfAdd[0] ) );
					}

					// The deadline moves on every newly selected add, whether or not it scrolled.
					mScrollTimeMillisec = System.currentTimeMillis() + _SCROLL_NO_MORE_OFTEN_THAN_MILLISEC;
				}
			}

			// The user can enter focus on the preview list box now.
			setFocusable( true );
		}

		transition( wasNotEmpty );
	}



	@Override
	public void reset() {
		final boolean wasNotEmpty = !fListModel.isEmpty();

		fListModel.clear();
		setEnabled( false );

		// Once cleared and disabled, the list passes focus on if it held it, so focus does not
		// stay on a disabled component.
		if( this == FocusManager.getCurrentManager().getFocusOwner() ) {
			FocusManager.getCurrentManager().focusNextComponent();
		}

		transition( wasNotEmpty );
	}



	private void transition(
		final boolean wasNotEmpty
	) {
		final boolean isNotEmpty = !fListModel.isEmpty();

		// change state
		this.setEnabled( isNotEmpty );

		// Animates only when emptiness flips; adding to a populated list keeps its color without
		// animating.
		if( _IS_ANIMATED_TRANSITION
			&&
			isNotEmpty != wasNotEmpty
		) {
			// A 500 ms fade from gray to dark gray when filled, or the reverse when emptied.
			Animate.animateBackground( this, 500, isNotEmpty ? _EMPTY_COLOR : _POPULATED_COLOR, isNotEmpty ? _POPULATED_COLOR : _EMPTY_COLOR );
		}
	}



	@Override
	public Regfi provideRf() {
		// Uses the live pointer position rather than an event, converted from screen to list
		// coordinates.
		final java.awt.Point p_ = java.awt.MouseInfo.getPointerInfo().getLocation();
		javax.swing.SwingUtilities.convertPointFromScreen( p_, this );
		// JList returns the nearest cell here, and -1 when the model is empty, giving null.
		final int index_ = locationToIndex( p_ );
		return
				index_ != -1
					? this.getModel().getElementAt(index_)
					: null
					;
	}



	@Override
	public String getToolTipText( final MouseEvent e ) {
		final int index = this.locationToIndex( e.getPoint() );
		if( index != -1 ) {
			final Regfi r = this.getModel().getElementAt( index );
			// to get the entire file name
			return provideFilesBrowser().getPersister().isShowingIcon() ? r.getFileName() : UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(r.createFileSpec());
		}
		// Off any cell, the empty-list hint set in the constructor is shown.
		return super.getToolTipText();
	}



	@Override
	public Component getListCellRendererComponent(
			final JList<? extends Regfi> jList
			, final Regfi selected
			, final int cellIndex
			, final boolean isSelectedCell
			, final boolean cellHasFocus
	) {
		Component component = null;

		if( selected != null ) {
			// Passes the current icon size and quality, so a quality change shows after the
			// repaint in setThumbnailQuality.
			component = _CELL_PAINTER_COMPONENT.setContext(
					mIconHxW,
					mIsIconHighQuality,
					isSelectedCell,
					cellHasFocus,
					jList,
					selected
			);
		} else {
			// A null element gets a stub component instead of the painter.
			component = ComponentStubFactory.create();
		}

		return component;
	}




	//// GUI Event /////////////////////////////////////////////////////////////

	private void mouseClicked( final java.awt.event.MouseEvent event ) {
		final FilesBrowser browser_ = provideFilesBrowser();
		JMenu_ popup = null;
		Regfi selected = null;

		if( !fListModel.isEmpty() ) {
			final int locIndex = this.locationToIndex( event.getPoint() );

			if( locIndex != -1 ) {
				this.ensureIndexIsVisible( locIndex );
				this.setSelectedIndex( locIndex );

				selected = this.getModel().getElementAt( locIndex );

				// Ctrl+Alt opens all files that share the clicked file's alphanumeric prefix,
				// sorted like this list; a file without such a sequence only beeps.
				if( event.isControlDown()
					&&
					GuiUtil.isAltDown( event )
				) {
					if( selected.isAlphanumSequenced() ) {
						final Regfi[] relatedFiles = browser_.getNapReducer().queryRelatedAlphaPrefix( selected );
						Arrays.sort( relatedFiles, _LIST_ORDER_COMPARATOR );
						CommanderUtil.viewContent( browser_, relatedFiles );
					} else {
						GuiUtil.beepWarn();
					}
				} else if( GuiUtil.isPopupMenuTrigger( event ) ) {
					popup = new JMenu_Fb_Rf( browser_, event, selected );
				} else if( event.getClickCount() == 2
						&&
						event.getButton() == java.awt.event.MouseEvent.BUTTON1
				) {
					// Double left-click opens the clicked file's content.
					browser_.getCommander().viewContent( selected );
				}
			}
			else {
				// clicked whitespace in the file list

				popup = new JMenu_Fb_RfsSelected( browser_, event, null );
			}
		} else if( GuiUtil.isPopupMenuTrigger( event ) ) {
			// empty selection list popup
			popup = new JMenu_Fb_DefineRfSelection( browser_, event );
		}

		// Without a popup, any clicked file is scrolled to in the browser's main view.
		if( popup != null ) {
			popup.showPopup( this, event );
		} else if( selected != null ) {
			// origin file
			browser_.getScrollery().scrollTo( selected );
		}
	}



	//// ListSelectionListener ////////////////////////////////////////



	@Override
	public void valueChanged(
		final ListSelectionEvent e
	) {
		final Regfi selectedElement = this.getSelectedValue();

		// Clearing the selection also fires this listener with no selected value, so the null
		// check skips scrolling then.
		if( selectedElement != null ) {
			provideFilesBrowser().getScrollery().scrollTo( selectedElement );
		}
	}



	private void setThumbnailQuality( final boolean mIsIconHighQuality ) {
		this.mIsIconHighQuality = mIsIconHighQuality;
		this.repaint();
	}

	private void setIconHxW(
			final boolean startup
	) {
		// Nothing is computed until componentResized has supplied a component to follow.
		if( this.mFollowParentComponent != null ) {
			final int w_;

			switch( this.getLayoutOrientation() ) {
				case JList.VERTICAL:
					// Vertical lists bound the icon by the parent's width less the margin and 24
					// more pixels; example: width 200 gives 172.
					w_ = Math.max( 0, mFollowParentComponent.getWidth() - _CELL_MARGIN  - 24 );
				break;

				default:
					// Wrapping lists bound it by the parent's height; example: height 100 gives
					// 96.
					w_ = Math.max( 0, mFollowParentComponent.getHeight() - _CELL_MARGIN );
				break;
			}

			int persistHxW = provideFilesBrowser().getPersister().getIconHxW();

			if( persistHxW > 32 ) {
				// Persisted sizes above 32 are halved; example: 128 becomes 64.
				persistHxW /= 2;
			}

			// Example: a bound of 96 and a halved size of 64 give a 64-pixel icon in 68 by 68
			// cells.
			final int hxw = Math.min( w_, persistHxW );

			// Fixed cell sizes are reset only on a forced call or a real change, which avoids
			// relayout on every timer tick.
			if( startup || this.mIconHxW != hxw ) {
				this.mIconHxW = hxw;
				this.setFixedCellHeight( this.mIconHxW + _CELL_MARGIN );
				this.setFixedCellWidth( this.mIconHxW + _CELL_MARGIN );
			}
		}
	}



	@Override
	public void actionPerformed(final ActionEvent e) {
		// Acts only on timer events and only in icon mode; text mode keeps the default cell sizes.
		if( e.getSource() == fStandoffTimer
			&&
			provideFilesBrowser().getPersister().isShowingIcon() ) {
			setIconHxW(false);
		}
	}



	public void componentResized( final ComponentEvent e ) {
		mFollowParentComponent = e.getComponent();

		// Restarting postpones the recomputation until resizing has paused for a second.
		fStandoffTimer.restart();
	}



	private static class _TransferHandler_FileList extends TransferHandler {

		private final FilesBrowser fFilesBrowser;



		private _TransferHandler_FileList( final FilesBrowser browser ) {
			fFilesBrowser = browser;
		}



		@Override
		public Icon getVisualRepresentation( final Transferable t ) {
			// The drag image is a missing-file icon when nothing is selected, otherwise a grid
			// icon built with the selection count.
			return !fFilesBrowser.getInventory().isSelection() ? Constants.ICON_MISSING_FILE : new IconGridIcon( Constants.ICON_FILE, fFilesBrowser.getInventory().getSelectionCount() );
		}



		@Override
		public int getSourceActions( final JComponent c ) {
			return TransferHandler.COPY_OR_MOVE;
		}



		@Override
		public void exportAsDrag(
				final javax.swing.JComponent comp
				, final java.awt.event.InputEvent e
				, final int action
		) {
			// The action passed in is ignored: a drag moves unless Ctrl on Windows or Alt
			// elsewhere is held, which copies.
			int overrideAction = TransferHandler.MOVE;

			// copy with Ctrl on Windows, with Alt elsewhere
			if( PlatformUtil.IS_JVM_ON_MSWIN
				&&
				e.isControlDown()
			) {
				overrideAction = TransferHandler.COPY;
			} else if( ! PlatformUtil.IS_JVM_ON_MSWIN
					&&
					GuiUtil.isAltDown( e )
			) {
				overrideAction = TransferHandler.COPY;
			}

			super.exportAsDrag( comp, e, overrideAction );
		}



		@Override
		protected Transferable createTransferable( final JComponent c ) {
			// A fresh transferable per drag; the file list is read from the inventory only when
			// the data is requested.
			return new _SelectionTransfer( fFilesBrowser );
		}
	}



	private static class _SelectionTransfer implements Transferable {

		private final FilesBrowser fFilesBrowser;



		private _SelectionTransfer( final FilesBrowser filesBrowser) {
			this.fFilesBrowser = filesBrowser;
		}



		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[]{ DataFlavor.javaFileListFlavor };
		}



		@Override
		public boolean isDataFlavorSupported( final DataFlavor flavor ) {
			// The flavor is supported only if it appears in getTransferDataFlavors.
			return Util.indexOf(
					flavor
					,this.getTransferDataFlavors()
			) != -1;
		}



		@Override
		public Object getTransferData( final DataFlavor flavor )
		throws UnsupportedFlavorException, IOException
		{
			if( DataFlavor.javaFileListFlavor.equals( flavor ) ) {
				// Builds a list of File objects from the browser's current selection.
				return fFilesBrowser.getInventory().streamSelected().map( Regfi::createFileSpec ).collect( Collectors.toList() );
			}

			// Null is returned for any other flavor instead of throwing
			// UnsupportedFlavorException.
			return null;
		}
	}

}
