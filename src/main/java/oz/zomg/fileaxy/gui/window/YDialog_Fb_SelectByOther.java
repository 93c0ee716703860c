/*
 * Builds a grid of selection buttons for one files browser, grouped into attribute, change, status
 * and path-name panels. The negate value fixed at construction decides whether each click selects
 * the matching files or their inverse. The constructor enables or hides buttons from the current
 * worker, associator and platform state, then queues three graying passes that test the sorted
 * files against predicates and disable each button whose predicate matched no file. On a click,
 * actionPerformed either computes an array that is applied later on the event queue, hands the
 * work to a predicate task or the commander, or opens a follow-up dialog.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.icon.IconConstants;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.icon.StringIcon;
import oz.zomg.fileaxy._common.gui.impl.JLabel_Header;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil.JButton_;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.IteratorUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.task.ABrowserCancelTask;
import oz.zomg.fileaxy.task.CancelTask_PredicateInventory;
import oz.zomg.fileaxy.task.TheWorker;
import oz.zomg.fileaxy.task.hash.CancelTask_FindDuplicates;

/** Dialog offering buttons that select the browser's files by attribute, status,
 * path name or change, or the inverse of that selection.
 * Buttons that would match no file are grayed out by background tasks.
 */
public class YDialog_Fb_SelectByOther extends AYDialog_Fb implements ActionListener {

   /**
    * Shared pixel size for the small IconFactory2 shapes, so every overlay mark drawn on the file
    * icon has the same dimensions.
    */
   private static final int _TINY = 9; // icon size

   //  ........................................ COMPONENTS ........................................

   private static final Icon _DISABLE_FILE_ICON = Constants.DISABLE_ICON_FILE;
   /**
    * Base file icon; most enabled icons below layer one overlay on it through MultIcon, while most
    * buttons share the plain disabled file icon for their grayed state.
    */
   private static final Icon _FILE_ICON = Constants.ICON_FILE;

   /**
    * The disabled archetype icon is the diamond overlay alone in light gray, with no file icon
    * beneath it.
    */
   private static final Icon _DISABLE_ARCHETYPE_ICON = IconFactory2.EShape.DIAMOND_OUTLINE.createIcon(_TINY, Color.LIGHT_GRAY);
   private static final Icon _ARCHETYPE_FILE_ICON = new MultIcon(
      _FILE_ICON, IconFactory2.EShape.DIAMOND_OUTLINE.createIcon(_TINY, Color.DARK_GRAY));
   private static final Icon _BROKEN_FILE_ICON =  new MultIcon(_FILE_ICON, new StringIcon(Constants.FONT_SANS_11, '?', Color.RED));
   private static final Icon _CASE_ICON = new MultIcon(_FILE_ICON, new StringIcon(Font.decode("Serif 11"), "Jj"));
   private static final Icon _EDITED_FILE_ICON = new MultIcon(_FILE_ICON,IconFactory2.EShape.OVAL_OUTLINE.createIcon(_TINY, Color.DARK_GRAY));
   private static final Icon _EXECUTABLE_FILE_ICON = new MultIcon(_FILE_ICON, IconFactory2.EShape.GEAR_OUTLINE.createIcon(_TINY, Color.GRAY));
   private static final Icon _DISABLE_MINIMIZED_ICON = IconFactory2.EShape.BEVEL_UP.createIcon(_TINY, Color.LIGHT_GRAY);
   private static final Icon _LONG_PATH_ICON = new MultIcon(_FILE_ICON, new StringIcon(Constants.FONT_SERIF_12, '⇥', 0, 4));
   private static final Icon _NON_ASCII_ICON = new MultIcon(_FILE_ICON, new StringIcon(Constants.FONT_SERIF_12, 'æ', 0, 2));
   private static final Icon _READABLE_FILE_ICON = new MultIcon(_FILE_ICON, IconFactory2.EShape.CHECK_MARK.createIcon(_TINY, Color.GREEN));
   private static final Icon _REFRESH_FILE_ICON = new MultIcon(_FILE_ICON,IconFactory2.EShape.CHASING_ARROW.createIcon(_TINY, Color.ORANGE.darker()));
   private static final Icon _RESOURCE_FILE_ICON = new MultIcon(_FILE_ICON, new StringIcon(Constants.FONT_SANS_11, 'ᚱ'));
   private static final Icon _SAME_NAME_ICON = new MultIcon(_FILE_ICON, new StringIcon(Constants.FONT_SANS_12, '=', 0, 3));
   private static final Icon _SHA1_FILE_ICON = new MultIcon(_FILE_ICON, new StringIcon(Constants.FONT_SANS_12, '⧑'));
   private static final Icon _SYMLINK_FILE_ICON = new MultIcon(_FILE_ICON, Constants.ICON_SYMLINK);
   private static final Icon _SYMLINKED_TO_FILE_ICON = new MultIcon(_FILE_ICON, Constants.ICON_SYMLINKED_TO);
   private static final Icon _UNIQUE_FILE_ICON = new MultIcon(_FILE_ICON, IconFactory2.EShape.LIGHTNING.createIcon(_TINY, Color.GRAY));
   private static final Icon _WRITABLE_FILE_ICON = new MultIcon(_FILE_ICON, IconFactory2.EShape.CHECK_MARK.createIcon(_TINY, Color.MAGENTA));

   /**
    * Tips beginning with <HTML> are rendered by Swing as HTML, so <BR> breaks the line and <I>
    * italicizes the hint. Concat.toStr joins the parts, and the read, write and execute tips
    * insert the current user's name from PathNameUtil.USER_NAME.
    */
   private static final String
   _SELECT_ARCHETYPE_TIP = "<HTML>Select one file from each series of the current view<BR>" +
      "<I>Picks hidden, image, viewable, promote '+.' tagged, alphanumeric files first",
   _SELECT_CASE_TIP = "<HTML>Select imported files whose names only differ by case in each folder<BR>" +
      "<I>Useful when copying to case-insensitive drives like FAT32 or HFS",
   _SELECT_DAMAGE_TIP = "<HTML>Select imported files whose image rendering fails<BR>" +
      "<I>Useful for finding an incorrectly assigned file extension",
   _SELECT_UNIQUE_TIP = Concat.toStr("<HTML>Select imported files whose content matches no others, i.e. non-duplicates  <TT>",
      CommandKeys.MNEMONIC_SELECT_UNIQUE, "</TT><BR>" + "<I>Useful for finding files missing between folder copies"),
   _SELECT_ALTERED_TIP = "<HTML>Select imported files with unchanged sizes and dates but whose content<BR>" +
      "has been changed, possibly via magnetic degradation, energetic<BR>" +
      "bit-flip, ransomware, or, more likely, an external editor.<BR>" +
      "<I>Applies only where SHA-1 previously clipped",
   _SELECT_LONG_PATH_TIP = "<HTML>Select imported files whose path is comprised of more than 255 characters<BR>" +
      "<I>Useful for avoiding problems on MS-Windows",
   _READ_TIP = Concat.toStr("Select imported files with 'Read' access permission for '", PathNameUtil.USER_NAME, "'"),
   _WRITE_TIP = Concat.toStr("Select imported files with 'Write' access permission for '", PathNameUtil.USER_NAME, "'"),
   _EXEC_TIP = Concat.toStr("Select imported files with 'Execute' access permission for '", PathNameUtil.USER_NAME, "'");

   /**
    * Most buttons get a label, a tooltip, an enabled icon and one of the disabled icons above as
    * the fourth argument.
    */
   private final AbstractButton ab_SelectOnlyArchetype = new JButton_("only Archetype", _SELECT_ARCHETYPE_TIP,
      _ARCHETYPE_FILE_ICON, _DISABLE_ARCHETYPE_ICON)  ;
   private final AbstractButton ab_SelectOnlyAltered = new JButton_("only Altered", _SELECT_ALTERED_TIP, _SHA1_FILE_ICON,
      _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyCaseDiffer = new JButton_("only Case Differ", _SELECT_CASE_TIP, _CASE_ICON,
      _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyDamaged = new JButton_("only Damaged", _SELECT_DAMAGE_TIP, _BROKEN_FILE_ICON,
      _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyEdited = new JButton_("only Edited", "Select imported files " +
      "whose modification date differs from creation date by 1+ day", _EDITED_FILE_ICON,_DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyExecutable = new JButton_("only Executable", _EXEC_TIP, _EXECUTABLE_FILE_ICON,
      _DISABLE_FILE_ICON);
   /**
    * No disabled icon is passed here, and the constructor always enables this button.
    */
   private final AbstractButton ab_SelectOnlyFolderSize = new JButton_("only Folder size...",
      "Select files based on how many imported at path location", IconConstants.FILE_DIRECTORY_ICON);
   private final AbstractButton ab_SelectOnlyLongPath = new JButton_("only Long Path", _SELECT_LONG_PATH_TIP, _LONG_PATH_ICON,
      _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyMinimized = new JButton_("only Minimized", "Select files presently minimized",
      Constants.ICON_MINIMIZED, _DISABLE_MINIMIZED_ICON);
   private final AbstractButton ab_SelectOnlyNonAscii = new JButton_("only non-ASCII", "Select imported files " +
      "whose paths contain non-ASCII UTF-8 or ASCII ISO control characters", _NON_ASCII_ICON, _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyNonDuplicate = new JButton_("only Unique", _SELECT_UNIQUE_TIP, _UNIQUE_FILE_ICON,
      _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyNonMsWin = new JButton_("only non-MSWin", "Select imported files " +
      "whose paths contain characters prohibited on some FAT16, FAT32, & NTFS drives", IconConstants.FILE_FLOPPY_ICON );
   /**
    * Enabled only when more than one browser remains, since a path cannot be shared with any other
    * browser otherwise.
    */
   private final AbstractButton ab_SelectOnlyPolyBrowser = new JButton_("only Poly-resident",
         "Select imported files whose paths are also present in other Browsers", Constants.ICON_CLONE,
         Constants.DISABLE_ICON_CLONE);
   private final AbstractButton ab_SelectOnlyReadable = new JButton_("only Readable", _READ_TIP,
      _READABLE_FILE_ICON, _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyRefresh = new JButton_("only Refreshed",
      "Select imported files needing info refresh from on drive media", _REFRESH_FILE_ICON, _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyResource = new JButton_("only rsrc Fork",
       "Select imported files with Macintosh Resource forks", _RESOURCE_FILE_ICON, _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlySameName = new JButton_("only same Name",
      "Select files whose names exactly match another imported file's name", _SAME_NAME_ICON, _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlySymbolicLink = new JButton_("only " + Constants.SYM_LINKS,
      "Select files that point to other files (also symlinks)", _SYMLINK_FILE_ICON, _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlySymLinkedTo = new JButton_("only Linked to",
      "Select files that are targeted by symbolic links", _SYMLINKED_TO_FILE_ICON, _DISABLE_FILE_ICON);
   private final AbstractButton ab_SelectOnlyWritable = new JButton_("only Writable", _WRITE_TIP, _WRITABLE_FILE_ICON,
      _DISABLE_FILE_ICON);
   /**
    * Sizes, Dates and Words only open follow-up dialogs; nothing in this class enables or disables
    * them.
    */
   private final AbstractButton ab_Sizes = new JButton_("Sizes...", "Select only imported files with content of specified sizes");
   private final AbstractButton ab_Dates = new JButton_("Dates...", "Select only imported files modified within calendar dates");
   private final AbstractButton ab_Words = new JButton_("Words...", "Select only imported files that match your Search terms");

   // ................................................ STATE ................................................

   private final RfPredicates.ENegate fNegate;

   // ................................................ CTOR ................................................

   private YDialog_Fb_SelectByOther(FilesBrowser filesBrowser, RfPredicates.ENegate negate) {
      // The title shows "Select Files" when negate reports isDisable(), and "Select Inverse of"
      // otherwise. The dialog cannot be resized and offers only a Cancel button in its south
      // panel.
      super(filesBrowser, negate.isDisable() ? "Select Files" : "Select Inverse of",
         YDialog_Modal.EResizable.DISABLE, YDialog_Modal.ESouthPanel.CANCEL, null);
      fNegate = negate;

      // show() already returns on an empty inventory, so reaching here is unexpected. The assert
      // flags it when assertions are on, and the return leaves the dialog with no panels added.
      if (filesBrowser.getInventory().isEmpty()) {
         assert false;
         return;
      }

      final Inventory inventory = filesBrowser.getInventory();
      // The associator can be null, so isAssociatorSelected guards both the archetype and the
      // minimized buttons below.
      final Associatable associator = filesBrowser.getUi().getSelectedAssociator(); // may be null

      // isNotPredicateBusy is false while a CancelTask_PredicateInventory runs, which keeps the
      // buttons that start such a task from being clicked meanwhile. isFolderMinimized is true if
      // any file controller in any series of the selected associator is minimized.
      final boolean isAssociatorSelected = associator != null && !associator.isEmpty(),
         isNotPredicateBusy = !TheWorker.isCurrentlyRunning(CancelTask_PredicateInventory.class),
         isFolderMinimized = (isAssociatorSelected &&
            associator.stream().anyMatch(it -> it.anyMatch(FileControllable::isMinimized)));

      // Archetype is enabled only with a non-empty associator selection. The buttons enabled
      // unconditionally below are answered by predicates run straight on the click, not through a
      // predicate task.
      ab_SelectOnlyArchetype.setEnabled(isAssociatorSelected);
      ab_SelectOnlyAltered.setEnabled(isNotPredicateBusy);
      ab_SelectOnlyCaseDiffer.setEnabled(true);
      ab_SelectOnlyDamaged.setEnabled(isNotPredicateBusy);
      ab_SelectOnlyEdited.setEnabled(isNotPredicateBusy);
      ab_SelectOnlyExecutable.setEnabled(isNotPredicateBusy);
      ab_SelectOnlyFolderSize.setEnabled(true);
      ab_SelectOnlyMinimized.setEnabled(isFolderMinimized);
      ab_SelectOnlyLongPath.setEnabled(true);
      ab_SelectOnlyNonAscii.setEnabled(true);
      ab_SelectOnlyNonMsWin.setEnabled(true);
      // Unique also waits for any running duplicate finder, besides any predicate task.
      ab_SelectOnlyNonDuplicate.setEnabled(isNotPredicateBusy &&
         !TheWorker.isCurrentlyRunning(CancelTask_FindDuplicates.class));
      ab_SelectOnlyPolyBrowser.setEnabled(Browsers.countRemaining() > 1);
      ab_SelectOnlyReadable.setEnabled(isNotPredicateBusy);
      ab_SelectOnlyRefresh.setEnabled(isNotPredicateBusy);
      ab_SelectOnlyResource.setEnabled(isNotPredicateBusy);
      ab_SelectOnlySameName.setEnabled(true);
      ab_SelectOnlySymbolicLink.setEnabled(isNotPredicateBusy);
      ab_SelectOnlySymLinkedTo.setEnabled(isNotPredicateBusy);
      ab_SelectOnlyWritable.setEnabled(isNotPredicateBusy);

      // Platform-dependent buttons are hidden rather than disabled. The graying task skips hidden
      // buttons when testing files.
      ab_SelectOnlySymLinkedTo.setVisible(!PlatformUtil.IS_JVM_ON_MSWIN);
      ab_SelectOnlyEdited.setVisible(Constants.IS_PLATFORM_CREATION_DATE_AWARE);
      ab_SelectOnlyResource.setVisible(PlatformUtil.IS_JVM_ON_MAC);

      // One copy of the inventory, sorted by Regfi's natural order, feeds all three graying
      // passes. None of them modifies the array.
      final Regfi[] regfis = inventory.copyRfs();
      Arrays.sort(regfis);

      // First pass: the task's run() is called directly inside the queued lambda, so no progress
      // is shown. The case-insensitive and same-name predicators are built from the sorted array.
      TheWorker.offerTask("Disable Command", this, dialog -> {
         // runs the graying task inline on the worker queue
         Map<Predicate<Regfi>, AbstractButton> tMap = new LinkedHashMap<>();
         tMap.put(new RfPredicates.PolyResidentPredicator(dialog.getFilesBrowser()), dialog.ab_SelectOnlyPolyBrowser);
         tMap.put(new RfPredicates.InsensitiveCasePredicator(Stream.of(regfis)), dialog.ab_SelectOnlyCaseDiffer);
         tMap.put(new RfPredicates.SameNamePredicator(Stream.of(regfis)), dialog.ab_SelectOnlySameName);
         _ButtonDisableTask task = new _ButtonDisableTask(dialog, false, regfis, tMap, _ButtonDisableTask::accept);
         task.run();
      });

      // Second pass: offered as its own task with progress, and only when no _ButtonDisableTask is
      // already running. If one is running, such as from another dialog, these seven buttons keep
      // the enabled state set above.
      if (!TheWorker.isCurrentlyRunning(_ButtonDisableTask.class)) {
         Map<Predicate<Regfi>, AbstractButton> map = new LinkedHashMap<>();
         map.put(RfPredicates.RF_MISMATCH_PREDICATE, ab_SelectOnlyRefresh);
         map.put(RfPredicates.RF_SYMBOLIC_LINK_PREDICATE, ab_SelectOnlySymbolicLink);
         map.put(regfi -> regfi.access().isSymbolicLink(), ab_SelectOnlySymLinkedTo);
         map.put(RfPredicates.RF_READABLE_PREDICATE, ab_SelectOnlyReadable);
         map.put(RfPredicates.RF_WRITABLE_PREDICATE, ab_SelectOnlyWritable);
         map.put(RfPredicates.RF_EXECUTABLE_PREDICATE, ab_SelectOnlyExecutable);
         map.put(RfPredicates.RF_EDITED_PREDICATE, ab_SelectOnlyEdited);

         new _ButtonDisableTask(this, true, regfis, map, _ButtonDisableTask::accept).offer();
      }

      // Third pass, again run inline on the worker queue without progress. It covers long paths,
      // viewable images, SHA-1 availability, non-ASCII paths and paths that fail the non-MSWin
      // check.
      TheWorker.offerTask("Disable Command", this, dialog -> {
         // runs the graying task inline on the worker queue
         Map<Predicate<Regfi>, AbstractButton> smap = new LinkedHashMap<>();
         smap.put(Kludge._RF_LONG_PATH_PRED, dialog.ab_SelectOnlyLongPath);
         smap.put(RfPredicates.RF_VIEWABLE_PREDICATE, dialog.ab_SelectOnlyDamaged);
         smap.put(RfPredicates.RF_SHA1_AVAIL_NOW, dialog.ab_SelectOnlyAltered);
         smap.put(RfPredicates.RF_NON_ASCII_PATH, dialog.ab_SelectOnlyNonAscii);
         smap.put(RfPredicates.RF_NON_MSWIN_PATH, dialog.ab_SelectOnlyNonMsWin);

         _ButtonDisableTask task = new _ButtonDisableTask(dialog, false, regfis, smap, _ButtonDisableTask::accept);
         task.run();
      });

      // Each panel starts with a header label followed by its buttons. Any button added to these
      // panels is also picked up below for alignment and for closing the dialog on click.
      final JPanel_
         attr_pg = JPanelFactory.createTopFlowJPanel().add(new JLabel_Header("By attribute")).add(ab_SelectOnlyReadable)
            .add(ab_SelectOnlyWritable).add(ab_SelectOnlyExecutable).addSlop().add(ab_SelectOnlySymbolicLink)
            .add(ab_SelectOnlySymLinkedTo).addSlop().add(ab_Dates).add(ab_Sizes),
         stat_pg = JPanelFactory.createTopFlowJPanel().add(new JLabel_Header("By status")).add(ab_SelectOnlyNonDuplicate)
            .add(ab_SelectOnlyArchetype).add(ab_SelectOnlyResource).addSlop().add(ab_SelectOnlySameName)
            .add(ab_SelectOnlyFolderSize).add(ab_SelectOnlyPolyBrowser),
         path_pg = JPanelFactory.createTopFlowJPanel().add(new JLabel_Header("By path name")).add(ab_SelectOnlyLongPath)
            .add(ab_SelectOnlyNonMsWin).add(ab_SelectOnlyNonAscii).add(ab_SelectOnlyCaseDiffer).addSlop().add(ab_Words),
         chng_pg = JPanelFactory.createTopFlowJPanel().add(new JLabel_Header("By change")).add(ab_SelectOnlyDamaged)
            .add(ab_SelectOnlyAltered).add(ab_SelectOnlyRefresh).add(ab_SelectOnlyEdited).addSlop().add(ab_SelectOnlyMinimized);

      // The four panels sit side by side in the order attribute, change, status, path, with a
      // 10-pixel strut between neighbours.
      add(JPanelFactory.createLineBoxedJPanel().add(attr_pg).add(Box.createHorizontalStrut(10)).add(chng_pg).
         add(Box.createHorizontalStrut(10)).add(stat_pg).add(Box.createHorizontalStrut(10)).add(path_pg), BorderLayout.CENTER );

      // ........................................ ALIGN ........................................

      final AbstractButton buttons[] = ContainerUtil.getAbstractButtons(getContentPane());
      // Left-aligns every button in the content pane so that icons and labels line up down each
      // panel.
      for(AbstractButton button : buttons) {
         button.setHorizontalAlignment(SwingConstants.LEFT);
      }

      // ........................................ WRAP UP ........................................

      pack(); // pack to establish the layout before locating the dialog
      // Runs after pack() so that the dialog's final size is known when it is positioned under the
      // mouse.
      locateUnderMouse(UiConstants.EHorizAlign.LEFT);

      registerAsListener();
      // Each button found in the content pane disposes this dialog when clicked, including buttons
      // that open follow-up dialogs.
      ButtonUtil.addActionListener(buttons, actionEvent -> dispose());
   }

   private void selectExclusivelyLater(Regfi[] regfis) {
      // Deferred with invokeLater, so the selection is applied only after the current event,
      // including the dialog's disposal, has been handled.
      SwingUtilities.invokeLater(() -> getFilesBrowser().getCommander().selectExclusively(regfis));
   }

   // ................................................ ACTION ................................................

   /** Performs the clicked button's selection, either directly, via a background
    * predicate task, or by opening a follow-up dialog. */
   @Override
   public void actionPerformed(ActionEvent e) {
      // regfis stays null for branches that select on their own through a task, the commander or a
      // follow-up dialog. Only a non-null array is applied at the end.
      final Object source = e.getSource();
      final FilesBrowser browser = getFilesBrowser();
      final Inventory inventory = browser.getInventory();
      final Commander commander = browser.getCommander();
      final RfPredicates.ENegate negate = fNegate;

      Regfi regfis[] = null;

      if (source == ab_SelectOnlyArchetype) {
         // The nap reducer computes the archetype set itself, taking negate into account.
         regfis = browser.getNapReducer().queryArchetype(negate);
      } else if (source == ab_SelectOnlyMinimized) {
         // Returns an empty array rather than null when no associator is selected, so the
         // selection is still replaced.
         regfis = _getMinimized(negate, browser);
      } else if (source == ab_SelectOnlyCaseDiffer) {
         // This click builds the predicator from the browser, whereas the graying pass built it
         // from the sorted array.
         regfis = inventory.matches(negate, new RfPredicates.InsensitiveCasePredicator(browser));
      } else if (source == ab_SelectOnlySameName) {
         regfis = inventory.matches(negate, new RfPredicates.SameNamePredicator(browser));
      } else if (source == ab_SelectOnlyEdited) {
         // Hands the predicate, browser and negate to
         // CancelTask_PredicateInventory.selectExclusively and leaves regfis null, so nothing is
         // applied here.
         CancelTask_PredicateInventory.selectExclusively("edited", browser, negate, RfPredicates.RF_EDITED_PREDICATE);
      } else if (source == ab_SelectOnlyDamaged) {
         CancelTask_PredicateInventory.selectExclusively("damaged", browser, negate, RfPredicates.RF_IMAGE_DAMAGE_PREDICATE);
      } else if (source == ab_SelectOnlyAltered) {
         // Passes a constructor reference instead of a shared predicate constant.
         CancelTask_PredicateInventory.selectExclusively("altered", browser, negate, RfPredicates.DetectAlterationPredicator::new);
      } else if (source == ab_SelectOnlyReadable) {
         CancelTask_PredicateInventory.selectExclusively("readable", browser, negate, RfPredicates.RF_READABLE_PREDICATE);
      } else if (source == ab_SelectOnlyWritable) {
         CancelTask_PredicateInventory.selectExclusively("writable", browser, negate, RfPredicates.RF_WRITABLE_PREDICATE);
      } else if (source == ab_SelectOnlyExecutable) {
         CancelTask_PredicateInventory.selectExclusively("executable", browser, negate, RfPredicates.RF_EXECUTABLE_PREDICATE);
      } else if (source == ab_SelectOnlyRefresh) {
         CancelTask_PredicateInventory.selectExclusively("refresh", browser, negate, RfPredicates.RF_MISMATCH_PREDICATE);
      } else if (source == ab_SelectOnlyLongPath) {
         regfis = inventory.matches(negate, Kludge._RF_LONG_PATH_PRED);
      } else if (source == ab_SelectOnlyNonAscii) {
         regfis = inventory.matches(negate, RfPredicates.RF_NON_ASCII_PATH);
      } else if (source == ab_SelectOnlyNonMsWin) {
         regfis = inventory.matches(negate, RfPredicates.RF_NON_MSWIN_PATH);
      } else if (source == ab_SelectOnlyNonDuplicate) {
         // DISABLE selects files with no duplicate, and ENABLE selects duplicated files, the
         // inverse. Any other value does nothing.
         switch(negate) {
            case DISABLE: commander.selectNonDuplicate(); break;
            case ENABLE: commander.selectDuplicate(); break;
         }
      } else if (source == ab_SelectOnlyPolyBrowser) {
         regfis = inventory.matches(negate, new RfPredicates.PolyResidentPredicator(browser));
      } else if (source == ab_SelectOnlySymbolicLink) {
         CancelTask_PredicateInventory.selectExclusively(Constants.SYM_LINKS, browser, negate, RfPredicates.RF_SYMBOLIC_LINK_PREDICATE);
      } else if (source == ab_SelectOnlySymLinkedTo) {
         CancelTask_PredicateInventory.selectExclusively("linked to", browser, negate, RfPredicates.SymbolicallyLinkedTo::new);
      } else if (source == ab_SelectOnlyResource) {
         CancelTask_PredicateInventory.selectExclusively("resource fork", browser, negate, RfPredicates.MacResourceForkPredicator::new);
      } else if (source == ab_SelectOnlyFolderSize) {
         // Null when the prompt is cancelled or its answer is not a positive number.
         regfis = selectOnlyFolderSize(browser, negate);
      } else if (source == ab_Sizes) {
         // Each follow-up dialog receives fNegate, so inverse mode carries into it.
         YDialog_Fb_SelectByFileSize.show(browser, fNegate);
      } else if (source == ab_Dates) {
         YDialog_Fb_SelectByFileDate.show(browser, fNegate);
      } else if (source == ab_Words) {
         YDialog_Fb_SelectByTerm.show(browser, fNegate);
      }

      // ........................................ POST ACTION ........................................

      if (regfis != null) {
         // Applied even when the array is empty.
         selectExclusivelyLater(regfis);
      }
   }

   /**
    * Prompts with a default of "1". For example, "3" selects files whose folder holds 3 or fewer
    * imported files, or the inverse. "0" opens a browser on folders without imports and returns
    * null. A negative number returns null silently. Text that does not parse, such as "abc",
    * beeps.
    */
   private Regfi[] selectOnlyFolderSize(FilesBrowser browser, RfPredicates.ENegate negate) {
      Regfi[] ret = null;
      final String reply = ModalDialogFactory.showFillInTheBlankQuestion(browser.getUi().getOwningWindow(),
         "Folder Size", IconConstants.ALERT_QUESTION_ICON,
         "<HTML>Select only files whose total imported count<BR>" +
            "at a folder path is equal or fewer than:", "1");

      if (reply != null) {
         try {
            int folderSize = Integer.parseInt(reply);
            if (folderSize > 0) {
               ret = browser.getInventory().matches(negate, new RfPredicates.FolderSizePredicator(browser, folderSize));
            } else {
               if (folderSize == 0) {
                  // zero opens a browser on the folders without imports
                  showNoImportsDirs();
               }
            }
         } catch (NumberFormatException exception) {
            GuiUtil.beep();
         }
      }

      return ret;
   }

   /**
    * A browser is created only when at least one such folder exists.
    */
   private void showNoImportsDirs() {
      final File noImportsDirs[] = getNoImportsDirs();
      if (noImportsDirs.length != 0) {
         BrowserFactory.create(noImportsDirs);
      }
   }

   /** Find known folders which have no files imported into this browser, i.e.
    * folders that are not parents of its files but lie at or below its
    * imported paths. */
   private File[] getNoImportsDirs() {
      // The parent paths of this browser's files go into a hashing set, so each known folder can
      // be checked with a constant-time contains().
      final Set<String>
         pathSet = SetFactory.createHashing(RfUtil.gatherParentPathNames(getFilesBrowser()));
      final File[] ret;
      // Holds the FolderCentral monitor for the whole stream over its folders.
      synchronized(FolderCentral.INSTANCE) {
         // A known folder is kept if no file of this browser sits directly in it and it is equal
         // to or below an imported path. For example, with /a imported and every file in /a/x, the
         // known folders /a and /a/y are kept, /a/x is dropped as a parent, and /b is dropped as
         // outside /a.
         ret = FolderCentral.INSTANCE.stream()
            .map(Folder::getAbsolutePathName)
            .filter(Fn.not(pathSet::contains))
            .filter(_isChildPath_Predicate(getFilesBrowser().getPathsImported().getPathNames()))
            .map(File::new)
            .toArray(FileUtil.ARRAY_FACTORY);
      }
      return ret;
   }

   /**
    * Chooses a predicate by the number of imported paths. Zero paths never match. One path needs a
    * single comparison without a loop. More paths match if any path equals or contains the name.
    * Java matches case labels regardless of where default is written.
    */
   private static Predicate<String> _isChildPath_Predicate(String[] pathNames) {
      switch(pathNames.length) {
         default: return (String name) -> {
            for(String s : pathNames) {
               if (PathNameUtil.isEqualOrChild(s, name)) {
                  return true;
               }
            }
            return false;
         };
         case 1: {
            final String str = pathNames[0];
            return (String path) -> PathNameUtil.isEqualOrChild(str, path);
         } case 0: return Fn.falsePredicate();
      }
   }

   /**
    * DISABLE keeps the minimized file controllers, and any other value keeps the non-minimized
    * ones. Only the selected associator's series are searched, and the files come from each
    * controller's provideRf().
    */
   private static Regfi[] _getMinimized(RfPredicates.ENegate negate, FilesBrowser browser) {
      final boolean isDisable = negate.isDisable();

      // The cast gives the method reference a target type, without which .negate() cannot be
      // called on it.
      final Predicate<FileControllable> test = isDisable ? FileControllable::isMinimized :
         ((Predicate<FileControllable>) FileControllable::isMinimized).negate();
      final Associatable associator = browser.getUi().getSelectedAssociator();
      final Regfi[] ret = associator != null ? associator.stream().map(SeriesControllable::iterateFileControllers).
         flatMap(IteratorUtil::streamOf).filter(test).map(Regfi.Providable::provideRf).toArray(Regfi.ARRAY_FACTORY) :
            Regfi.NO_RFS;
      return ret;
   }

   /** Shows the dialog unless the browser has no imported files. */
   public static void show(FilesBrowser browser, RfPredicates.ENegate negate) {
      // Returning here means the constructor's empty-inventory branch is never reached through
      // show().
      if (browser.getInventory().isEmpty()) {
         return;
      }
      new YDialog_Fb_SelectByOther(browser, negate).showWithinScreen();
   }

   /** Holds predicates shared by the constructor and the action handler. */
   private static class Kludge {
      /**
       * Counts path characters, so a path of 256 characters matches and one of exactly 255 does
       * not. The graying pass and the click handler share this predicate, so they always agree.
       */
      private static final Predicate<Regfi>
         _RF_LONG_PATH_PRED = regfi -> regfi.getAbsolutePathName().length() > 255;
   }

   /** Disables each enabled, visible button whose predicate matches none of the
    * given files. */
   private static class _ButtonDisableTask extends ABrowserCancelTask {

      /**
       * Only the offered pass shows progress; the two inline passes do not.
       */
      private final boolean fIsShowProgress;
      /**
       * Scanned in order and never modified.
       */
      private final Regfi[] fOrderedRfs;
      /**
       * Shrinks as predicates match. Whatever remains when the scan ends is handed to fConsumer to
       * be grayed.
       */
      private final Map<Predicate<Regfi>, AbstractButton>
         fKeyOrderedMap;
      private final Consumer<Map<Predicate<Regfi>, AbstractButton>>
         fConsumer;

      private _ButtonDisableTask(YDialog_Fb_SelectByOther dialog, boolean isProgress, Regfi[] regfis, Map<Predicate<Regfi>,
         AbstractButton> map, Consumer<Map<Predicate<Regfi>, AbstractButton>> consumer) {
         super("Graying non-applicable", dialog.getFilesBrowser());
         fIsShowProgress = isProgress;
         fOrderedRfs = regfis;
         fKeyOrderedMap = map;
         fConsumer = consumer;
      }

      @Override public void run() {

         // Predicates of buttons that are already disabled or hidden are dropped from the working
         // list and never tested. Their map entries stay, so the consumer still calls
         // setEnabled(false) on them.
         final List<Predicate<Regfi>> keyList = new ArrayList<>(fKeyOrderedMap.keySet());
         fKeyOrderedMap.entrySet().stream()
            .filter(entry -> !entry.getValue().isEnabled() || !entry.getValue().isVisible())
            .map(Map.Entry::getKey)
            .forEach(keyList::remove);

         Regfi[] orderedRfs = fOrderedRfs;
         final Progression<Regfi[]> progression = new Progression<>(orderedRfs.length);
         for(Regfi regfi : orderedRfs) {
            // The scan stops early once every predicate has matched some file, or when the task is
            // cancelled. When progress is on, it advances once per file scanned.
            if (keyList.isEmpty() || isCanceled()) {
               break;
            } else {
               if (fIsShowProgress) {
                  progression.progress();
               }
            }

            // Walks the list backwards so that remove(j) shifts only indices already visited. For
            // example, with 3 predicates, j takes 2, 1, 0. A matched predicate leaves both the
            // list and the map, so it is not tested again and its button stays enabled.
            for(int j = keyList.size(); j-- != 0; ) {
               final Predicate<Regfi>
                  pred = keyList.get(j);

               if (pred.test(regfi)) {
                  keyList.remove(j);
                  fKeyOrderedMap.remove(pred);
               }
            }
         }

         if (fIsShowProgress) {
            progression.finish();
         }

         // Skipped on cancellation, so a partial scan never grays a button whose predicate might
         // have matched a later file.
         if (fConsumer != null && !isCanceled()) {
            fConsumer.accept(fKeyOrderedMap);
         }
      }

      /** Disables each button remaining in the map. */
      private static void accept(Map<Predicate<Regfi>, AbstractButton> pred2menuMap) {
         // Every button still in the map matched no scanned file, so it is disabled.
         pred2menuMap.values().forEach(it -> it.setEnabled(false));
      }
   }
}
