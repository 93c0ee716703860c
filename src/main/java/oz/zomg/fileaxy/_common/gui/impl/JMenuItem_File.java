/*
 * A Swing menu item bound to one file, given either as a File or as an absolute path string; the
 * missing form is derived on first request by getFilePath or getAbsolutePathName and then kept.
 * The visible label comes from the EFileLabel applied to the file on every getText call, and the
 * enabled state comes from the EEnableWhen rule on every isEnabled call. The tooltip is computed
 * only when Swing asks for it with a mouse event. The text turns red when the path does not exist,
 * and missing icons are replaced by a spacer so labels stay aligned.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants.EEnableWhen;
import oz.zomg.fileaxy._common.gui.UiConstants.EFileLabel;
import oz.zomg.fileaxy._common.gui.icon.IconConstants;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;

public class JMenuItem_File extends JMenuItem {

  /**
   * Shared by every instance; the constructor applies it at once or queues it on the event
   * dispatch thread.
   */
  private static final Font _FONT_SERIF_13 = Font.decode("Serif " + 13);

  private final EFileLabel fLabelWithEnum;
  private final EEnableWhen fEnableWhenEnum;

  /**
   * Wraps a Consumer in an ActionListener that resolves the File at fire time, so the consumer
   * receives the same object that getFilePath returns.
   */
  @Deprecated
  private JMenuItem_File(final String pFileAbsolutePathName_onlyThoughSRUtil, final EFileLabel pLabelUsing, //
      final Icon pIcon, final Icon pDisabledIcon, final EEnableWhen pEnableWhenUsing, //
      final Consumer<File> pConsumer) {
    this(null, pFileAbsolutePathName_onlyThoughSRUtil, pLabelUsing, pIcon, pDisabledIcon, pEnableWhenUsing, null);
    addActionListener(event -> pConsumer.accept(getFilePath()));
  }

  public JMenuItem_File(final String pFileAbsolutePathName_onlyThoughSRUtil, final EFileLabel pLabelUsing, //
      final Icon pIcon, final Icon pDisabledIcon, final EEnableWhen pEnableWhenUsing, //
      final ActionListener pActionListener) {
    this(null, pFileAbsolutePathName_onlyThoughSRUtil, pLabelUsing, pIcon, pDisabledIcon, pEnableWhenUsing, pActionListener);
  }

  public JMenuItem_File(final File pFile, final EFileLabel pLabelUsing, //
      final Icon pIcon, final Icon pDisabledIcon, final EEnableWhen pEnableWhenUsing, //
      final ActionListener pActionListener) {
    this(pFile, null, pLabelUsing, pIcon, pDisabledIcon, pEnableWhenUsing, pActionListener);
  }

  /**
   * At least one of the two path forms must be non-null, and the label and enable rules must be
   * non-null (asserted). The unused path form is filled in lazily by the getters.
   */
  private JMenuItem_File(final File pFileOrNull, final String pFileAbsolutePathName_onlyThoughSRUtilOrNull, //
      final EFileLabel pLabelUsing, //
      final Icon pIcon, final Icon pDisabledIcon, final EEnableWhen pEnableWhenWithDefault,
      final ActionListener pActionListener) {

    super(null, pIcon);

    AwtAccessorUtil.nilContainer(this);

    AwtAccessorUtil.selfLocking(this);

    assert pFileOrNull != null || pFileAbsolutePathName_onlyThoughSRUtilOrNull != null;
    assert pLabelUsing != null && pEnableWhenWithDefault != null;

    // placeholder; the actual tip is computed on demand in getToolTipText(MouseEvent)
    this.setToolTipText("...");

    this.setDisabledIcon(pDisabledIcon);

    this.mFilePath = pFileOrNull;

    this.mAbsolutePathName = pFileAbsolutePathName_onlyThoughSRUtilOrNull;

    this.fLabelWithEnum = pLabelUsing;

    this.fEnableWhenEnum = pEnableWhenWithDefault;

    final boolean isMin;

    // blocking labels, and HTML labels off the event dispatch thread, get their font set later on the EDT
    if (!(isMin = (pLabelUsing.isBlocking() || (pLabelUsing.isHtml() && !SwingUtilities.isEventDispatchThread())))) {
      this.setFont(_FONT_SERIF_13);
    } else {
      SwingUtilities.invokeLater(() -> this.setFont(_FONT_SERIF_13));
    }

    if (pActionListener != null) {
      this.addActionListener(pActionListener);
    }
  }

  /**
   * Returns the given path string unchanged when one was passed; otherwise it computes the path
   * once from the File and caches it. This needs at least one form to be set, or it throws
   * NullPointerException.
   */
  public String getAbsolutePathName() {
    if (mAbsolutePathName == null) {
      mAbsolutePathName = mFilePath.getAbsolutePath();
    }
    return mAbsolutePathName;
  }

  /**
   * The counterpart of getAbsolutePathName: it builds the File once from the stored string. Being
   * final, it gives subclasses and action handlers one consistent source for the file.
   */
  public final File getFilePath() {
    if (mFilePath == null) {
      mFilePath = new File(mAbsolutePathName);
    }
    return mFilePath;
  }

  /**
   * After construction at least one of these is non-null, and once a field is filled it is never
   * cleared.
   */
  private String mAbsolutePathName;
  private File mFilePath;

  /**
   * The action command is the file's name from PathNameUtil, not the label text, so listeners see
   * the same command whichever EFileLabel is used.
   */
  @Override
  public String getActionCommand() {
    return PathNameUtil.getName(getFilePath());
  }

  //-----------------------------------------------------------vvv Icon vvv------------------------------------------------------------//

  /**
   * Never returns null; falls back to a spacer icon.
   */
  @Override
  public Icon getIcon() {
    // When the item is disabled, this delegates to getDisabledIcon, which also falls back to the
    // spacer, so neither branch returns null.
    if (this.isEnabled()) {
      return (super.getIcon() != null) ? super.getIcon()
          : IconConstants.SPACER_16x1_ICON;
    } else {
      return this.getDisabledIcon();
    }
  }

  @Override
  public Icon getDisabledIcon() {
    return super.getDisabledIcon() != null ? super.getDisabledIcon() : IconConstants.SPACER_16x1_ICON;
  }

  @Override
  /**
   * The text is derived from the file label; only null is accepted here.
   */
  @Deprecated
  public void setText(String pText) {
    // Any non-null text trips the assertion when assertions are enabled. The value is dropped in
    // every case, because getText always derives the label from the file.
    assert pText == null;
  }

  @Override
  public String getText() {
    // Yields the empty string while no path is known; otherwise it applies the label rule to the
    // file on every call, so renames are reflected the next time the item is painted.
    return (mAbsolutePathName == null && mFilePath == null) ? "" : fLabelWithEnum.getText(getFilePath());
  }

  @Override
  public String getToolTipText(final MouseEvent pEvent) {
    // Only the "..." placeholder triggers computation. Labels other than ABSOLUTE_PATH get the
    // HTML absolute path as the tip; an ABSOLUTE_PATH label already shows that path, so its tip is
    // just the file name. After setToolTipText(null), the stored tip is null, "...".equals(null)
    // is false, and null is returned, so no tip appears.
    return "...".equals(this.getToolTipText()) ? (fLabelWithEnum != EFileLabel.ABSOLUTE_PATH
        ? EFileLabel.ABSOLUTE_PATH_HTML.getText(this.getFilePath()) : PathNameUtil.getName(getFilePath())) : this.getToolTipText();
  }

  //-------------------------------------------------------------^^^ Icon ^^^------------------------------------------------------------//
  //-----------------------------------------------------------vvv Enabled vvv----------------------------------------------------------//

  @Override
  public boolean isEnabled() {
    // A null rule means enabled. NEVER and ALWAYS are fixed. SUPER_IS_ENABLE is the only case
    // where setEnabled has an effect. Every other rule tests the file each time it is asked.
    return fEnableWhenEnum == null ? true : (EEnableWhen.NEVER == fEnableWhenEnum ? false : (EEnableWhen.ALWAYS == fEnableWhenEnum ? true
        : (EEnableWhen.SUPER_IS_ENABLE == fEnableWhenEnum ? super.isEnabled() : fEnableWhenEnum.test(getFilePath()))));
  }

  @Override
  public Color getForeground() {
    // Checks the file on disk on every call. An item with no path keeps the normal color rather
    // than turning red.
    return (mAbsolutePathName == null && mFilePath == null) || FileUtil.exist(getAbsolutePathName()) ? super.getForeground() : Color.RED;
  }
  //-----------------------------------------------------------^^^ Enabled ^^^----------------------------------------------------------//
}
