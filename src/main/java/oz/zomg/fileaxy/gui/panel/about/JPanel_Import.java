/*
 * Builds a split view with a folder chooser on the left and, on the right, a table tallying the
 * highlighted folder's files by extension. Each time a folder is highlighted, the chooser's
 * callback empties the table, updates the caption and the import tooltip, and offers a cancellable
 * histogram task whose result comes back through accept. The two buttons and every per-row popup
 * item report to actionPerformed. Depending on the source, it imports the folder, opens the folder
 * in a new Browser, shows the browsers overview, or imports only the folder's files of one kind.
 */
package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;
import oz.zomg.fileaxy.core.file.ExtensionHistogram.ExtensionInfo;
import oz.zomg.fileaxy.gui.cell.TableModel_Kind;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;
import oz.zomg.fileaxy.task.CancelTask_ExtensionHistoFile;

public class JPanel_Import extends AJPanel_Fb implements ActionListener {

  private static final String _FB_OVERVIEW_TIP = Concat.toStr(
    "<HTML>Show imported folders of every Browser  <TT>",
    CommandKeys.MNEMONIC_EVERY_FB_OVERVIEW,
    "</TT>");

  /**
   * The same button is handed to the folder chooser, and its tooltip is rewritten on every
   * highlight to name the folder's absolute path.
   */
  private final AbstractButton ab_Importer = new ButtonUtil.JButton_(
    "Import Folder ⌥",
    "...",
    Constants.ICON_IMPORT,
    Constants.DISABLE_ICON_IMPORT);

  private final AbstractButton ab_BrowserOverview = new ButtonUtil.JButton_(
    "All Browsers Overview...",
    _FB_OVERVIEW_TIP,
    Constants.ICON_APPLICATION);

  /**
   * Holds one row per extension for the highlighted folder; it is emptied on each highlight and
   * refilled by accept.
   */
  private final TableModel_Kind fTableModel_Kind = new TableModel_Kind();
  private final JPanel_FolderChooser jPanel_FolderChooser;

  private final JLabel jLabel_TableCaption = new JLabel("", SwingConstants.CENTER);


  public JPanel_Import(FilesBrowser browser) {
    super(browser, JPanelFactory.SINGLETON_MAXI_LAYOUT);

    // The chooser starts at the user's home folder with its path tab and search disabled, and
    // skips empty child folders. The lambda runs for each highlighted folder.
    jPanel_FolderChooser = new JPanel_FolderChooser(
      browser,
      JPanel_FolderChooser.EPathChooserTab.DISABLE,
      JPanel_FolderChooser.ESearchUi.DISABLE,
      JPanel_FolderChooser.ESkipEmptyChildDirs.ENABLE,
      DirectoryUtil.USER_HOME_DIR,
      "",
      ab_Importer,
      null,
      UiConstants.EEnableWhen.CONTAINS_ANYTHING.createCachedPredicateOfDirContext(), (fb1, folder) -> {
      String tip = Concat.toStr(
        "<HTML>Examine files and sub-folders from highlighted<BR>",
        UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(folder),
        "<HR>",
        Constants.OPT_CLICK,
        " folder alone with a new Browser");
      ab_Importer.setToolTipText(tip);
      // The caption label renders HTML, so the folder name is sanitized first; otherwise a name
      // holding characters such as < or & would be read as markup.
      String nameHtml = HtmlUtil.sanitizeToHtml(PathNameUtil.getName(folder));
      jLabel_TableCaption.setText(Concat.toStr(
        "<HTML><BR><I>File kind tally ~ </I><FONT size=+0>",
        nameHtml));
      // Emptying the rows before the scan keeps the previous folder's counts from sitting under
      // the new caption while the task runs.
      fTableModel_Kind.setRows(ExtensionHistogram.NO_EXTENSION_INFOS);
      // The scan applies the browser's regular-file filter, and its histogram is delivered to
      // accept on completion.
      new CancelTask_ExtensionHistoFile(
        fb1,
        folder,
        fb1.getPersister().recallRegularFF(),
        null,
        this::accept).offer();
      // The callback returns whether the folder contains anything.
      return DirectoryUtil.isContainingAnything(folder);
    });

    JPanel jPanelNorth;
    {
      Component filesPanel = jPanel_FolderChooser;

      jLabel_TableCaption.setFont(Constants.FONT_SERIF_14_BOLD);
      jLabel_TableCaption.setForeground(Color.DARK_GRAY);

      JButton_DismissableHelp ab_DismissableHelp = new JButton_DismissableHelp(
        JButton_DismissableHelp.EBorder.WEST,
        "<HTML>Click root or a drive letter<BR>to change selected volume",
        browser.getPersister().recallIsHelpBoxVisible());

      jPanelNorth = JPanelFactory.createLineBoxedJPanel()
        .add(ab_DismissableHelp)
        .add(Box.createHorizontalGlue())
        .add(jLabel_TableCaption)
        .add(Box.createHorizontalGlue());

      JScrollPane jkindScrollPane = fTableModel_Kind.getJScrollPane();

      JPanel jkindSouthPanel = JPanelFactory.create()
        .add(ab_BrowserOverview);
      ab_BrowserOverview.setFocusable(false);
      ab_BrowserOverview.setMargin(UiConstants.ZERO_INSET);

      JPanel jMiddlePane = JPanelFactory.createBorderPanel()
        .add(jPanelNorth, BorderLayout.NORTH)
        .add(jkindScrollPane, BorderLayout.CENTER)
        .add(jkindSouthPanel, BorderLayout.SOUTH);

      JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, filesPanel, jMiddlePane);
      jSplitPane.setOneTouchExpandable(true);

      // The small minimum sizes let the divider be dragged until either side is squeezed to 64
      // pixels wide.
      Dimension minDim = new Dimension(64, 16);
      filesPanel.setMinimumSize(minDim);
      jMiddlePane.setMinimumSize(minDim);
      add(jSplitPane);

      // Set the divider once the layout has settled
      final float HORZ_DIVIDING_FACTOR = 0.35f;
      // The float is taken as a proportion of the split pane's width; for a pane 1000 pixels wide,
      // the divider lands at 350 pixels, giving the folder chooser about a third of the width.
      GuiUtil.invokeDelayed(500, () -> jSplitPane.setDividerLocation(HORZ_DIVIDING_FACTOR));
    }

    ab_Importer.addActionListener(this);
    ab_BrowserOverview.addActionListener(this);

    // A left or right click on a row builds a one-item menu for that row's extension. That item
    // reports back to this panel's actionPerformed.
    fTableModel_Kind.addPopupFactoryListener(GuiFactory.EContextMenuGesture.LEFT_OR_RIGHT_CLICK, (ExtensionInfo info) -> new JMenu_()
      .add(new JMenuItem_ExtensionInfo(info)));
  }

  /**
   * Receives the finished histogram and replaces the rows that were emptied when the folder was
   * highlighted.
   */
  private void accept(FilesBrowser fb, ExtensionHistogram extensionHisto) {
    ExtensionInfo[] infos = extensionHisto.getExtensionInfos(!extensionHisto.isOnesie());
    fTableModel_Kind.setRows(infos);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    FilesBrowser fb = getFilesBrowser();
    Commander cmdr = fb.getCommander();

    if (source == ab_Importer) {
      File folder = jPanel_FolderChooser.getCurrentDirectory();

      // A plain click returns this browser to its earlier tab and imports the folder recursively.
      // An Alt-click leaves this browser alone, opens a new Browser on the folder and shows its
      // PATH view.
      if (!GuiUtil.isAltDown(e)) {
        fb.getUi().snapBackTab();
        cmdr.recursiveImport(folder);
      } else {
        BrowserFactory
          .create(folder)
          .getCommander()
          .viewTab(EAssociation.PATH);
      }
    } else if (source == ab_BrowserOverview) {
      cmdr.showBrowsersOverviewUi();
    } else if (source instanceof final JMenuItem_ExtensionInfo mii_ExtensionInfo) {
      FileFilter regFF = fb.getPersister().recallRegularFF();
      // The match is a case-sensitive suffix test on top of the regular filter. For example,
      // ".jpg" accepts "a.jpg" but not "A.JPG". The empty extension takes the files that have none,
      // and the "Total" row, whose name has no dot, takes them all.
      String ext = mii_ExtensionInfo.fExtensionInfo.getExtension();
      FileFilter kindFF = file -> regFF.accept(file) && (ext.isEmpty() ? ExtensionsUtil.getExtension(file).isEmpty()
        : ext.charAt(0) != '.' || file.getName().endsWith(ext));
      File selectedFolder = jPanel_FolderChooser.getCurrentDirectory();
      // Only the selected folder's direct children are listed here; files inside its sub-folders
      // are not matched by this kind filter.
      File[] gemList = selectedFolder.listFiles(kindFF);
      // When no child matches, nothing is imported and the tab stays as it is.
      if (Util.isOneOrMore(gemList)) {
        fb.getUi().snapBackTab();
        cmdr.recursiveImport(gemList);
      }
    }
  }

  /**
   * A non-static inner class, so it can register the enclosing panel as its listener. The
   * ExtensionInfo it carries tells actionPerformed which kind to import.
   */
  private class JMenuItem_ExtensionInfo extends JMenuItem {
    private final ExtensionInfo fExtensionInfo;

    private JMenuItem_ExtensionInfo(ExtensionInfo extInfo) {
      // The label reads, for example, "Import this folder's .jpg", or "Import this folder's NO
      // EXTENSION" for the row of files without one.
      super(
        Concat.toStr(
          "Import this folder's ",
          !extInfo.getExtension().isEmpty() ? extInfo.getExtension() : "NO EXTENSION"),
        Constants.ICON_IMPORT);
      fExtensionInfo = extInfo;
      addActionListener(JPanel_Import.this);
    }
  }
}
