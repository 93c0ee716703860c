/*
 * Facade over one AWT Window delegate that exposes a chosen subset of Window calls, each forwarded
 * unchanged. The no-argument constructor takes a pooled JWindow. YFrame and YDialog pass their own
 * pooled delegate through the package-private constructor. Liveness is read from the delegate's
 * name, which YWindowPool sets on dispose. streamInstances finds live wrappers by walking every
 * window in the JVM and following each delegate's back-reference.
 */
package oz.zomg.fileaxy._common.gui.window;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Fn;

public class YWindow implements Design.GrUi {
  
  /**
   * The only state; every forwarding method acts on it directly.
   */
  private final Window fDelegate;
  
  public YWindow() {
    this(YWindowPool.JWindow_Pooled.create());
  }
  
  YWindow(Window delegate) {
    fDelegate = delegate;
    // The repaint runs later on the event dispatch thread; when built on that thread, this is
    // after all constructors have returned.
    SwingUtilities.invokeLater(fDelegate::repaint);
  }
  
  public final Window getDelegateWindow() {
    return fDelegate;
  }
  
  /**
   * Reads the delegate's name, so it becomes true again if the pool later hands the same delegate
   * to another wrapper.
   */
  public boolean isCommissioned() {
    return YWindowPool.isCommissioned(fDelegate);
  }
  
  //
  // Window methods
  //
  
  public void add(Component component) {
    fDelegate.add(component);
  }
  
  public YWindow add(Component component, String constraints) {
    if (component != null) {
      // Only BorderLayout region names are accepted, and only when assertions are enabled; a null
      // component is skipped and the call still returns this for chaining.
      assert ("Center".equals(constraints)
          || "North".equals(constraints)
          || "South".equals(constraints)
          || "West".equals(constraints)
          || "East".equals(constraints));
      fDelegate.add(component, constraints);
    }
    return this;
  }
  
  /**
   * For pooled delegates this resets the window, marks it decommissioned and clears its
   * back-reference to this wrapper.
   */
  public void dispose() {
    fDelegate.dispose();
  }
  
  public Rectangle getBounds() {
    return fDelegate.getBounds();
  }
  
  public int getHeight() {
    return fDelegate.getHeight();
  }
  
  public Point getLocation() {
    return fDelegate.getLocation();
  }
  
  public int getWidth() {
    return fDelegate.getWidth();
  }
  
  public int getX() {
    return fDelegate.getX();
  }
  
  public int getY() {
    return fDelegate.getY();
  }
  
  public boolean isVisible() {
    return fDelegate.isVisible();
  }
  
  public void pack() {
    fDelegate.pack();
  }
  
  public void setAlwaysOnTop(boolean alwaysOnTop) {
    fDelegate.setAlwaysOnTop(alwaysOnTop);
  }
  
  public void setBounds(Rectangle bounds) {
    fDelegate.setBounds(bounds);
  }
  
  public void setFocusable(boolean focusable) {
    fDelegate.setFocusable(focusable);
  }
  
  public void setFocusableWindowState(boolean state) {
    fDelegate.setFocusableWindowState(state);
  }
  
  public void setLayout(LayoutManager layout) {
    fDelegate.setLayout(layout);
  }
  
  public void setLocation(int x, int y) {
    fDelegate.setLocation(x, y);
  }
  
  public void setLocation(Point location) {
    fDelegate.setLocation(location);
  }
  
  public void setLocationByPlatform(boolean locationByPlatform) {
    // Avoids the IllegalComponentStateException that Window throws for this case; turning platform
    // placement off is always passed through.
    if (!locationByPlatform || !fDelegate.isShowing()) {
      // enabling platform placement on a showing window is not allowed
      fDelegate.setLocationByPlatform(locationByPlatform);
    }
  }
  
  public void setMinimumSize(int width, int height) {
    fDelegate.setMinimumSize(new Dimension(width, height));
  }
  
  public void setSize(int width, int height) {
    fDelegate.setSize(width, height);
  }
  
  public void setVisible(boolean visible) {
    fDelegate.setVisible(visible);
  }
  
  public void showWithinScreen() {
    GuiUtil.showWithinScreen(fDelegate);
  }
  
  public void toBack() {
    fDelegate.toBack();
  }
  
  public void toFront() {
    fDelegate.toFront();
  }
  
  //
  // notification hooks
  //
  
  public void addNotify() {
    // to be implemented by subclasses!
  }
  
  /**
   * YFrame and YDialog delegates call this before their own removeNotify, while the native peer
   * still exists.
   */
  public void removeNotify() {
    // to be implemented by subclasses!
  }
  
  //
  // custom helper methods
  //
  
  // NOTE: dispose decommissions the pooled delegate window
 
  @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
  public static <YW extends YWindow> Stream<YW> streamInstances(Class<YW> type) {
    // The always-true predicate keeps every window for the later filters.
    return streamInstances(type, Fn.truePredicate());
  }
  
  /**
   * Walks all JVM windows and applies the predicate to the raw Window. It keeps those that provide
   * a reference and maps each to its wrapper. A null reference fails type::isInstance and is
   * dropped, as is any wrapper whose delegate is decommissioned; a disposed YFrame is excluded at
   * the type filter.
   */
  public static <YW extends YWindow> Stream<YW> streamInstances(Class<YW> type,
                                                                Predicate<Window> windowPredicate)
  {
    return Stream.of(Window.getWindows())
        .filter(windowPredicate)
        .filter(Providers.ReferenceProvidable.class::isInstance)
        .map(Providers.ReferenceProvidable.class::cast)
        .map(Providers.ReferenceProvidable::provideReference)
        .filter(type::isInstance)
        .map(type::cast)
        .filter(YWindow::isCommissioned);
  }
  
}
