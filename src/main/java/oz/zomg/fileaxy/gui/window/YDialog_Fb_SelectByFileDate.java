/*
 * Lets the user set an optional lower date, an optional upper date, or both, then makes the
 * browser's files whose dates fall in that range the only selection, passing the negate setting
 * through to the query. Each of the two _DateComponents rows turns its year field, month list and
 * day field into epoch milliseconds through one shared Calendar. Each row writes that value into a
 * per-browser _BoundedDate, and doInputValidation then checks the two values' order. The
 * _BoundedDate lives in a weak map keyed by browser, so the last dates entered come back when the
 * dialog reopens for the same browser. show gathers file info first and builds the dialog only
 * once that task finishes.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JTextFieldFactory;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.layout.TableLayout;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.TheFileRanger;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;

public class YDialog_Fb_SelectByFileDate extends AYDialog_Fb implements ActionListener, DocumentListener
{
    /**
     * One Calendar in the default time zone, shared by every row of every dialog; each use first
     * sets it fully (setTimeInMillis, or every date and time field plus milliseconds), so nothing
     * from an earlier use leaks into a result.
     */
    private static final Calendar                        _SCRATCH_CALENDAR;
    /**
     * Weak keys let a browser's remembered bounds be dropped once nothing else refers to that
     * browser; computeIfAbsent gives every dialog for one browser the same _BoundedDate instance.
     */
    private static final Map<FilesBrowser, _BoundedDate> _WEAK_BROWSER_TO_BOUNDED_MAP;
    static
    {
        _SCRATCH_CALENDAR = Calendar.getInstance();
        _WEAK_BROWSER_TO_BOUNDED_MAP = new WeakHashMap<>();
    }
    private final RfPredicates.ENegate fNegate;
    /**
     * Shared by both rows: they write into it, and doInputValidation and doSearch read it.
     */
    private final transient _BoundedDate fBounded;
    private final transient _DateComponents fLo;
    private final transient _DateComponents fHi;

    private final AbstractButton ab_Select;

    private YDialog_Fb_SelectByFileDate(FilesBrowser theChosenOne, RfPredicates.ENegate negate)
    {
        super(theChosenOne,
              "Select File Dates",
              YDialog_Modal.EResizable.DISABLE,
              YDialog_Modal.ESouthPanel.CANCEL_OK,
              new ButtonUtil.JButton_("Select",
                                      "Select only files within the dates",
                                      Constants.ICON_SELECTION,
                                      Constants.DISABLE_ICON_SELECTION));
        fNegate = negate;
        // Later code enables, clicks and matches event sources against this reference, which is
        // the base class's OK button.
        ab_Select = ab_Ok;

        // The bounds must exist before the rows, because each row's constructor fills its widgets
        // from them; the validation that follows writes the widgets back and sets Select's enabled
        // state before the dialog shows.
        fBounded = _init(theChosenOne);
        fLo = new _DateComponents(true, fBounded);
        fHi = new _DateComponents(false, fBounded);
        doInputValidation();

        // The heading shows the span of file dates known to TheFileRanger, as year-month-day, to
        // guide what the user enters.
        final String theTitle = Concat.toStr("From ",
                                             TimeUtil.getYearMonthDay(TheFileRanger.INSTANCE.getOldestEpochMillisec()),
                                             " to ",
                                             TimeUtil.getYearMonthDay(TheFileRanger.INSTANCE.getNewestEpochMillisec()));
        final JLabel jLabel_Title = new JLabel(theTitle, JLabel.CENTER);
        jLabel_Title.setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
        jLabel_Title.setBorder(UiConstants.GAPx2_BORDER);
        jLabel_Title.setForeground(Color.DARK_GRAY);

        // Four columns give one line per bound: checkbox, year, month, day, in the order the
        // components are added below.
        final TableLayout theLayout = new TableLayout(4,
                                                      TableLayout.EAlignVertical.CENTER,
                                                      TableLayout.EAlignHorizontal.LEADING);
        theLayout.setGap(5, 10);
        final JPanel jWhile = new JPanel_(theLayout)
                .add(fLo.jCheck_Bound)
                .add(fLo.jField_Year)
                .add(fLo.jCombo_Month)
                .add(fLo.jField_Day)

                .add(fHi.jCheck_Bound)
                .add(fHi.jField_Year)
                .add(fHi.jCombo_Month)
                .add(fHi.jField_Day)
                ;
        jWhile.setBorder(UiConstants.GAPx2_BORDER);

        add(jLabel_Title, BorderLayout.NORTH).add(jWhile, BorderLayout.CENTER);
        pack();
        locateUnderMouse(UiConstants.EHorizAlign.LEFT);
        registerAsListener();
        fLo.jField_Year.requestFocusInWindow();
    }

    /**
     * Returns this browser's remembered bounds, creating the defaults (both checked, from a year
     * back to now) on first use.
     */
    private static _BoundedDate _init(FilesBrowser theChosenOne)
    {
        return _WEAK_BROWSER_TO_BOUNDED_MAP.computeIfAbsent(theChosenOne, browser -> new _BoundedDate());
    }

    /**
     * Each row's doValidation writes its bound into fBounded, so the order check reads fresh
     * values. Both rows are always revalidated and written back, even while fLo is invalid.
     * Equal dates pass, but having no bound checked fails.
     */
    private boolean doInputValidation()
    {
        final _BoundedDate theBounded = this.fBounded;
        boolean theValid = fLo.doValidation() & fHi.doValidation();

        // Example: lower 2024-03-10 and upper 2024-03-01, both checked, give hi < lo and disable
        // Select; unchecking either box skips the order test, since the open side holds a fallback
        // that is not compared.
        if (theValid && ((!theBounded.mIsLoBounded && !theBounded.mIsHiBounded) ||
                         (theBounded.mIsLoBounded && theBounded.mIsHiBounded && theBounded.mHiLocalEpochMillisec < theBounded.mLoLocalEpochMillisec)))
        {
            theValid = false;
        }
        ab_Select.setEnabled(theValid);
        return theValid;
    }

    /**
     * Queries only if the input still validates, otherwise beeps; the result replaces the
     * browser's current selection.
     */
    private void doSearch()
    {
        // local calendar dates are shifted by the time zone's raw offset before querying
        final long normalEpochMillisec = TimeZone.getDefault().getRawOffset();
        if (doInputValidation())
        {
            final Regfi[] theArray = this.getFilesBrowser()
                                         .getNapReducer()
                                         .queryDateRange(fNegate,
                                                         fBounded.mLoLocalEpochMillisec + normalEpochMillisec,
                                                         fBounded.mHiLocalEpochMillisec + normalEpochMillisec);
            this.getFilesBrowser()
                .getCommander()
                .selectExclusively(theArray);
        } else
        {
            GuiUtil.beep();
        }
    }

    @Override
    public void actionPerformed(ActionEvent theEvent)
    {
        final Object eventSource = theEvent.getSource();
        if (eventSource == ab_Select)
        {
            doSearch();
            this.dispose();
        } else if (eventSource == fLo.jField_Year ||
                   eventSource == fLo.jField_Day ||
                   eventSource == fHi.jField_Year ||
                   eventSource == fHi.jField_Day)
        {
            ab_Select.doClick(UiConstants.CLICK_DURATION_MILLISEC);
        } else if (eventSource != ab_Cancel)
        {
            doInputValidation();
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    { ab_Select.setEnabled(doInputValidation()); }

    @Override
    public void removeUpdate(DocumentEvent e)
    { ab_Select.setEnabled(doInputValidation()); }

    @Override
    public void changedUpdate(DocumentEvent e)
    { }

    public static void show(FilesBrowser theChosenOne, RfPredicates.ENegate theNegate)
    {
        // Runs CancelTask_GatherFileInfo over the browser's inventory first; the dialog is
        // constructed and shown only inside the completion consumer, which receives the browser
        // and ignores the new file list.
        CancelTask_GatherFileInfo.assess(new FileControlConfig(theChosenOne,
                                                               true,
                                                               false),
                                         theChosenOne.getInventory()
                                                     .stream(),
                                         Fn.NOP,
                                         GuiUtil.edtWrappedConsumer((browser, newFileList) -> new YDialog_Fb_SelectByFileDate(browser, theNegate).showWithinScreen()));
    }

    /**
     * Mutable per-browser state: which bounds are checked and the instants the rows last computed.
     * Each row rewrites its half on every validation, so the values carry over into the next
     * dialog for the same browser.
     */
    private static class _BoundedDate
    {
        private boolean mIsLoBounded = true;
        private boolean mIsHiBounded = true;
        // one year of 365.25 days earlier
        private long mLoLocalEpochMillisec = System.currentTimeMillis() - 31557600000L;
        private long mHiLocalEpochMillisec = System.currentTimeMillis();
    }

    /**
     * One line of the dialog for either the lower or the upper bound; it owns its four widgets and
     * converts between them and its half of the shared _BoundedDate.
     */
    private static class _DateComponents
    {
        private final boolean fIsLowerBound;
        private final _BoundedDate fBoundedDate;

        private final AbstractButton jCheck_Bound = new JCheckBox();
        private final JComboBox<String> jCombo_Month = new JComboBox<>(TimeUtil.LOCALIZED_NUMERIC_MONTH_NAMES);
        private final JTextField jField_Year = JTextFieldFactory.createNumeric(5);
        private final JTextField jField_Day = JTextFieldFactory.createNumeric(3);

        @SuppressWarnings("MagicNumber")
        private _DateComponents(boolean isLowerBound, _BoundedDate theBoundedDate)
        {
            fIsLowerBound = isLowerBound;
            fBoundedDate = theBoundedDate;

            // Showing as many rows as there are months lets the whole list open without a
            // scrollbar.
            jCombo_Month.setMaximumRowCount(jCombo_Month.getItemCount());
            if (isLowerBound)
            {
                jCheck_Bound.setText("After");
                jCheck_Bound.setSelected(theBoundedDate.mIsLoBounded);
            } else
            {
                jCheck_Bound.setText("Before");
                jCheck_Bound.setSelected(theBoundedDate.mIsHiBounded);
            }
            // Splits the stored instant into calendar fields in the default zone; Calendar.MONTH
            // is zero-based and is used directly as the list index. Example: an instant on
            // 2024-03-10 local time gives year 2024, month index 2, day 10.
            _SCRATCH_CALENDAR.setTimeInMillis(isLowerBound ?
                                              theBoundedDate.mLoLocalEpochMillisec :
                                              theBoundedDate.mHiLocalEpochMillisec);

            final int theYear = _SCRATCH_CALENDAR.get(Calendar.YEAR);
            final int theMonth = _SCRATCH_CALENDAR.get(Calendar.MONTH);
            final int theDay = _SCRATCH_CALENDAR.get(Calendar.DAY_OF_MONTH);
            jField_Year.setText(String.valueOf(theYear));
            jCombo_Month.setSelectedIndex(theMonth);
            jField_Day.setText(String.valueOf(theDay));

            // Keeping the checkbox and month list out of the focus cycle makes Tab move only
            // between the text fields.
            jCheck_Bound.setFocusable(false);
            jCombo_Month.setFocusable(false);
            jField_Year.requestFocusInWindow();
        }

        @SuppressWarnings({
                                  "OverlyComplexMethod","MagicNumber"
                          })
        private boolean doValidation()
        {
            final boolean isSelected = jCheck_Bound.isSelected();
            jCombo_Month.setEnabled(isSelected);
            jField_Year.setEnabled(isSelected);
            jField_Year.setEditable(isSelected);
            jField_Year.setFocusable(isSelected);

            jField_Day.setEnabled(isSelected);
            jField_Day.setEditable(isSelected);
            jField_Day.setFocusable(isSelected);

            // Fallback when the row is unchecked or its input fails: 0 for the lower bound, the
            // current time for the upper, so an open side does not narrow the range.
            long theMillisec = fIsLowerBound ?
                               0 :
                               System.currentTimeMillis();
            // An unchecked row is valid whatever its fields hold; a checked row needs both fields
            // non-empty before any parsing.
            boolean theValid = !isSelected || (!jField_Year.getText()
                                                           .isEmpty() &&
                                               !jField_Day.getText()
                                                          .isEmpty());

            if (isSelected && theValid)
            {
                try
                {
                    // NumberFormatException extends IllegalArgumentException, so unparsable text
                    // lands in the same catch as the range checks.
                    final int theYear = Integer.parseInt(jField_Year.getText());
                    // Years outside 1981..2038 turn the year field red; the day field is then not
                    // examined, so its colour stays as it was.
                    if (theYear < 1981 || theYear > 2038)
                    {
                        throw new IllegalArgumentException("out-of-range year=" + theYear);
                    } else
                    {
                        jField_Year.setForeground(Color.BLACK);
                        try
                        {
                            final int theDay = Integer.parseInt(jField_Day.getText());
                            // The day is checked only against 1..31, not against the month; the
                            // Calendar is lenient by default, so February 31 2023 rolls over to
                            // March 3 2023.
                            if (theDay < 1 || theDay > 31)
                            {
                                throw new IllegalArgumentException("out-of-range day=" + theDay);
                            } else
                            {
                                jField_Day.setForeground(Color.BLACK);
                                // Hours, minutes, seconds and milliseconds are all zeroed, giving
                                // the start of the chosen local day.
                                _SCRATCH_CALENDAR.set(theYear, jCombo_Month.getSelectedIndex(), theDay, 0, 0, 0);
                                _SCRATCH_CALENDAR.set(Calendar.MILLISECOND, 0);
                                theMillisec = _SCRATCH_CALENDAR.getTimeInMillis();
                            }
                        } catch (IllegalArgumentException theError)
                        {
                            jField_Day.setForeground(Color.RED);
                            theValid = false;
                        }
                    }
                } catch (IllegalArgumentException theError)
                {
                    jField_Year.setForeground(Color.RED);
                    theValid = false;
                }
            }

            // Written back whether or not the row is valid, so the shared bounds always mirror the
            // current checkbox and hold the fallback when the input failed.
            if (fIsLowerBound)
            {
                fBoundedDate.mIsLoBounded = isSelected;
                fBoundedDate.mLoLocalEpochMillisec = theMillisec;
            } else
            {
                fBoundedDate.mIsHiBounded = isSelected;
                fBoundedDate.mHiLocalEpochMillisec = theMillisec;
            }
            return theValid;
        }
    }
}
