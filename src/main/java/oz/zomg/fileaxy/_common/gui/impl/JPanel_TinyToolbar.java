/*
 * A compact toolbar that shows one of several buttons at a time. With more than one button, a
 * 15-pixel picker button sits before them. Pressing the picker swaps between two buttons, or with
 * three or more opens a popup menu whose items choose which button is visible. Only the first
 * button is visible at the start.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.UiConstants;

class JPanel_TinyToolbar extends JPanel {

  private final AbstractButton ab_ToolsPicker;
  private final AbstractButton[] fAbs;

  public JPanel_TinyToolbar(final AbstractButton pAbOne, final AbstractButton pAbDuo) {
    // In the two-button form, the picker's preview starts as the second button's icon, which is
    // the hidden button at first.
    this(pAbDuo.getIcon(), pAbOne, pAbDuo);
  }

  JPanel_TinyToolbar(final Icon pPreviewIcon, final AbstractButton... pAbs) {
    super(null);

    this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

    // Always created, but added and wired to a listener only when more than one button is given,
    // so mousePressed runs only with two or more buttons.
    this.ab_ToolsPicker = new JButton();

    this.fAbs = pAbs;

    // With no buttons the panel stays empty.
    if (pAbs.length == 0) {
      return;
    }

    if (pAbs.length > 1) {
      final Dimension insertFactory = new Dimension(15, 15);
      ab_ToolsPicker.setMaximumSize(insertFactory);
      ab_ToolsPicker.setMinimumSize(insertFactory);
      ab_ToolsPicker.setPreferredSize(insertFactory);
      ab_ToolsPicker.setBorderPainted(false);
      ab_ToolsPicker.setContentAreaFilled(false);
      ab_ToolsPicker.setMargin(UiConstants.ZERO_INSET);
      ab_ToolsPicker.setIcon(pPreviewIcon);
      this.add(ab_ToolsPicker);
      // Reacts on press rather than on click.
      ab_ToolsPicker.addMouseListener(EventConsumer.mousePressed(this::mousePressed));
    }

    // only the first button is shown initially
    for (final AbstractButton ab : pAbs) {
      ab.setVisible(ab == pAbs[0]);
      this.add(ab);
    }
  }

  private void mousePressed(final MouseEvent pEvent) {
    final AbstractButton[] abs = fAbs;
    // Example: while abs[0] is visible, a press hides it, shows abs[1], and sets the picker to
    // abs[0]'s icon, so the picker always previews the hidden button.
    if (abs.length == 2) {
      // swap the visible button; the picker shows the icon of the hidden one
      if (!abs[0].isVisible()) {
        ab_ToolsPicker.setIcon(abs[1].getIcon());
        abs[0].setVisible(true);
        abs[1].setVisible(false);
      } else {
        ab_ToolsPicker.setIcon(abs[0].getIcon());
        abs[0].setVisible(false);
        abs[1].setVisible(true);
      }
      this.invalidate();
    } else {
      // A new popup is built on every press, with one item per button. Choosing an item shows only
      // the matching button; on this path the picker icon is left unchanged.
      final JMenu_ popupMenu = new JMenu_();
      for (final AbstractButton ab : abs) {
        final JMenuItem popupMenuItem = new JMenuItem(ab.getText(), ab.getIcon());
        popupMenu.add(popupMenuItem);
        popupMenuItem.addActionListener(action -> {
          for (final AbstractButton ab2 : fAbs) {
            ab2.setVisible(ab2 == ab);
          }
          this.invalidate();
        });
      }
      // JMenu_.showPopup places the popup one pixel right of the press and six pixels above it,
      // and does nothing if the picker is not showing.
      popupMenu.showPopup(ab_ToolsPicker, pEvent);
    }
  }
}
