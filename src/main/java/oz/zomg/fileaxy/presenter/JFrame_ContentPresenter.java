/*
 * A Swing window that shows a set of files one at a time in a scaling preview, with a hidden left
 * pane that can show the previously viewed file beside it. Files come in through addContent, which
 * puts them in both the hash set fRfSet and the combo model fDcbm; those two must always hold the
 * same files, and the combo's order is the viewing order. Every change of the shown file goes
 * through setViewing: the old file goes to the left pane, the new one to the main preview, and
 * conform1stUpViewing then updates the combo selection, border and per-file buttons. Buttons,
 * keystrokes and combo selections all reach setViewing, either through actionPerformed or by
 * changing the combo selection. conformToCount keeps the navigation buttons and title in step with
 * the file count, and clearAll empties everything and hides the window for reuse.
 */
package oz.zomg.fileaxy.presenter;

import static java.awt.event.KeyEvent.VK_1;
import static java.awt.event.KeyEvent.VK_2;
import static java.awt.event.KeyEvent.VK_ASTERISK;
import static java.awt.event.KeyEvent.VK_B;
import static java.awt.event.KeyEvent.VK_BACK_SLASH;
import static java.awt.event.KeyEvent.VK_BACK_SPACE;
import static java.awt.event.KeyEvent.VK_DELETE;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_EQUALS;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_F2;
import static java.awt.event.KeyEvent.VK_F4;
import static java.awt.event.KeyEvent.VK_HOME;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_MINUS;
import static java.awt.event.KeyEvent.VK_P;
import static java.awt.event.KeyEvent.VK_PAGE_DOWN;
import static java.awt.event.KeyEvent.VK_PAGE_UP;
import static java.awt.event.KeyEvent.VK_PLUS;
import static java.awt.event.KeyEvent.VK_R;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_S;
import static java.awt.event.KeyEvent.VK_SPACE;
import static java.awt.event.KeyEvent.VK_UP;
import static java.awt.event.KeyEvent.VK_W;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.event.Memorium;
import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.ActsOn.EMods;
import oz.zomg.fileaxy._common.gui.ActsOn.EWhere;
import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil.JButton_;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfAttributes;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.cell.JList_MC_Rf;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_MoveCopyUndo;
import oz.zomg.fileaxy.gui.menu.file.FileIconConstants;
import oz.zomg.fileaxy.gui.window.YDialog_Mod_FileRename;

final class JFrame_ContentPresenter
        extends JFrame
        implements Memorium.Listenable, ActionListener
{
    /**
     * Size passed to createIcon for the four small glyph icons below.
     */
    private static final int _TINY=9;
    private static final Icon _WEST_TINY_ICON =IconFactory2.EShape.ARROW_WEST.createIcon(_TINY);
    private static final Icon _EAST_TINY_ICON =IconFactory2.EShape.ARROW_EAST.createIcon(_TINY);
    private static final Icon _PLUS_TINY_ICON =IconFactory2.EShape.PLUS_THICK.createIcon(_TINY);
    private static final Icon _MINUS_TINY_ICON =IconFactory2.EShape.MINUS.createIcon(_TINY);

    private static final boolean _IS_JCOMBO_UI =false;
    private static final boolean _IS_JCOMBO_PREF_DIM=true;
    private static final boolean _IS_META_ITEM_NOT_OPEN_ITEM =false;


    private static final String _FRAME_TITLE ="Presenter";

    private static final String _REMOVE_TIP  ="<HTML>Remove this content from Presenter  [DEL]<BR>Does NOT delete file off drive media";
    /**
     * Promote and demote tips both show the promote mnemonic, since conform1stUpViewing makes only
     * one of the two buttons visible at a time.
     */
    private static final String _TRASH_TIP=Concat.toStr("<HTML>Move this file to Trash  <TT>", CommandKeys.MNEMONIC_SELECTION_TRASH);
    private static final String _PROMOTE_TIP=Concat.toStr("<HTML>Prefix this file's dot extension with '+'  <TT>", CommandKeys.MNEMONIC_SELECTION_PROMOTE);
    private static final String _DEMOTE_TIP =Concat.toStr("<HTML>Remove the '+' prefixing this file's dot extension  <TT>",CommandKeys.MNEMONIC_SELECTION_PROMOTE);

        /**
         * Every file the presenter holds, mirroring the combo model. addContent uses it to reject
         * duplicates, conformToCount uses it for the title count, and removeContent uses it to
         * tell whether a file is held at all.
         */
        private final Set<Regfi> fRfSet =SetFactory.createHashing(128);

        /**
         * Prev and Next wrap around at the ends of the combo order, and conformToCount enables
         * them only when more than one file is held.
         */
        private final AbstractButton ab_Prev =new JButton_(null, "Previous  [LEFT]", _WEST_TINY_ICON);
        private final AbstractButton ab_Next =new JButton_(null, "Next  [RIGHT]", _EAST_TINY_ICON);

        private final AbstractButton ab_Remove =new JButton_(null, _REMOVE_TIP, Constants.ICON_CLOSE);
        private final AbstractButton ab_Open =new JButton_(null, "Open this file with external editor or viewer", Constants.ICON_OPEN, Constants.DISABLE_ICON_OPEN);
        private final AbstractButton ab_Trash =new JButton_(null, _TRASH_TIP, Constants.ICON_TRASH, Constants.DISABLE_ICON_TRASH);

        private final AbstractButton ab_Promote =new JButton_(null, _PROMOTE_TIP, Constants.ICON_PROMOTION, Constants.DISABLE_ICON_PROMOTE);
        private final AbstractButton ab_Demote =new JButton_(null, _DEMOTE_TIP, Constants.ICON_DEMOTE, Constants.DISABLE_ICON_DEMOTE);

        private final AbstractButton ab_Zoom1to1 =new JButton_("1:1", "One-to-one pixels  [1]");
        private final AbstractButton ab_ZoomFit =new JButton_("Fit", "Fit in window  [2]");
        private final AbstractButton ab_ZoomIn  =new JButton_(null, "View larger by magnifying bigger  [+]", _PLUS_TINY_ICON);
        private final AbstractButton ab_ZoomOut =new JButton_(null, "View smaller by demagnifing a little  [-]", _MINUS_TINY_ICON);
        private final AbstractButton ab_MetaToggle =new ButtonUtil.JToggle(null, "Show more information about files", FileIconConstants.METADATA_ICON, Constants.DISABLE_ICON_VIEW);
        private final AbstractButton ab_FullScreenTog =new ButtonUtil.JToggle("\u00a4", "Show full-screen slides, use [ESC] to exit");
        /**
         * The menu factory runs on each trigger, after construction, so it may call getViewingRf
         * even though jScalingRf is declared further down. It returns null instead of a menu when
         * nothing is being viewed.
         */
        private final AbstractButton ab_MoveToPopper =new JToggle_Popper(Constants.ICON_MOVE, Constants.DISABLE_ICON_MOVE, "Undo a previous move or move file to folder"
                , (event)->{
                    if(getViewingRf()==null) return null;
                    return new JMenu_Fb_MoveCopyUndo(getInvokingBrowser(), event, getViewingRf(), MiscUtil.getMoveOrCopy(event));
                });
        private final AbstractButton ab_OptionPopper =new JToggle_Popper(Constants.ICON_OPTION, "Change information shown", JMenu_Option::new);

        /**
         * Lists the held files in combo order with the current one marked, and hands the user's
         * pick back through setViewing.
         */
        private final AbstractButton ab_ChoicePopper =new JToggle_Popper(String.valueOf('\u2756'), "Choose a file  [SPACE]"
                , event->{
                    Component scroller = JList_MC_Rf.createScrollPane(this, new JList_MC_Rf(getInvokingBrowser(), true, getViewingRf(), getOrderedRfs(), this::setViewing), 2, 1);
                    return new JMenu_().add(scroller);
                });

        private final JLabel jLabel_Meta =new JLabel();
        private final DefaultComboBoxModel<Regfi> fDcbm=new DefaultComboBoxModel<>();
        private final JComboBox<Regfi> jCombo =new JComboBox<>(fDcbm);


        /**
         * jOtherScroll is the left pane and jScroll the main preview. A plain click on the main
         * preview, but not a popup trigger, advances to the next file the same way the Next button
         * does.
         */
        private final JScrollPane jOtherScroll=JComponent_ScalingPreview.create("Click [RIGHT] arrow button to populate", null);
        private final JScrollPane jScroll =JComponent_ScalingPreview.create("<HTML><SMALL>Choose a file from a Browser<BR>and View Content",
                event->{if(!GuiUtil.isPopupMenuTrigger(event)) ab_Next.doClick();}  );

        /**
         * The casts rely on JComponent_ScalingPreview.create placing a JComponent_ScalingPreview
         * as the viewport's view.
         */
        private final JComponent_ScalingPreview jScalingRf =(JComponent_ScalingPreview)jScroll.getViewport().getView();
        private final JComponent_ScalingPreview jOtherScalingRf =(JComponent_ScalingPreview)jOtherScroll.getViewport().getView();

        private final JSplitPane jSplitPane_leftRight;

        /**
         * The browser that last sent content here, set by setSnapBack. Rename, trash and move go
         * through it when present, and it decides protected favorites. clearAll brings it to front
         * and then forgets it.
         */
        private FilesBrowser mInvokingFilesBrowser =null;

        JFrame_ContentPresenter()
        {
            super(_FRAME_TITLE);

                GuiUtil.setFrameDecoratorIcons(this, size->ImageFactory2.createBufferedImage(IconFactory2.EShape.EYE.createIcon(size, Color.BLACK), 7));
                // Rectangle.isEmpty is true when width or height is zero or negative, so an
                // unsaved location leaves the frame's default bounds in place.
                Rectangle r =TheApplication.INSTANCE.getGlobalPersister().recallPresenter_FrameLocation();
                if(!r.isEmpty()) setBounds(r);

                ab_ChoicePopper.setFont(Constants.FONT_SERIF_14);
                    // The left pane starts hidden; the divider listener below shows it once the
                    // divider is pulled away from 0.
                    jOtherScroll.setVisible(false);

                Component stub = ComponentStubFactory.create();
                stub.setVisible(false);
                ab_MetaToggle.setVisible(false);
                JPanel_ jOterSub =JPanelFactory.createBorderPanel();
                    jOterSub.add(jOtherScroll, BorderLayout.CENTER);

            jSplitPane_leftRight =new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, jOterSub, jScroll);
            // A divider location of 0 keeps the left pane collapsed; conform2ndUpViewing checks
            // for this value before filling that pane.
            jSplitPane_leftRight.setDividerLocation(0 );
            jSplitPane_leftRight.setOneTouchExpandable(true);
            jSplitPane_leftRight.setBorder(null);




                // Starts with no files: navigation, remove and file-action buttons are disabled
                // and the title carries no count.
                conformToCount(0);
                // Fit starts disabled, the same state the Fit branch of actionPerformed leaves
                // behind, so the zoom buttons begin as if Fit had just been chosen.
                ab_ZoomFit.setEnabled(false);
                jCombo.setFocusable(false);
                jCombo.setEditable(false);
                jCombo.setFont(Constants.FONT_SERIF_13);
                jCombo.setMaximumRowCount(25);





                    // The toolbar's left-to-right order follows these adds. ab_Remove and
                    // ab_FullScreenTog are not placed here, so the sizing loop and listener
                    // registration below do not reach them.
                    JPanel_ jp =JPanelFactory.createLineBoxedJPanel()
                        .add(
                                ab_ChoicePopper
                        )
                        .add(Box.createHorizontalStrut(10))
                        .add(
                                ab_Promote
                        )
                        .add(
                                ab_Demote
                        )
                        .add(Box.createHorizontalStrut(10))
                        .add(
                                ab_Prev
                        )
                        .add(
                                ab_Next
                        )
                        .add(Box.createHorizontalGlue())
                        .add(
                                ab_MetaToggle
                        )
                        .add(
                                ab_Open
                        )
                        .add(Box.createHorizontalStrut(10))
                        .add(  ab_Zoom1to1  ).add(  ab_ZoomIn  ).add(  ab_ZoomOut  ).add(  ab_ZoomFit  )
                        .add(Box.createHorizontalStrut(10))
                        .add(
                                ab_OptionPopper
                        )
                        .add(Box.createHorizontalGlue())
                        .add(  ab_Trash  )
                        .add(Box.createHorizontalStrut(10))
                        .add(  ab_MoveToPopper  )
                        ;
                    // Every button found in the toolbar, including the popper toggles, gets the
                    // same small fixed size, no focus and no margin. The same array drives
                    // listener registration further down, so a button added to the toolbar is
                    // wired to actionPerformed automatically.
                    AbstractButton[] abButtons =ContainerUtil.getAbstractButtons(jp);
                    Dimension BUTTON_SIZE =Constants.SMALL_BUTTON_DIMENSION;
                    for(AbstractButton ab:abButtons) {
                        ab.setMaximumSize(BUTTON_SIZE);
                        ab.setPreferredSize(BUTTON_SIZE);
                        ab.setFocusable(false);
                        ab.setMargin(UiConstants.ZERO_INSET);
                    }

            this.add(jp, BorderLayout.NORTH);
            this.add(jSplitPane_leftRight, BorderLayout.CENTER);
            this.add(stub, BorderLayout.EAST);

            // The frame is registered weakly, so the publisher does not keep it alive. notify is
            // the callback that receives the properties to fill.
            TheApplication.INSTANCE.getGlobalNotification().getPublisher_Memorial().addListenerWeakly(this);

            // the left pane is only shown while the split divider is pulled open
            jSplitPane_leftRight.addPropertyChangeListener(e -> {
                if(JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(e.getPropertyName())){
                    // A new divider location of 0 means the split is collapsed again, so the left
                    // pane is hidden.
                    boolean isIrVisible =(int)e.getNewValue()!=0;
                    jOtherScroll.setVisible(isIrVisible);
                }
            });
            ButtonUtil.addActionListener(this, abButtons);
            // Remove is not in the toolbar; DELETE and BACK_SPACE click it.
            ButtonUtil.addActionListener(this, ab_Remove);
                // Any change of combo selection, including setSelectedIndex in the alpha-series
                // jumps, is routed back through actionPerformed into setViewing. update detaches
                // this listener while it swaps items.
                jCombo.addActionListener(this);

                // Bindings are active while the window has focus. Most keys go through doClick on
                // a button, and a disabled button's doClick does nothing, so a key does nothing
                // whenever its button is disabled. HOME clicks Prev and then selects index 0,
                // which the combo listener turns into a view of the first file. Plain ESC leaves
                // full screen and closes the presenter through clearAll.
                new ActsOn(jp, EWhere.COMPONENT_WINDOW_HAS_FOCUS)
                        .when(VK_HOME).what(evt->{ ab_Prev.doClick(); jCombo.setSelectedIndex(0); })
                        .when(VK_UP).when(VK_LEFT).what(evt->ab_Prev.doClick())
                        .when(VK_DOWN).when(VK_RIGHT).what(evt->ab_Next.doClick())
                        .when(VK_PAGE_UP).what(evt->viewPrevAlphaSeries())
                        .when(VK_PAGE_DOWN).what(evt->viewNextAlphaSeries())
                        .when(VK_PLUS).when(EMods.SHIFT, VK_EQUALS).when(EMods.COMMAND, VK_EQUALS).what(evt->ab_ZoomIn.doClick())
                        .when(   VK_MINUS).when(  EMods.COMMAND, VK_MINUS).what(evt->ab_ZoomOut.doClick())
                        .when(VK_1).when(EMods.COMMAND, VK_1).what(evt->ab_Zoom1to1.doClick())
                        .when(VK_2).when(EMods.COMMAND, VK_2).what(evt->ab_ZoomFit.doClick())
                        .when(EMods.COMMAND, VK_ESCAPE).when(EMods.ALT, VK_ESCAPE).what(evt->CommanderUtil.tidyAll())
                        .when(VK_ESCAPE).when(EMods.COMMAND, VK_P).when(EMods.COMMAND, VK_S).when(EMods.CTRL,VK_SPACE).what(evt->{doFullScreen(false);clearAll();})
                        .when(VK_ENTER).what(evt->doFullScreen(true))
                        .when(VK_SPACE).when(   EMods.COMMAND, VK_SPACE).what(evt->doChooser())
                        .when(VK_DELETE).when(VK_BACK_SPACE).what(evt->ab_Remove.doClick())
                        .when(VK_R).what(evt->{
                            // R leaves full screen first and then reveals the viewed file with
                            // CommanderUtil; with nothing viewed it does nothing.
                            Regfi rfi=getViewingRf();
                            if(rfi!=null){
                                doFullScreen(false);
                                CommanderUtil.reveal(rfi.createFileSpec());
                            }
                        })
                        .when(                   EMods.COMMAND, VK_DELETE).when(                   EMods.COMMAND, VK_BACK_SPACE).what(evt->ab_Trash.doClick(350))
                        .when(                   EMods.COMMAND, VK_ASTERISK).what(evt->{
                            Regfi rfi=getViewingRf();
                            // One key toggles the state: a promoted file gets Demote, any other
                            // file gets Promote.
                            if(rfi!=null) (rfi.isPromoted() ? ab_Demote :ab_Promote).doClick();
                        })
                        .when(VK_F2).when(EMods.COMMAND,VK_BACK_SLASH).what(evt->{
                            // Rename goes through the invoking browser's command when there is
                            // one, otherwise through a standalone rename dialog owned by this
                            // frame.
                            Regfi rfi=getViewingRf();
                            if(rfi!=null){
                                if(getInvokingBrowser()!=null) getInvokingBrowser().getFsCommand().renameUi(rfi, this);
                                else new  YDialog_Mod_FileRename(this, rfi).showWithinScreen();
                            }
                        })
                        .when(   EMods.COMMAND, VK_B).what(evt->{snapBack();})
                        .when(   EMods.COMMAND, VK_W).when(EMods.ALT,   VK_F4).what(evt->{clearAll(); });

                // The right-click menu on the main preview acts on its viewed file and is null
                // when nothing is viewed. The left pane's menu below acts on the left pane's own
                // file instead.
                GuiFactory.addPopupFactoryListener(jScalingRf, (e)->(getViewingRf()!=null)
                        ?new JMenu_Fb_PresenterFile(this, getInvokingBrowser(), e, getViewingRf())
                        :null);
                GuiFactory.addPopupFactoryListener(jOtherScalingRf, (e)->{
                    Regfi mV=jOtherScalingRf.getViewingRf();
                    return (mV!=null) ?new JMenu_Fb_PresenterFile(this, getInvokingBrowser(), e, mV) :null;
                });

                // DO_NOTHING_ON_CLOSE keeps the close box from disposing the frame; clearAll hides
                // it and empties it so the same instance can be reused.
                this.addWindowListener(EventConsumer.windowClosing(winEvt->{ clearAll();}));
                this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            }

        final FilesBrowser getInvokingBrowser()
        { return mInvokingFilesBrowser; }

        /**
         * Acts only when a file is viewed and a browser invoked the presenter: it asks that
         * browser's commander to reorder the viewed file's alphanumeric series, then clears and
         * closes the presenter.
         */
        final void snapBack()
        {   Regfi MRR=getViewingRf();
            if(MRR!=null && getInvokingBrowser()!=null){
                getInvokingBrowser().getCommander().reorderAlphanumSeries(MRR, false);
                clearAll();
            }
        }

        /**
         * Clicks the toggle only when its state differs from the request, so the call sets the
         * state rather than flipping it and repeating it has no effect.
         */
        private void doFullScreen(boolean is)
        {
            if(ab_FullScreenTog.isSelected()!=is){ ab_FullScreenTog.doClick(); }
        }

        /**
         * Records the browser that opened the presenter; clearAll resets it to null.
         */
        void setSnapBack(FilesBrowser mCallingBrowser){ this.mInvokingFilesBrowser = mCallingBrowser; }

        /**
         * Hides first, then empties both previews. The combo is deselected before its elements are
         * removed, and the title and buttons are reset. conformToCount(0) may run before the set
         * is cleared because a zero count never reads the set.
         */
        final void clearAll()
        {   setVisible(false);
            jScalingRf.setViewing(null);
            conform2ndUpViewing(null);
            jCombo.setSelectedItem(null);
            fDcbm.removeAllElements();
            conformToCount(0);
            fRfSet.clear();
            if(mInvokingFilesBrowser!=null){mInvokingFilesBrowser.getUi().toFront(); mInvokingFilesBrowser =null; }
        }

        /**
         * The rules are: combo, chooser, Prev and Next need more than one file, and Remove needs
         * at least one. Open, Trash, Promote and Demote are only touched here when the count is
         * zero, which disables them. For a non-zero count, conform1stUpViewing sets them from the
         * viewed file's attributes. The title count comes from fRfSet rather than from recCount,
         * so fRfSet must already be up to date.
         */
        private void conformToCount(int recCount)
        {
            boolean isZero =(recCount==0);
            boolean isOne  =(recCount==1);
            boolean isAny  =!isZero;
            boolean isMulti=recCount>1;
            jCombo.setEnabled(isMulti);
            ab_ChoicePopper.setEnabled(isMulti);
            ab_Prev.setEnabled(isMulti);
            ab_Next.setEnabled(isMulti);
            ab_Remove.setEnabled(isOne || isMulti);

            if(isZero) {
                ab_Open.setEnabled(isAny);
                ab_Trash.setEnabled(isAny);
                ab_Promote.setEnabled(isAny);
                ab_Demote.setEnabled(isAny);
            }
            String pstExt =(isAny)?Concat.toStr("  [", StrUtil.formatCountOf(fRfSet),']'):"";
            setTitle(_FRAME_TITLE+pstExt);
        }

        private void setTitleWithZoomInfo()
        {
        }

        /**
         * The main preview is the only record of the current file; no separate field holds it.
         */
        private Regfi getViewingRf()
        {
            return jScalingRf.getViewingRf();
        }

        private void setFullScreen(boolean isFullScreen)
        {
        }

        // walks the list from the requested file onward until one still exists on disk
        private Regfi getAnExistingRf(Regfi RQInit)
        {
            // Trace with order [A,B,C] and a request for B, which is gone from disk while C
            // exists: i=1, B fails the check, i moves to 2, qCur=C, C passes and is returned. If
            // no file exists, the loop wraps back to B and returns B anyway. A file not in the
            // list is returned unchecked.
            Regfi[] arRf=getOrderedRfs();
            Regfi qCur=RQInit;
            int i=Util.indexOf(qCur, arRf);
            if(i!=-1) {
                do {
                    assert qCur != null;
                    if (qCur.access().forceRefreshInfoCheck_IsExist()) return qCur;
                    if (++i == arRf.length) i = 0;
                    qCur = arRf[i];
                } while (qCur != RQInit);
            }
            return qCur;

        }

        /**
         * Adapter for callbacks that also pass a source browser; the browser is ignored.
         */
        private void setViewing(FilesBrowser flistSrc, Regfi file){ setViewing(file); }

        /**
         * The previous file always goes to the left pane first. A null request, or a request for
         * the file already shown, changes nothing more. A file that no longer exists on disk is
         * replaced by the next existing one in combo order.
         */
        private void setViewing(Regfi RQ)
        {
            Regfi mViewOld=getViewingRf();
            conform2ndUpViewing(mViewOld);
            if(RQ!=null && !RQ.equals(mViewOld)){
                conform1stUpViewing(RQ.access().forceRefreshInfoCheck_IsExist()?RQ:getAnExistingRf(RQ));
            }
        }

        /**
         * Updates the combo selection, tooltip, main preview and border, then the per-file
         * buttons. Open needs an existing, openable file. Promote, Demote and Trash need an
         * existing, writable file that is not in the trash and is not protected, meaning neither
         * OS-crucial nor inside a protected favorite of the invoking browser. Exactly one of
         * Promote and Demote is visible, according to isPromoted.
         */
        private void conform1stUpViewing(Regfi mSet)
        {
            jCombo.setSelectedItem(mSet);
            jCombo.setToolTipText(mSet.access().getTipText());

            jScalingRf.setViewing(mSet);

            RfAttributes attrs =mSet.access().getAttributes();

            jScroll.setBorder(mSet.provideBorder(attrs));

            boolean isPutFav=attrs.isOsCrucial
                    ||(mInvokingFilesBrowser!=null && mInvokingFilesBrowser.getPathsFavorited().isResidentOfProtectedFavorite(mSet));


            ab_Open.setEnabled(attrs.isExisting && attrs.isOpenable);
            final boolean ALLOW_EDIT =(attrs.isExisting) && attrs.isWritable && attrs.isNot_InTrash && !isPutFav;
            ab_Promote.setEnabled(ALLOW_EDIT);
            ab_Demote.setEnabled(ALLOW_EDIT);
            ab_Trash.setEnabled(ALLOW_EDIT);
            ab_Promote.setVisible(!mSet.isPromoted());
            ab_Demote.setVisible(mSet.isPromoted());

            setTitleWithZoomInfo();
        }

        // the left pane shows the previously viewed file, but only while the split is open
        private void conform2ndUpViewing(Regfi mSet)
        {
            // A non-null file is shown only while the split is open; otherwise the left pane keeps
            // what it had. A null always empties the pane and removes its border.
            if(mSet!=null){
                if(jSplitPane_leftRight.getDividerLocation()!=0) {
                    jOtherScalingRf.setViewing(mSet);
                    jOtherScroll.setBorder(mSet.provideBorder(mSet.access().getAttributes()));
                }
            }
            else{
                jOtherScalingRf.setViewing(null);
                    jOtherScroll.setBorder(null);
            }
        }

        @Override
        public void notify(Properties rp)
        {
            // Called back by the memorial publisher; it stores the frame's current bounds in
            // pixels under the presenter.window keys.
            Rectangle r = getBounds();
            rp.setProperty("presenter.window.top.pix", String.valueOf(r.y));
            rp.setProperty("presenter.window.left.pix", String.valueOf(r.x));
            rp.setProperty("presenter.window.width.pix", String.valueOf(r.width));
            rp.setProperty("presenter.window.height.pix", String.valueOf(r.height));
        }

        public void removeContent(Regfi mRem)
        {
            // A null file or one not held is ignored, and removing the last file closes the
            // presenter through clearAll. When the viewed file is removed, viewNext runs while it
            // is still in the combo, so the index arithmetic counts it. viewNext also pushes the
            // removed file into the left pane, which is why that pane is cleared right after.
            if (mRem==null) return;
            if(!fRfSet.contains(mRem)) return;
            int SZ =fRfSet.size();
            if(SZ<=1){ clearAll(); }
            else{
                if(mRem.equals(getViewingRf())) {
                    viewNext();
                    conform2ndUpViewing(null);
                }
                jCombo.removeItem(mRem);
                fRfSet.remove(mRem);
                conformToCount(fRfSet.size());
            }
        }

        void addContent(Regfi... rfs)
        {
            // Calling with no files is ignored. Files already held are skipped, but the first
            // argument still becomes the viewed file even if it was already present. The assert
            // runs only when assertions are enabled.
            if (rfs.length==0) return;
            for (Regfi rfN : rfs) {
                if (!fRfSet.contains(rfN) ) {
                    assert(rfN.isViewable());
                    fRfSet.add(rfN);
                    jCombo.addItem(rfN);
                }
            }
            setViewing(rfs[0]);
            conformToCount(fRfSet.size());
        }
        
        // replaces held files with their new instances while combo events are muted
        synchronized void update(final Regfi[] aOld, final Regfi[] aNew)
        {   Map<Regfi,Regfi> mMap=KeyValueUtil.createHashMap(aOld, aNew, (o,n)->fRfSet.contains(o));
            // The map holds only old files that are currently held. The combo listener is detached
            // so that the removal and reinsertion below do not trigger setViewing mid-swap.
            // Replacing at the same index keeps the viewing order.
            jCombo.removeActionListener(this);
            for(int i=fDcbm.getSize()-1; i>=0; i--) {
                Regfi rf=fDcbm.getElementAt(i);
                if (mMap.containsKey(rf)){
                    Regfi rfNew=mMap.get(rf);
                    fRfSet.remove(rf);
                    fRfSet.add(rfNew);
                    fDcbm.removeElementAt(i);
                    fDcbm.insertElementAt(rfNew,i);
                }
            }
            // When the viewed file was replaced, the left pane's file is read first because
            // setViewing will push the old viewed file into that pane. The pane is then restored
            // to its own file, or to that file's replacement.
            if(mMap.containsKey(jScalingRf.getViewingRf())){
                Regfi mF=jOtherScalingRf.getViewingRf();

                setViewing(  mMap.get(jScalingRf.getViewingRf()) );
                if(mMap.containsKey(mF)) { conform2ndUpViewing(mMap.get(mF)); }
                else                     { conform2ndUpViewing(mF); }
            }
            jCombo.addActionListener(this);
        }

        private Regfi[] getOrderedRfs()
        {
            // Returns a snapshot of the combo order as an array; getAnExistingRf and the choice
            // popper both rely on this order.
            ListModel lm=jCombo.getModel();
            return IntStream.range(0, lm.getSize())
                    .mapToObj(lm::getElementAt)
                    .toArray(Regfi.ARRAY_FACTORY);
        }

        private void doChooser()
        {   if(!fRfSet.isEmpty()) {
                // Does nothing when no files are held. The dialog's file array is built from the
                // hash set, not from the combo order.
                FileconCellChooserFactory.createDialog(this, getInvokingBrowser(), getViewingRf(),RfUtil.createArray(fRfSet),this::setViewing)
                        .setVisible(true);
            }
        }

        private Regfi getPreviousRf()
        {
            // Wraps at the start: with 4 items, index 0 gives 3, and with no selection (-1) the
            // last item is also chosen. With an empty combo, getItemAt(-1) yields null, which
            // setViewing ignores.
            int ndx =jCombo.getSelectedIndex();
            int o =(ndx>0) ?ndx-1 :jCombo.getItemCount()-1;
            return jCombo.getItemAt(o);
        }

        private void viewPrevious() { setViewing(getPreviousRf()); }

        private Regfi getNextRf()
        {
            // Wraps at the end: with 4 items, index 3 gives 0, and with no selection, -1+1 gives
            // 0.
            int ndx =jCombo.getSelectedIndex();
            int o =(ndx!=jCombo.getItemCount()-1) ?ndx+1 :0;
            return jCombo.getItemAt(o);
        }

        private void viewNext() { setViewing(getNextRf());}

        private void viewPrevAlphaSeries()
        {
            // Jumps to the start of a series of equal alpha prefixes by selecting a combo index.
            // With prefixes [a,a,b,b,c]: from index 3 it goes to 2, the start of its own series;
            // from index 2 it goes to 0, the start of the previous series; from index 0 it wraps
            // to 4. It does nothing when nothing is viewed or at most one file is held.
            if(jCombo.getItemCount()<=1) return;
            if(getViewingRf()!=null) {
                int ndx = jCombo.getSelectedIndex();
                int o = (ndx != 0) ? ndx - 1 : jCombo.getItemCount() - 1;
                String alpha = jCombo.getItemAt(o).getAlphaPrefix();
                int oStart = 0;
                for(int i=o-1; i>=0; i--) {
                  if(alpha.equals(jCombo.getItemAt(i).getAlphaPrefix())) continue;
                    oStart=i+1; break;
                }
                jCombo.setSelectedIndex(oStart);
            }
        }

        private void viewNextAlphaSeries()
        {
            // Selects the first index after the current one whose alpha prefix differs. With
            // [a,a,b,b,c] and index 0, it goes to index 2. If no later prefix differs, or nothing
            // is viewed, rTo stays 0 and the selection wraps to the first file.
            if(jCombo.getItemCount()<=1) return;
            int rTo=0;
            Regfi mViewing=getViewingRf();
            if(mViewing!=null) {
                String alpha = mViewing.getAlphaPrefix();
                int iLower = jCombo.getSelectedIndex() + 1;
                for (int i = iLower; i < jCombo.getItemCount(); i++) {
                    if (alpha.equals(jCombo.getItemAt(i).getAlphaPrefix())) continue;
                    rTo = i;
                    break;
                }
            }
            jCombo.setSelectedIndex(rTo);
        }

        @SuppressWarnings("unused")
        private void viewMeta(boolean isOn)
        {
        }




        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The combo and all buttons are dispatched by source identity. The viewed file is read
            // once up front, so Remove, Promote, Demote, Open and Trash act on the file shown at
            // click time.
            Object src=e.getSource();
            Regfi rfi=getViewingRf();
            if(src==jCombo){
                setViewing((Regfi)jCombo.getSelectedItem());
            }
            else if(src==ab_Prev){
                viewPrevious();
            }
            else if(src==ab_Next){
                viewNext();
            }
            else if(src==ab_Remove){
                removeContent(rfi);
            }
            else if(src==ab_Zoom1to1){
                // Each zoom action is applied to both previews so they keep the same scale. 1:1
                // and Fit disable the button just used and enable the other, while In and Out
                // enable both.
                ab_ZoomFit.setEnabled(true);
                ab_Zoom1to1.setEnabled(false);
                jOtherScalingRf.zoom1to1();
                jScalingRf.zoom1to1();
                setTitleWithZoomInfo();
            }
            else if(src==ab_ZoomFit){
                ab_ZoomFit.setEnabled(false);
                ab_Zoom1to1.setEnabled(true);
                jOtherScalingRf.zoomFit();
                jScalingRf.zoomFit();
                setTitleWithZoomInfo();
            }
            else if(src==ab_ZoomIn){
                ab_ZoomFit.setEnabled(true);
                ab_Zoom1to1.setEnabled(true);
                jOtherScalingRf.zoomIn();
                jScalingRf.zoomIn();
                setTitleWithZoomInfo();
            }
            else if(src==ab_ZoomOut){
                ab_ZoomFit.setEnabled(true);
                ab_Zoom1to1.setEnabled(true);
                jOtherScalingRf.zoomOut();
                jScalingRf.zoomOut();
                setTitleWithZoomInfo();
            }
            else if(src==ab_FullScreenTog){
                setFullScreen(ab_FullScreenTog.isSelected());
            }
    
            else if(src==ab_Promote){
                CommanderUtil.promoteUi(this, true, rfi);
            }
            else if(src==ab_Demote){
                CommanderUtil.promoteUi(this, false, rfi);
            }
            else if(src==ab_Open) {
                CommanderUtil.openInHostOsUi(rfi);
            }
            else if(src==ab_MetaToggle){
            }
            // Trash goes through the invoking browser's file command when there is one, otherwise
            // straight through CommanderUtil; either way the Trash button is passed along with the
            // file.
            if(src==ab_Trash){
                if(getInvokingBrowser()!=null) getInvokingBrowser().getFsCommand().moveFilesToTrashUi(ab_Trash, rfi);
                else CommanderUtil.moveFileToTrash(ab_Trash, rfi);
            }
        }

        private void updateMetaLabel(Regfi rfi)
        {
           String metaText =rfi.access().getMetaText();
           SwingUtilities.invokeLater(()->{
               jLabel_Meta.setText(metaText);
               TheRepVal.validate(this);
           });
        }



}
