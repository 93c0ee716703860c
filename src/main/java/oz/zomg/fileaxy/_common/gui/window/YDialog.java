/*
 * Wraps a pooled JDialog from YWindowPool and forwards dialog-only settings to it, while YWindow
 * supplies the generic window calls. Each constructor chains to the four-argument one. That one
 * gets or creates the delegate for the owner and registers this wrapper as the delegate's
 * reference. It then applies the title and modality, which default to "" and MODELESS.
 */
package oz.zomg.fileaxy._common.gui.window;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.stream.Stream;

import javax.swing.JRootPane;

public class YDialog extends YWindow {
  
  /**
   * Field initializers run after super() returns, so this cast sees the JDialog_Pooled passed to
   * the superclass constructor.
   */
  private final YWindowPool.JDialog_Pooled fDialogDelegate =
      (YWindowPool.JDialog_Pooled)getDelegateWindow();
  
  public YDialog(Window owner) {
    this(owner, Dialog.ModalityType.MODELESS);
  }
  
  public YDialog(Window owner, Dialog.ModalityType modality) {
    this(owner, "", modality);
  }
  
  public YDialog(Window owner, String title) {
    this(owner, title, Dialog.ModalityType.MODELESS);
  }
  
  public YDialog(Window owner, String title, Dialog.ModalityType modality) {
    super(YWindowPool.JDialog_Pooled.create(owner));
    // Links the delegate back to this wrapper, so it forwards addNotify/removeNotify here and
    // streamInstances can map it to this object.
    fDialogDelegate.setReference(this);
    
    setTitle(title);
    setModalityType(modality);
  }
  
  public Container getContentPane() {
    return getRootPane().getContentPane();
  }
  
  public JRootPane getRootPane() {
    return fDialogDelegate.getRootPane();
  }
  
  public void setDefaultCloseOperation(ECloseBehavior behavior) {
    // Relies on ECloseBehavior ordinals matching the WindowConstants values.
    fDialogDelegate.setDefaultCloseOperation(behavior.ordinal());
  }
  
  public void setModalityType(Dialog.ModalityType modalityType) {
    fDialogDelegate.setModalityType(modalityType);
  }
  
  public void setResizable(boolean resizable) {
    fDialogDelegate.setResizable(resizable);
  }
  
  public void setTitle(String title) {
    fDialogDelegate.setTitle(title);
  }
  
  public String getTitle() {
    return fDialogDelegate.getTitle();
  }
  
  @Deprecated
  public void setUndecorated(boolean undecorated) {
    // only allowed while the dialog is not displayable
    fDialogDelegate.setUndecorated(undecorated);
  }
  
  //
  // custom methods
  //
  
  public static void disposeAll() {
    // Covers every showing Dialog in the JVM, including dialogs not made through YDialog; hidden
    // dialogs are left alone, and pooled ones are decommissioned by their dispose override.
    Stream.of(Window.getWindows())
        .filter(window -> window instanceof Dialog)
        .filter(Window::isShowing)
        .forEach(Window::dispose);
  }
  
}
