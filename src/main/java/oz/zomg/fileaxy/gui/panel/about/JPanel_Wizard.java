/*
 * Builds a task-oriented panel of labelled buttons, grouped under View, Match, Search, Change and
 * Configure headers, for a file browser window. Every button click goes to actionPerformed, which
 * either runs a task directly or drives the window to the right tab. Driving the window means
 * switching tabs through the shared Commander and then opening a toolbar popper's menu on a later
 * event-queue pass. Most clicks then show the button's tooltip as an info dialog after a delay.
 * The informal* helpers show that dialog right away themselves and return false so it is not shown
 * twice.
 */
package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.icon.StringIcon;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.gui.cell.TableModel_Favorite;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_IconStoreOverview;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByTerm;

/**
 * One panel per FilesBrowser owner, and it is its own listener for every button it lays out. Which
 * task runs is chosen only by comparing the event source against the button fields.
 */
class JPanel_Wizard extends AJPanel_Fb implements ActionListener {
	/**
	 * Height of the vertical struts placed between the button groups.
	 */
	private static final int
			_SEPARATOR_HEIGHT_PIX = 18;
	/**
	 * HTML texts for the button labels and tooltips. Each tooltip also becomes the body of the
	 * info dialog shown after a click, so its wording is shown twice. _HTML_DIV fixes the width at
	 * which the tooltip text wraps.
	 */
	private static final String
			_HTML_DIV = "<HTML><DIV width=300>",
			_BR = "<BR>",
			_APP_NAME = "Fileaxy",
			_IMPORT_LABEL_TEXT = "<HTML>Have "+ _APP_NAME +" work with"+ _BR +"folders or files I choose...",
			_MATCH_PATH_TEXT = "<HTML>Compare & contrast con-"+ _BR +"tent structure of 2 paths",
			_IMPORT_TIP = Concat.toStr(
					_HTML_DIV,"Adding more files makes them available to bottom tabs in this ",
					"Browser window.",_BR,_BR,
					"Once imported, working with files does not always require them to be presently ",
					"available.  When a ",Constants.PARTITION," is ejected or a folder is moved in the ",
					"OS's ",Constants.HOST_WINDOW_MANAGER,", those files will be marked in ",
					"<FONT color=red><B>red</B></FONT> as temporarily missing.<BR><I><BR>",
					"Remounting the drive, clicking '<U>Refresh Each</U>', or '<U>",
					"Importing</U>' from a new location will make files available again ",
					"(if they exist).",_BR
			),
			_DUPLICATE_TIP = _HTML_DIV +"Uses SHA-1 digital fingerprinting only when sizes and limited "+
					"checksums match.<BR><I><BR>Alternatively, a single file, or selection of files, can "+
					"have its duplicates selected or gathered into a new window with its right-click '<U>Related</U>' "+
					"menu."+ _BR,
			_SIMILAR_TIP = _HTML_DIV +"All source pictures can be non-destructively rotated and "+
					"flipped when looking for matching areas in other pictures.<BR><I><BR>Alternatively, "+
					"a selection or single file's right-click '<U>Select by resemblance</U>' menu "+
					"command can perform a constrained match in its Browser, or against other images in the "+
					"most highly populated Browser."+ _BR,
			_MATCH_HASH_TIP = _HTML_DIV +"Place calculated MD5, SHA-1, or SHA-256 hashing code of a right-click "+
					"file, or selection of files, on the OS paste buffer for transfer into your text editor."+
					"<BR><I><BR>Often these cryptographic codes are matched against an authentic source to "+
					"verify that files in your possession are exact, bit-for-bit, clones of the originals.  "+
					"Or the codes will be published by your authority for a subscriber to validate against "+
					"copies sent via insecure channel.",
			_MATCH_PATH_TIP = Concat.toStr(
					_HTML_DIV,"Determine where two path structures are relatively identical in content.  This feature is "+
					"also available from the '<U>Folder</U>' view with two same named folders.",_BR,_BR,
					"After initiating, source and destination paths can be '<U>Exchanged</U>' or "+
					"'<B>1-way Synchronize</B>' made '<U>Ready</U>'.<BR><I><BR>",
					Constants.OPT_CLICK," for faster, but less thorough file comparisons.  This is most "+
					"applicable to rarely updated, media-like files.",_BR
			),
			_VIEW_PATH_TIP = _HTML_DIV +"Paths are shown in aggregate.  Right-click the boxed path name "+
					"for commands on this parent directory.  Click a tiny child <U>folder</U> button to "+
					"scroll down to that directory's files or, if no files, a grandchild folder chooser.<BR>"+
					"<I><BR>Optionally, files can be displayed as clutter-free boxes with the '<U>Minimize All</U>' "+
					"menu command."+ _BR,
			_CALENDAR_TIP = _HTML_DIV +"A day is 24 hours beginning at UTC midnight. Monthly and daily file "+
					"modification histograms can be considered in the date selector.<BR><I><BR>Charts are "+
					"separated by year and month groups and not relatively comparable."+ _BR,
			_SLIDE_TIP = Concat.toStr(
					_HTML_DIV,"Compare viewable files side-by-side at various magnifications or reductions with info "+
					"overlay in the Presenter window.  Press <B>",Constants.COMMAND,"S</B> keys for view selection or "+
					"<B>",Constants.COMMAND,"P</B> to view all.<BR>"+
					"<I><BR>'<U>","Promote","</U>' favorite pictures, videos, or fonts by prefixing file's "+
					"dot extension with '+'.",_BR
			),
			_PREVIEW_TIP = Concat.toStr(
					_HTML_DIV +"<FONT color=blue><B>Additional software helps "+ _APP_NAME +" read more media types.</B></FONT>"+ _BR +_BR,
					"<HTML><PRE>sudo pacman  -S      ffmpeg # Arch Linux",_BR,
						"sudo apt-get install ffmpeg # Debian, Ubuntu, Mint",_BR,
						"sudo yum     install ffmpeg # Fedora, RedHat, SuSE, CentOS",_BR,
						"sudo port    install ffmpeg # MacPorts, BSD",_BR,
					"</PRE>",
					"<U>http://ffmpeg.org/download.html</U>",_BR,
					_BR,
					"<HTML><PRE>sudo pacman  -S      ImageMagick # Arch Linux",_BR,
						"sudo apt-get install ImageMagick # Debian, Ubuntu, Mint",_BR,
						"sudo yum     install ImageMagick # Fedora, RedHat, SuSE, CentOS",_BR,
						"sudo port    install ImageMagick # MacPorts, BSD",_BR,
					"</PRE>",
					"<U>http://imagemagick.org/script/binary-releases.php</U>",_BR,
					_BR,
					"<HTML><PRE>sudo pacman  -S      GraphicsMagick # Arch Linux",_BR,
						"sudo apt-get install GraphicsMagick # Debian, Ubuntu, Mint",_BR,
						"sudo yum     install GraphicsMagick # Fedora, RedHat, SuSE, CentOS",_BR,
						"sudo port    install GraphicsMagick # MacPorts, BSD",_BR,
					"</PRE>",
					"<U>http://www.graphicsmagick.org/download.html</U>",_BR,
					_BR,"If not already installed, some of the following packages may give the above helper "+
					"programs further capabilities:  <TT>ghostscript, graphviz, gstreamer, jasper, "+
					"libheif, libraw, librsvg, ocl-icd, openexr, openjpeg2, pango, poppler</TT>",_BR+_BR,
					"<I><FONT color=red>Always use caution when sharing your home folder and external drives "+
					"with software from the Internet!  </FONT>If using a NON-actively maintained Linux distro or "+
					"Brand X operating system, carefully investigate above URLs to ensure they are current and "+
					"still trusted.  Where cryptographic hashes are provided, check your downloads against them "+
					"BEFORE running installers.  (Right-click file to calculate these in "+ _APP_NAME +".)</I>"
			),
			_NAME_TIP = _HTML_DIV + "File extensions are not changeable, but bulk renumbering with a typed "+
					"or extracted prefix is.  Needs a selection to work.<BR><BR>A single, unselected file "+
					"can also be right-click renamed from any view tab.  The window right-side selection lane "+
					"also does this.<BR><I><BR>Manual promotion '+' demotion is possible from the "+
					"'<U>Rename</U>' dialog."+ _BR,
			_ORDER_TIP = Concat.toStr(
					_HTML_DIV,
					"Hand-order by dragging files of an alphanumeric series or choose a sorter.  Needs "+
					"a selection to work.<BR><I><BR>",
					Constants.OPT_CLICK," an alphanumerically named file to select its related siblings."+_BR+_BR,
					"To non-destructively arrange files of each series, choose '<U>Sort By</U>' "+
					"from the above '<U>Options</U>' button."
			),
			_TAG_TIP = _HTML_DIV +"Use '*' wildcard or '"+
					"quote' literals on elements of path names or choose from multiple, tag-word "+
					"histogram or alphabetized folder names.<BR><I><BR>Hover 'Search' text box for more "+
					"tips."+ _BR,
			_KIND_TIP = _HTML_DIV +"Choose from alphabetized file extensions or use the menu button to "+
					"the right of it for combined document types.<BR><I><BR>For example, search for all "+
					"types of presently imported executables or imported images."+ _BR,
			_EVERY_TIP = _HTML_DIV +"Choose '<U>New Browser of...</U>' from a file right-click or selection menu for searching with "+
					"multiple attributes when gathering matching files from -all- window's imports.<BR>"+
					"<I><BR>A new window is only shown when matches are outside of the initiating selection.",
			_LONELY_TIP = _HTML_DIV +"Select only files whose total imported count in a folder is equal or fewer than a "+
					"quantity. One can move mouse point over 'Selection' button, click '<U>"+
					"by other</U>' menu command, click '<U>only Folder Size</U>"+
					"' button, then enter a number.<BR><BR>Use the '<U>Inverse</U>' menu "+
					"command from the 'Selection' menu to select the opposite.  See hover tips "+
					"for more info on other selection criterion in the dialog.<BR><I><BR>Those who say, "+
					"\"one is the loneliest number,\" have not met -1."+ _BR,
			_PROTECT_TIP = _HTML_DIV +"Marks a directory as not modifiable within the "+ _APP_NAME +
					" program domain.  Add the path as a '<U>Favorite</U>', then check "+
					"the box in the '<U>Protected</U>' column.<BR><I><BR>The '<U>"+
					"Automatic</U>' column refreshes the path's file inventory when changes "+
					"occur exterior to this program."+ _BR,
			_SPEED_TIP = Concat.toStr(
					_HTML_DIV,"Show only file names and sort by series default and show no hidden files.",
					_BR,"<I><BR>Press <B>",Constants.COMMAND,"comma</B> keys ",
					"for more options.",_BR
			),
			_USABLE_TIP = Concat.toStr(
					_HTML_DIV,"Show 192x192 pixel, high-quality previews with file name relative "+
					"date shading and relative size gradients.",_BR,"<I><BR>Press <B>",
					Constants.COMMAND,"comma</B> keys for more options.",_BR
			),
			_SYNC_TIP = _HTML_DIV +"Catch-up a backup folder or backup drive to a chosen path with "+
					"changes or edits."+_BR+_BR+
					"Synchronizes media while minimizing flash writes by destination file renaming and "+
					"relocating, then only when necessary, deleting or copying with preserved attributes."+_BR+_BR+
					"With care, the '<U>Exchange</U>' button can be used for two-way "+
					"synchronization."+_BR+
					"<I><BR>Feature always reachable from '<U>Difference</U>' window's '<U>"+
					"Ready</U>' button.",
			_TWO_PATH_TIP = _HTML_DIV +"This wizard could not discover which two imported paths "+
					"you want to operate on."+
					"  "+_BR+_BR+
					"Is the already '<U>Import From</U>' source path the correct one "+
					"to use as a template?  If so, right-click that boxed path name and mouse right to "+
					"the '<U>Difference</U>' menu command.  Then select a destination "+
					"path with the 'Folder Chooser' and wait for the two-path comparison to complete."+
					_BR+
					"<I><BR>Click '<U>Ready</U>' to activate <B>1-way "+
					"Synchronize</B> mode.  You will always be prompted to confirm before your destination "+
					"path is irreversibly updated to the source path.",
			_PRIVACY_TIP = Concat.toStr(
					_HTML_DIV,"The preview icon caches may be deleted from '<U>Manage Cache</U>' "+
					"in the '<U>Options</U>' view tab.  Or ",Constants.OPT_CLICK," '<U>Audit</U>"+
					"' with a selection to drop individual previews.  All persistence files may be removed with the ",
					Constants.HOST_WINDOW_MANAGER," by clicking Options '<U>Reveal "+ _APP_NAME +" Files</U>' button.",
					_BR,_BR,
					_APP_NAME+" opens <B>no</B> network connections (without asking) and will <B>not</B> request "+
					"passwords.  This build uses <B>no</B> 3rd party libraries or code.  Complete application "+
					"source is available for audit at <I>http://source.example</I>",
					_BR,"<I><BR>That CC-BY-SA licensed code is buildable on your system with OpenJDK 8 or newer."
			),
			_QUIT_TIP = Concat.toStr(
					_HTML_DIV,"Save all Browsers and sleep this application for later waking.  Window ordering may ",
					"be different on restart.",_BR,"<I><BR>",Constants.OPT_CLICK," '<U>",
					Constants.QUIT,"</U>' menu command to refresh file content cache.",_BR
			),
			_QUIT_TEXT = Concat.toStr("<HTML><B>",Constants.QUIT,"</B> with all",_BR,"Browsers intact");
	/**
	 * Composite icon that layers a font-drawn glyph over the generic file icon; it is used by the
	 * hash button.
	 */
	private static final Icon
			_HASH_FILE_ICON = new MultIcon(Constants.ICON_FILE,new StringIcon(Constants.FONT_SANS_13,
					'\u29d1'));

	/**
	 * The buttons share a pattern of label, tooltip, icon and an optional disabled icon. Adding
	 * one here is not enough: it must also be placed in pBody to get styled and listened to, and
	 * have a branch in actionPerformed to do more than show its tip.
	 */
	private final AbstractButton
			ab_Import              = new ButtonUtil.JButton_(_IMPORT_LABEL_TEXT,_IMPORT_TIP,
					Constants.ICON_IMPORT,Constants.DISABLE_ICON_IMPORT),
			ab_MatchDuplicate      = new ButtonUtil.JButton_("<HTML>View only files with"+ _BR +"duplicated contents...",
					_DUPLICATE_TIP,Constants.ICON_DUPLICATES,Constants.DISABLE_ICON_DUPLICATE),
			ab_MatchSimilar        = new ButtonUtil.JButton_("<HTML>View only my images"+ _BR +"that are similar...",
					_SIMILAR_TIP,Constants.ICON_SIMILAR,Constants.DISABLE_ICON_SIMILAR),
			ab_MatchPath           = new ButtonUtil.JButton_(_MATCH_PATH_TEXT,
					_MATCH_PATH_TIP,Constants.ICON_FOLDER_DIFFERENCE,Constants.DISABLE_ICON_FOLDER),
			ab_MatchHash           = new ButtonUtil.JButton_("<HTML>Clip crypto-hash"+ _BR +"of my files...",
					_MATCH_HASH_TIP,_HASH_FILE_ICON),
			ab_ViewPath            = new ButtonUtil.JButton_("<HTML>View paths to my files...",
					_VIEW_PATH_TIP,Constants.ICON_FOLDER),
			ab_ViewCalendar        = new ButtonUtil.JButton_("<HTML>View a day calendar"+ _BR +"of my files...",
					_CALENDAR_TIP,Constants.ICON_CALENDAR),
			ab_ShowSlidesAll       = new ButtonUtil.JButton_("<HTML>Show slides of my"+ _BR +"image files...",
					_SLIDE_TIP,Constants.ICON_VIEW,Constants.DISABLE_ICON_VIEW),
			ab_EnableMoreKinds     = new ButtonUtil.JButton_("<HTML>Enable video, font, &"+ _BR +"more image previews...",
					_PREVIEW_TIP,Constants.ICON_OPTION,Constants.DISABLE_ICON_OPTION),
			ab_ChangeName          = new ButtonUtil.JButton_("<HTML>Change some of my"+ _BR +"files names...",
					_NAME_TIP,Constants.ICON_FILE),
			ab_ChangeOrder         = new ButtonUtil.JButton_("<HTML>Change the order of"+ _BR +"some of my files...",
					_ORDER_TIP,Constants.ICON_REORDER,Constants.DISABLE_ICON_REORDER),
			ab_SearchWord          = new ButtonUtil.JButton_("<HTML>Search my files or"+ _BR +"folders for tag words...",
					_TAG_TIP,Constants.ICON_SEARCH,Constants.DISABLE_ICON_SEARCH),
			ab_SearchExtension     = new ButtonUtil.JButton_("<HTML>Search my files for"+ _BR +"certain kinds...",
					_KIND_TIP,Constants.ICON_SEARCH,Constants.DISABLE_ICON_SEARCH),
			ab_SearchEveryImport   = new ButtonUtil.JButton_("<HTML>Gather any imported"+ _BR +"files by criteria...",
					_EVERY_TIP,Constants.ICON_GATHER,Constants.DISABLE_ICON_GATHER),
			ab_SelectLonely        = new ButtonUtil.JButton_("<HTML>Select lonely files...",
					_LONELY_TIP,Constants.ICON_SELECTION,Constants.DISABLE_ICON_SELECTION),
			ab_ConfigureProtect    = new ButtonUtil.JButton_("<HTML>Protect a favorite"+ _BR +"folder from changes...",
					_PROTECT_TIP,Constants.ICON_FOLDER_PROTECT_FAVO,Constants.DISABLE_ICON_FOLDER),
			ab_Configure4Speed     = new ButtonUtil.JButton_("<HTML>Set options for"+ _BR +"maximum speed",
					_SPEED_TIP,Constants.ICON_OPTION,Constants.DISABLE_ICON_OPTION),
			ab_Configure4Ux        = new ButtonUtil.JButton_("<HTML>Set options for"+ _BR +"maximum usability",
					_USABLE_TIP,Constants.ICON_OPTION,Constants.DISABLE_ICON_OPTION),
			ab_SyncDir             = new ButtonUtil.JButton_("<HTML>1-way directory"+ _BR +"synchronization...",
					_SYNC_TIP,Constants.ICON_SYNC_PATH,Constants.DISABLE_ICON_SYNC_PATH),
			ab_Privacy             = new ButtonUtil.JButton_("<HTML>Protect my privacy...",
					_PRIVACY_TIP,Constants.ICON_FOLDER_HIDDEN),
			ab_Quit                = new ButtonUtil.JButton_(_QUIT_TEXT,_QUIT_TIP,
					Constants.ICON_QUIT);

	/**
	 * Supplied by the owner; only its refresh runnable is used, to update counts after an import
	 * finishes.
	 */
	private final JPanel_InventoryTally
			jPanel_InventoryTally;
	/**
	 * Cached from the owner at construction and used for every tab switch, search and display
	 * setting this panel issues.
	 */
	private final Commander
			fCommander;
	/**
	 * Cached owner Ui; its window is the root searched for poppers and tables.
	 */
	private final Ui
			fUi;

	/**
	 * Lays out and styles the buttons, ties most of them to inventory state, then subscribes this
	 * panel to all of them. The listener is added last, after every button exists in pBody.
	 */
	JPanel_Wizard(FilesBrowser owner,JPanel_InventoryTally jPanel_InventoryTally) {
		super(owner,new BorderLayout());
		this.jPanel_InventoryTally = jPanel_InventoryTally;
		fCommander = owner.getCommander();
		fUi        = owner.getUi();

		((JButton)ab_Import).setDefaultCapable(true);
		// Bold face marks the import button as the primary action; the cast above requires that
		// button to be a JButton.
		ab_Import.setFont(Constants.FONT_SANS_12_BOLD);

		// The plain strings added between buttons become the section header labels that are
		// restyled below; the slop before ab_Quit takes up the leftover space above the quit
		// button.
		JPanel pBody = JPanelFactory
				.createTopFlowJPanel()
				.add(ab_Import)
				 .add(Box.createVerticalStrut(_SEPARATOR_HEIGHT_PIX))
				.add("View")
					.add(ab_ViewPath)
					.add(ab_ViewCalendar)
					.add(ab_ShowSlidesAll)
					.add(ab_EnableMoreKinds)
				 .add(Box.createVerticalStrut(_SEPARATOR_HEIGHT_PIX))
				.add("Match")
					.add(ab_MatchDuplicate)
					.add(ab_MatchSimilar)
					.add(ab_MatchPath)
					.add(ab_MatchHash)
				 .add(Box.createVerticalStrut(_SEPARATOR_HEIGHT_PIX))
				.add("Search")
					.add(ab_SearchWord)
					.add(ab_SearchExtension)
					.add(ab_SearchEveryImport)
					.add(ab_SelectLonely)
				 .add(Box.createVerticalStrut(_SEPARATOR_HEIGHT_PIX))
				.add("Change")
					.add(ab_ChangeName)
					.add(ab_ChangeOrder)
					.add(ab_SyncDir)
				 .add(Box.createVerticalStrut(_SEPARATOR_HEIGHT_PIX))
				.add("Configure")
					.add(ab_ConfigureProtect)
					.add(ab_Configure4Speed)
					.add(ab_Configure4Ux)
					.add(ab_Privacy)
				.addSlop()
				.add(ab_Quit);
		pBody.setBackground(Color.LIGHT_GRAY);

		// Vertical scrolling only, so the fixed-width HTML labels never need a horizontal bar.
		JScrollPane jScrollPane = JScrollPaneFactory_.create(
				pBody, JScrollPaneFactory_.EScrollPolicy.VERT_ALWAYS__HORIZ_NONE, JScrollPaneFactory_.EUsingInternalBorder.NONE, JScrollPaneFactory_.ERequestFocusLater.VERTICAL, 40);

		// Styles the section headers; lHeader is created afterwards and outside pBody, so it keeps
		// its own styling.
		for (JLabel jLabel : ContainerUtil.getChildren(JLabel.class,pBody)) {
			jLabel.setFont(JPanel_Options.BIG_HEADER_FONT);
			jLabel.setForeground(Color.DARK_GRAY);
			jLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}

		// Title bar drawn as light text on a black, thickly bordered background, placed above the
		// scroll pane.
		JLabel lHeader = new JLabel("I want to ...");
		lHeader.setHorizontalAlignment(SwingConstants.CENTER);
		lHeader.setFont(JPanel_Options.BIG_HEADER_FONT);
		lHeader.setOpaque(true);
		lHeader.setBackground(Color.BLACK);
		lHeader.setForeground(Color.LIGHT_GRAY);
		lHeader.setBorder(BorderFactory.createLineBorder(Color.BLACK,5));

		// Collected from pBody, so only buttons actually laid out get the shared styling and the
		// action listener.
		AbstractButton[]
			aButtons = ContainerUtil.getAbstractButtons(pBody);

		// Buttons are made non-focusable so clicking one does not take keyboard focus from the
		// browser.
		for (AbstractButton ab : aButtons) {
			ab.setFocusable(false);
			ab.setHorizontalAlignment(SwingConstants.LEFT);
			ab.setFont(Constants.FONT_SANS_12);

			// Import, the two option presets, protect, privacy and quit stay usable with nothing
			// imported. Every other button is handed to the notifications to be enabled only while
			// the inventory holds files.
			if (    ab != ab_Import &&
					ab != ab_Configure4Speed &&
					ab != ab_Configure4Ux &&
					ab != ab_ConfigureProtect &&
					ab != ab_Privacy &&
					ab != ab_Quit)
				owner.getNotifications().enableWhenInventoryNonEmpty(ab);

			// A button with no tooltip would fail on the contains check below; every button here
			// is given one.
			String s = ab.getToolTipText();

			// On a Mac the "Ctrl+" shortcut wording in tips is rewritten to the platform's command
			// key text.
			if (PlatformUtil.IS_JVM_ON_MAC && s.contains("Ctrl+"))
				ab.setToolTipText(s.replace("Ctrl+",Constants.COMMAND));
		}

		add(lHeader,BorderLayout.NORTH).add(jScrollPane,BorderLayout.CENTER);

		// Registered after styling so the same array drives both steps.
		ButtonUtil.addActionListener(this,aButtons);
	}

	/**
	 * Drops costly display work. Any association whose secondary sort is marked performance
	 * intensive falls back to its default secondary sort. Only file names are shown, thumbnails
	 * are turned off, symlinks and hidden files are no longer followed or imported, and the view
	 * lands on an emptied Name search.
	 */
	private void configureForSpeed() {
		Stream.of(EAssociation.ENUMS)
				.map(getFilesBrowser()::getAssociator)
				.filter(
						ae -> ae.getSeriesOrdering().getSecondarySortBy().isPerformanceIntensive())
				.forEach(
						ae -> ae.setSortBy(ae.getSeriesOrdering().getDefault2ndarySortBy()));

		FilesBrowser
				fb = getFilesBrowser();

		// Hidden files are gathered before the settings change, so the remove at the end of the
		// chain can drop those already in the inventory.
		Regfi
				aRfs[] = fb.getInventory().matches(RfPredicates.ENegate.DISABLE,RfPredicates.RF_HIDDEN_PREDICATE);

		// Chain order matters only at the end: the selection is cleared and the search emptied
		// before switching to the Search tab and removing the hidden files.
		fCommander
				.showNames(true)
				.showAges(false)
				.showDateTimes(false)
				.showMimes(false)
				.showDimensions(false)
				.showParents(false)
				.showVolumes(false)
				.showRelativeShades(false)
				.showSizes(false)
				.showThumbnails(false)
				.setThumbnailsQuality(false)
				.setFollowSymLinks(false)
				.setImportHidden(false)
				.selectNone()
				.search("",Searcher.ESearchWhere.Name)
				.viewTab(EAssociation.SEARCH)
				.remove(aRfs);
	}

	/**
	 * Turns on relative shading and high-quality 192-pixel thumbnails; other display settings are
	 * left as they are.
	 */
	private void configureForUsability() {
		fCommander
				.showNames(true)
				.showRelativeShades(true)
				.setThumbnailsQuality(true)
				.setThumbnailsHxW(192)
				.showThumbnails(true);
	}

	/**
	 * Opens the Options tab and highlights the favorites table, where the Protected column lives.
	 */
	private void configureProtect() {
		fCommander.viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Options);

		// Deferred so the table search runs on a later event-queue pass, after the tab switch
		// request. If no table with a TableModel_Favorite model is found, nothing is highlighted.
		SwingUtilities.invokeLater(
				() ->
						ContainerUtil.deepChildStream(JTable.class,fUi.getOwningWindow())
						.map(JTable::getModel)
						.filter(TableModel_Favorite.class::isInstance)
						.map(m -> (AEnumTableModel)m)
						.map(AEnumTableModel::getJTable)
						.map(Component.class::cast)
						.findAny()
						.ifPresent(GuiUtil::hilite));
	}

	/**
	 * Clears the path search on the Search tab and opens the tag popper. It then shows the tip
	 * dialog and finally the select-by-term dialog. Returning false stops actionPerformed from
	 * queuing the delayed tip again.
	 */
	private boolean informalSearchWord() {
		fCommander
				.viewTab(EAssociation.SEARCH)
				.search("", Searcher.ESearchWhere.Path);
		// The empty menu path opens the popper's menu without going into a submenu.
		doPopperClick("search-tag","");
		// The AbstractButton overload is chosen here, so the tip shows at once rather than after
		// the delay.
		showInformalUi(ab_SearchWord);
		YDialog_Fb_SelectByTerm.show(getFilesBrowser(), RfPredicates.ENegate.DISABLE);
		return false;
	}

	/**
	 * Shows the tip, then sends a copy of the whole inventory to the content viewer.
	 */
	private boolean informalShowSlide() {
		showInformalUi(ab_ShowSlidesAll);

		FilesBrowser
				fb = getFilesBrowser();
		Regfi[]
				aRfs = fb.getInventory().copyRfs();

		fCommander.viewContent(aRfs);
		return false;
	}

	/**
	 * Shared by the difference button (isBidi false) and the sync button (isBidi true). Both look
	 * for two imported folders with the same name, confirm with the user, then run syncDir or
	 * differenceDir from source to destination. If no pair is taken, the user is sent to import
	 * another path.
	 */
	private boolean informalSyncDiff(boolean isBidi) {
		fCommander.viewTab(EAssociation.FOLDER);
		showInformalUi(isBidi ? ab_SyncDir : ab_MatchPath);

		// Deferred so the Folder tab switch is processed before any modal dialog appears.
		SwingUtilities.invokeLater(
				() -> {
					boolean
							b = false;

					final FilesBrowser
							fb = getFilesBrowser();

					// Prefers the most common parent paths when there are at least two, otherwise
					// all parent paths. Example: if as2 has one entry, asP is as1.
					String as1[] = RfUtil.gatherParentPathNames(fb),
						   as2[] = PathNameUtil.extractMostCommonPathNames(as1),
						   asP[] = as2.length >= 2 ? as2 : as1;

					// Fewer than two paths cannot form a pair, so b stays false and the fallback
					// runs.
					if (asP.length >= 2) {
						File fa0,fa1,fd,fs;
						// Counts how many candidate paths end in each folder name.
						Histogram32<String>
								h32 = new Histogram32<>(String.class);

						Stream
								.of(asP)
								.map(PathNameUtil::getName)
								.forEach(h32::increment);

						// Looks for a pair of same named folders where neither path contains the other.
						while (true) {
							// Each pass consumes one name with a count of exactly 2. The loop ends
							// when the histogram is empty, no name has a count of 2, or a
							// non-nested pair is offered.
							if (h32.isEmpty())
								break;

							// Only names seen exactly twice qualify. With Photos at 2, Music at 1
							// and Docs at 3, Photos is picked and Docs is never paired.
							final String sAlpha = h32.stream().filter(e -> e.getValue() == 2).findFirst().map(Map.Entry::getKey).orElse("");

							if (sAlpha.isEmpty())
								break;

							// Holds because of the filter above; decrementing twice then takes the
							// count to 0, so this name is not picked again.
							assert h32.countOf(sAlpha) == 2;

							h32.decrement(sAlpha); // Counts down by 2.
							h32.decrement(sAlpha);

							// Exactly the two paths sharing that last name, given the count of 2.
							String[] asPair = Stream.of(asP).filter(s->sAlpha.equals(PathNameUtil.getName(s))).toArray(StrUtil.ARRAY_FACTORY);

							fa0 = new File(asPair[1]);
							fa1 = new File(asPair[0]);

							// The writable folder becomes the destination. If both are writable,
							// asPair[0] is the destination; if neither is, asPair[1] is.
							if (fa1.canWrite()) {
								fd = fa1;
								fs = fa0;
							}else{
								fd = fa0;
								fs = fa1;
							}

							// Path.startsWith compares whole name elements, so /x/Photos and
							// /x/Photos/old/Photos count as nested and are skipped; the loop then
							// tries the next name.
							if (!fs.toPath().startsWith(fd.toPath()) && !fd.toPath().startsWith(fs.toPath())) {
								// The first non-nested pair ends the search whether or not the
								// user confirms; only YES_OK marks success.
								if (ModalDialogFactory.showConfirmationQuestion(
										ModalDialogFactory.APPLICATION_MODAL,
										"Examine these two same named Folders?",
										Concat.toStr(
												"<HTML>",
												UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(fs),
												"<BR>",
												UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(fd)
										)) == ModalDialogFactory.EUserResponse.YES_OK) {

									if (isBidi)
										fb.getFsCommand().syncDir(fs,fd);
									else
										fb.getFsCommand().differenceDir(fs,fd);

									b = true;
								}

								break;
							}
						}
					}

					// Fallback when no pair was offered or accepted: open the Path tab and the
					// application popper's import entry, and explain how to pick the second path
					// by hand.
					if (!b) {
						fCommander.viewTab(EAssociation.PATH);
						doPopperClick("application","Import From...");

						ModalDialogFactory.showInfo(
								ModalDialogFactory.APPLICATION_MODAL,
								"Locate other path",
								_TWO_PATH_TIP
						);
					}
				}
		);

		return false;
	}

	/**
	 * With exactly one selected file, opens its rename dialog. With none or several, switches to
	 * the Reorder tab for bulk renumbering.
	 */
	private void changeFileName() {
		FilesBrowser
				fb = getFilesBrowser();

		if (fb.getInventory().getSelectionCount() == 1)
			fb
				.getFsCommand()
				.renameUi(fb.getInventory().copySelectedRfs()[0]);
		else
			fCommander.viewTab(EAssociation.REORDER);
	}

	/**
	 * Opens the Path tab, scrolls to one path, and pops up that path's context menu as if it had
	 * been clicked.
	 */
	private void showPathAndCommandMenu() {
		fCommander.viewTab(EAssociation.PATH);

		// Deferred so the Path tab's views exist before they are scrolled and queried.
		SwingUtilities.invokeLater(
				() -> {
					final FilesBrowser
							fb = getFilesBrowser();
					File
							f;

					// First choice: the first imported path that still exists on disk.
					f = fb.getPathsImported()
							.stream()
							.map(File::new)
							.filter(File::exists)
							.findFirst()
							.orElse(null);

					// Second choice: the first existing folder holding inventory files, taken in
					// the sorted order of those folders.
					if (f == null) {
						f = fb.getInventory()
								.stream()
								.map(Regfi::getFolder)
								.distinct()
								.sorted()
								.map(Folder::toDir)
								.filter(File::exists)
								.findFirst()
								.orElse(null);

						// With neither available, the import chooser is opened instead and no menu
						// is shown.
						if (f == null) {
							importante();
							return;
						}
					}

					fb.getScrollery().scrollTo(f);

					// Null when the Path view has no control for that folder; then only the scroll
					// happens.
					SeriesControllable
							sc = ((Associator_Path)fb.getAssociatorCast(EAssociation.PATH)).get(f);
					Component
							c;

					if (sc != null) {
						c = sc.getComponent();

						// A synthetic button-1 press on the path's component; its coordinates set
						// where the popup opens.
						MouseEvent
								me = new MouseEvent(c,0,System.currentTimeMillis(),MouseEvent.BUTTON1_DOWN_MASK,120,25,1,true);

						sc.createContextMenu(me).showPopup(c,me.getX(),me.getY());
					}
				}
		);
	}

	/**
	 * Opens the Options tab, shows the privacy tip at once, then the icon store overview dialog.
	 */
	private boolean informalPersist() {
		fCommander.viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Options);
		showInformalUi(ab_Privacy);
		YDialog_Fb_IconStoreOverview.show(getFilesBrowser());
		return false;
	}

	/**
	 * Opens the import chooser and, if it reports a choice, listens for the next inventory element
	 * change to react to the import.
	 */
	private void importante() {
		if (fCommander.chooserUi_Imports()) {
			Elementor.Listenable<Regfi>
					el = new Elementor.Listenable<Regfi>() {
						@Override
						public void notify(Elementor.EElemental ee,Regfi[] aRfs) {
							final FilesBrowser
									fb = getFilesBrowser();

							// One-shot listener: it removes itself on the first notification so
							// later inventory changes do not prompt again.
							fb.getNotifications().getPublisher_RfElements().removeListener(this);

							// Queued so the tally recounts after this notification has been
							// handled.
							SwingUtilities.invokeLater(jPanel_InventoryTally.createInventoryTallyRunnable());

							// Offers the Path tab only when the change was not a deletion and the
							// inventory is not empty.
							if (    ee != Elementor.EElemental.DELETED &&
									!fb.getInventory().isEmpty())
								if (ModalDialogFactory.showConfirmationQuestion(
										JPanel_Wizard.this,
										"Import",
										"<HTML><FONT size=+0>Switch to '<U>Path</U>' view tab?")
											== ModalDialogFactory.EUserResponse.YES_OK)
									fCommander.viewTab(EAssociation.PATH);
						}
					};
			getFilesBrowser().getNotifications().getPublisher_RfElements().addListener(el);
		}
	}

	/**
	 * Resets the Name search, opens the application popper at the quit entry, shows the quit tip,
	 * then quits the application.
	 */
	private boolean informalQuit() {
		fCommander
				.viewTab(EAssociation.SEARCH)
				.search("",Searcher.ESearchWhere.Name);
		doPopperClick("application",Constants.QUIT);
		showInformalUi(ab_Quit);
		CommanderUtil.quitApplication();

		return false;
	}

	// Shows the menu of the popper whose action command matches, opening the given menu path.
	private void doPopperClick(String s,String pathNamesCommaSeparated) {
		// Popper action commands used here include "application", "selection", "search-tag" and
		// "scroll-day"; a popper with no action command never matches.
		assert s != null;
		doPopperClick(pathNamesCommaSeparated,popper ->  s.equals(popper.getActionCommand()));
	}

	/**
	 * Searches the owner window for the first popper the predicate accepts and opens its menu
	 * along the comma-separated path. If none is found, nothing happens.
	 */
	private void doPopperClick(String pathNamesCommaSeparated,Predicate<JToggle_Popper> predicate) {
		assert predicate != null;

		// Deferred so a tab switch issued just before is processed before the poppers are
		// searched.
		SwingUtilities.invokeLater(
				() ->
						ContainerUtil.deepChildStream(JToggle_Popper.class,fUi.getOwningWindow())
						.filter(predicate)
						.findAny()
						.ifPresent(popper -> popper.showMenu(MouseEvent.BUTTON1_DOWN_MASK,pathNamesCommaSeparated))
		);
	}

	/**
	 * Generic path used by actionPerformed, where the source is only an Object. Non-button sources
	 * are ignored, and buttons get their tip dialog after 3000 ms.
	 */
	private void showInformalUi(Object eventSource) {
		if (eventSource instanceof AbstractButton) {
			final AbstractButton ab = (AbstractButton)eventSource;

			GuiUtil.invokeDelayed(3000, () -> showInformalUi(ab));
		}
	}

	/**
	 * Turns a button into an info dialog: the label with line breaks turned into spaces and HTML
	 * stripped becomes the title, and the tooltip becomes the message.
	 */
	private void showInformalUi(AbstractButton ab) {
		String
				title   = HtmlUtil.stripHtml(ab.getText().replace(_BR," ")),
				message = Concat.toStr("<HTML><FONT size=+0>",ab.getToolTipText());

		ModalDialogFactory.showInfo(ModalDialogFactory.APPLICATION_MODAL,title,message);
	}

	/**
	 * Dispatches on the source button. Branches that only switch tabs or open poppers leave
	 * showInformal true, so the tip follows 3000 ms later. ab_MatchHash has no branch, so its
	 * click only schedules its tip.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Local copy shadowing the field; the branches below use it.
		Commander fCommander = this.fCommander;
		// Set to false by informal* handlers that have already shown their own tip.
		boolean showInformal = true;

		if (source == ab_Import) {
			importante();
		}else
		if (source == ab_ViewPath) {
			showPathAndCommandMenu();
		}else
		if (source == ab_ViewCalendar) {
			fCommander.viewTab(EAssociation.CALENDAR);
			doPopperClick("scroll-day","");
		}else
		if (source == ab_MatchDuplicate) {
			fCommander.viewTab(EAssociation.DUPLICATES);
			doPopperClick("duplicates","Check Again");
		}else
		if (source == ab_MatchSimilar) {
			fCommander.viewTab(EAssociation.SIMILAR);
			doPopperClick("similar","Exclude Same Series");
		}else
		if (source == ab_MatchPath) {
			// Same handler as the sync button, but it runs a difference instead of a sync.
			showInformal = informalSyncDiff(false);
		}else
		if (source == ab_SyncDir) {
			showInformal = informalSyncDiff(true);
		}else
		if (source == ab_ShowSlidesAll) {
			showInformal = informalShowSlide();
		}else
		if (source == ab_ChangeName) {
			changeFileName();
		}else
		if (source == ab_ChangeOrder) {
			fCommander.viewTab(EAssociation.REORDER);
		}else
		if (source == ab_SearchWord) {
			showInformal = informalSearchWord();
		}else
		if (source == ab_SearchExtension) {
			fCommander.viewTab(EAssociation.SEARCH).search("",Searcher.ESearchWhere.Name);
			doPopperClick("search-kind","");
		}else
		if (source == ab_SearchEveryImport) {
			fCommander.viewTab(EAssociation.KIND);
			doPopperClick("selection","New Browser of...");
		}else
		if (source == ab_SelectLonely) {
			fCommander.viewTab(EAssociation.PATH);
			doPopperClick("selection","by Other...");
		}else
		if (source == ab_Configure4Speed) {
			configureForSpeed();
		}else
		if (source == ab_Configure4Ux) {
			configureForUsability();
		}else
		if (source == ab_ConfigureProtect) {
			configureProtect();
		}else
		if (source == ab_EnableMoreKinds) {
			fCommander.viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Options);
		}else
		if (source == ab_Privacy) {
			showInformal = informalPersist();
		}else
		if (source == ab_Quit) {
			showInformal = informalQuit();
		}

		// Runs after every branch, including a source that matched none of them.
		if (showInformal) showInformalUi(source);
	}
}
