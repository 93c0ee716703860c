/*
 * Hosts one files browser in a Swing frame: criteria and thumbnail tabs sit above the files
 * component in a convertible split pane, with splitter position, orientation, frame bounds and
 * minimized state restored from the browser's Persister. The frame registers for the browser's
 * notifications and rebuilds its title when elements are created, retrieved or deleted, on reset,
 * and when the user note changes. Dropped files go to the commander as a recursive import. Closing
 * the window is routed to the commander instead of a default close. Each activation records the
 * frame in a shared static, so getTopFilesBrowser returns the browser of the most recently
 * activated frame until removeNotify clears it.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.event.Selectator;
import oz.zomg.fileaxy._common.gui.DragNDrop;
import oz.zomg.fileaxy._common.gui.DragNDropDirsFiles;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JSplitPane_Convertible;
import oz.zomg.fileaxy._common.gui.window.ECloseBehavior;
import oz.zomg.fileaxy._common.gui.window.YFrame;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.icon.FileaxyIcon;

public final class YFrame_FilesBrowser extends YFrame
	implements	FilesBrowser.Providable,
				DragNDropDirsFiles.FilesListener,
				Elementor.Listenable<Regfi>,
				Selectator.Listenable<Regfi>,
				Mutator.BooleanListenable<FilesBrowser, NotificationHolder.EStateMutation>,
				Reseter.Resetable {

	private static final boolean	_IS_USER_NOTE_TITLE = true;
	private static final boolean	_IS_LESS_TITLE_CLUTTER = true;					//switches for the frame title's appearance

	/**
	 * Set only from windowActivated. Cleared in removeNotify when it still holds the disposed
	 * frame, so it never keeps a closed frame.
	 */
	private static final AtomicReference<YFrame_FilesBrowser>		_LAST_ACTIVE_YFFB_ATOM = new AtomicReference<>();


	//<editor-fold defaultstate="collapsed" desc="fields">
	public final JSplitPane_Convertible		jSplitPane_Convertible;

	public final JTabs_Thumbler				jTabs_Thumbler;

	/**
	 * The browser this frame shows; assigned first in the constructor because updateFrameTitle
	 * reads its inventory and persister.
	 */
	private final FilesBrowser		fFilesBrowser;
	//</editor-fold>


	//<editor-fold defaultstate="collapsed" desc="ctor">
	public YFrame_FilesBrowser(final FilesBrowser aFilesBrowser, final Component aDivertedCriteriaComponent,
								final Component aFilesComponent) {
		super(null, FileaxyIcon::createImage);

		fFilesBrowser = aFilesBrowser;										//back ptr
		final Persister persister = aFilesBrowser.getPersister();

		// Must run after fFilesBrowser is set, or the title code would dereference null.
		updateFrameTitle();

		// The 5-pixel vertical gap separates the criteria component above from the thumbnail tabs
		// below.
		final JPanel northComponent = new JPanel(new BorderLayout(0, 5));
		northComponent.setMinimumSize(UiConstants.SMALL_DIM);
		jTabs_Thumbler = new JTabs_Thumbler(aFilesBrowser);
		northComponent.add(aDivertedCriteriaComponent, BorderLayout.NORTH);
		northComponent.add(jTabs_Thumbler, BorderLayout.CENTER);

		aFilesComponent.setMinimumSize(UiConstants.SMALL_DIM);
		// Split position and orientation come from the persister; the fifth argument is true only
		// when the remembered tab is ABOUT_TAB.
		jSplitPane_Convertible = new JSplitPane_Convertible(northComponent,
															aFilesComponent,
															persister.recallSplitterBarPixel(),
															persister.recallIsSplitterBarVertical(),
															persister.recallSelectedTabEnum() == JTabs_Thumbler.EView.ABOUT_TAB,
															true,
															true);

		setLayout(JPanelFactory.SINGLETON_MAXI_LAYOUT);
		add(jSplitPane_Convertible);

		//restore location...

		final Rectangle framingRectangle = persister.recallFrameLocation();
		// An empty rectangle, with zero width or height, means no usable saved location, so the
		// frame keeps its default bounds.
		if( !framingRectangle.isEmpty() ) {
			setBounds(framingRectangle);
		}

		// Starts minimized only if it was saved minimized and the inventory holds files; an empty
		// browser always opens in normal state.
		if( persister.recallIsMinimized() && !aFilesBrowser.getInventory().isEmpty() ) {
			setExtendedState(Frame.ICONIFIED);		//<int> enums are = {NORMAL, ICONIFIED, MAXIMIZED_HORIZ, MAXIMIZED_VERT};
		}

		//hook up notifications...

		final NotificationHolder notifications = aFilesBrowser.getNotifications();
		// Each registration routes to one of the notify or reset overloads below.
		notifications.getPublisher_RfElements().addListenerWeakly(this);
		notifications.getPublisher_RfSelection().addListenerWeakly(this);
		notifications.getPublisher_Reset().addListenerWeakly(this);
		notifications.getPublisher_Boolean().addListenerWeakly(this);

		// Drops on the root pane arrive at notify(ChildDropTargetDropEvent, File[]); removeNotify
		// undoes this registration.
		DragNDropDirsFiles.register(getRootPane(), this);

		//add ReferenceProvidable listeners to the top-YFrame window...

		assert getDelegateWindow() instanceof Providers.ReferenceProvidable;

		// The event source is cast back through provideReference to reach the owning frame, which
		// is why the assertion above requires the delegate window to be ReferenceProvidable.
		getDelegateWindow().addWindowListener(new WindowAdapter() {
			// Disposal goes through the commander's disposeBrowser; default closing is disabled at
			// the end of the constructor, so the X button does nothing else.
			@Override
			public void windowClosing(final WindowEvent e) {
				((YFrame_FilesBrowser) ( (Providers.ReferenceProvidable) e.getSource() ).provideReference())
						.provideFilesBrowser()
						.getCommander()
						.disposeBrowser();
			}

			// Records this frame as the latest active one, read by getTopFilesBrowser and cleared
			// by removeNotify.
			@Override
			public void windowActivated(final WindowEvent e) {
				final YFrame_FilesBrowser yffb = (YFrame_FilesBrowser) ((Providers.ReferenceProvidable) e.getSource()).provideReference();
				_LAST_ACTIVE_YFFB_ATOM.set(yffb);
			}
		});

		setDefaultCloseOperation(ECloseBehavior.DO_NOTHING_ON_CLOSE);					//see windowClosing(WindowEvent)
	}
	//</editor-fold>


	private void updateFrameTitle() {
		final StringBuilder sb = StrUtil.getThreadLocal_StringBuilder();
		sb.append(_IS_LESS_TITLE_CLUTTER ? "Fileaxy" : "Fileaxy Rule Engine");

		final Inventory inventory = fFilesBrowser.getInventory();
		// With files present the title shows the formatted count, e.g. "Fileaxy  (" +
		// formatWhole(count) + ")"; when empty it shows "Fileaxy  ~  1.4.3".
		if( !inventory.isEmpty() ) {
			sb.append("  (").append(StrUtil.formatWhole(inventory.getCount())).append(')');
		} else {
			sb.append("  ~  ").append("1.4.3");
		}

		// With _IS_USER_NOTE_TITLE true this holds whatever the inventory; if it were false, the
		// note would be appended only while the inventory is empty.
		if( _IS_USER_NOTE_TITLE || !_IS_USER_NOTE_TITLE && inventory.isEmpty() ) {
			final String userNote = fFilesBrowser.getPersister().recallUserNote();
			// An empty note adds nothing, so an empty inventory with note "work" gives "Fileaxy  ~
			// 1.4.3  work".
			if( !userNote.isEmpty() ) {
				sb.append("  ").append(userNote);
			}
		}
		setTitle(sb.toString());
	}


	/**
	 * The compareAndSet clears the static only while it still holds this frame, so a different
	 * frame activated later stays recorded; the superclass call comes last, after the cleanup.
	 */
	@Override
	public void removeNotify() {
		DragNDropDirsFiles.unregister(getRootPane());
		_LAST_ACTIVE_YFFB_ATOM.compareAndSet(this, null);
		super.removeNotify();
	}


	@Override
	public FilesBrowser provideFilesBrowser() {
		return fFilesBrowser;
	}


	/**
	 * A drop while REORDER_TAB is selected imports with reorganize on; on any other tab it imports
	 * with it off.
	 */
	@Override
	public void notify(final DragNDrop.ChildDropTargetDropEvent childDropTargetDropEvent, final File[] aSelectedFiles) {
		final boolean isReorganize = fFilesBrowser.getUi().getSelectedTab() == JTabs_Thumbler.EView.REORDER_TAB;
		fFilesBrowser.getCommander().recursiveImport(isReorganize, aSelectedFiles);
	}


	@Override
	public void notify(final FilesBrowser aSource, final NotificationHolder.EStateMutation aStateMutation, final Boolean aNewState) {
		// Only USER_NOTE_IS_CHANGED acts, and the new Boolean value is not read; any other
		// mutation is ignored.
		switch( aStateMutation ) {
			case USER_NOTE_IS_CHANGED: {
				updateFrameTitle();
				break;
			}
		}
	}


	@Override
	public void notify(final Elementor.EElemental aElementalMutation, final Regfi[] aRegfiArray) {
		switch( aElementalMutation ) {
			// Creation, retrieval and deletion can all change the inventory count shown in the
			// title; other mutations leave the title as it is.
			case CREATED:{}		//fall-thru
			case RETRIEVED: {}
			case DELETED: {
				updateFrameTitle();
			}
		}
	}


	/**
	 * Selection changes do not affect the title, so nothing is done.
	 */
	@Override
	public void notify(final Selectator.ESelect aSelectMutation, final Regfi[] aRegfiArray) {
	}


	/**
	 * After a reset the count and note may differ, so the title is rebuilt.
	 */
	@Override
	public void reset() {
		updateFrameTitle();
	}


	//the FilesBrowser of the most recently activated frame, or null if none was activated yet
	public static FilesBrowser getTopFilesBrowser() {
		final YFrame_FilesBrowser filesBrowserWindow = _LAST_ACTIVE_YFFB_ATOM.get();
		return filesBrowserWindow != null ? filesBrowserWindow.provideFilesBrowser() : null;
	}

}
