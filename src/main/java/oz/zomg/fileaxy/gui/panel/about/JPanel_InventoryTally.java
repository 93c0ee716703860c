/*
 * Shows, on demand, a tally of the browser's inventory by file extension, and lets a row jump the
 * view to files of that kind. The Tally Available button runs a cancellable histogram task over
 * the inventory stream and fills the table with its result. Inventory-status and element
 * notifications both route to changedTally, which empties the table and re-enables the button only
 * while the inventory is non-empty. Each row's popup item carries its extension as the action
 * command, and actionPerformed uses it to scroll the KIND view.
 */
package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.AssociatorsUtil;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.cell.TableModel_Kind;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;
import oz.zomg.fileaxy.task.CancelTask_ExtensionHistoRf;

class JPanel_InventoryTally extends AJPanel_Fb implements
  Mutator.Listenable<FilesBrowser, NotificationHolder.EStateMutation, Inventory.EInventoryStatus>,
  Elementor.Listenable<Regfi>,
  ActionListener {

  /**
   * The button is disabled while a tally runs and is re-enabled only by changedTally, so it stays
   * off after a tally until the inventory or its elements change.
   */
  private final AbstractButton ab_Histogram = new ButtonUtil.JButton_(
    "Tally Available",
    "<HTML>Show imported and available file extension<BR>counts, sizes, and recent modification dates");

  private final TableModel_Kind jTableModel_Kind = new TableModel_Kind();

  JPanel_InventoryTally(FilesBrowser browser) {
    super(browser, new BorderLayout());

    AbstractButton ab_Histogram = this.ab_Histogram;
    // An empty inventory leaves nothing to tally, so the button starts disabled in that case.
    ab_Histogram.setEnabled(!browser.getInventory().isEmpty());
    ab_Histogram.setFocusable(false);
    ab_Histogram.addActionListener(e -> doSingleInventoryTally());

    JPanel_ jPanel_InventoryPeek = JPanelFactory
      .create()
      .add(ab_Histogram);

    jTableModel_Kind.toggelSortColumn(TableModel_Kind.EColumn.COUNT);
    jTableModel_Kind.toggelSortColumn(TableModel_Kind.EColumn.COUNT);

    JScrollPane jkindScrollPane = jTableModel_Kind.getJScrollPane();

    add(jPanel_InventoryPeek, BorderLayout.NORTH)
      .add(jkindScrollPane, BorderLayout.CENTER);

    // Subscribing to both publishers means any inventory status change or element mutation
    // discards the shown tally through changedTally.
    browser.getNotifications().getPublisher_Inventory().addListenerWeakly(this);
    browser.getNotifications().getPublisher_RfElements().addListenerWeakly(this);

    jTableModel_Kind.addPopupFactoryListener(GuiFactory.EContextMenuGesture.LEFT_OR_RIGHT_CLICK, (ExtensionHistogram.ExtensionInfo extInfo) -> {
      String dotXtn = extInfo.getExtension();
      AbstractButton item = new ButtonUtil.JItem(
        Concat.toStr("Go to ", dotXtn),
        """
        <HTML>Scroll to files which have<BR>the same dot extension""",
        Constants.ICON_GO_TO);
      // The extension, such as ".jpg", travels as the action command, so actionPerformed can tell
      // which row was chosen without keeping a reference to it.
      item.setActionCommand(dotXtn);
      item.addActionListener(this);
      return new JMenu_().add(item);
    });
  }

  /**
   * The task streams the whole inventory and writes its rows straight into the table; the button
   * is switched off first so a second tally cannot be started over the first.
   */
  private void doSingleInventoryTally() {
    FilesBrowser browser = getFilesBrowser();
    ab_Histogram.setEnabled(false);
    new CancelTask_ExtensionHistoRf(
      browser,
      browser.getInventory().stream(),
      true,
      (fb, extensionHisto) -> {
        ExtensionHistogram.ExtensionInfo[] infos = extensionHisto.getExtensionInfos(!extensionHisto.isOnesie());
        jTableModel_Kind.setRows(infos);
      }).offer();
  }

  /**
   * Hands the tally action to other code, which can run it without the button.
   */
  Runnable createInventoryTallyRunnable() {
    return this::doSingleInventoryTally;
  }

  /**
   * Drops the now-stale rows rather than recomputing them; a fresh tally waits for the next button
   * press.
   */
  private void changedTally() {
    this.jTableModel_Kind.setRows(ExtensionHistogram.NO_EXTENSION_INFOS);
    this.ab_Histogram.setEnabled(!getFilesBrowser().getInventory().isEmpty());
  }

  @Override public void notify(FilesBrowser broadcaster,
                               NotificationHolder.EStateMutation stateMutation,
                               Inventory.EInventoryStatus targetEnumDetail) {
    this.changedTally();
  }

  @Override
  public void notify(Elementor.EElemental elementalMutation, Regfi[] elements) {
    this.changedTally();
  }

  @Override public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    FilesBrowser fb = getFilesBrowser();

    // Only the popup's Go to items register this panel as listener, since the tally button uses
    // its own lambda. Any button source therefore carries an extension as its action command, and
    // the KIND view is shown before scrolling to the series that matches it.
    if (source instanceof AbstractButton) {
      AbstractButton button = (AbstractButton) source;
      Associatable sorting = fb.getAssociator(EAssociation.KIND);
      sorting.view();
      SeriesControllable c = AssociatorsUtil.match(sorting, button.getActionCommand());
      fb.getScrollery().scrollTo(c);
    }
  }
}
