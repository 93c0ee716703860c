/*
 * Builds a modal dialog that selects the browser's files by metadata rather than by name, then
 * closes after any button is pressed. It has one column of service buttons (duplicate original,
 * any known duplicate, stored preview) and one button per ContentAccess.EAvailable kind, plus an
 * HTML table that counts how many presently accessible files have each kind of info.
 * actionPerformed maps the pressed button to a predicate, runs it through Inventory.matches with
 * the dialog's negation, and hands the result to Commander.selectExclusively.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JLabel_Header;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfKnownDuplicate;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;

public class YDialog_Fb_SelectByMeta
extends AYDialog_Fb
implements ActionListener {

  private static final boolean _IS_INFO_SUMMARY_HTML_TABLE_LABEL = true;

  /**
   * Selects through isOriginalDuplicate, which keeps only the one file per duplicate set whose
   * thumbnail is the shared one.
   */
  private final AbstractButton ab_DuplicateOriginal =
    new ButtonUtil.JButton_("Duplicate ''IT''",
    "<HTML>Select files that provide content to their other duplicate siblings.");

  // -----------------------------------------------------------------------------------------------


  private final AbstractButton ab_AnyKnownDuplicate =
    new ButtonUtil.JButton_("Known Duplicate",
    "<HTML>Select files whose content is presently<BR>known to be identical in any Browser");


  // -----------------------------------------------------------------------------------------------


  private final AbstractButton ab_StoredPreview =
    new ButtonUtil.JButton_(
    "Stored Preview",
    "<HTML>Select files which exist in this<BR>Browser's shared icon store");


  // -----------------------------------------------------------------------------------------------

  private final RfPredicates.ENegate fNegate;

  /**
   * Icon size and quality are read from the persister once and passed to getDuplicateRti, so the
   * duplicate thumbnail is looked up with the browser's own icon settings.
   */
  private final int fRequestedPixelHxW;
  private final boolean fNeedHighQuality;

  private YDialog_Fb_SelectByMeta(final FilesBrowser fb, final RfPredicates.ENegate negate) {
    // The title reads "Select Files" when negate is disabled and "Select Inverse of" otherwise;
    // the same fNegate is later passed to every match.
    super(fb, negate.isDisable() ? "Select Files" : "Select Inverse of", YDialog_Modal.EResizable.DISABLE, YDialog_Modal.ESouthPanel.CANCEL, null);
    fNegate = negate;

    fRequestedPixelHxW = fb.getPersister().getIconHxW();
    fNeedHighQuality = fb.getPersister().isIconHighQuality();


    final JPanel_ jPanelServices =
      JPanelFactory.createTopFlowJPanel()
      .add(new JLabel_Header("By service"))
      .add(ab_DuplicateOriginal)
      .add(ab_AnyKnownDuplicate)
      .add(ab_StoredPreview);

    // -----------------------------------------------------------------------------------------------

    ContentAccess.EAvailable[] eAvailables =
      ContentAccess.EAvailable.values();

    // Count of presently accessible files per available info kind.
    Map<ContentAccess.EAvailable, Long> eAvailableCountMap =
      fb.getInventory().stream()
      .filter(RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE)
      .flatMap(
        (regfi) -> Stream.of(eAvailables)
        .filter(regfi::isInfoAvailable)
      )
      .collect(Collectors.groupingBy(UnaryOperator.identity(), Collectors.counting()));

    // Orders kinds by descending count, and breaks ties with the enum's natural order so that no
    // two kinds compare equal and the TreeMap never merges them. For example, counts {B=7, A=7,
    // C=2} sort as A, B, C.
    Comparator<ContentAccess.EAvailable> eAvailableDescendingCountComparator =
      ((Comparator<ContentAccess.EAvailable>) (x, y) -> eAvailableCountMap.get(x).compareTo(eAvailableCountMap.get(y)))
      .reversed()
      .thenComparing(UnaryOperator.identity());

    // Only kinds counted above get keys, so the comparator never looks up a missing count. A kind
    // that no accessible file has is left out of the totals table.
    Map<ContentAccess.EAvailable, Long> sortedEAvailableCountMap =
      new TreeMap<>(eAvailableDescendingCountComparator);

    sortedEAvailableCountMap
      .putAll(eAvailableCountMap);

    final String text =
      HtmlUtil.htmlTabularize("Known file info totals", sortedEAvailableCountMap);

    final JLabel jLabelTotals =
      new JLabel(text);

    // -----------------------------------------------------------------------------------------------

    final JPanel_ jPanelContentAccess =
      JPanelFactory.createTopFlowJPanel()
      .add(new JLabel_Header("By available"));

    // One button per EAvailable constant, in declaration order, whether or not any file has that
    // info.
    for (final ContentAccess.EAvailable eAvailable : eAvailables) {
      final AbstractButton ab =
        new ButtonUtil.JButton_(eAvailable.name(), "Select files where this info is presently known");

      // Stores the enum on the button so actionPerformed can recover which kind was pressed
      // without keeping a separate map.
      GuiUtil.putDuckType(ab, ContentAccess.EAvailable.class, eAvailable);
      // Enablement checks the whole inventory, not only files that are accessible now as the
      // totals do, so an enabled button can have no row in the table.
      ab.setEnabled(fb.getInventory().stream().anyMatch(rf -> rf.isInfoAvailable(eAvailable)));

      jPanelContentAccess.add(ab);
    }

    // -----------------------------------------------------------------------------------------------

    add(jPanelServices, BorderLayout.WEST);
    add(jPanelContentAccess, BorderLayout.CENTER);
    add(jLabelTotals, BorderLayout.EAST);

    // -----------------------------------------------------------------------------------------------

    final AbstractButton[] abs = ContainerUtil.getAbstractButtons(getContentPane());
    // Gathers every button in the content pane once; the same array is reused below to attach the
    // closing listener.
    Stream.of(abs)
    .forEach((ab) -> ab.setHorizontalAlignment(SwingConstants.LEFT));

    // -----------------------------------------------------------------------------------------------

    pack();
    locateUnderMouse(UiConstants.EHorizAlign.LEFT);

    // -----------------------------------------------------------------------------------------------

    registerAsListener();
    // Each gathered button also disposes the dialog, so any press, whether it selects or cancels,
    // closes it.
    ButtonUtil.addActionListener(abs, (e) -> dispose());
  }

  /**
   * Only files known to be duplicated get a duplicate thumbnail lookup; all others return false at
   * once. A file counts as the original when the thumbnail's file name and parent path both equal
   * its own. For example, if a/x.jpg and b/x.jpg are duplicates and the icon comes from a/x.jpg,
   * only a/x.jpg matches.
   */
  private boolean isOriginalDuplicate(final Regfi rf) {
    final RfThumbnailIcon rti =
      RfKnownDuplicate.isDuplicated(rf)
      ? (RfThumbnailIcon.getDuplicateRti(rf, fRequestedPixelHxW, fNeedHighQuality))
      : null;
    final boolean b =
      (rti != null)
      && rti.getFileName().equals(rf.getFileName())
      && rti.getParentPathName().equals(rf.getParentPathName())
    ;
    return b;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final Object source = e.getSource();
    Regfi[] selecteds = null;
    final FilesBrowser fb = getFilesBrowser();
    final Inventory inventory = fb.getInventory();

    // The buttons are told apart by identity; the three service buttons are checked before the
    // generic per-kind branch.
    if (source == ab_AnyKnownDuplicate) {
      selecteds  =  inventory.matches(fNegate, RfKnownDuplicate::isDuplicated);
    } else if (source == ab_StoredPreview) {
      selecteds  =  inventory.matches(fNegate, new RfPredicates.PreviewPredicator(fb));
    } else if (source == ab_DuplicateOriginal) {
      selecteds  =  inventory.matches(fNegate, this::isOriginalDuplicate);
    } else if (source instanceof AbstractButton) {
      final ContentAccess.EAvailable eAvailable = GuiUtil.getDuckType((AbstractButton)source, ContentAccess.EAvailable.class);
      if (eAvailable != null) {
        selecteds  =  inventory.matches(fNegate, (rf) -> rf.isInfoAvailable(eAvailable));
      }
    }

    // A null result leaves the current selection untouched.
    if (selecteds != null)
      fb.getCommander().selectExclusively(selecteds);
  }

  // -----------------------------------------------------------------------------------------------

  public static void show(final FilesBrowser fb, final RfPredicates.ENegate negate) {
    // An empty inventory opens no dialog at all.
    if (fb.getInventory().isEmpty()) return;

    (new YDialog_Fb_SelectByMeta(fb, negate)).showWithinScreen();
  }
}
