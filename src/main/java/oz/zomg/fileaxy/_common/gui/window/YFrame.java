/*
 * Wraps a pooled JFrame from YWindowPool and forwards frame-only settings to it. The constructor
 * links the delegate back to this wrapper and sets the title. It installs decorator icons through
 * GuiUtil only when a provider is given.
 */
package oz.zomg.fileaxy._common.gui.window;

import java.awt.Container;
import java.awt.Image;
import java.util.function.IntFunction;

import javax.swing.JRootPane;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;

public class YFrame extends YWindow {
  
  /**
   * Cannot fail, because the constructor always passes a JFrame_Pooled to the superclass.
   */
  private final YWindowPool.JFrame_Pooled fFrameDelegate =
      (YWindowPool.JFrame_Pooled)getDelegateWindow();
  
  private YFrame() {
    this(null, null);
  }
  
  public YFrame(String title, IntFunction<Image> decoratorIconProvider) {
    super(YWindowPool.JFrame_Pooled.create());
    // Must precede any use that expects the delegate's provideReference to return this frame.
    fFrameDelegate.setReference(this);
    
    setTitle(title);
  
    // With a null provider the icon stays as the pool reset it, which is null.
    if (decoratorIconProvider != null) {
      GuiUtil.setFrameDecoratorIcons(fFrameDelegate, decoratorIconProvider);
    }
  }
  
  public Container getContentPane() {
    return getRootPane().getContentPane();
  }
  
  public JRootPane getRootPane() {
    return fFrameDelegate.getRootPane();
  }
  
  public String getTitle() {
    return fFrameDelegate.getTitle();
  }
  
  /**
   * Returns Frame state bits, such as Frame.NORMAL; the pool resets them to NORMAL on dispose.
   */
  public int getExtendedState() {
    return fFrameDelegate.getExtendedState();
  }
  
  public void setDefaultCloseOperation(ECloseBehavior behavior) {
    // Relies on ECloseBehavior ordinals matching the WindowConstants values.
    fFrameDelegate.setDefaultCloseOperation(behavior.ordinal());
  }
  
  public void setExtendedState(int state) {
    fFrameDelegate.setExtendedState(state);
  }
  
  public void setResizable(boolean resizable) {
    fFrameDelegate.setResizable(resizable);
  }
  
  public void setTitle(String title) {
    fFrameDelegate.setTitle(title);
  }
}
