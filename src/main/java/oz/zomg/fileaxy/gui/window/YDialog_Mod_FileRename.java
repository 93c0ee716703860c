/*
 * Modal dialog that renames one file by editing only its name without extension; the extension
 * sits fixed in a label beside the field. Document events from the field keep Rename enabled only
 * while the text is non-empty and differs from the original. The Undo button, Ctrl/Meta-Z and the
 * undo key each restore the original through initField. Rename either passes the new name to the
 * caller's BiConsumer or calls CommanderUtil.renameFile, and then the dialog closes.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JTextFieldFactory;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;

public class YDialog_Mod_FileRename extends YDialog_Modal implements ActionListener, KeyListener, DocumentListener {
    private final transient        Regfi
                                fRegFile;
    /**
     * Optional; when it is null the rename goes through CommanderUtil.renameFile.
     */
    private final BiConsumer<Regfi,String>
                                fNameWithoutExtensionBiConsumer;
    /**
     * The original extensionless name is the baseline for validation and undo; fExtension is empty
     * when the file has no extension.
     */
    private final String        fNonExtensionName, fExtension;


    private final JTextField    jField_Name = JTextFieldFactory.create(32, JTextFieldFactory.MONO_BOLD_14_FONT);

    /**
     * Rename is the south panel's OK button under another label.
     */
    private final AbstractButton ab_Rename = ab_Ok,
                                ab_Copy = new JButton("Copy"),
                                ab_Paste = new JButton("Paste"),
                                ab_Undo = new JButton("Undo");

    public YDialog_Mod_FileRename(Window window, Regfi regFile) {
        this(window, regFile, null);
    }

    public YDialog_Mod_FileRename(Window window, Regfi regFile, BiConsumer<Regfi,String> nameWithoutExtensionBiConsumer) {
        super(window, Concat.toStr("Rename ", regFile.getFileName()),
                YDialog_Modal.EResizable.DISABLE,
                YDialog_Modal.ESouthPanel.CANCEL_OK, new JButton("Rename"));

        this.fRegFile = regFile;
        this.fNameWithoutExtensionBiConsumer = nameWithoutExtensionBiConsumer;
        // Stays disabled until an edit yields a valid new name.
        ab_Rename.setEnabled(false);

        final boolean hasExtension = !regFile.getExtension().isEmpty();

        fNonExtensionName = regFile.getExtensionlessFileName();
        fExtension = hasExtension ? regFile.getExtension() : "";

        // Right alignment keeps the end of the name next to the extension label.
        jField_Name.setHorizontalAlignment(hasExtension ? JTextField.RIGHT : JTextField.LEFT);

        JPanel_ panNorth = JPanelFactory.create()
                .add(ab_Undo)
                    .add(ab_Copy)
                .add(ab_Paste);

        // Runs before pack, so the column count it sets decides the field's packed width.
        initField();

        JLabel labExt = new JLabel(fExtension);
        labExt.setFont(Font.decode("Serif BOLD 17"));
        Icon fileIcon = regFile.getSmallHostOsIcon();

        JPanel_ panCenter = JPanelFactory.create()
                    .add(new JLabel(fileIcon!=null ? fileIcon : Constants.ICON_FILE))
                .add(jField_Name)
                .add(labExt);


        this.add(panNorth, BorderLayout.NORTH).add(panCenter, BorderLayout.CENTER);
        this.pack();

        this.locateUnderMouse(UiConstants.EHorizAlign.CENTER);
        registerAsListener();
        // Focus starts in the field, whose text is fully selected, so typing replaces the whole
        // name.
        jField_Name.requestFocusInWindow();
    }




    /**
     * Resets the field to the original name. Width is clamped to 32..72 columns, so a 10-character
     * name gets 32 and a 100-character name gets 72. Undo is disabled last because setText fires
     * document events, and those enable Undo when this dialog listens to the field.
     */
    private void initField() {
        int cols = Math.max(Math.min(fNonExtensionName.length(), 72), 32);
        jField_Name.setColumns(cols);
        jField_Name.setText(fNonExtensionName);
        jField_Name.selectAll();
        ab_Undo.setEnabled(false);
    }

    /**
     * True only for a non-empty name that differs from the original. With original photo, both
     * photo and the empty text fail, while photo2 passes.
     */
    private boolean doInputValidation() {
        String name = jField_Name.getText();
        return !name.isEmpty() && !this.fNonExtensionName.equals(name);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        Object btn = ae.getSource();
        if (btn == ab_Rename) {
            // Only the base name is passed on; the extension shown in the label is not part of it.
            final String newNameWithoutExtension = jField_Name.getText();
            if (fNameWithoutExtensionBiConsumer!=null) {
                fNameWithoutExtensionBiConsumer.accept(fRegFile, newNameWithoutExtension);
            } else {
                CommanderUtil.renameFile(newNameWithoutExtension, fRegFile);
            }
            this.dispose();
        } else if (btn == ab_Copy) {
            // Copies the field's selected text to the clipboard and closes without renaming.
            jField_Name.copy();
            this.dispose();
        } else if (btn == ab_Paste) {
            // Pastes over the current selection in the field; the document events then
            // re-validate.
            jField_Name.paste();
        } else if (btn == ab_Undo) {
            initField();
        } else if (btn == jField_Name) {
            // Enter in the field fires an action, and doClick presses Rename visibly and runs its
            // handler. This has no effect while the button is disabled.
            ab_Rename.doClick(UiConstants.CLICK_DURATION_MILLISEC);
        }
    }

    @Override public void keyTyped(KeyEvent ke) { /* EMPTY */ }
    @Override public void keyReleased(KeyEvent ke) { /* EMPTY */ }

    @Override
    public void keyPressed(KeyEvent ke) {
        switch(ke.getKeyCode()) {
            case KeyEvent.VK_Z:
                // Ctrl-Z or Cmd-Z restores the original name in one step, not edit by edit.
                if (ke.isMetaDown() || ke.isControlDown())
                    { initField(); }
                return;

            case KeyEvent.VK_UNDO:
                // The dedicated undo key does the same without a modifier.
                initField();
                return;

            default: return;
        }
    }


    @Override
    public void insertUpdate(DocumentEvent de) {
        // Every insert re-checks validity and enables Undo, since the text may now differ from the
        // original.
        ab_Rename.setEnabled(doInputValidation());
        ab_Undo.setEnabled(true);
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
        // Removals get the same re-check as inserts, so clearing the field disables Rename.
        ab_Rename.setEnabled(doInputValidation());
        ab_Undo.setEnabled(true);
    }

    @Override
    public void changedUpdate(DocumentEvent de) { /* EMPTY */ }



}
