/*
 * Shows a panel, hosted in a dialog, that ranks candidate files by pixel similarity to one or more
 * source files and lets the user pick some of them to become the browser's selection. The
 * constructor builds the controls, restores persisted similarity settings, binds keys and starts a
 * scoring run. Each run cancels the previous one, then runs on a media daemon task that scores
 * sources in parallel against every candidate. The best score per candidate is merged into one
 * shared map, the files are sorted by ascending score and handed back to the list on the EDT.
 * Changing a check box, radio button or the composite score panel writes the setting to the
 * Persister and starts a new run; Select applies the composite selection and disposes the dialog.
 */
package oz.zomg.fileaxy.gui.panel.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.factory.ButtonGroupFactory;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.util.JListUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.NapReducer;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.cell.Component_FileconCellPainter;
import oz.zomg.fileaxy.gui.cell.JList_SimilarRf;
import oz.zomg.fileaxy.gui.factory.MenuFactory;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;
import oz.zomg.fileaxy.gui.panel.JPanel_CompositeSimiScore;
import oz.zomg.fileaxy.gui.pixel.PixelSimilarity;
import oz.zomg.fileaxy.gui.pixel.TheArgbPixelizer;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectSimilar;
import oz.zomg.fileaxy.task.TheWorker;

// hosted in a JDialog
public class JPanel_SelectSimilar
	extends AJPanel_Fb
	implements
		ActionListener,
		ListSelectionListener {

	private static final boolean _IS_CANDIDATE_BROWSER_JCB = true;

	private static final boolean _DEBUG = false;

	/**
	 * Result handed to the list when a run ends canceled, for example after Stop, so no partial
	 * ranking is shown.
	 */
	private static final Regfi[] _DEFAULT_RFS = Regfi.NO_RFS;

	/**
	 * Supplied by the hosting dialog; actionPerformed recognizes these and every other control by
	 * identity.
	 */
	private final AbstractButton ab_Select;
	private final AbstractButton ab_Cancel;
	/**
	 * Enabled only between the moment a run learns its pair count and the moment its results are
	 * shown.
	 */
	private final AbstractButton ab_Stop = new ButtonUtil.JButton_( "Stop", "Stop similarity search" );
	/**
	 * When selected, the source files join both the Select result and the Command+S/P view; it
	 * shows the file's icon for a single source, or a file count for a group.
	 */
	private final AbstractButton ab_SimilarTo = new ButtonUtil.JToggle( null, "Toggling includes source group in Browser selection", Constants.DISABLE_ICON_SELECTION );

	/**
	 * Grouped exclusively in createWestPanel; actionPerformed turns the clicked one into a
	 * PixelSimilarity.EScoringAlgorithm constant and persists it.
	 */
	private final AbstractButton jRadio_simiBW = new ButtonUtil.JRadio( "Black & White", "Compare images by binary red, green, and blue channels" );
	private final AbstractButton jRadio_simiGray = new ButtonUtil.JRadio( "Luminescence", "Compare images by gray levels" );
	private final AbstractButton jRadio_simiChroma = new ButtonUtil.JRadio( "Chroma", "Compare images by color hue" );
	private final AbstractButton jRadio_simiRgbUnw = new ButtonUtil.JRadio( "RGB unweighted", "Compare images quickly" );
	private final AbstractButton jRadio_simiRgbWeight = new ButtonUtil.JRadio( "RGB weighted", "Compare images with less sensitivity to red and blue levels" );
	private final AbstractButton jRadio_simiEuclidean = new ButtonUtil.JRadio( "Euclidean", "Compare images measuring straight-line distances thru red, green, and blue axes of a cube" );

	/**
	 * Each transform check box is persisted as its own flag in the similarity config and read back
	 * by the next scoring run.
	 */
	private final AbstractButton jCheck_HorizFlip = new ButtonUtil.JCheck( "\u2194 Horizontal Flip", "Mirror source image left-to-right" );
	private final AbstractButton jCheck_VertFlip = new ButtonUtil.JCheck( "\u2195 Vertical Flip", "Mirror source image top-to-bottom" );

	private final AbstractButton jCheck_Rotate90 = new ButtonUtil.JCheck( "\u21B7 Rotate  90\u00B0", "Rotate source image clockwise one-quarter turn" );
	private final AbstractButton jCheck_Rotate180 = new ButtonUtil.JCheck( "\u21B6 Rotate 180\u00B0", "Rotate source image one-half turn" );
	private final AbstractButton jCheck_Rotate270 = new ButtonUtil.JCheck( "\u21BB Rotate 270\u00B0", "Rotate source image counter-clockwise one-quarter turn" );

	private final AbstractButton jCheck_NoTransform = new ButtonUtil.JCheck( "Normal", "Unaltered source image" );
	/**
	 * Shown only when a source is alphanumeric, and enabled only when the NapReducer reports
	 * remaining correlations.
	 */
	private final AbstractButton jCheck_ExcludeSameSeries = new ButtonUtil.JCheck( "Exclude Same Series", "Do not include similar looking files from the source alphanumeric series" );

	private final JProgressBar jProgress = new JProgressBar() {
		// Earliest millisecond time at which the next update from a non-EDT thread may be posted.
		private long mNextProgressEpoch = 0L;
		// throttles progress updates to at most one per 100 ms
		@Override
		public void setValue( final int theProgressValue ) {
			// Calls on the EDT, such as the resets in doScoringTaskNextEdt and notifySimilar, are
			// applied at once and never dropped.
			if ( SwingUtilities.isEventDispatchThread() ) {
				super.setValue( theProgressValue );
				return;
			}
			final long aNow = System.currentTimeMillis();
			// Parallel workers call this at the same time, so the check and the update of the
			// epoch happen under one lock; e.g. calls at 0, 50 and 120 ms post the first and third
			// and drop the second.
			synchronized ( this ) {
				if ( aNow < mNextProgressEpoch ) {
					return;
				}
				mNextProgressEpoch = aNow + 100L;
			}
			// super here is JProgressBar.setValue, so the posted update bypasses this throttle.
			SwingUtilities.invokeLater( () -> super.setValue( theProgressValue ) );
		}
	};

	private final JPanel jPanel_North;
	private final JList_SimilarRf jList_CandidateRf;
	private final JPanel_CompositeSimiScore jPanel_CompositeSimiScore;

	private final JComboBox<FilesBrowser> jCombo_CandidateBrowser;

	/**
	 * Read once from the Persister; the icon size sizes the source icon, the north row's pad and
	 * the list's scroll pane.
	 */
	private final boolean fIsIconHighQuality;
	private final int fIconPixelHxW;

	/**
	 * Snapshot of the browser's selection taken when the panel opens; getCompositeSelection adds
	 * it back only for a single source file.
	 */
	private final transient Regfi[] fPreviouslySelectedRfs;
	/**
	 * The arrays stay the same objects for the panel's life, but update replaces their elements in
	 * place.
	 */
	private final transient Regfi[] fCandidateRfs;
	private final transient Regfi[] fSimilarToRfs;

	/**
	 * Best score per candidate across all sources; the list renderer reads it through get, and
	 * merges additionally lock it because they are compound updates.
	 */
	private final Map<Regfi,PixelSimilarity.SimilarRfScore> fRf_to_BestScoreMap = Collections.synchronizedMap( new HashMap<>() );
	/**
	 * Lets a finished run deliver its results only if no newer run has replaced it.
	 */
	private transient volatile Tasklette.ACancelTask vCurrentScoringTask = null;

	/**
	 * Fields used by createWestPanel, the combo box and the composite score panel, must be
	 * assigned before it is called from the branches below.
	 */
	public JPanel_SelectSimilar( final FilesBrowser theBrowser, final JRootPane theRootPane, final AbstractButton theSelectButton, final AbstractButton theCancelButton, final Regfi[] theCandidateRfs, final Regfi[] theSourceRfs ) {
		super( theBrowser, new BorderLayout() );

		ab_Select = theSelectButton;
		ab_Cancel = theCancelButton;

		final Persister aPersister = theBrowser.getPersister();
		fIsIconHighQuality = aPersister.isIconHighQuality();
		fIconPixelHxW = aPersister.getIconHxW();

		// Copied before the dialog can change the browser's selection, so Select can restore it.
		fPreviouslySelectedRfs = theBrowser.getInventory().copySelectedRfs();

		fSimilarToRfs = theSourceRfs;
		fCandidateRfs = theCandidateRfs;

		final boolean isHighQuality = fIsIconHighQuality;
		final int aPixelDim = fIconPixelHxW;

		jProgress.setPreferredSize( new Dimension( 1024, 20) );

		// Only browsers whose inventory holds every source file can supply candidates.
		final FilesBrowser[] theCandidateBrowsers = Browsers.stream()	// all browsers
			.map( FilesBrowser::getInventory )						// their inventories
			.filter( theInventory -> theInventory.containsAll( theSourceRfs ) )	// with the source group
			.map( Inventory::getFilesBrowser )						// their browsers
			.toArray( Browsers.ARRAY_FACTORY );

		final JComboBox<FilesBrowser> aJCombo_CandidateBrowser =
			new JComboBox<FilesBrowser>( theCandidateBrowsers ) {
			// same size as the Stop button
			@Override
			public Dimension getPreferredSize() {
				// Matches the Stop button so both line up in the west column.
				return JPanel_SelectSimilar.this.ab_Stop.getPreferredSize();
			}
		};
		aJCombo_CandidateBrowser.setToolTipText( theBrowser.toString() );
		aJCombo_CandidateBrowser.setSelectedItem( theBrowser );
		aJCombo_CandidateBrowser.setFocusable( false );

		// With a single candidate browser there is nothing to switch to.
		aJCombo_CandidateBrowser.setEnabled( theCandidateBrowsers.length > 1 );

		jCombo_CandidateBrowser = aJCombo_CandidateBrowser;

		// Agrees with the source toggle, which createWestPanel preselects, so isSelection starts
		// true.
		ab_Select.setEnabled( true );

		// The pad is the icon size plus 20, e.g. 84 px for 64 px icons, aligning the progress bar
		// past the west column's icon.
		jPanel_North = JPanelFactory.createLineBoxedJPanel()		// top row
			.add( Box.createHorizontalStrut( 20 + aPixelDim ) )	// horizontal pad
			.add( "Scoring  " )									// label
			.add( jProgress );									// progress bar

		// The panel reports changes through accept, which starts a new scoring run.
		jPanel_CompositeSimiScore = new JPanel_CompositeSimiScore(
			theBrowser,
			this::accept
		);

		final JPanel aJPanel_West;
		// A single source becomes an icon toggle with that file's context menu; a group becomes a
		// count-labeled toggle beside a preview popup.
		if ( theSourceRfs.length == 1 ) {
			final Regfi aSoleRf = theSourceRfs[0];
			final Icon aFileconIcon = aSoleRf.access().getIcon( aPixelDim, isHighQuality );

			// the source file as a selectable source:
			ab_SimilarTo.setIcon( aFileconIcon );
			ab_SimilarTo.setToolTipText( aSoleRf.access().getTipText() );

			GuiFactory.addPopupFactoryListener( ab_SimilarTo, ( aMouseEvent ) ->
				new JMenu_Fb_Rf( getFilesBrowser(), aMouseEvent, aSoleRf )
			);

			aJPanel_West = createWestPanel( ab_SimilarTo );
		} else {
			// toggle labeled with the source group size
			final String aGroupName_text = Concat.toStr( StrUtil.formatCountOf( theSourceRfs ), " Files" );
			ab_SimilarTo.setText( aGroupName_text );

			// popup view of the source group
			final JToggle_Popper source_popper = new JToggle_Popper(
				Constants.ICON_VIEW,
				Constants.DISABLE_ICON_VIEW,
				"Source group preview",
				( event ) -> {
					// Opens a viewer on the whole source group, read from the field at click time
					// so update's replacements are seen.
					final ButtonUtil.JItem aViewItem = new ButtonUtil.JItem( "View these...",
						"View source group content in a separate window",
						Constants.ICON_VIEW
					);
					aViewItem.addActionListener( ( event3 ) ->
						JPanel_SelectSimilar.this.getFilesBrowser().getCommander().viewContent(
							JPanel_SelectSimilar.this.fSimilarToRfs
						)
					);

					// Each source file in the menu opens its own viewer when chosen.
					return MenuFactory.createJMenu_RfMcList(
						getFilesBrowser(),	// invoking ui for the source group
						true,
						Component_FileconCellPainter.EFileName.DISABLE,
						Component_FileconCellPainter.EPerimeter.NORMAL,
						null, aViewItem,
						null, theSourceRfs,
						// the content viewer
						( viewerBrowser, theViewRf ) -> {
							// pop up new viewer window
							viewerBrowser.getCommander().viewContent( theViewRf );
						}
					);
				}
			);

			final JPanel aJPanel_subsequent = JPanelFactory
				.createLineBoxedJPanel()
				.add( ab_SimilarTo )
				.add( source_popper );

			aJPanel_West = createWestPanel( aJPanel_subsequent );

		}

		final Component aJPanel_East = ComponentStubFactory.create();

		// The renderer gets each file's score from the shared best score map, so rows reflect the
		// latest merged scores.
		jList_CandidateRf = new JList_SimilarRf(
			theBrowser,
			fRf_to_BestScoreMap::get
		);

		jList_CandidateRf.setToolTipText( "Multiple selections with modifer keys [Shift] [Alt/Opt] [Ctrl] [Cmd]" );

		// the candidate files
		final JScrollPane aJScrollPane = JScrollPaneFactory_.create(
			jList_CandidateRf,
			JScrollPaneFactory_.EScrollPolicy.VERT_ALWAYS__HORIZ_NONE,
			JScrollPaneFactory_.EUsingInternalBorder.DEFAULT,
			JScrollPaneFactory_.ERequestFocusLater.VERTICAL,
			fIconPixelHxW
		);

		add( jPanel_North,	BorderLayout.NORTH );
		add( aJScrollPane,	BorderLayout.CENTER );
		add( aJPanel_West,	BorderLayout.WEST );
		add( aJPanel_East,	BorderLayout.EAST );

		//----------------------------------------------------------------------------------------------------
		new ActsOn( theRootPane, ActsOn.EWhere.COMPONENT_WINDOW_HAS_FOCUS )

			.when( ActsOn.EMods.COMMAND, KeyEvent.VK_S )
			.when( ActsOn.EMods.COMMAND, KeyEvent.VK_P )
			.what( ( event ) -> {
				// Copied into a new list because the source files may be appended.
				final List<Regfi> aRfList = new ArrayList<>( JPanel_SelectSimilar.this.jList_CandidateRf.getSelectedValuesList() );

				if ( JPanel_SelectSimilar.this.ab_SimilarTo.isSelected() ) {
					aRfList.addAll( Arrays.asList( fSimilarToRfs ) );
				}

				// With no candidate selected and the toggle off, nothing is opened.
				if ( !aRfList.isEmpty() ) {
					final Regfi[] aSelection_RfArray = RfUtil.createArray( aRfList );

					getFilesBrowser().getCommander().viewContent( aSelection_RfArray );
				}

			} )

			// dismiss, minimize the browser and clear its selection
			.when( ActsOn.EMods.COMMAND, KeyEvent.VK_B )
			.what( ( event ) -> {
				// The dialog is closed before the browser is minimized and its selection cleared.
				disposeDialog();
				getFilesBrowser().getUi().minimizeBrowser();
				getFilesBrowser().getCommander().selectNone();
			} )
			;

		// start scoring
		doScoringTask();

	}

	/**
	 * Restores every persisted similarity setting into the controls and preselects the source
	 * toggle as a side effect before laying out the west column.
	 */
	private JPanel createWestPanel( final Component theWestComp ) {
		final FilesBrowser aBrowser = getFilesBrowser();
		final Persister.SimilarityConfig aSimiConfig = aBrowser.getPersister().recallSimilarityConfig();

		ab_SimilarTo.setSelected( true );
		jCheck_NoTransform.setSelected( aSimiConfig.fIsNoTransform );
		jCheck_HorizFlip.setSelected( aSimiConfig.fIsHorizFlip );
		jCheck_VertFlip.setSelected( aSimiConfig.fIsVertFlip );
		jCheck_Rotate90.setSelected( aSimiConfig.fIsRotate90 );
		jCheck_Rotate180.setSelected( aSimiConfig.fIsRotate180 );
		jCheck_Rotate270.setSelected( aSimiConfig.fIsRotate270 );
		jCheck_ExcludeSameSeries.setSelected( aSimiConfig.fIsExcludeSameSeries );

		// series exclusion only shown for alphanumeric sources, and only
		// enabled when related files remain
		final boolean isAlphanum = Stream.of( fSimilarToRfs ).anyMatch( RfPredicates.RF_ALPHANUM_PREDICATE );
		// The NapReducer is queried only when some source is alphanumeric; otherwise there is no
		// series to exclude.
		final boolean isCorrelation = isAlphanum
			? aBrowser.getNapReducer().queryRemainingCorrelations( fSimilarToRfs ).length != 0
			: false
		;

		jCheck_ExcludeSameSeries.setVisible( isAlphanum );
		jCheck_ExcludeSameSeries.setEnabled( isCorrelation );

		// Re-enabled by a run once it knows its pair count.
		ab_Stop.setEnabled( false );	// nothing to stop yet
		final JPanel_ aJPanel_West = JPanelFactory.createTopFlowJPanel()	// left side panel
			.add( theWestComp )																// source group toggle/view
			.add( jCheck_ExcludeSameSeries )
			.add( Box.createVerticalStrut( 20 ) )
			.add( "Candidates from" )
			.add( jCombo_CandidateBrowser )

			.add( Box.createVerticalStrut( 20 ) )
			.add( "Match any" )
			.add( jCheck_HorizFlip )
			.add( jCheck_VertFlip )
			.add( jCheck_Rotate90 )
			.add( jCheck_Rotate180 )
			.add( jCheck_Rotate270 )
			.add( jCheck_NoTransform )

			.add( Box.createVerticalStrut( 20 ) )
			.add( "Similarity of" )
			;

		// choose exclusively one scoring algorithm
		ButtonGroupFactory.enumifyButtonGroup(
			PixelSimilarity.EScoringAlgorithm.values(),
			aSimiConfig.fScoringAlgorithm,	// currently configured algorithm
			aJPanel_West,				// panel to add the buttons to
			jRadio_simiRgbUnw,			// select 1 of 6 algorithms to compare
			jRadio_simiRgbWeight,
			jRadio_simiEuclidean,
			jRadio_simiChroma,
			jRadio_simiGray,
			jRadio_simiBW
		);

		aJPanel_West
			.add( Box.createVerticalStrut( 20 ) )
			.add( jPanel_CompositeSimiScore )
			.add( Box.createVerticalStrut( 20 ) )
			.add( ab_Stop )
			.add( Box.createVerticalGlue() )			// fill remaining space
		;

		return aJPanel_West;
	}

	/**
	 * Reopens the dialog on the newly chosen browser with the same source files; choosing the
	 * current browser does nothing.
	 */
	private void doChangeBrowser( final FilesBrowser theActiveBrowser ) {
		if ( getFilesBrowser() != theActiveBrowser ) {
			disposeDialog();

			YDialog_Fb_SelectSimilar.createAndShowIfCandidates(
				theActiveBrowser,
				false,
				false,
				fSimilarToRfs
			);
		}
	}

	/**
	 * Cancels any unfinished run first, so at most one run is meant to be current.
	 */
	private void doScoringTask() {
		cancelScoringTask();

		SwingUtilities.invokeLater( this::doScoringTaskNextEdt );
	}

	/**
	 * Re-reads the persisted config on every run, so settings just written by actionPerformed take
	 * effect.
	 */
	private void doScoringTaskNextEdt() {
		jProgress.setValue( 0 );
		jProgress.setIndeterminate( true );		// until count is known
		jPanel_North.setVisible( true );

		final Persister.SimilarityConfig aSimiConfig = getFilesBrowser().getPersister().recallSimilarityConfig();

		final Regfi[] aCandidateRfs;
		// Without series exclusion, the candidates are used as given to the constructor.
		if ( !aSimiConfig.fIsExcludeSameSeries ) {			// not excluding
			aCandidateRfs = fCandidateRfs;		// only candidates
		} else  {	// must further omit source-related
			final Set<?> aSameSeriesSet =
				NapReducer.queryRelatedAlphaPrefixSet(
					NapReducer.EAlphaPrefixCrossDirectoryBoundary.DISABLE,
					NapReducer.EOriginatingFiles.INCLUDE,
					fSimilarToRfs,
					Stream.of( fCandidateRfs ),
					new Object()
				)
			;

			// Drops every candidate the NapReducer reports as in the same alphabetic-prefix series
			// as a source.
			aCandidateRfs = Stream.of( fCandidateRfs )							// net keepers
				.filter( Fn.not( aSameSeriesSet::contains ) )	//    (set.NOT.contains)
				.toArray( Regfi.ARRAY_FACTORY );

		}

		final String aTaskName = Concat.toStr( aSimiConfig.fScoringAlgorithm.name(), " Similarity Search" );

		final Tasklette.ACancelTask aScoringTask = new Tasklette.ACancelTask( aTaskName ) {
			@Override
			public void run() {
				TheArgbPixelizer.INSTANCE.start();

				// One progress tick per source and candidate pair, e.g. 50 candidates and 3
				// sources give a maximum of 150.
				final int aMaxTransformedBufferCount = aCandidateRfs.length * fSimilarToRfs.length;

				SwingUtilities.invokeLater( () -> {
					JPanel_SelectSimilar.this.ab_Stop.setEnabled( true );
					JPanel_SelectSimilar.this.jProgress.setMaximum( aMaxTransformedBufferCount );
					JPanel_SelectSimilar.this.jProgress.setIndeterminate( false );
				} );

				final AtomicInteger aBufCompareCount = new AtomicInteger();

				// Cleared on the worker at the start of each run so scores from an earlier run do
				// not carry over.
				fRf_to_BestScoreMap.clear();

				// one reusable score map per worker thread
				final ThreadLocal<Map<Regfi,Integer>> theLocalBestScoreMap =
					ThreadLocal.withInitial( HashMap::new );

				final Consumer<Regfi> aConsumer = ( final Regfi theSimilarToRf ) -> {

					final Map<Regfi,Integer> aSimilarRfScoreMap =
						theLocalBestScoreMap.get();

					// Scores each candidate against this one source, recording results in the
					// thread's scratch map according to the config's transforms and algorithm.
					final PixelSimilarity.MappedTransformationScores aBestSimilarityScores_map =
						new PixelSimilarity.MappedTransformationScores( aSimilarRfScoreMap, aSimiConfig, theSimilarToRf );

					for ( final Regfi aCandidateRf : aCandidateRfs ) {
						// Checked before each candidate, so Stop or a newer run halts scoring
						// within one comparison.
						if ( isCanceled() ) {
							break;
						}

						jProgress.setValue( aBufCompareCount.getAndIncrement() );
						aBestSimilarityScores_map.scoreLimitMap( aCandidateRf );

					}

					// merge this source's scores into the shared best scores
					if ( !aBestSimilarityScores_map.isEmpty() ) {
						// Cancellation is rechecked under the lock so a canceled run adds no
						// scores to the shared map.
						synchronized ( fRf_to_BestScoreMap ) {
							if ( !isCanceled() ) {
								aBestSimilarityScores_map.merge( fRf_to_BestScoreMap );
							}
						}

						// Cleared after merging so the next source handled by this thread starts
						// empty.
						aSimilarRfScoreMap.clear();	// ready for reuse by this thread
					}
				};

				// Sources are scored in parallel, while each source's candidates are scored in
				// order on one thread.
				Stream.of( fSimilarToRfs )
					.parallel()
					.filter( theRf -> !isCanceled() )	// skip remaining sources once canceled
					.forEach( aConsumer )
				;

				// Removes the scratch map held for the thread that ran this task.
				theLocalBestScoreMap.remove();

				final Regfi[] aBestCandidateFiles;
				if ( !isCanceled() ) {

					// lowest score first, then by file path
					final Comparator<Regfi> aComparator =
					Comparator.comparingInt( ( final Regfi theRf ) -> fRf_to_BestScoreMap.get( theRf ).getScore() )
						.thenComparing( RfComparators.FILE_PATH_COMPARATOR )
					;

					// Only candidates that received a merged score appear in the result.
					final Regfi[] anOutArray = RfUtil.createArray( fRf_to_BestScoreMap.keySet() );

					Arrays.sort( anOutArray, aComparator );

					aBestCandidateFiles = anOutArray;
				} else aBestCandidateFiles = _DEFAULT_RFS;

				SwingUtilities.invokeLater(
					() -> {
						// A run replaced by a newer doScoringTask is ignored here, while a run
						// stopped with Stop still shows the empty default.
						if ( JPanel_SelectSimilar.this.vCurrentScoringTask == this ) {
							JPanel_SelectSimilar.this.notifySimilar(  aBestCandidateFiles );
						}
					}
				);

			}
		};

		// Stored before offering the task so the task's final identity check can match it.
		vCurrentScoringTask = aScoringTask;
		TheWorker.offerMediaDaemonWork( vCurrentScoringTask );
	}


	/**
	 * Runs on the EDT; hides the progress row, resets it and disables Stop before showing the
	 * ranked files.
	 */
	private void notifySimilar( final Regfi[] theBestRfs ) {
		jPanel_North.setVisible( false );
		jProgress.setValue( 0 );
		ab_Stop.setEnabled( false );

		jList_CandidateRf.setListData( theBestRfs );
	}

	private void cancelScoringTask() {
		// A finished run has nothing to cancel.
		if (( vCurrentScoringTask != null ) && !vCurrentScoringTask.isDone() ) {
			TheWorker.cancelMediaDaemonWork( vCurrentScoringTask );
		}
	}

	private boolean isSelection() {
		// True when either the source toggle or any candidate is selected; drives the Select
		// button.
		return ( ab_SimilarTo.isSelected() || !jList_CandidateRf.isSelectionEmpty() );
	}

	/**
	 * Distinct files ordered as candidates, then the previous selection, then the sources; e.g.
	 * candidates A and B, previous B and P, source S with the toggle on give A, B, P, S.
	 */
	private Regfi[] getCompositeSelection() {
		final Regfi[] aCandidateSelection = JListUtil.getSelectedElements( jList_CandidateRf, Regfi.class );

		// source group, when its toggle is selected
		final Regfi[] aSourceSelection = ab_SimilarTo.isSelected() ? fSimilarToRfs : Regfi.NO_RFS;

		// previous browser selection is kept for a single source file
		final Regfi[] aPrevSelection = fSimilarToRfs.length == 1 ? fPreviouslySelectedRfs : Regfi.NO_RFS;

		// distinct files in order: candidates, previous selection, source
		final Regfi[] outSelectedRfs = Stream.of( aCandidateSelection, aPrevSelection, aSourceSelection )
			.flatMap( Stream::of )
			.distinct()
			.toArray( Regfi.ARRAY_FACTORY );

		return outSelectedRfs;
	}

	private void conformSelection() {
		final Regfi[] aCompositeSelection = getCompositeSelection();
		// An empty composite clears the browser's selection instead of leaving it unchanged.
		if ( aCompositeSelection.length != 0 ) {
			getFilesBrowser().getCommander().selectExclusively( aCompositeSelection );
		} else getFilesBrowser().getCommander().selectNone();
	}

	/**
	 * Replaces old Rfs by their new counterparts in the held candidate,
	 * previously selected and source arrays.
	 */
	public void update( final Regfi[] theOldRfs, final Regfi[] theNewRfs ) {
		// Array elements are overwritten in place, so later scoring runs, selections and views use
		// the new files; elements with no entry in the map are left unchanged.
		final Map<Regfi,Regfi> aRfsMap = KeyValueUtil.createHashMap( theOldRfs, theNewRfs );

		final Regfi[][] aCaseRfs_2D = {
			fCandidateRfs,
			fPreviouslySelectedRfs,
			fSimilarToRfs
		};

		// rehash the Rf references
		for ( int outRv = 0, outRc = aCaseRfs_2D.length;  outRv < outRc; ++outRv ) {
			final Regfi[] nthArray = aCaseRfs_2D[outRv];

			for ( int outCv = 0, outCc = nthArray.length; outCv < outCc; ++outCv ) {
				final Regfi anOldRf =  nthArray[outCv];

				if ( aRfsMap.containsKey( anOldRf ) ) {
					final Regfi aNewRf = aRfsMap.get( anOldRf );

					nthArray[outCv] = aNewRf;
				}
			}
		}

	}

	@Override
	public void removeNotify() {
		// Stops scoring when the panel leaves its window, such as when the dialog is disposed.
		cancelScoringTask();

		super.removeNotify();
	}

	private void disposeDialog() {
		// Nearest JDialog ancestor; disposing does nothing when the panel is not hosted in one.
		final JDialog theNearestJDialog = ContainerUtil.getParentContainer( JDialog.class, this );
		if ( theNearestJDialog != null ) {
			theNearestJDialog.dispose();
		}
	}

	// callback from JPanel_CompositeSimiScore
	private void accept( final Integer n ) {

		doScoringTask();

	}

	@Override
	public void valueChanged( final ListSelectionEvent theListSelectionEvent ) {
		// Ignores events still adjusting and those from other lists, updating Select only once a
		// candidate selection settles.
		if ( !theListSelectionEvent.getValueIsAdjusting() && theListSelectionEvent.getSource() == jList_CandidateRf ) {
			ab_Select.setEnabled( isSelection() );
		}
	}

	@Override
	public void actionPerformed( final ActionEvent theActionEvent ) {
		final Object aSource = theActionEvent.getSource();
		final FilesBrowser aBrowser = getFilesBrowser();
		final Persister aPersister = aBrowser.getPersister();

		// Each source is matched by identity, and the first matching branch wins.
		if ( aSource == ab_Cancel ) {
			disposeDialog();

		} else if ( aSource == ab_Select ) {
			// The browser selection is set before disposing, which cancels any run through
			// removeNotify.
			conformSelection();		// selection conformity
			disposeDialog();

		} else if ( aSource == ab_Stop ) {
			cancelScoringTask();

		} else if ( aSource == jCombo_CandidateBrowser ) {
			// Switching browsers disposes this dialog and opens a new one.
			doChangeBrowser( (FilesBrowser) jCombo_CandidateBrowser.getSelectedItem() );

		} else if ( aSource == ab_SimilarTo ) {
			// The source toggle is matched before the check and radio branch, so toggling it never
			// triggers rescoring.
			ab_Select.setEnabled( isSelection() );
		} else if (( aSource instanceof ButtonUtil.JCheck ) || ( aSource instanceof ButtonUtil.JRadio )) {
			final AbstractButton aButton = (AbstractButton) aSource;

			final boolean isSelected = aButton.isSelected();

			if ( aSource == jCheck_ExcludeSameSeries ) {
				aPersister.setSimilaritySameSeries( isSelected );
			} else if ( aSource == jCheck_NoTransform ) {
				aPersister.setSimilarityNoTransform( isSelected );
			} else if ( aSource == jCheck_HorizFlip ) {
				aPersister.setSimilarityHorizFlip( isSelected );
			} else if ( aSource == jCheck_VertFlip ) {
				aPersister.setSimilarityVertFlip( isSelected );
			} else if ( aSource == jCheck_Rotate90 ) {
				aPersister.setSimilarityRotate90( isSelected );
			} else if ( aSource == jCheck_Rotate180 ) {
				aPersister.setSimilarityRotate180( isSelected );
			} else if ( aSource == jCheck_Rotate270 ) {
				aPersister.setSimilarityRotate270( isSelected );
			} else if (
				( aSource == jRadio_simiRgbUnw ) ||
				( aSource == jRadio_simiRgbWeight ) ||
				( aSource == jRadio_simiEuclidean ) ||
				( aSource == jRadio_simiChroma ) ||
				( aSource == jRadio_simiGray ) ||
				( aSource == jRadio_simiBW )
			) {
				// The algorithm constant is obtained from the clicked radio through
				// GuiUtil.getDuckType.
				aPersister.setSimilarityScoringAlgorithm( GuiUtil.getDuckType( aButton, PixelSimilarity.EScoringAlgorithm.class ) );
			}

			// rescore with the changed settings
			doScoringTask();
		}
	}

}
