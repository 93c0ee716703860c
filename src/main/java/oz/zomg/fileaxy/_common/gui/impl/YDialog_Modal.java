/*
 * Builds a modal dialog with an optional south row of Cancel and OK buttons chosen by ESouthPanel,
 * and the helpers that subclasses use after filling it. registerAsListener wires one listener
 * object into the content pane's buttons, text fields, combo boxes, lists and tables according to
 * the listener interfaces it implements, and attaches the Cancel behaviour when the Cancel button
 * was placed. locateUnderMouse places the dialog relative to the pointer, and dispose disables
 * both buttons before the window goes away.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ButtonFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.window.ECloseBehavior;
import oz.zomg.fileaxy._common.gui.window.YDialog;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;

public class YDialog_Modal extends YDialog {

    /**
     * CANCEL_OK shows Cancel, the twixt panel and OK separated by slop; CANCEL or OK shows one
     * button; DISABLE adds no south row.
     */
    public enum ESouthPanel { CANCEL, CANCEL_OK, OK, DISABLE }

    public enum EResizable implements EnumNamingConvention.AbleName { ENABLE, DISABLE }


    protected final AbstractButton ab_Cancel =
            // JButton_Cancel handles its own cancel listener
            new JButton_Cancel(false);
    protected final AbstractButton ab_Ok;

    /**
     * Added to the layout only in CANCEL_OK, between the two buttons, so content put here shows
     * only in that mode.
     */
    protected final JPanel_ jPanel_SouthernTwixt =
            JPanelFactory.createLineBoxedJPanel();
    private final JPanel_ jSouthPanel_withButtons =
            JPanelFactory.createCenterFlowJPanel();


    protected YDialog_Modal(final Window owner, final String title,
            final EResizable isResizable,
            final ESouthPanel southPanel, final AbstractButton ab_Ok) {
        // With an owner, only that owner's document is blocked; with none, the whole application
        // is.
        super(owner, title, (owner != null)
                ? Dialog.ModalityType.DOCUMENT_MODAL //just this window (and documents)
                : Dialog.ModalityType.APPLICATION_MODAL);
        setLocationByPlatform(true);
        setResizable(isResizable.isEnable());
        setLayout(new BorderLayout());
        ((JComponent) getContentPane()).setBorder(UiConstants.GAPx2_BORDER);
        if (ab_Ok != null) {
            // OK never takes focus.
            ab_Ok.setFocusable(false);
        }
        this.ab_Ok = ab_Ok;
        switch (southPanel) {
            case CANCEL_OK:
                jSouthPanel_withButtons
                        .add(ab_Cancel)
                        .addSlop()
                        .add(jPanel_SouthernTwixt)
                        .addSlop()
                        .add(ab_Ok);
                break;
            case CANCEL:
                jSouthPanel_withButtons.add(ab_Cancel);
                break;
            case OK:
                jSouthPanel_withButtons.add(ab_Ok);
                break;
            case DISABLE:
                break;
            default:
                break;
        }
        // DISABLE never adds the south row, so its buttons are not in the content pane for
        // registerAsListener to find.
        if (southPanel != ESouthPanel.DISABLE) {
            add(jSouthPanel_withButtons, BorderLayout.SOUTH);
        }
        setDefaultCloseOperation(ECloseBehavior.DISPOSE_ON_CLOSE);
    }


    protected JPanel_ getSouthernTwixtPanel() {
        return jPanel_SouthernTwixt;
    }

    /**
     * Uses the current size, so the dialog should be sized before this is called; a 200x100 dialog
     * with the pointer at (500,400) is placed at (500,400) for LEFT, (400,350) for CENTER and
     * (300,350) for RIGHT.
     */
    protected final void locateUnderMouse(final UiConstants.EHorizAlign alignWithMouse) {
        int xLeftOffset, yTopOffset;
        switch (alignWithMouse) {
            case LEFT:
                xLeftOffset = 0; yTopOffset = 0;
                break;
            case RIGHT:
                xLeftOffset = getWidth(); yTopOffset = getHeight()/2;
                break;
            case CENTER:
                xLeftOffset = getWidth()/2; yTopOffset = getHeight()/2;
                break;
            default:
                throw new IllegalArgumentException();
        }
        final Point mouseXY = MouseInfo.getPointerInfo().getLocation();
        setLocation(mouseXY.x - xLeftOffset, mouseXY.y - yTopOffset);
    }

    // will use 'this' for all listener-interfaces implemented
    protected void registerAsListener() {
        registerAsListener(this);
    }

    // registers 'listener' for each listener-interface it implements
    public void registerAsListener(final Object listener) {
        final Container contentPane = getContentPane();
        final AbstractButton[] buttons = ContainerUtil.getAbstractButtons(contentPane);
        final JTextField[] textFields = ContainerUtil.getChildren(JTextField.class, contentPane);
        final JComboBox[] comboBoxes = ContainerUtil.getChildren(JComboBox.class, contentPane);
        for (final AbstractButton button : buttons) {
            //must not have 'confirm' focus
            button.setFocusable(false);
        }
        // Each interface the listener implements is checked on its own, so one object can receive
        // action, key, document and selection events.
        if (listener instanceof ActionListener) {
            final ActionListener actionListener = (ActionListener) listener;
            for (final AbstractButton button : buttons) {
                button.addActionListener(actionListener);
            }
            for (final JTextField textField : textFields) {
                textField.addActionListener(actionListener);
            }
            for (final JComboBox comboBox : comboBoxes) {
                comboBox.addActionListener(actionListener);
            }
        }
        if (listener instanceof KeyListener) {
            final KeyListener keyListener = (KeyListener) listener;
            for (final JTextField textField : textFields) {
                textField.addKeyListener(keyListener);
            }
        }
        if (listener instanceof DocumentListener) {
            final DocumentListener listener2 = (DocumentListener) listener;
            for (final JTextField textField : textFields) {
                textField.getDocument().addDocumentListener(listener2);
            }
        }
        if (listener instanceof ListSelectionListener) {
            final ListSelectionListener listener3 = (ListSelectionListener) listener;
            for (final JList list : ContainerUtil.getChildren(JList.class, contentPane)) {
                list.addListSelectionListener(listener3);
            }
            for (final JTable table : ContainerUtil.getChildren(JTable.class, contentPane)) {
                // Tables report selection through their selection model, not the table itself.
                table.getSelectionModel().addListSelectionListener(listener3);
            }
        }
        if (ab_Ok != null) {
            ButtonFactory.conformDefault(ab_Ok);
        }
        // The Cancel button has a parent only in CANCEL and CANCEL_OK, so only those modes get its
        // cancel listener.
        if (ab_Cancel.getParent() != null) {
            ((JButton_Cancel) ab_Cancel).addCancelListener();
        }
    }

    @Override //Window
    public void dispose() {
        // Note: Accelerator keys (e.g.: Esc, Enter) could still 'fire' buttons after disposed
        // If JButton disabled: Accelerator does not fire for those
        if (ab_Ok != null) {
            // Both buttons are disabled before the window is disposed.
            ab_Ok.setEnabled(false);
        }
        ab_Cancel.setEnabled(false);
        super.dispose();
    }
}
