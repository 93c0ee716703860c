/*
 * Wraps JOptionPane in static calls that show modal dialogs and turn the results into this class's
 * enums. Info and error messages go through showMessage, which posts a dialog with only an OK
 * button to the Swing event queue and returns at once. The confirmation, fill-in and choice
 * methods block until the user answers and then return that answer. Every message passes through
 * _conformMessage first. The order of constants in EPurpose, EChoices and EUserResponse is part of
 * the mapping to JOptionPane's integer constants, so reordering them changes which dialog is shown
 * or which answer is reported.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.StrUtil;

public class ModalDialogFactory implements Design.Factory
{
// STATIC ------------------------------------------------------------------------------------------

/**
 * Parent for dialogs that are not tied to any component.
 */
public static final Component APPLICATION_MODAL = null;

/**
 * getConst depends on this constant order: ERROR gives 0, INFORMATION 1, WARNING 2 and QUESTION 3,
 * which match JOptionPane's message types, so inserting or moving a constant changes the icon and
 * style shown.
 */
public enum EPurpose
{
 PLAIN,
 ERROR,
 INFORMATION,
 WARNING,
 QUESTION;

 // Maps onto the JOptionPane message type constants (PLAIN_MESSAGE == -1)
 private int getConst()
 { return ordinal() - 1; }
}

// Ordinals match the JOptionPane option type constants
public enum EChoices
{
 YES_NO,
 YES_NO_CANCEL,
 OK_CANCEL,
 /**
  * OK has ordinal 3, which is not one of JOptionPane's option types, so showConfirmation sends it
  * to showMessageDialog instead of showConfirmDialog.
  */
 OK;
}

/**
 * showConfirmation indexes values() by the JOptionPane return value plus one, so this order must
 * stay fixed; YES and OK both come back as 0 and so share YES_OK.
 */
public enum EUserResponse
{
 CLOSED,
 YES_OK,
 NO,
 CANCEL;
}

/**
 * Only the static methods are used; no instances are made.
 */
private ModalDialogFactory() {}

// PUBLIC ------------------------------------------------------------------------------------------

public static void showInfo(final Component middle, final String title, final String message)
{ showMessage(middle, title, EPurpose.INFORMATION, message); }

/**
 * Because showMessage goes through invokeLater, this returns before the dialog is shown and can be
 * called from any thread.
 */
public static void showError(final Component middle, final String title, final String message)
{ showMessage(middle, title, EPurpose.ERROR, message); }

/**
 * With OK_CANCEL the result is YES_OK for OK, CANCEL for Cancel (JOptionPane's 2 maps to index 3),
 * or CLOSED when the window is dismissed.
 */
public static EUserResponse showConfirmationQuestion(final Component middle, final String title, final String message)
{ return showConfirmation(middle, title, EPurpose.QUESTION, message, EChoices.OK_CANCEL); }

public static EUserResponse showConfirmationWarning(final Component middle, final String title, final String message)
{ return showConfirmation(middle, title, EPurpose.WARNING, message, EChoices.OK_CANCEL); }

public static EUserResponse showConfirmation(
 final Component middle,
 final String title,
 final EPurpose PURPOSE,
 final String message,
 final EChoices CHOICES)
{
 EUserResponse userResponse;

 // A message dialog collects no answer, so the result is always CLOSED.
 if (CHOICES == EChoices.OK)
 {
  JOptionPane.showMessageDialog(middle, _conformMessage(message), title, PURPOSE.getConst());
  userResponse = EUserResponse.CLOSED;
 }
 else
 {
  // Blocks until the dialog is dismissed; for example, pressing No returns 1, and 1 + 1 selects
  // NO.
  int choice = JOptionPane.showConfirmDialog(middle,
                                             _conformMessage(message),
                                             title,
                                             CHOICES.ordinal(),
                                             PURPOSE.getConst());

  // CLOSED == -1; YES == 0; NO == 1; CANCEL == 2;
  userResponse = EUserResponse.values()[choice + 1];
 }

 return userResponse;
}

public static String showFillInTheBlankQuestion(
 final Component middle,
 final String title,
 final Icon OPTIONAL_ICON,
 final String QUESTION,
 final String OPTIONAL_DEFAULT)
{
 String userResponse;

 // Passing no selection values makes JOptionPane show a text field; it returns null when the
 // dialog is cancelled or closed.
 Object response = JOptionPane.showInputDialog(
  middle,
  _conformMessage(QUESTION),
  title,
  JOptionPane.QUESTION_MESSAGE,
  OPTIONAL_ICON,
  null,
  OPTIONAL_DEFAULT);

 // A null result stays null, so callers can tell a cancel apart from an empty answer.
 if (response != null) { userResponse = response.toString(); }
 else { userResponse = null; }

 return userResponse;
}

public static <T> T showMultipleChoiceQuestion(
 final Component middle,
 final String title,
 final String QUESTION,
 final T OPTIONAL_DEFAULT,
 final T[] CHOICES)
{
 // With a choices array JOptionPane shows a selection list and returns the chosen element, or null
 // on cancel, so the unchecked cast holds as long as CHOICES really holds T values.
 Object response = JOptionPane.showInputDialog(
  middle,
  _conformMessage(QUESTION),
  title,
  JOptionPane.QUESTION_MESSAGE,
  null,
  CHOICES,
  OPTIONAL_DEFAULT);

 @SuppressWarnings("unchecked")
 T userResponse = (T) response;

 return userResponse;
}

public static <T> T showMultipleChoiceButtons(
 final Component middle,
 final String title,
 final Icon OPTIONAL_ICON,
 final String QUESTION,
 final T[] CHOICES,
 final T OPTIONAL_DEFAULT)
{
 // Each element of CHOICES becomes a button, and the return value is the index of the button
 // pressed, or -1 when the dialog is closed without a choice.
 int curIndex = JOptionPane.showOptionDialog(
  middle,
  _conformMessage(QUESTION),
  title,
  JOptionPane.DEFAULT_OPTION,
  JOptionPane.PLAIN_MESSAGE,
  OPTIONAL_ICON,
  CHOICES,
  OPTIONAL_DEFAULT);

 T userResponse;

 if (curIndex == -1) { userResponse = null; }
 else { userResponse = CHOICES[curIndex]; }

 return userResponse;
}

// PRIVATE -----------------------------------------------------------------------------------------

// HTML messages have their line separators stripped; anything else is passed through unchanged
private static String _conformMessage(final String MESSAGE)
{
 String userMessage;

 // The null check must come before startsWith; the match is case-sensitive, so a message starting
 // with "<html>" keeps its line separators.
 if ((MESSAGE != null) && (MESSAGE.startsWith("<HTML>")))
 {
  // Remove line separators
  if (MESSAGE.contains(StrUtil.LINE_SEPARATOR)) { userMessage = MESSAGE.replace(StrUtil.LINE_SEPARATOR, ""); }
  else { userMessage = MESSAGE; }
 }
 else { userMessage = MESSAGE; }

 return userMessage;
}

private static void showMessage(
 final Component MIDDLE,
 final String TITLE,
 final EPurpose PURPOSE,
 final String MESSAGE)
{
 // Runs on the event dispatch thread later, so the caller never waits for the user to press OK.
 SwingUtilities.invokeLater(() -> {
  showConfirmation(MIDDLE, TITLE, PURPOSE, MESSAGE, EChoices.OK);
 });
}

}
