/*
 * Holds the pooled Swing delegates behind YWindow, YFrame and YDialog, and keeps their
 * commissioned state in the AWT window name. Each pooled subclass holds a volatile back-reference
 * to its wrapper and forwards addNotify/removeNotify to it before calling super. On dispose it
 * resets shared state through _clear plus its own defaults, then disposes, marks the name, drops
 * the reference and strips listeners. _create either recommissions a matching disposed window by
 * clearing its name or builds a new one; the wrapper must call setReference afterwards. The debug
 * helpers do nothing while _DEBUG is false.
 */
package oz.zomg.fileaxy._common.gui.window;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Comparator;
import java.util.EventListener;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.util.PlatformUtil;

/*
 * Pool of Swing delegate windows. Disposed windows are reset and marked as
 * decommissioned, and are reused instead of creating new instances
 * (except on MS Windows).
 */
class YWindowPool implements Design.Pool {
  
  /**
   * Any window carrying this name counts as decommissioned, whoever set it.
   */
  private static final String _DECOMMISSION_GUARD = "DECOMMISSIONED";
  static boolean isDecommissioned(Window delegate) {
    // Requires a non-null delegate; a null name counts as commissioned.
    return _DECOMMISSION_GUARD.equals(delegate.getName());
  }
  
  static boolean isCommissioned(Window delegate) {
    return !isDecommissioned(delegate);
  }
  
  private static final boolean _IS_MAC_OR_LINUX_KERNEL_LEAKING = true;
  
  /**
   * While false, the debug adapter is null and every debug helper returns at once.
   */
  private static final boolean _DEBUG = false;
  private static final Class<EventListener>[] _EVENT_LISTENER_CLASSES =
      (Class<EventListener>[]) CachedEmptyArray.NO_CLASSES;
  
  /**
   * Built only in debug mode; each override keeps the adapter's behaviour and then prints the
   * event.
   */
  private static final WindowAdapter _DEBUG_WINDOW_ADAPTER = (!_DEBUG) ? null : new WindowAdapter() {
    @Override
    public void windowOpened(WindowEvent e) {
      super.windowOpened(e);
      _printf(e);
    }
    
    @Override
    public void windowClosing(WindowEvent e) {
      super.windowClosing(e);
      _printf(e);
    }
    
    @Override
    public void windowClosed(WindowEvent e) {
      super.windowClosed(e);
      _printf(e);
    }
    
    @Override
    public void windowIconified(WindowEvent e) {
      super.windowIconified(e);
      _printf(e);
    }
    
    @Override
    public void windowDeiconified(WindowEvent e) {
      super.windowDeiconified(e);
      _printf(e);
    }
    
    @Override
    public void windowActivated(WindowEvent e) {
      super.windowActivated(e);
      _printf(e);
    }
    
    @Override
    public void windowDeactivated(WindowEvent e) {
      super.windowDeactivated(e);
      _printf(e);
    }
    
    @Override
    public void windowLostFocus(WindowEvent e) {
      super.windowLostFocus(e);
      _printf(e);
    }
    
    @Override
    public void windowGainedFocus(WindowEvent e) {
      super.windowGainedFocus(e);
      _printf(e);
    }
    
    @Override
    public void windowStateChanged(WindowEvent e) {
      super.windowStateChanged(e);
      _printf(e);
    }
  };
  
  private YWindowPool() {
  }
  
  private static void _printf(WindowEvent e) {
    if (_DEBUG) {
      // The event text is passed to printf as the format itself.
      System.out.printf(
          "\n"
              + "YW   =" + _objId(e.getComponent()) + "\n"
              + "ID   =" + "WindowEvent[" + e.getID() + "]" + "\n"
              + "WAS  =" + e.getOldState() + "\n"
              + "IS   =" + e.getNewState() + "\n"
              + "OPP  =" + _objId(e.getOppositeWindow()) + "\n"
              + ""
      );
    }
  }
  
  private static void _debugListen(Window window) {
    if (!_DEBUG) return;
    // Dumps before and after adding the adapter, so the two dumps show it appear.
    _dumpWindowEventListeners(window);
    window.addWindowListener(_DEBUG_WINDOW_ADAPTER);
    _dumpWindowEventListeners(window);
  }
  
  /**
   * Synchronized on the pool class, so dumps from different threads do not interleave.
   */
  private static synchronized void _dumpWindowEventListeners(Window window) {
    if (!_DEBUG) return;
    System.out.println(YWindowPool.class + "  WINDOW LISTENER DUMP  " + window + "/" + _objId(window));
    for (Class<EventListener> lCclass : _EVENT_LISTENER_CLASSES) {
      printListeners(window.getListeners(lCclass));
    }
    printListeners(window.getWindowListeners());
    printListeners(window.getWindowFocusListeners());
    printListeners(window.getWindowStateListeners());
    printListeners(window.getComponentListeners());
  }
  
  private static String _objId(Object obj) {
    // Gives the simple class name, '@' and the identity hash in hex, or "null".
    return (obj != null
          ? obj.getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(obj))
          : "null");
  }
  
  /**
   * Delegate for plain YWindow instances.
   */
  static final class JWindow_Pooled extends JWindow implements Providers.ReferenceProvidable<YWindow> {
    
    /**
     * Volatile so a reference set or cleared on one thread is seen on others; null means no
     * wrapper is attached.
     */
    private volatile YWindow vAddRemoveYw = null;
    
    private JWindow_Pooled() {
    }
    
    void setReference(YWindow vAddRemoveYw) {
      this.vAddRemoveYw = vAddRemoveYw;
    }
    
    @Override
    public YWindow provideReference() {
      return vAddRemoveYw;
    }
    
    {
      // Instance initializers run only for new instances, not when _create reuses one.
      if (_DEBUG) {
        _debugListen(this);
      }
    }
    
    @Override
    public void dispose() {
      // On a second dispose the window is already decommissioned, so the reset is skipped and only
      // super.dispose, the name and the listener removal repeat.
      if (isCommissioned(this)) {
        YWindowPool._clear(this, getRootPane());
        setRootPane(new JRootPane());
      }
      // The name is set after the reset, so isCommissioned stays true while _clear runs.
      super.dispose();
      setName(YWindowPool._DECOMMISSION_GUARD);
      // Clearing the reference makes provideReference return null, which drops this window from
      // streamInstances.
      vAddRemoveYw = null;
      YWindowPool._unlisten(this);
    }
    
    @Override
    public void addNotify() {
      // The wrapper hook runs before the peer is created; the null check covers the time before
      // setReference and after dispose.
      if (vAddRemoveYw != null) {
        vAddRemoveYw.addNotify();
      }
      super.addNotify();
    }
    
    @Override
    public void removeNotify() {
      if (vAddRemoveYw != null) {
        vAddRemoveYw.removeNotify();
      }
      super.removeNotify();
    }
    
    static JWindow_Pooled create() {
      // With a null owner, any decommissioned JWindow_Pooled qualifies, since it is not a Dialog.
      return _create(JWindow_Pooled.class, null, window -> new JWindow_Pooled());
    }
  }
  
  static final class JFrame_Pooled extends JFrame implements Providers.ReferenceProvidable<YWindow> {
    
    private volatile YFrame vAddRemoveYf = null;
    
    private JFrame_Pooled() {
    }
    
    void setReference(YFrame vAddRemoveYf) {
      this.vAddRemoveYf = vAddRemoveYf;
    }
    
    @Override
    public YWindow provideReference() {
      return vAddRemoveYf;
    }
    
    {
      if (_DEBUG) {
        _debugListen(this);
      }
    }
    
    @Override
    public void dispose() {
      if (isCommissioned(this)) {
        // The JFrame-specific defaults below return a reused frame to a plain state before a new
        // YFrame sets its own title.
        YWindowPool._clear(this, getRootPane());
        setRootPane(new JRootPane());
        
        setExtendedState(Frame.NORMAL);
        setVisible(false);
        setEnabled(true);
        setResizable(true);
        setTitle("");
        
        // A reused frame ignores close requests until its new wrapper sets a close operation.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      }
      super.dispose();
      setName(YWindowPool._DECOMMISSION_GUARD);
      vAddRemoveYf = null;
      YWindowPool._unlisten(this);
    }
    
    @Override
    public void addNotify() {
      if (vAddRemoveYf != null) {
        vAddRemoveYf.addNotify();
      }
      super.addNotify();
    }
    
    @Override
    public void removeNotify() {
      if (vAddRemoveYf != null) {
        vAddRemoveYf.removeNotify();
      }
      super.removeNotify();
    }
    
    static JFrame_Pooled create() {
      return _create(JFrame_Pooled.class, null, window -> new JFrame_Pooled());
    }
  }
  
  static final class JDialog_Pooled extends JDialog implements Providers.ReferenceProvidable<YWindow> {
    
    private volatile YDialog vAddRemoveYd = null;
    
    private JDialog_Pooled(Window owner) {
      super(owner);
    }
    
    void setReference(YDialog vAddRemoveYd) {
      this.vAddRemoveYd = vAddRemoveYd;
    }
    
    @Override
    public YWindow provideReference() {
      return vAddRemoveYd;
    }
    
    {
      if (_DEBUG) {
        _debugListen(this);
      }
    }
    
    @Override
    public void dispose() {
      // Same reset order as the frame; YDialog's constructor always overwrites the title and
      // modality set here.
      if (isCommissioned(this)) {
        YWindowPool._clear(this, getRootPane());
        setRootPane(new JRootPane());
        
        setVisible(false);
        setEnabled(true);
        setResizable(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setTitle("");
      }
      super.dispose();
      setName(YWindowPool._DECOMMISSION_GUARD);
      vAddRemoveYd = null;
      YWindowPool._unlisten(this);
    }
    
    @Override
    public void addNotify() {
      if (vAddRemoveYd != null) {
        vAddRemoveYd.addNotify();
      }
      super.addNotify();
    }
    
    @Override
    public void removeNotify() {
      if (vAddRemoveYd != null) {
        vAddRemoveYd.removeNotify();
      }
      super.removeNotify();
    }
    
    static JDialog_Pooled create(Window owner) {
      // The constructor reference serves as the factory, receiving the owner that _create is
      // given.
      return _create(JDialog_Pooled.class, owner, JDialog_Pooled::new);
    }
    
  }
  
  private static synchronized <W extends Window>
  W _create(Class<W> windowClass, Window owner, Function<Window, W> factory)
  {
    // Holds only when assertions are enabled; synchronization on the pool class additionally
    // serializes concurrent callers.
    assert (SwingUtilities.isEventDispatchThread());
  
    Window result = null;
    
    // window instances are not reused on MS Windows
    if (!PlatformUtil.IS_JVM_ON_MSWIN) {
      // Candidates are decommissioned windows of the requested class. With an owner given, the
      // window's owner must be equal to it; with a null owner, a dialog must have no owner while
      // other windows qualify with any owner. Among
      // candidates, the window owning the most windows wins.
      result = Stream.of(Window.getWindows())
          .filter(windowClass::isInstance)
          .filter(YWindowPool::isDecommissioned)
          .filter(
              (owner != null
                  ? window -> owner.equals(window.getOwner())
                  : window -> !(window instanceof Dialog) || window.getOwner() == null
              )
          )
          .max(Comparator.comparing(w -> w.getOwnedWindows().length))
          .orElse(null)
      ;
    }
    
    // If no candidate exists, or on MS Windows, a fresh window is built with the given owner.
    // Clearing the name on a reused window makes isCommissioned true again. Of two disposed frames
    // owning 2 and 0 windows, the first is reused.
    if (result == null) {
      // create a new window
      result = factory.apply(owner);
    }
    else {
      // reuse a decommissioned window
      result.setName(null);
    }
    
    // Succeeds in both branches, since candidates passed windowClass::isInstance and the factory
    // builds that class.
    return windowClass.cast( result );
  }
  
  /**
   * Removes every window and component listener, including ones the pool or debug code added;
   * focus and state listeners are left in place.
   */
  private static synchronized void _unlisten(Window lWindow) {
    for (WindowListener lW : lWindow.getWindowListeners()) {
      lWindow.removeWindowListener(lW);
    }
    for (ComponentListener lC : lWindow.getComponentListeners()) {
      lWindow.removeComponentListener(lC);
    }
  }
  
  private static synchronized void _clear(Window window, JRootPane rootPane) {
    // Hiding first matters: setLocationByPlatform(true) below would throw on a showing window.
    window.setVisible(false);
    window.setAlwaysOnTop(false);
    window.setFocusable(true);
    window.setFocusableWindowState(true);
    
    // reset Component state
    window.setLayout(new BorderLayout());
    
    window.setBounds(0, 0, 64, 32);
    window.setLocation(0, 0);
    window.setLocationByPlatform(true);
    window.setPreferredSize(null);
    window.setMinimumSize(new Dimension(64, 64));
    window.setMaximumSize(null);
    window.setIconImage(null);
    
    rootPane.setDefaultButton(null);
    
    // unbind mappings
    for (ActsOn.EWhere lWhere: ActsOn.EWhere.values()) {
      // Each ordinal is passed as a JComponent input-map condition, so EWhere's constant order
      // must match those condition values.
      rootPane.getInputMap(lWhere.ordinal()).clear();
    }
    rootPane.getActionMap().clear();
    
    // remove child components
    rootPane.getContentPane().removeAll();
    // After emptying the content pane, this also removes the root pane's own children.
    rootPane.removeAll();
  }
  
  private static void printListeners(EventListener[] listeners) {
    if (_DEBUG) {
      // Prints only the listener array's type and length, not the listeners themselves.
      System.out.println(YWindowPool.class + "  class=" + listeners.getClass().getSimpleName() + "  length=" + listeners.length);
    }
  }
}
