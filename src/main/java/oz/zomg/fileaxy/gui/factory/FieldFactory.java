/*
 * Builds the single-line notes field for a file browser, showing the persisted note and handing
 * the typed text to the browser's commander when the user presses Enter.
 */
package oz.zomg.fileaxy.gui.factory;

import javax.swing.JTextField;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JTextFieldFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;

/** Create input fields and input field widgets */
public class FieldFactory implements Design.Factory {

    private FieldFactory() {
    }

    /** Text field for user notes, and input action */
    public static JTextField createUserNoteField(final FilesBrowser browser) {
        final JTextField userNotesField = JTextFieldFactory.create(8, JTextFieldFactory.MONO_BOLD_13_FONT,
            "<HTML>[Enter] your note for these files<BR><I>Appears as browser name"
        );

        final String savedNote = browser.getPersister().recallUserNote();
        // An empty saved note shows the placeholder Notes instead, so pressing Enter in an
        // untouched field submits that word as the note.
        userNotesField.setText(savedNote.isEmpty() ? "Notes" : savedNote);

        userNotesField.setMargin(UiConstants.ZERO_INSET);
        userNotesField.addActionListener(e -> {
            // After saving, the whole text is selected so that the next typing replaces it.
            final JTextField userNotesTF = (JTextField) e.getSource();
            browser.getCommander().setUserNote(userNotesTF.getText());
            userNotesTF.selectAll();
        });
        return userNotesField;
    }
}
