/*
 * A JMenu whose add methods return the menu for chaining and silently drop null components, with
 * helpers that add gaps, slop and conditional separators. showPopup opens the popup menu near a
 * mouse point, but only when the parent is on screen. getPopupMenu copies a customized border of
 * this menu onto its popup. A nested item class gives a disabled, borderless entry that never
 * shows a tooltip.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;

public class JMenu_ extends JMenu implements Design.GrUi {

  /**
   * The border a plain JMenu gets when the class loads, used by getPopupMenu to tell whether this
   * menu's border was changed from the default.
   */
  private static final Border _DEFAULT_BORDER = new JMenu().getBorder();
  /**
   * Developer aide switch.
   */
  private static final boolean _DEBUG_WHEN_EA = false;
  /**
   * Assigned null in its declaration and final, so it is null for every instance.
   */
  private final StackTraceElement[] fStackTraceElements = null;

  public JMenu_() {
  }

  public JMenu_(final String pText) {
    super(pText);
  }

  public JMenu_(final String pText, final String pToolTipText) {
    this(pText);
    this.setToolTipText(pToolTipText);
  }

  public JMenu_(final String pText, final Icon pIcon) {
    this(pText);
    this.setIcon(pIcon);
  }

  public JMenu_(final String pText, final String pToolTipText, final Icon pIcon) {
    this(pText);
    this.setToolTipText(pToolTipText);
    this.setIcon(pIcon);
  }

  public JMenu_(final String pText, final String pToolTipText, final Icon pIcon, final Icon pDisabledIconOrNull) {
    this(pText);
    this.setToolTipText(pToolTipText);
    this.setIcon(pIcon);
    this.setDisabledIcon(pDisabledIconOrNull);
  }

  /**
   * Adds the component unless it is null.
   * @param pComp
   *          component to add, may be null
   * @return this, for chaining
   */
  private JMenu_ plus(final Component pComp) {
    if (pComp != null) {
      super.add(pComp);
    }
    return this;
  }

  /**
   * Both add overrides route through plus, so a null item or component is skipped instead of being
   * passed to JMenu, and the covariant return type keeps chained calls typed as JMenu_.
   */
  @Override
  public JMenu_ add(final JMenuItem pMenuItem) {
    return plus(pMenuItem);
  }

  @Override
  public JMenu_ add(final Component pComp) {
    return plus(pComp);
  }

  public final JMenu_ addGap() {
    super.add(GuiFactory.createGap());
    return this;
  }

  public final JMenu_ addSlop() {
    super.add(GuiFactory.createSlop());
    return this;
  }

  /**
   * Adds slop only when the clause holds, so optional spacing can stay inside one chained
   * expression.
   */
  public final JMenu_ addSlop(final boolean pClause) {
    if (pClause) {
      super.add(GuiFactory.createSlop());
    }
    return this;
  }

  public final JMenu_ addJSeparator() {
    return addJSeparator(true);
  }

  /**
   * addJSeparator() calls this with true; callers pass a condition to keep a separator optional
   * without breaking the chain.
   */
  public final JMenu_ addJSeparator(final boolean pClause) {
    if (pClause) {
      super.addSeparator();
    }
    return this;
  }

  public void showPopup(final Component pParentComponent, final MouseEvent pEvent) {
    // The anchor sits one pixel right of the mouse and six pixels above it; a press at (100, 50)
    // opens the popup at (101, 44).
    this.showPopup(pParentComponent, pEvent.getX() + 1, //
        pEvent.getY() - 6);
  }

  public void showPopup(final Component pParentComponent, final int pAnchorX, final int pAnchorY) {
    // When the parent is not displayable or not showing, the call does nothing.
    if (pParentComponent.isDisplayable() && pParentComponent.isShowing()) {
      this.getPopupMenu().show(pParentComponent, pAnchorX, pAnchorY);
    }
  }

  /** Registers this menu, which must be an ActionListener, with all of its buttons. */
  public void registerAsListener() {
    // This precondition matters because the cast below throws ClassCastException when a subclass
    // does not implement ActionListener.
    assert (this instanceof ActionListener);
    final AbstractButton[] abs = ContainerUtil.getAbstractButtons(this);
    ButtonUtil.addActionListener((ActionListener) this, abs);
  }

  @Override
  public JPopupMenu getPopupMenu() {
    // Runs on every fetch of the popup. A null border, or one equal to the default, leaves the
    // popup's own border unchanged.
    final JPopupMenu pm = super.getPopupMenu();
    final Border popupMenuBorderToApply = getBorder();
    if ((popupMenuBorderToApply != null) && (!popupMenuBorderToApply.equals(_DEFAULT_BORDER))) {
      pm.setBorder(popupMenuBorderToApply);
    }
    return pm;
  }

  /**
   * A disabled, borderless item labeled with a class's simple name. It sets a placeholder tip, but
   * its getToolTipText returns null, so no tip is shown. isAppendDeveloperAide returns true for
   * any input.
   */
  private static class JMenuItem_DeveloperAide extends JMenuItem {

    final Class<?> fKlass;
    final StackTraceElement[] fStackTraceElements;

    private JMenuItem_DeveloperAide(final Class<?> pKlass, final StackTraceElement[] pStackTraceElements) {
      super(pKlass.getSimpleName());
      this.fKlass = pKlass;
      this.fStackTraceElements = pStackTraceElements;
      this.setEnabled(false);
      this.setBorder(BorderFactory.createEmptyBorder());
      this.setToolTipText("...");
    }

    @Override
    public String getToolTipText(final MouseEvent pEvent) {
      return null;
    }

    private static boolean isAppendDeveloperAide(final JPopupMenu pJPopupMenuOrNull, final Class<?> pKlass,
        final StackTraceElement[] pStackTraceElements) {
      return true;
    }
  }
}
