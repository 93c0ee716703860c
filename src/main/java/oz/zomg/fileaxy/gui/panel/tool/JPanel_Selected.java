/*
 * Builds the selection lane: a header with the full selection count and the move/copy/undo button,
 * a help row, a scrolling preview list of selected files with a help note under it, and the
 * selection tool row at the bottom. Splitter orientation and help-box visibility are read from the
 * browser's persister once, during construction, and handed to the list, the tools and each help
 * button. Afterwards the only state kept is the move/copy/undo button.
 */
package oz.zomg.fileaxy.gui.panel.tool;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JScrollPane;

import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.cell.JList_BrowserSelectionPreview;
import oz.zomg.fileaxy.gui.component.JLabel_FullSelectionCount;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;

/**
 * Panel of selected files.
 */
public class JPanel_Selected extends JPanel_ {

    /**
     * Built once when the class loads; the host window manager name from Constants is spliced into
     * two of its sentences.
     */
    private static final String _SELECTION_LANE_HELP =
            Concat.toStr("<HTML><P>Files you select from the left side appear here.</P><BR>" +
                    "<P>Files dropped here from ", Constants.HOST_WINDOW_MANAGER, " are imported and selected.</P><BR>" +
                    "<P>Dragging from here into ", Constants.HOST_WINDOW_MANAGER, " windows will move or copy files on drive media.</P><BR>" +
                    "<P>Dragging from here into another Fileaxy browser window will import and select.</P><BR>");

    /**
     * Assigned inside the header's add chain below, which is the single assignment this final
     * field needs; being public, other code can reach the button after construction.
     */
    public final AbstractButton jPopper_MoveCopyUndo;

    public JPanel_Selected(final FilesBrowser browser) {
        super(new BorderLayout());
        // Read once here and passed to both the preview list and the tool row, so the two start
        // from the same orientation.
        final boolean isVert = browser.getPersister().recallIsSplitterBarVertical();
        final JPanel_ jPanel_All;
        {
            final JPanel_ jPanel_AllToolHeader = JPanelFactory.createLineBoxedJPanel()
                    .add(Box.createHorizontalGlue())
                    .add(new JLabel_FullSelectionCount(browser))
                    .add(Box.createHorizontalGlue())
                    .add(jPopper_MoveCopyUndo = ToolButtonFactory.createSelection_MoveCopyUndoButton(browser));
            final boolean isHelpBox = browser.getPersister().recallIsHelpBoxVisible();
            final JButton_DismissableHelp jButton_SelectAllNoneInvert = new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.NORTH,
                    "<HTML><P>Click above text to define what imported files are selected.</P><BR>" +
                            "<P>This limits command actions to only those indicated in black.</P><BR>",
                    isHelpBox);
            final JButton_DismissableHelp jButton_MoveCopyUndo = new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.NORTH,
                    "<HTML><P>Move selected files, or Copy with [Alt/Opt] key pressed, and Undo to restore.</P><BR>",
                    isHelpBox);
            // The move/copy/undo help sits in a column with vertical glue beneath it, and the
            // whole column is painted in the help colour, so the space the glue fills shares that
            // colour.
            final JPanel_ jPanel_HelpBox = JPanelFactory.createPageBoxedJPanel()
                    .add(jButton_MoveCopyUndo)
                    .add(Box.createVerticalGlue());
            jPanel_HelpBox.setBackground(JButton_DismissableHelp.HELP_ME_COLOR);

            final JPanel_ jPanel_AllToolHeaderHelp = JPanelFactory.createLineBoxedJPanel()
                    .add(jButton_SelectAllNoneInvert)
                    .add(jPanel_HelpBox);

            final JList_BrowserSelectionPreview jList_SelPnl = new JList_BrowserSelectionPreview(browser, isVert);
            final Component jScrollPane_SelPnl = new JScrollPane(jList_SelPnl, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            final JButton_DismissableHelp jButton_SelectLaneHelp = new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.NORTH,
                    _SELECTION_LANE_HELP, isHelpBox);
            final JPanel_SelectionTools jTools = new JPanel_SelectionTools(browser, isVert);

            // Inner border panel: help row on top, scroll pane in the centre taking the spare
            // space, lane help below; the outer panel then adds the header above it and the tools
            // beneath.
            jPanel_All = JPanelFactory.createBorderPanel()
                    .add(jPanel_AllToolHeaderHelp, BorderLayout.NORTH)
                    .add(jScrollPane_SelPnl, BorderLayout.CENTER)
                    .add(jButton_SelectLaneHelp, BorderLayout.SOUTH);
            add(jPanel_AllToolHeader, BorderLayout.NORTH)
                    .add(jPanel_All, BorderLayout.CENTER)
                    .add(jTools, BorderLayout.SOUTH);
            // The listener is attached to the scroll pane rather than the list, so the list's
            // componentResized runs whenever the visible area changes size.
            jScrollPane_SelPnl.addComponentListener(EventConsumer.componentResized(jList_SelPnl::componentResized));
        }
    }
}
