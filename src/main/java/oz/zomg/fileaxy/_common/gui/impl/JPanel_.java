/*
 * A JPanel whose add methods return the panel for chaining and skip null arguments. It also has
 * shortcuts that wrap text in a JLabel, place a component at a BorderLayout position, or append
 * slop from GuiFactory.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;

public class JPanel_ extends JPanel implements Design.GrUi {

  //----------------------v JPanel(LayoutManager layout) v---------------------//

  public JPanel_() {
  }

  public JPanel_(final LayoutManager pLayoutManager) {
    super(pLayoutManager);
  }
  //----------------------^ JPanel(LayoutManager layout) ^---------------------//
  //-------------------------v Component add(Component) v-----------------------//

  @Override
  public JPanel_ add(final Component pComp) {
    /* null is ignored so calls can be chained */
    if (pComp != null) {
      super.add(pComp);
    }
    return this;
  }

  /**
   * "Center", "North", ...
   */
  public JPanel_ add(final Component pComp, final String pBorderLayoutConstant) {
    // The null check comes first, so a null component is skipped with any constraint, even one the
    // assertion would reject.
    if (pComp != null) {
      // Only the five classic BorderLayout names pass. Others, such as PAGE_START, fail when
      // assertions are enabled.
      assert (BorderLayout.CENTER.equals(pBorderLayoutConstant)) || (BorderLayout.NORTH.equals(pBorderLayoutConstant)) //
          || (BorderLayout.SOUTH.equals(pBorderLayoutConstant)) || (BorderLayout.WEST.equals(pBorderLayoutConstant)) || (BorderLayout.EAST.equals(pBorderLayoutConstant));
      super.add(pComp, pBorderLayoutConstant);
    }
    return this;
  }

  public JPanel_ add(final String pTextInJLabel) {
    if (pTextInJLabel != null) {
      super.add(new JLabel(pTextInJLabel));
    }
    return this;
  }

  /**
   * A null text adds nothing. A null tip adds the label with no tooltip.
   */
  public JPanel_ add(final String pTextInJLabel, final String pToolTipText) {
    if (pTextInJLabel != null) {
      final JLabel label = new JLabel(pTextInJLabel);
      label.setToolTipText(pToolTipText);
      super.add(label);
    }
    return this;
  }

  //--------------------------^ Component add(Component) ^------------------------//

  public JPanel_ addSlop() {
    super.add(GuiFactory.createSlop());
    return this;
  }
}
