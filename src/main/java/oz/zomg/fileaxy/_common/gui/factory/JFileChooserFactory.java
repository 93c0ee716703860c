/*
 * Shows a Swing file chooser set up from a screen rectangle, a hidden-path setting, a starting
 * file, a selection mode and a filter, then returns the outcome as an immutable FilesChosen. The
 * three public entry points all call _show. _show subclasses JFileChooser so that createDialog can
 * place the dialog, record its bounds when the chooser fires an action, and add a "Show Hidden"
 * checkbox beside the approve button. When custom approve text is given, createDialog also extends
 * what the approve button does. After the modal call returns, FilesChosen turns a "." or "*" pick
 * into the current directory and marks whether the selection is all directories or all files.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.io.File;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;

/**
 * A <b>type</b> for adhering to the Factory design pattern of dynamic polymorphism.
 */
public class JFileChooserFactory implements Design.Factory {
  //
  private static final boolean _IS_PRE_SELECT_HILITE_WORKING = false;
  //
  private JFileChooserFactory() {
    // singleton
  }

  /**
   * Open dialog in the given mode. selectedFiles only seeds the starting directory, and it is
   * preselected only in MULTIPLE_FILES_AND_FOLDERS mode.
   */
  public static FilesChosen showOpen(final Rectangle screenRectangle, final EHiddenPaths hidePaths, final File selectedFiles, ESelectionChoice mode, final FileFilter filter) {
    return _show(false /*isSave*/, null, null, null, screenRectangle, hidePaths, selectedFiles, mode, filter);
  }

  /**
   * Save dialog, always in SINGLE_FILE mode.
   */
  public static FilesChosen showSave(final Rectangle screenRectangle, final EHiddenPaths hidePaths, final File selectedFiles, final FileFilter filter) {
    return _show(true /*isSave*/, null, null, null, screenRectangle, hidePaths, selectedFiles, ESelectionChoice.SINGLE_FILE, filter);
  }

  /**
   * Custom dialog with its own title and approve text. isSave is passed as true, so selectedFiles
   * is never preselected here. Because approveButtonText is non-null, the dialog is shown through
   * showDialog rather than the save dialog.
   */
  public static FilesChosen show(final Component parent, String title, String approveButtonText, final Rectangle screenRectangle, final EHiddenPaths hidePaths, final File selectedFiles, ESelectionChoice mode, final FileFilter filter) {
    assert approveButtonText!=null;
    return _show(true /*isSave*/, parent, title, approveButtonText, screenRectangle, hidePaths, selectedFiles, mode, filter);
  }

  private static boolean isAcceptedFile(FileFilter fileFilterOrNull, File pathName) {
    return !pathName.isDirectory() && (fileFilterOrNull==null || fileFilterOrNull.accept(pathName));
  }

  private static FilesChosen _show(final boolean isSave, Component parent, String title, String approveButtonText, final Rectangle screenRectangle, final EHiddenPaths hidePathsEnum, File selectedFiles, ESelectionChoice selectionMode, final FileFilter fileFilterOrNull) {
    // Starts empty and is filled only by the action listener in createDialog. If it is still empty
    // at return, the caller's screenRectangle is reported back instead.
    final Rectangle finalAllocationOfUserRelocation = new Rectangle();
    final File previousFileOrDir = DirectoryUtil.getFirstExistingDirectory(selectedFiles);
    //
    JFileChooser fileChooser =
    new JFileChooser(previousFileOrDir) {
      // the parent given to _show() is used instead of the one passed in here
      @Override protected JDialog createDialog(Component parent_doNotUse) throws HeadlessException {
        // JFileChooser calls createDialog from its show methods. The outer parent is used so the
        // caller's component owns the dialog.
        JDialog dialog = super.createDialog(parent);
        // A null or zero-size rectangle leaves the default placement.
        if (screenRectangle!=null && !screenRectangle.isEmpty())
          dialog.setBounds(screenRectangle);
        // remember where the user left the dialog
        this.addActionListener(e -> {
          // JFileChooser fires an action on approve or cancel, so this captures the bounds just
          // before the dialog closes, after any moving or resizing by the user.
          finalAllocationOfUserRelocation.setBounds(dialog.getBounds());
        });
        // Hiding is on for DISABLE.
        setFileHidingEnabled(hidePathsEnum.isDisable());
        // The approve button is located by its action command, which matches its text. The
        // selection behaviour below is only added when custom approve text is given.
        final String approveText = approveButtonText!=null ? approveButtonText : getUI().getApproveButtonText(this);
        if (approveText!=null) {
          // Searches the chooser's whole component tree for the button. If none is found, neither
          // the extra approve behaviour nor the checkbox is added.
          JButton approveButton = ContainerUtil.deepChildStream(JButton.class, this).filter(b -> approveText.equals(b.getActionCommand())).findAny().orElse(null);
          if (approveButton!=null) {
            if (approveButtonText!=null) approveButton.addActionListener(e -> {
              File selectedFile = this.getSelectedFile();
              // Neither the single nor the multiple selection holds anything, so the click would
              // approve nothing.
              if (selectedFile==null && getSelectedFiles().length==0) {
                // nothing selected, so choose the current directory and approve again
                setSelectedFile(getCurrentDirectory());
                // invokeLater defers the second click until the current event has finished, so
                // that click sees the current directory as the selection.
                SwingUtilities.invokeLater(approveButton::doClick);
              } else if (PlatformUtil.IS_JVM_ON_MSWIN && getFileSelectionMode() != JFileChooser.FILES_ONLY  &&    selectedFile!=null && DirectoryUtil.isMountedVolume(selectedFile)) {
                approveSelection(); //on Windows a mounted volume is seen as a file
              }
            });
            AbstractButton checkbutton = new JCheckBox("Show Hidden",  hidePathsEnum.isEnable());
            // Both components are inserted at index 0, so the checkbox ends up first, then the
            // glue, then the original buttons. The glue pushes those buttons to the right.
            approveButton.getParent().add(Box.createHorizontalGlue(), 0);
            approveButton.getParent().add(checkbutton, 0);
            // Checked means show hidden paths, so hiding is set to the opposite of the checkbox
            // state.
            checkbutton.addActionListener(e -> setFileHidingEnabled(!checkbutton.isSelected()));
          }
        }
        return dialog;
      }
    };
    if (fileFilterOrNull!=null)
      fileChooser.setFileFilter(fileFilterOrNull);
    //
    if (title!=null)
      fileChooser.setDialogTitle(title);
    // The title doubles as the approve button's tooltip.
    if (title!=null)
      fileChooser.setApproveButtonToolTipText(title);
    // A non-null approve text also makes the dialog open through showDialog with that text,
    // whatever isSave is.
    if (approveButtonText!=null)
      fileChooser.setApproveButtonText(approveButtonText);
    fileChooser.setFileSelectionMode(selectionMode.fSelectMode);
    fileChooser.setMultiSelectionEnabled(selectionMode.fIsMultiSelection);
    // The starting file is preselected only in open mode with MULTIPLE_FILES_AND_FOLDERS. Other
    // modes just start in its directory.
    if (!isSave && selectedFiles!=null && selectionMode==ESelectionChoice.MULTIPLE_FILES_AND_FOLDERS)
      fileChooser.setSelectedFile(selectedFiles);
    //
    int result = approveButtonText!=null ?         fileChooser.showDialog(parent, approveButtonText) :
                                      isSave ?     fileChooser.showSaveDialog(parent) :
                                                   fileChooser.showOpenDialog(parent);
    //
    return new FilesChosen(result==JFileChooser.APPROVE_OPTION, result, fileChooser.getSelectedFile(), fileChooser.getSelectedFiles(), fileChooser.getCurrentDirectory().getAbsolutePath(), finalAllocationOfUserRelocation.isEmpty() ? screenRectangle : finalAllocationOfUserRelocation);
  }

  /**
   * Immutable result of one dialog. fIsAccepted is true only for APPROVE_OPTION. The screen
   * rectangle may be null if none was given and no action was fired.
   */
  public static class FilesChosen {
    public final boolean fIsAccepted;
    public final int fResultCode;
    public final File fSelectedFileOrDir;
    public final File[] fSelectedFilesOrDirs;
    public final String fCurrentPathName;
    public final Rectangle fFileChooserDialogScreenRect;
    public final boolean fIsDirsOnly;
    public final boolean fIsFilesOnly;

    private FilesChosen(final boolean isAccepted, final int resultCode, final File selectedFileOrDir, final File[] selectedFilesOrDirs, final String currentPathName, final Rectangle fileChooserDialogScreenRect) {
      // An empty name when nothing was selected, so neither special case below matches.
      String baseName = selectedFileOrDir==null? "" : PathNameUtil.getName(selectedFileOrDir.getName());
      // A "." or "*" selection stands for the current directory. It is replaced by a File for
      // currentPathName, and that File becomes the whole selection.
      if (".".equals(baseName) || "*".equals(baseName)) {
        fSelectedFileOrDir = new File(currentPathName);
        fSelectedFilesOrDirs = new File[] {fSelectedFileOrDir};
      } else {
        fSelectedFileOrDir = selectedFileOrDir;
        // In single-selection mode getSelectedFiles can be empty while getSelectedFile is set. For
        // example, an empty array with selected file a.txt becomes [a.txt], so callers can always
        // read the array.
        fSelectedFilesOrDirs = selectedFilesOrDirs.length==0 && selectedFileOrDir!=null ? new File[]{selectedFileOrDir} : selectedFilesOrDirs;
      }
      fIsAccepted = isAccepted;
      fResultCode = resultCode;
      fCurrentPathName = currentPathName;
      fFileChooserDialogScreenRect = fileChooserDialogScreenRect;
      // allMatch on an empty stream is true, so an empty selection gives fIsDirsOnly true and
      // fIsFilesOnly false.
      fIsDirsOnly  = Stream.of(fSelectedFilesOrDirs).allMatch(File::isDirectory);
      // A mix of files and directories leaves both flags false.
      fIsFilesOnly = !fIsDirsOnly && Stream.of(fSelectedFilesOrDirs).allMatch(File::isFile);
    }
  }

  /**
   * Pairs the multi-selection flag with the JFileChooser file-selection mode. _show applies both
   * together.
   */
  public enum ESelectionChoice {
    SINGLE_FILE(false, JFileChooser.FILES_ONLY),
    SINGLE_FOLDER(false, JFileChooser.DIRECTORIES_ONLY),
    SINGLE_FILE_OR_FOLDER(false, JFileChooser.FILES_AND_DIRECTORIES),
    //
    MULTIPLE_FILES(true, JFileChooser.FILES_ONLY),
    MULTIPLE_FOLDERS(true, JFileChooser.DIRECTORIES_ONLY),
    MULTIPLE_FILES_AND_FOLDERS(true, JFileChooser.FILES_AND_DIRECTORIES);
    //
    private final boolean fIsMultiSelection;
    private final int fSelectMode;
    //
    ESelectionChoice(final boolean isMultiSelection, final int selectMode) {
      fIsMultiSelection = isMultiSelection;
      fSelectMode = selectMode;
    }
  }

  /**
   * _show passes isDisable() to setFileHidingEnabled and uses isEnable() as the "Show Hidden"
   * checkbox's initial state.
   */
  public static enum EHiddenPaths implements EnumNamingConvention.AbleName {
    ENABLE,
    DISABLE
    ;
  }

}
