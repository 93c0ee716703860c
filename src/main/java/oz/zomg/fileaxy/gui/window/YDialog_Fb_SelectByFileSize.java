/*
 * Lets the user make a set of the browser's files the only selection, by size, in one of three
 * ways chosen by tab: a range with an optional minimum and maximum, each given as a count of a
 * binary unit, the N largest files, or the zero-byte files. The negate setting is applied in each
 * of the three. doInputValidation parses the field contents into a per-browser _BoundedSize held
 * in a weak map, so entries come back the next time the dialog opens for the same browser. Select
 * dispatches on the visible tab to one of three search methods, which read that shared state and
 * replace the selection with their result.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JTextFieldFactory;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.layout.TableLayout;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.TheFileRanger;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;

@SuppressWarnings("SameParameterValue")
public class YDialog_Fb_SelectByFileSize extends AYDialog_Fb implements ActionListener, DocumentListener
{
    private static final boolean _IS_MAC_RESOURCE_FORK_CONSIDERED;
    static
    {
        _IS_MAC_RESOURCE_FORK_CONSIDERED = false;
    }
    /**
     * These indexes must match the order of the addTab calls in the constructor, because
     * actionPerformed switches on the selected tab index.
     */
    private static final int _RANGED_TAB_INDEX = 0;
    private static final int _LARGEST_TAB_INDEX = _RANGED_TAB_INDEX + 1;
    private static final int _EMPTY_FILE_TAB_INDEX = _LARGEST_TAB_INDEX + 1;
    /**
     * Used both as the initial Top count and as the value stored when a count below 1 is entered.
     */
    private static final int _DEFAULT_ONLY_LARGEST_COUNT;
    static
    {
        _DEFAULT_ONLY_LARGEST_COUNT = 10;
    }
    /**
     * Units for the two range fields, each a power of 1024; a stored byte bound is the entered
     * number times fMultiplier, e.g. 9 MB = 9 × 1048576 = 9437184 bytes.
     */
    private enum EMagnitude
    {
        Bytes(1),
        KB(1024L),
        MB(1024L * 1024L),
        GB(1024L * 1024L * 1024L),
        TB(1024L * 1024L * 1024L * 1024L);

        private final long fMultiplier;
        EMagnitude(long multiplier)
        {
            fMultiplier = multiplier;
        }
    }

    /**
     * Weak keys let a browser's remembered settings be dropped once the browser is no longer
     * referenced; every dialog for one browser shares the same _BoundedSize.
     */
    private static final Map<FilesBrowser,_BoundedSize> _WEAK_BROWSER_TO_BOUNDED_MAP;
    static { _WEAK_BROWSER_TO_BOUNDED_MAP = new WeakHashMap<>(); }
    private final RfPredicates.ENegate fNegate;
    private final transient _BoundedSize fBounded;

    private final JComboBox<EMagnitude> jCombo_Lo = new JComboBox<>(EMagnitude.values());
    private final JComboBox<EMagnitude> jCombo_Hi = new JComboBox<>(EMagnitude.values());
    private final JTextField jField_Lo = JTextFieldFactory.createNumeric(12);
    private final JTextField jField_Hi = JTextFieldFactory.createNumeric(12);
    private final JTextField jField_Top = JTextFieldFactory.createNumeric(6);
    private final AbstractButton jCheck_Lo = new JCheckBox("At Least");
    private final AbstractButton jCheck_Hi = new JCheckBox("At Most");
    private final AbstractButton jRadio_DataFork = new JRadioButton("Data");
    private final AbstractButton jRadio_RsrcFork = new JRadioButton("Resource");

    private final AbstractButton ab_Select;
    private final JTabbedPane fNorthTabPane;

    private YDialog_Fb_SelectByFileSize(FilesBrowser theChosenOne, final RfPredicates.ENegate theNegate)
    {
        // The title reports the smallest and largest file sizes known to TheFileRanger in
        // human-readable form.
        super(theChosenOne,
              Concat.toStr("Select File Sizes from ",
                           FileUtil.humanizeByteSize(TheFileRanger.INSTANCE.getSmallestFileSize()),
                           " to ",
                           FileUtil.humanizeByteSize(TheFileRanger.INSTANCE.getLargestFileSize())),
              YDialog_Modal.EResizable.DISABLE,
              YDialog_Modal.ESouthPanel.CANCEL_OK,
              new ButtonUtil.JButton_("Select",
                                      "Select only files within the sizes",
                                      Constants.ICON_SELECTION,
                                      Constants.DISABLE_ICON_SELECTION));
        fNegate = theNegate;
        ab_Select = ab_Ok;
        fNorthTabPane = new JTabbedPane(SwingConstants.TOP);

        // The pair is kept mutually exclusive only by the handling in actionPerformed; Data is the
        // starting choice.
        jRadio_DataFork.setSelected(true);
        // The tab strip and unit lists stay out of the focus cycle so Tab moves between the text
        // fields.
        fNorthTabPane.setFocusable(false);
        jCombo_Lo.setFocusable(false);
        jCombo_Hi.setFocusable(false);

        // init must run before doInputValidation: it loads the remembered values into the widgets,
        // and validation then reads the widgets back and recomputes mLoSize and mHiSize from them.
        fBounded = init(theChosenOne);
        doInputValidation();

        final JPanel emptySizePane = JPanelFactory.create()
                                                  .add("Files containing zero bytes");

        final JPanel largestPane = JPanelFactory.create()
                                                .add("Top ").add(jField_Top);
        largestPane.setBorder(UiConstants.GAP_BORDER);

        final JPanel rangePane;
        {
            // Three columns per bound line: checkbox, number, unit.
            final TableLayout theLayout = new TableLayout(3,
                                                          TableLayout.EAlignVertical.CENTER,
                                                          TableLayout.EAlignHorizontal.LEADING);
            theLayout.setGap(5, 10);
            rangePane = new JPanel_(theLayout)
                    .add(jCheck_Lo)
                    .add(jField_Lo)
                    .add(jCombo_Lo)

                    .add(jCheck_Hi)
                    .add(jField_Hi)
                    .add(jCombo_Hi)
                    ;
            rangePane.setBorder(UiConstants.GAP_BORDER);
        }

        fNorthTabPane.addTab("Range", rangePane);
        fNorthTabPane.addTab("Largest", largestPane);
        fNorthTabPane.addTab("Empty", emptySizePane);

        // Fixed struts pad the packed, non-resizable dialog: 170 pixels on each side of the tabs
        // and 15 in the centre.
        final Component theHorizontalStrut = Box.createHorizontalStrut(170);
        final Component theHorizontalStrut2 = Box.createHorizontalStrut(170);
        final Component theVerticalStrut = Box.createVerticalStrut(15);
        add(fNorthTabPane, BorderLayout.NORTH).add(theVerticalStrut, BorderLayout.CENTER).add(theHorizontalStrut, BorderLayout.WEST).add(theHorizontalStrut2, BorderLayout.EAST);

        pack();
        this.locateUnderMouse(UiConstants.EHorizAlign.LEFT);
        registerAsListener();
        jField_Lo.requestFocusInWindow();
    }

    /**
     * Fetches or creates this browser's _BoundedSize and copies each remembered value into its
     * widget; setSelectedItem finds the stored unit because both lists hold the EMagnitude
     * constants themselves.
     */
    private _BoundedSize init(FilesBrowser theChosenOne)
    {
        final _BoundedSize ranger = _WEAK_BROWSER_TO_BOUNDED_MAP.computeIfAbsent(theChosenOne, browser -> new _BoundedSize());
        jField_Top.setText(String.valueOf(ranger.mOnlyLargestCount));

        jCheck_Lo.setSelected(ranger.mIsLoBounded);
        jCheck_Hi.setSelected(ranger.mIsHiBounded);

        jField_Lo.setText(String.valueOf(ranger.mLoUnit));
        jField_Hi.setText(String.valueOf(ranger.mHiUnit));

        jCombo_Lo.setSelectedItem(ranger.mLoMagnitude);
        jCombo_Hi.setSelectedItem(ranger.mHiMagnitude);

        (ranger.mIsLoBounded ? jField_Lo : jField_Hi).requestFocusInWindow();
        return ranger;
    }

    @SuppressWarnings("OverlyComplexMethod")
    private boolean doInputValidation()
    {
        final _BoundedSize theBounded = this.fBounded;
        boolean theValid = true;

        try
        {
            // parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
            // before the assignment, so unparsable text leaves the stored count unchanged; a
            // parsed count below 1 is replaced by 10 and still marked red.
            theBounded.mOnlyLargestCount = Integer.parseInt(jField_Top.getText());
            if (theBounded.mOnlyLargestCount < 1)
            {
                theBounded.mOnlyLargestCount = _DEFAULT_ONLY_LARGEST_COUNT;
                throw new IllegalArgumentException("out-of-range count=" + theBounded.mOnlyLargestCount);
            } else
            {
                jField_Top.setForeground(Color.BLACK);
            }
        } catch (IllegalArgumentException theError)
        {
            jField_Top.setForeground(Color.RED);
            theValid = false;
        }

                // The minimum's widgets follow its checkbox, and the checkbox state is stored even
                // if the number then fails.
                final boolean isLoSelected = jCheck_Lo.isSelected();
                theBounded.mIsLoBounded = isLoSelected;
                jCombo_Lo.setEnabled(isLoSelected);
                jField_Lo.setEnabled(isLoSelected);
                jField_Lo.setEditable(isLoSelected);
                jField_Lo.setFocusable(isLoSelected);

                if (isLoSelected)
                {
                    theBounded.mLoMagnitude = (EMagnitude) jCombo_Lo.getSelectedItem();
                    try
                    {
                        // Negative or unparsable units mark the field red; the byte size is
                        // computed only after the unit passes, so on failure mLoSize keeps its
                        // earlier value.
                        theBounded.mLoUnit = Long.parseLong(jField_Lo.getText());
                        if (theBounded.mLoUnit < 0)
                        {
                            throw new IllegalArgumentException("out-of-range unit=" + theBounded.mLoUnit);
                        }
                        theBounded.mLoSize = theBounded.mLoUnit * theBounded.mLoMagnitude.fMultiplier;
                        jField_Lo.setForeground(Color.BLACK);
                    } catch (IllegalArgumentException theError)
                    {
                        jField_Lo.setForeground(Color.RED);
                        theValid = false;
                    }
                } else
                {
                    // An unchecked minimum becomes 0 bytes, so the lower end admits every file.
                    theBounded.mLoSize = 0;

                }

                final boolean isHiSelected = jCheck_Hi.isSelected();
                theBounded.mIsHiBounded = isHiSelected;
                jCombo_Hi.setEnabled(isHiSelected);
                jField_Hi.setEnabled(isHiSelected);
                jField_Hi.setEditable(isHiSelected);
                jField_Hi.setFocusable(isHiSelected);

                if (isHiSelected)
                {
                    theBounded.mHiMagnitude = (EMagnitude) jCombo_Hi.getSelectedItem();
                    try
                    {
                        theBounded.mHiUnit = Long.parseLong(jField_Hi.getText());
                        if (theBounded.mHiUnit < 0)
                        {
                            throw new IllegalArgumentException("out-of-range unit=" + theBounded.mHiUnit);
                        }
                        theBounded.mHiSize = theBounded.mHiUnit * theBounded.mHiMagnitude.fMultiplier;
                        jField_Hi.setForeground(Color.BLACK);
                        theValid &= true;
                    } catch (IllegalArgumentException theError)
                    {
                        jField_Hi.setForeground(Color.RED);
                        theValid = false;
                    }
                } else
                {
                    // An unchecked maximum becomes Long.MAX_VALUE, so the upper end admits every
                    // file.
                    theBounded.mHiSize = Long.MAX_VALUE;

                }
                // Order is compared in bytes, not in entered numbers: 2048 KB (2097152) against 1
                // MB (1048576) fails, while 1024 KB against 1 MB passes as equal. With one bound
                // checked there is nothing to compare; with none the range is rejected.
                if (theBounded.mIsLoBounded && theBounded.mIsHiBounded)
                {
                    theValid &= theBounded.mLoSize <= theBounded.mHiSize;
                } else
                {
                    if (theBounded.mIsLoBounded || theBounded.mIsHiBounded)
                    {
                        /*NOP*/
                    } else
                    {
                        theValid = false;
                    }
                }
        ab_Select.setEnabled(theValid);
        return theValid;
    }

    /**
     * Queries the size range only if validation still passes, otherwise beeps; fNegate goes to the
     * query, and the result replaces the selection.
     */
    private void doRangeSearch()
    {
        if (doInputValidation())
        {
            final Regfi[] theArray = this.getFilesBrowser()
                                         .getNapReducer()
                                         .queryFileSizeRange(fNegate,
                                                             fBounded.mLoSize,
                                                             fBounded.mHiSize);
            this.getFilesBrowser()
                .getCommander()
                .selectExclusively(theArray);
        } else
        {
            GuiUtil.beep();
        }
    }

    /**
     * Works on the browser's inventory directly instead of a query. Without negation it sorts by
     * size descending and keeps the first mOnlyLargestCount files; with negation it sorts
     * ascending and keeps all but that many, which leaves out the largest ones. Example: 25 files
     * and a count of 10 select the 10 largest, or, negated, the 15 smallest.
     */
    private void doLargestSearch()
    {
        final Regfi[] theSet;
        if (fNegate == RfPredicates.ENegate.DISABLE)
        {
            theSet = this.getFilesBrowser()
                         .getInventory()
                         .stream()
                         .sorted(RfComparators.FILE_SIZE_COMPARATOR.reversed())
                         .limit(fBounded.mOnlyLargestCount)
                         .toArray(Regfi.ARRAY_FACTORY);
        } else
        {
            // Math.max keeps the limit at 0 when the count exceeds the inventory, since
            // Stream.limit rejects a negative size; 4 files and a count of 10 select nothing when
            // negated.
            final long theLimit = Math.max(0, this.getFilesBrowser()
                                                  .getInventory()
                                                  .getCount() - fBounded.mOnlyLargestCount);
            theSet = this.getFilesBrowser()
                         .getInventory()
                         .stream()
                         .sorted(RfComparators.FILE_SIZE_COMPARATOR)
                         .limit(theLimit)
                         .toArray(Regfi.ARRAY_FACTORY);
        }
        this.getFilesBrowser()
            .getCommander()
            .selectExclusively(theSet);
    }

    private void doEmptyFileSearch()
    {
        // Negation is expressed through the size range rather than the flag: unnegated asks for
        // sizes 0..0, the empty files, and negated asks for 1..Long.MAX_VALUE, every non-empty
        // file.
        final Regfi[] theArray = this.getFilesBrowser()
                                     .getNapReducer()
                                     .queryFileSizeRange(RfPredicates.ENegate.DISABLE,
                                                         fNegate == RfPredicates.ENegate.DISABLE ? 0 : 1,
                                                         fNegate == RfPredicates.ENegate.DISABLE ? 0 : Long.MAX_VALUE);
        this.getFilesBrowser()
            .getCommander()
            .selectExclusively(theArray);
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public void actionPerformed(ActionEvent theEvent)
    {
        final Object eventSource = theEvent.getSource();
        if (eventSource == ab_Select)
        {
            switch(fNorthTabPane.getSelectedIndex())
            {
                case _RANGED_TAB_INDEX:
                    doRangeSearch();
                    break;
                case _LARGEST_TAB_INDEX:
                    doLargestSearch();
                    break;
                case _EMPTY_FILE_TAB_INDEX:
                    doEmptyFileSearch();
                    break;
                default:
                    // Reached only if the selected index matches none of the three constants; with
                    // assertions off the dialog then closes without selecting.
                    assert false;
                    break;
            }
            this.dispose();
        } else if (eventSource == jRadio_DataFork)
        {
            jRadio_RsrcFork.setSelected(false);
        } else if (eventSource == jRadio_RsrcFork)
        {
            jRadio_DataFork.setSelected(false);
        } else if (eventSource == jField_Hi ||
                   eventSource == jField_Lo ||
                   eventSource == jField_Top)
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
        // Gathers file info for the browser's inventory through CancelTask_GatherFileInfo, then
        // constructs and shows the dialog from the completion consumer, ignoring the new file list
        // it receives.
        CancelTask_GatherFileInfo.assess(new FileControlConfig(theChosenOne,false,true),
                                         theChosenOne.getInventory()
                                                     .stream(),
                                         Fn.NOP,
                                         GuiUtil.edtWrappedConsumer((browser, newFileList) ->  new YDialog_Fb_SelectByFileSize(browser, theNegate).showWithinScreen()));
    }

    /**
     * Mutable per-browser settings, written by doInputValidation and read by the searches.
     * Defaults are a 9 MB to 99 MB range with both ends checked and a Top count of 10; mLoSize and
     * mHiSize start at 0, but the constructor's validation recomputes them before any search reads
     * them.
     */
    private static class _BoundedSize
    {
        private boolean mIsLoBounded = true;
        private boolean mIsHiBounded = true;
        private long mLoUnit = 9;
        private long mHiUnit = 99;
        private long mLoSize = 0;
        private long mHiSize = 0;
        private EMagnitude mLoMagnitude = EMagnitude.MB;
        private EMagnitude mHiMagnitude = EMagnitude.MB;
        private int mOnlyLargestCount = _DEFAULT_ONLY_LARGEST_COUNT;
    }
}
