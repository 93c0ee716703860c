/*
 * A "Reveal..." menu with one item for the given folder and one for each ancestor up to the root.
 * This menu is the listener for every item and calls CommanderUtil.reveal with the chosen folder.
 * Items are indented so the root sits flush left and the starting folder sits deepest.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;

public class JMenu_RevealParentDirs extends JMenu_ implements ActionListener {

  private static final int _INDENT_PIX = 10;

  public JMenu_RevealParentDirs(final File pFileShownOrWithin) {
    super("Reveal...", Concat.toStr("Open folder in ", Constants.HOST_WINDOW_MANAGER));

    // A file starts the walk at its parent folder; a directory starts at itself.
    File file = DirectoryUtil.isDirectory(pFileShownOrWithin) ? pFileShownOrWithin : pFileShownOrWithin.getParentFile();

    // one item per ancestor folder, up to the drive root
    while (true) {
      if (file != null) {
        // Only a root has no parent, and it gets the drive icons instead of folder icons.
        final boolean isRevealDriveRoot = (file.getParentFile() == null);
        final JMenuItem_File jmi = new JMenuItem_File(file //
            , UiConstants.EFileLabel.LEAF_NAME //
            , isRevealDriveRoot ? Constants.ICON_DRIVE : Constants.ICON_REVEAL_DIR //
            , isRevealDriveRoot ? Constants.DISABLE_ICON_DRIVE : Constants.DISABLE_ICON_FOLDER //
            , UiConstants.EEnableWhen.EXIST //
            , this);
        // A null tip stops JMenuItem_File from computing one, because its getToolTipText only
        // computes when the stored tip is the "..." placeholder.
        jmi.setToolTipText(null);
        this.add(jmi);

        file = file.getParentFile();
        // Checked only after the root item is added. On Windows, when the drive root does not
        // exist, the whole menu is disabled.
        if (PlatformUtil.IS_JVM_ON_MSWIN && (file == null) && (!jmi.getFilePath().exists())) {
          this.setEnabled(false);
        }
      } else {
        break;
      }
    }

    final int menuComponentCount = this.getMenuComponentCount();

    for (int i = 0; i < menuComponentCount; i++) {
      final JComponent mc = (JComponent) this.getMenuComponent(i);
      // The indent is (count - 1 - i) * 10 pixels. With three items, the starting folder at index
      // 0 gets 20, its parent gets 10, and the root gets 0.
      mc.setBorder(BorderFactory.createEmptyBorder(0 /*top*/, ((menuComponentCount - 1) - i) * _INDENT_PIX, 0/*bottom*/, 5/*right*/));
    }
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final Object so = e.getSource();
    if (so instanceof JMenuItem_File) {
      CommanderUtil.reveal(((JMenuItem_File) so).getFilePath());
    }
  }
}
