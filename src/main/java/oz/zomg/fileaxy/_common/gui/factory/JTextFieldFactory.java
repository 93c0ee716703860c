/*
 * Builds JTextFields with a common font, white background, optional tooltip and two shared
 * listeners. The focus listener selects all text on focus gain and drops the selection to a caret
 * at the end on focus loss. The key listener moves the caret on arrow keys: up and down jump to
 * the start and end, and left and right collapse a full selection. createNumeric builds a
 * JFormattedTextField that accepts only non-negative whole numbers without grouping separators,
 * then passes it through the same setup.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.NumberFormatter;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.EventConsumer;

public class JTextFieldFactory implements Design.Factory {
    private JTextFieldFactory() { }



    public static final Font  MONO_BOLD_16_FONT    = Font.decode("Monospaced BOLD 16");
    public static final Font  MONO_BOLD_14_FONT    = Font.decode("Monospaced BOLD 14");
    public static final Font  MONO_BOLD_13_FONT    = Font.decode("Monospaced BOLD 13");

    public static final Color FIELD_BACK_COLOR = Color.WHITE;

    private static final int _SELECTION_AT_START =         0;
    /**
     * JTextComponent.select clamps indexes to the text length, so this value always lands the
     * caret at the end of the text.
     */
    private static final int _SELECTION_AT_END   = 999999999;
    /**
     * One instance is added to every created field; it keeps no state and acts on the event
     * source.
     */
    public static final FocusAdapter SELECTION_ALL_NONE_FOCUS_ADAPTER = new FocusAdapter() {
        @Override public void focusGained(FocusEvent e) {
            if (e.getSource() instanceof JTextField) {
                ((JTextField) e.getSource()).selectAll();
            }
        }
        // Collapses the selection to a caret at the end, so the next focus gain starts from no
        // selection.
        @Override public void focusLost(FocusEvent e) {
            if (e.getSource() instanceof JTextField) {
                ((JTextField) e.getSource()).select(_SELECTION_AT_END, _SELECTION_AT_END);
            }
        }
    };
    /**
     * Shared by every created field and, like the focus adapter, only acts when the source is a
     * JTextField.
     */
    public static final KeyListener SMARTER_CURSOR_ADAPTER = EventConsumer.keyPressed(ke->{
        if (ke.getSource() instanceof JTextField) {
            final JTextField text = (JTextField) ke.getSource();
            // Empty text also counts as fully selected, since both selection ends and the length
            // are 0.
            final boolean  fullyTxtSelected =
                (text.   getSelectionStart()==0) &&
                (text.getSelectionEnd() == text.getText().length());
            
            switch (ke.getKeyCode()) {
                // Left collapses to the start only when everything is selected; a partial
                // selection is left alone here.
                case KeyEvent.VK_LEFT : { if (fullyTxtSelected)
                    { text.select(0, 0); }
                    break;
                }
                // Up and Down act regardless of the current selection.
                case KeyEvent.VK_UP   : {
                    text.select(0, 0);
                    break;
                }
                case KeyEvent.VK_DOWN : {
                    text.select(_SELECTION_AT_END, _SELECTION_AT_END);
                    break;
                }
                case KeyEvent.VK_RIGHT: {
                    if (fullyTxtSelected) {
                        text.select(_SELECTION_AT_END, _SELECTION_AT_END);
                    }
                    break;
                }
            }
        }
    });


    /**
     *
     * @param         columns Keyboard start width
     * @return GUI-v1 default font and NO information text!
     */
    public static JTextField create(int columns) {
        return create(columns, MONO_BOLD_16_FONT, null);
    }
    public  static JTextField create(int columns, String informationalText) {
        return create(columns, MONO_BOLD_16_FONT, informationalText);
    }
    public  static JTextField create(int columns, Font     font             ) {
        return create(columns, font,              null);
    }
    public  static JTextField create(int columns, Font     font, String informationalText) {
        final JTextField textField = new JTextField(columns);
        return _conform(textField, font, informationalText);
    }
    /**
     * Every path funnels here, so each field gets the same setup; a null infoText leaves the field
     * without a tooltip.
     */
    private static JTextField _conform(final JTextField tf, Font font, String infoText) {
            tf.setFont         (font);
            tf.setToolTipText  (infoText);
            tf.setBackground   (FIELD_BACK_COLOR);
            tf.addFocusListener(SELECTION_ALL_NONE_FOCUS_ADAPTER);
            tf.addKeyListener  (SMARTER_CURSOR_ADAPTER);

            return tf;
    }


    // Prepare NO-COMMA INTEGER specification
    private static final NumberFormat _NO_COMMA_INTEGER_FORMAT = NumberFormat.getIntegerInstance();
    static {   _NO_COMMA_INTEGER_FORMAT.setGroupingUsed(false);   }

    private static final KeyStroke _ESCAPE_KS = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    /**
     * Non-negative whole-number field; invalid edits are rejected and Escape is swallowed.
     */
    public static JTextField createNumeric(int columns) {
        // With grouping off, 1234 is shown as "1234", not "1,234". Values are Longs, edits that
        // would not parse are rejected as typed, and the minimum is 0.
        final NumberFormatter numberFormatter = new NumberFormatter(_NO_COMMA_INTEGER_FORMAT);
                              numberFormatter.setValueClass  (Long.class);
                              numberFormatter.setAllowsInvalid(false);
                              numberFormatter.setMinimum(0L);

        final JTextField textField = new JFormattedTextField(numberFormatter);
        textField.setColumns(columns);
        // Maps Escape in the field's focused InputMap to a fresh key with no entry in the
        // ActionMap, so no field action runs for that key.
        textField.getInputMap().put(_ESCAPE_KS, new Object());

        return _conform(textField, MONO_BOLD_16_FONT, "Type a numeric value");
    }
}
