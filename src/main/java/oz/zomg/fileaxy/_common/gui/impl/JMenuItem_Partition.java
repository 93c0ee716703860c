/*
 * A file menu item for a partition root, enabled by the CONTAINS_ANYTHING rule. Its label is
 * computed once at construction from PartitionAttribute as the partition text plus free and total
 * sizes. The tooltip is fetched fresh on each hover through the public static getPartitionTipText,
 * which other code can also use.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.io.MsWinDriveUnMount;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.folder.PartitionAttribute;

public class JMenuItem_Partition extends JMenuItem_File {

  private final String fText;

  public JMenuItem_Partition(final File pFilePartitionPath, //
      final Icon pIcon, final Icon pDisabledIconOrNull, final ActionListener pActionListener) {
    super(pFilePartitionPath, UiConstants.EFileLabel.LEAF_NAME, //
        pIcon, pDisabledIconOrNull, UiConstants.EEnableWhen.CONTAINS_ANYTHING, pActionListener);

    final PartitionAttribute partition = PartitionAttribute.create(pFilePartitionPath);

    // The label is frozen here, so later changes in free space do not show in it. When no
    // attributes can be read, the label falls back to the absolute path.
    this.fText = (partition != null) ? Concat.toStr(partition.toString(), "  ", //
        FileUtil.humanizeByteSize(partition.partitionFreeSize), " free of ", //
        FileUtil.humanizeByteSize(partition.partitionByteSize)) : pFilePartitionPath.getAbsolutePath();

    // A non-null tip keeps the item registered with Swing's tooltip manager, so the getToolTipText
    // override below is still consulted.
    this.setToolTipText("...");
    this.setFont(Constants.FONT_SERIF_14);
  }

  @Override
  public String getText() {
    return fText;
  }

  @Override
  public String getToolTipText(final MouseEvent pEvent) {
    return getPartitionTipText(this.getFilePath());
  }

  /**
   * A null PartitionAttribute is treated as an unmounted drive, and the text for that case comes
   * from MsWinDriveUnMount instead.
   */
  public static String getPartitionTipText(final File pFilePartitionPath) {
    final PartitionAttribute partition = PartitionAttribute.create(pFilePartitionPath);
    return partition != null ? partition.getTipText() : MsWinDriveUnMount.getUnmountedText(pFilePartitionPath);
  }
}
