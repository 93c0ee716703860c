/*
 * Builds the options column for one files browser, with check boxes and buttons laid out in titled
 * sections separated by vertical struts. Initial button states come from the browser's Persister
 * and the application-wide GlobalPersister, combined with platform and tool-availability flags.
 * Clicks go to actionPerformed, which forwards each change to the browser's Commander, its
 * Persister or CommanderUtil. Changes published elsewhere return through four listener fields
 * registered on the browser and global notification publishers, which set the matching button so
 * the column stays in step. The constructor is private, so createScrollPane is the way in; it puts
 * the column in a scroll pane to the east of a favorites panel.
 */
package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.image.ffmpeg.FfmpegUtil;
import oz.zomg.fileaxy._common.gui.image.graphicsmagick.GraphicsMagickUtil;
import oz.zomg.fileaxy._common.gui.image.imagemagick.ImageMagickUtil;
import oz.zomg.fileaxy._common.gui.image.sips.MacSipsUtil;
import oz.zomg.fileaxy._common.gui.impl.GeekSupport;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.impl.JLabel_Header;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.layout.VerticalFlowLayout;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil.JButton_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil.JCheck;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalNotification;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.HashBic;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_IconStoreOverview;

/**
 * Adjust minor elements of browser.
 */
public class JPanel_Options extends AJPanel_Fb implements ActionListener {

    private static final boolean _IS_WEAK_REF_SUDDENLY_UNTRUSTED_BY_GC = false;
    /**
     * Height in pixels of the vertical strut that addSeparator inserts between sections.
     */
    private static final int _SEPARATOR_PIX = 18;
    /**
     * Empty border applied to the whole column: 0 top, 9 left, 5 bottom, 9 right.
     */
    private static final Border _COLUMN_BORDER = BorderFactory.createEmptyBorder(0, 9, 5, 9);
    /**
     * Gear outline shape at size 15, placed on the large "Options" header label.
     */
    private static final Icon _BIG_GEAR_ICON = IconFactory2.EShape.GEAR_OUTLINE.createIcon(15);
    /**
     * Composite icon built from the folder and trash icons along a line axis, shown on the
     * choose-trash-location button.
     */
    private static final Icon _PICK_TRASH_FOLDER_ICON = new MultIcon(
            MultIcon.EAxis.LINE, Constants.ICON_FOLDER, Constants.ICON_TRASH
    );
    /**
     * Package-visible so other panels can share it; Font.decode reads the family, style and point
     * size from the single string.
     */
    final static Font BIG_HEADER_FONT = Font.decode("SansSerif BOLD 15");
    /**
     * Concat.toStr joins the parts into one HTML tooltip string, so the BR tag starts the second
     * line.
     */
    private static final String _HELP_BOX_TIP = Concat.toStr(
            "<HTML>Show dismissible explanations, hints, and reminders.",
            "<BR><I>But mouse hover tips are always shown"
    );
    
    private static final String _HASH_TIP = "<HTML>If available, use preview from files" +
            "<BR>less than 64MB with same SHA-1";

    /**
     * Embeds PathConst.BROWSERS_PATH_NAME so the tip names the file that auto save updates.
     */
    private static final String _AUTO_SAVE_TIP = Concat.toStr(
            "<HTML>Update ", PathConst.BROWSERS_PATH_NAME,
            "<BR>every 3 minutes with this window's changes.",
            "<BR><I>Regardless of this setting, all windows saved upon",
            " '<U>Quit</U>'.", "<BR>"
    );
    
    private static final String _SHOW_TRASH_TIP = Concat.toStr(
            "Show currently trashed files in ", Constants.HOST_WINDOW_MANAGER
    );
    private static final String _FOLLOW_SYMLINK = Concat.toStr(
            "Follow Folder ", Constants.SYM_LINKS
    );
    private static final String _REVEAL_APP_PREF = "Reveal Fileaxy Files...";
    private static final String _REVEAL_PREF_TIP = Concat.toStr(
            "<HTML>Show application persistence folders" +
            "<BR>and files in ",
            Constants.HOST_WINDOW_MANAGER,
            ".  Also show" +
            "<BR>files for this specific window."
    );

    /**
     * Suffix appended to the tooltips of the detail check boxes, for example giving "Display file
     * sizes in all views".
     */
    private static final String _IN_ALL_VIEWS = " in all views";

    /**
     * Static, so it is fetched once from the application singleton when the class initializes and
     * is shared by every options panel.
     */
    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    /**
     * JCheck and JButton_ take a label and a tooltip, plus an optional icon. The decoder boxes are
     * plain JCheckBox instances because their tooltips are set in the constructor, where some tips
     * include runtime values such as java.home.
     */
    private final AbstractButton
            ab_FileNamed = new JCheck("Names", "Display file names" + _IN_ALL_VIEWS),

            ab_FileParented = new JCheck("Folders", "Display file's folder names" + _IN_ALL_VIEWS),

            ab_FileVolumed = new JCheck(Constants.PARTITION, "Display file's persistence device" + _IN_ALL_VIEWS),

            ab_FileSized = new JCheck("Sizes", "Display file sizes" + _IN_ALL_VIEWS),

            ab_FileDateTimed = new JCheck("Dates", "Display file modification dates and times" + _IN_ALL_VIEWS),

            ab_FileAged = new JCheck("Ages", "Display file modification age" + _IN_ALL_VIEWS),

            ab_FileCreated = new JCheck("Creation", "Display file creation dates and times" + _IN_ALL_VIEWS),

            ab_FileOwned = new JCheck("Owners", "Display user account that created file" + _IN_ALL_VIEWS),

            ab_FileMimed = new JCheck("MIMEs", "Display Multi-purpose Internet Mail Extensions" + _IN_ALL_VIEWS),

            ab_ImageDimensioned = new JCheck("Dimensions", "Display image file pixel width by height" + _IN_ALL_VIEWS),

            ab_Shading = new JCheck("With Shading", "Colorize swatch by file relative size and age" + _IN_ALL_VIEWS),

            ab_HighQualityIcon = new JCheck("Higher Quality Icons", "...but takes more time"),

            ab_TextableIcon = new JCheck("Text File Icons", "Show first lines"),

            ab_MenuTextableIcon = new JCheck("Text Files Preview", "Show beginning lines"),

            ab_FollowSymLink = new JCheck(_FOLLOW_SYMLINK, "Import files that point to other folders"),

            ab_ImportHidden = new JCheck("Import Hidden", "Show files and folders that start with '.'"),

            ab_ShowHelpBoxes = new JCheck("See Help boxes", _HELP_BOX_TIP),

            ab_AutoSave = new JCheck("Automatic Save", _AUTO_SAVE_TIP),

            ab_UseJavaImaging = new JCheckBox("Std. Java Imaging"),
            ab_UseMacSips = new JCheckBox("MacOS Sips"),
            ab_UseGraphicsMagick = new JCheckBox("GraphicsMagick"),
            ab_UseImageMagick = new JCheckBox("ImageMagick"),
            ab_UseFFmpeg = new JCheckBox("FFmpeg"),
            ab_UseHash = new JCheckBox("Duplicate content"),

            ab_RevealAppPrefsDir = new JButton_(_REVEAL_APP_PREF, _REVEAL_PREF_TIP, Constants.ICON_OPTION),
            ab_RevealTrashDir = new JButton_("Reveal Trash...", _SHOW_TRASH_TIP),
            ab_ChooseTrashDir = new JButton_("Choose Location...", "Select folder where trashed files will be moved",
                    _PICK_TRASH_FOLDER_ICON),
            ab_ManageCache = new JButton_("Manage Cache...", "Perform non-automatic operations on Preview Icon storage",
                    Constants.ICON_OPTION);

    /**
     * Plain button with no selected state of its own; a click turns every file detail off in one
     * chain.
     */
    private final AbstractButton ab_DisplayNone = new JButton_("No Details", "Show files without information");
    
    /**
     * Maps a per-browser boolean mutation to the check box that mirrors it and selects or clears
     * that box. AbstractButton.setSelected fires no ActionEvent, so this update does not loop back
     * into actionPerformed and re-issue the command.
     */
    private final Mutator.BooleanListenable<FilesBrowser, NotificationHolder.EStateMutation> fBooleanListenable = (browser, mutation, value) -> {
        AbstractButton button = null;
        switch (mutation) {
            case THUMBNAIL_IS_HI_QUALITY: {
                button = ab_HighQualityIcon;
                break;
            }
            case THUMBNAIL_IS_TEXTABLE: {
                button = ab_TextableIcon;
                break;
            }
            case FILE_IS_NAMED: {
                button = ab_FileNamed;
                break;
            }
            case FILE_IS_PARENTED: {
                button = ab_FileParented;
                break;
            }
            case FILE_IS_VOLUMED: {
                button = ab_FileVolumed;
                break;
            }
            case FILE_IS_SIZED: {
                button = ab_FileSized;
                break;
            }
            case FILE_IS_DATE_TIMED: {
                button = ab_FileDateTimed;
                break;
            }
            case FILE_IS_AGED: {
                button = ab_FileAged;
                break;
            }
            case FILE_IS_CREATED: {
                button = ab_FileCreated;
                break;
            }
            case FILE_IS_OWNED: {
                button = ab_FileOwned;
                break;
            }
            case FILE_IS_MIMED: {
                button = ab_FileMimed;
                break;
            }
            case FILE_IS_DIMENSIONED: {
                button = ab_ImageDimensioned;
                break;
            }
            case FILE_IS_SHADED: {
                button = ab_Shading;
                break;
            }
            case SYM_LINK_IS_FOLLOWED: {
                button = ab_FollowSymLink;
                break;
            }
            case HIDDEN_IS_IMPORTED: {
                button = ab_ImportHidden;
                break;
            }
        }
        // Mutations that have no case here leave button null and are ignored.
        if (button != null) {
            button.setSelected(value);
        }
    };

    /**
     * Reacts only to THUMBNAIL_HxW_PIXEL. A size of 0 disables the high-quality icon box, and any
     * other value enables it; other integer mutations fall through with no effect.
     */
    private final Mutator.IntegerListenable<FilesBrowser, NotificationHolder.EStateMutation> fIntegerMutationListener = (browser, mutation, aInt) -> {
        switch (mutation) {
            case THUMBNAIL_HxW_PIXEL: {
                ab_HighQualityIcon.setEnabled(aInt != 0);
                break;
            }
        }
    };

    /**
     * Mirrors the global on/off state of each preview decoder into its check box, so a decoder
     * switched in another window, or forced back on by actionPerformed, shows correctly here.
     */
    private final Mutator.BooleanListenable<GlobalPersister, GlobalNotification.EMutation> fGlobalBooleanListenable = (persister, mutation, value) -> {
        final boolean booleanValue = value;
        switch (mutation) {
            case DECODER_AWT_IS_USED: {
                ab_UseJavaImaging.setSelected(booleanValue);
                break;
            }
            case DECODER_IMAGE_MAGICK_IS_USED: {
                ab_UseImageMagick.setSelected(booleanValue);
                break;
            }
            case DECODER_GRAPHICS_MAGICK_IS_USED: {
                ab_UseGraphicsMagick.setSelected(booleanValue);
                break;
            }
            case DECODER_SIPS_IS_USED: {
                ab_UseMacSips.setSelected(booleanValue);
                break;
            }
            case DECODER_FFMPEG_IS_USED: {
                ab_UseFFmpeg.setSelected(booleanValue);
                break;
            }
            case DECODER_HASH_IS_USED: {
                ab_UseHash.setSelected(booleanValue);
                break;
            }
        }
    };

    /**
     * When the global trash path changes, relabels or hides the reveal-trash button through
     * conformTrashDir.
     */
    private final Mutator.Listenable<GlobalPersister, GlobalNotification.EMutation, File> fGlobalDirOrFileListenable = (persister, mutation, value) -> {
        switch (mutation) {
            case TRASH_PATH: {
                conformTrashDir(value);
                break;
            }
        }
    };

    /**
     * Order matters: all states are set from the persisters first, then the layout is built, then
     * buttons are collected and styled, and only then are the listeners registered.
     */
    private JPanel_Options(FilesBrowser browser) {
        super(browser, new VerticalFlowLayout(3, 5, 5, true, false));
        setBorder(_COLUMN_BORDER);
        // Sets the reveal-trash button from the current global trash directory; later changes
        // arrive through fGlobalDirOrFileListenable.
        conformTrashDir(_GLOBAL_PERSISTER.getTrashDirectory());

        // The tip shows the java.home system property as read when this panel is built.
        final String javaImagingTip = Concat.toStr(
                "<HTML>Built-in image rendering with <PRE>",
                System.getProperty("java.home"),
                "</PRE>"
        );

        final String graphicsMagickTip = Concat.toStr(
                "<HTML>GraphicsMagick renders more image formats<BR>",
                GraphicsMagickUtil.PATH_TIP
        );

        final String imageMagickTip = Concat.toStr(
                "<HTML>ImageMagick renders more picture formats<BR>",
                ImageMagickUtil.PATH_TIP
        );

        final String ffmpegTip = Concat.toStr(
                "<HTML>FFmpeg renders video formats<BR>",
                FfmpegUtil.PATH_TIP
        );

        final String macSipsTip = Concat.toStr(
                "<HTML>Scriptable Image Processing System (sips)<BR>renders more picture formats<BR>",
                MacSipsUtil.PATH_TIP
        );

        ab_UseJavaImaging.setToolTipText(javaImagingTip);
        ab_UseGraphicsMagick.setToolTipText(graphicsMagickTip);
        ab_UseImageMagick.setToolTipText(imageMagickTip);
        ab_UseMacSips.setToolTipText(macSipsTip);
        ab_UseFFmpeg.setToolTipText(ffmpegTip);
        ab_UseHash.setToolTipText(_HASH_TIP);

        // The help box flag is read once and reused for the help check box and as the starting
        // visibility of every dismissible help button added below.
        final Persister persister = browser.getPersister();
        final boolean recallIsHelpBoxVisible = persister.recallIsHelpBoxVisible();


        ab_ShowHelpBoxes.setSelected(recallIsHelpBoxVisible);
        ab_FollowSymLink.setSelected(persister.isFollowingSymLink());
        ab_ImportHidden.setSelected(persister.isImportingHidden());
        ab_AutoSave.setSelected(persister.recallIsAutoSave());
        ab_FileNamed.setSelected(persister.isShowingName());
        ab_FileParented.setSelected(persister.isShowingParent());
        ab_FileVolumed.setSelected(persister.isShowingVolume());
        ab_FileSized.setSelected(persister.isShowingSize());
        ab_FileDateTimed.setSelected(persister.isShowingDateTime());
        ab_FileAged.setSelected(persister.isShowingAge());
        ab_FileCreated.setSelected(persister.isShowingCreation() && Constants.IS_PLATFORM_CREATION_DATE_AWARE);
        ab_FileOwned.setSelected(persister.isShowingOwner());
        ab_FileMimed.setSelected(persister.isShowingMime() && Constants.IS_PLATFORM_MIME_AWARE);
        ab_ImageDimensioned.setSelected(persister.isShowingDimension());
        ab_Shading.setSelected(persister.isRelativeShader());
        ab_HighQualityIcon.setSelected(persister.isIconHighQuality());

        // The pop-up preview text box is fixed as selected; it is disabled and hidden further
        // down, so the user cannot change it here.
        ab_MenuTextableIcon.setSelected(true);
        // Java imaging has no usability test, so it follows the stored preference alone and stays
        // enabled.
        ab_UseJavaImaging.setSelected(_GLOBAL_PERSISTER.recallIsUsingAwt());
        // An external decoder is checked only if it was chosen before and is usable now. If
        // GraphicsMagick was recalled true but IS_USABLE is false, the box is unchecked and is
        // disabled below.
        ab_UseGraphicsMagick.setSelected(_GLOBAL_PERSISTER.recallIsUsingGraphicsMagick() && GraphicsMagickUtil.IS_USABLE);
        ab_UseImageMagick.setSelected(_GLOBAL_PERSISTER.recallIsUsingImageMagick() && ImageMagickUtil.IS_USABLE);
        ab_UseMacSips.setSelected(_GLOBAL_PERSISTER.recallIsUsingMacSips() && MacSipsUtil.IS_USABLE);
        ab_UseFFmpeg.setSelected(_GLOBAL_PERSISTER.recallIsUsingFfmpeg() && FfmpegUtil.IS_USABLE);
        ab_UseHash.setSelected(_GLOBAL_PERSISTER.recallIsUsingHash() && HashBic.IS_USABLE);
        // High-quality icons can be toggled only while the browser shows icons; later,
        // fIntegerMutationListener switches this from the thumbnail pixel size.
        ab_HighQualityIcon.setEnabled(persister.isShowingIcon());
        ab_UseGraphicsMagick.setEnabled(GraphicsMagickUtil.IS_USABLE);
        ab_UseImageMagick.setEnabled(ImageMagickUtil.IS_USABLE);
        ab_UseMacSips.setEnabled(MacSipsUtil.IS_USABLE);
        ab_UseFFmpeg.setEnabled(FfmpegUtil.IS_USABLE);
        ab_UseHash.setEnabled(HashBic.IS_USABLE);
        // These boxes take their selected state from the persister but start disabled, so they
        // only display that state.
        ab_FileOwned.setEnabled(false);
        ab_FileMimed.setEnabled(false);
        ab_ImageDimensioned.setEnabled(false);
        ab_MenuTextableIcon.setEnabled(false);

        // Platform-dependent visibility: creation and MIME boxes appear only where the platform
        // supports them, and Sips only when the JVM runs on a Mac.
        ab_AutoSave.setVisible(true);
        ab_FileCreated.setVisible(Constants.IS_PLATFORM_CREATION_DATE_AWARE);
        ab_FileMimed.setVisible(Constants.IS_PLATFORM_MIME_AWARE);
        ab_UseMacSips.setVisible(PlatformUtil.IS_JVM_ON_MAC);
        ab_MenuTextableIcon.setVisible(false);
        ab_TextableIcon.setVisible(false);

        // Puts the help-box check box on one line with an example help box, whose starting
        // visibility follows the stored flag.
        final JPanel_ panel_ = JPanelFactory.createLineBoxedJPanel()
                .add(ab_ShowHelpBoxes)
                .add(new JButton_DismissableHelp(
                        "<HTML>Example<BR>help box",
                        Constants.FONT_SANS_11, recallIsHelpBoxVisible
                ))
                ;

        // Header with its text to the left of the gear icon, centered across the column.
        final JLabel label = new JLabel_Header("Options", BIG_HEADER_FONT);
        label.setIcon(_BIG_GEAR_ICON);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setHorizontalTextPosition(SwingConstants.LEFT);
        label.setForeground(Color.DARK_GRAY);

        // The overridden add returns this, so the chain works; the call order here is the
        // top-to-bottom order on screen, and each addSeparator adds a fixed strut between
        // sections.
        add(label)
                .addSeparator()
                .add(panel_)
                .add(ab_AutoSave)
                .add(ab_FollowSymLink)
                .add(ab_ImportHidden)
                .addSeparator()
                .add(new JLabel_Header("Show file details"))
                .add(ab_Shading)
                .add(ab_FileNamed)
                .add(ab_FileParented)
                .add(ab_FileSized)
                .add(ab_FileDateTimed)
                .add(ab_DisplayNone)
                .addSeparator()
                .add(new JLabel_Header("Show file preview & dimensions"))
                .add(JPanel_CompositeHxW.createCompositeThumbnailHxW(browser))
                .add(ab_HighQualityIcon)
                .add(ab_TextableIcon)
                .addSeparator()
                .add(new JLabel_Header("Pop-up preview at dimensions"))
                .add(JPanel_CompositeHxW.createMenuPrevuHxW(browser))
                .add(ab_MenuTextableIcon)
                .add(ab_ManageCache)
                .addSeparator()
                .add(new JLabel_Header("Render previews with"))
                .add(ab_UseJavaImaging)
                .add(ab_UseMacSips)
                .add(ab_UseFFmpeg)
                .add(ab_UseGraphicsMagick)
                .add(ab_UseImageMagick)
                .add(ab_UseHash)
                .add(new JButton_DismissableHelp(
                        "Hover above for aux. program info",
                        Constants.FONT_SANS_11,
                        recallIsHelpBoxVisible
                ))
                .addSeparator()
                .add(new JLabel_Header("Trash location"))
                .add(ab_RevealTrashDir)
                .add(ab_ChooseTrashDir)
                .addSeparator()
                .add(new JLabel_Header("Technical"))
                .add(ab_RevealAppPrefsDir)
                .add(new GeekSupport.JButton_GeekSupport())
                .add(new JButton_DismissableHelp(
                        "Hover for run-time stats",
                        Constants.FONT_SANS_11,
                        recallIsHelpBoxVisible
                ))
        ;

        // Runs after the add chain so the buttons are already children of this panel. Each button
        // found becomes non-focusable with zero margin.
        final AbstractButton[] abstractButtons = ContainerUtil.getAbstractButtons(this);
        for (AbstractButton button : abstractButtons) {
            button.setFocusable(false);
            button.setMargin(UiConstants.ZERO_INSET);
        }

        // Listeners are registered only after all initial states are set, so no notification can
        // arrive while the buttons are still being configured.
        final NotificationHolder notifications = browser.getNotifications();

        // The lambdas are registered weakly, but the final fields keep a reference to each one for
        // as long as this panel exists.
        notifications.getPublisher_Boolean().addListenerWeakly(fBooleanListenable);
        notifications.getPublisher_Integer().addListenerWeakly(fIntegerMutationListener);

        final GlobalNotification globalNotification = TheApplication.INSTANCE.getGlobalNotification();

        globalNotification.getPublisher_DirOrFile().addListenerWeakly(fGlobalDirOrFileListenable);
        globalNotification.getPublisher_Boolean().addListenerWeakly(fGlobalBooleanListenable);

        // The same button array from getAbstractButtons is wired to actionPerformed, so a click on
        // any of those buttons is handled there.
        ButtonUtil.addActionListener(this, abstractButtons);
    }

    /**
     * Narrows the return type to this class so the constructor can chain add and addSeparator
     * calls.
     */
    @Override
    public JPanel_Options add(Component com) {
        super.add(com);
        return this;
    }

    /**
     * Uses super.add directly; the strut is a separator and never needs to be returned as a
     * component.
     */
    private JPanel_Options addSeparator() {
        super.add(Box.createVerticalStrut(_SEPARATOR_PIX));
        return this;
    }

    /**
     * If the directory exists, the button shows the immediate parent and file name, with the
     * absolute path as its HTML tip. Otherwise the button is hidden and disabled, with its tip
     * cleared. A null argument throws NullPointerException at exists().
     */
    private void conformTrashDir(File trashDirFile) {
        if (trashDirFile.exists()) {
            ab_RevealTrashDir.setText(UiConstants.EFileLabel.IMMED_PARENT_NAME_FILE_NAME.getText(trashDirFile));
            ab_RevealTrashDir.setToolTipText(Concat.toStr(
                    "<HTML>Reveal ",
                    UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(trashDirFile)
            ));
            ab_RevealTrashDir.setEnabled(true);
            ab_RevealTrashDir.setVisible(true);
        } else {
            ab_RevealTrashDir.setText("None?");
            ab_RevealTrashDir.setToolTipText(null);
            ab_RevealTrashDir.setEnabled(false);
            ab_RevealTrashDir.setVisible(false);
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
    }
    
    /**
     * Finds the clicked button by comparing it against each field. Only the decoder branches set
     * isForceRegenerate, which lets the check at the end run.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();
        final FilesBrowser filesBrowser = getFilesBrowser();
        final Commander commander = filesBrowser.getCommander();
        boolean isForceRegenerate = false;
        if (source instanceof AbstractButton) {
            // Read before dispatch; plain buttons such as Manage Cache or Reveal Trash also yield
            // a value here, but those branches ignore it.
            final boolean selected = ((AbstractButton) source).isSelected();
            if (source == ab_ManageCache) {
                YDialog_Fb_IconStoreOverview.show(filesBrowser);
            } else if (source == ab_RevealTrashDir) {
                // Reads the trash directory from the global persister again at click time rather
                // than using the directory shown on the button label.
                CommanderUtil.reveal(_GLOBAL_PERSISTER.getTrashDirectory());
            } else if (source == ab_ChooseTrashDir) {
                CommanderUtil.chooseTrashUi(this);
            } else if (source == ab_FollowSymLink) {
                commander.setFollowSymLinks(selected);
            } else if (source == ab_ImportHidden) {
                commander.setImportHidden(selected);
            } else if (source == ab_AutoSave) {
                filesBrowser.getPersister().setAutoSave(selected);
            } else if (source == ab_FileNamed) {
                commander.showNames(selected);
            } else if (source == ab_FileParented) {
                commander.showParents(selected);
            } else if (source == ab_FileVolumed) {
                commander.showVolumes(selected);
            } else if (source == ab_FileSized) {
                commander.showSizes(selected);
            } else if (source == ab_FileDateTimed) {
                commander.showDateTimes(selected);
            } else if (source == ab_FileAged) {
                commander.showAges(selected);
            } else if (source == ab_FileCreated) {
                commander.showCreates(selected);
            } else if (source == ab_FileOwned) {
                commander.showOwners(selected);
            } else if (source == ab_FileMimed) {
                commander.showMimes(selected);
            } else if (source == ab_ImageDimensioned) {
                commander.showDimensions(selected);
            } else if (source == ab_Shading) {
                commander.showRelativeShades(selected);
            } else if (source == ab_DisplayNone) {
                // Turns every detail and the thumbnails off through one chained Commander call.
                // The check boxes are not changed here; they follow only if the browser publishes
                // the matching boolean mutations.
                commander
                        .showNames(false)
                        .showParents(false)
                        .showVolumes(false)
                        .showSizes(false)
                        .showDateTimes(false)
                        .showAges(false)
                        .showCreates(false)
                        .showOwners(false)
                        .showMimes(false)
                        .showDimensions(false)
                        .showRelativeShades(false)
                        .showThumbnails(false)
                ;
            } else if (source == ab_HighQualityIcon) {
                // All icon stores are closed before the quality setting changes on the Commander.
                TheApplication.INSTANCE.getIconStoresService().closeAll();
                commander.setThumbnailsQuality(selected);
            } else if (source == ab_TextableIcon) {
                commander.setThumbnailsPreviewTextContent(selected);
            } else if (source == ab_RevealAppPrefsDir) {
                // Reveals two locations in order: the application read-write root, then this
                // browser's own UUID folder from its persister.
                final File preferencesRootDir = new File(PathConst.APPLICATION_RW_PATH_NAME);
                final File myPreferencesDir = filesBrowser.getPersister().getBrowserUuidDir();
                CommanderUtil.reveal(preferencesRootDir);
                CommanderUtil.reveal(myPreferencesDir);
            } else if (source == ab_ShowHelpBoxes) {
                // Stores the flag, then shows or hides every dismissible help button in the
                // browser's owning window, not only those in this panel.
                filesBrowser.getPersister().setHelpBox(selected);
                for (JButton_DismissableHelp help : ContainerUtil.getChildren(
                        JButton_DismissableHelp.class, filesBrowser.getUi().getOwningWindow()
                )) {
                    help.setVisible(selected);
                    // Invalidating the parent marks its layout as out of date, so the space freed
                    // or taken by the help box is recomputed on the next validation.
                    help.getParent().invalidate(); //re-layout parent container
                }
            } 
            
            //Decoder Support area
            else if (source == ab_UseJavaImaging) {
                // Each decoder toggle sets isForceRegenerate so the fallback check below can
                // apply.
                isForceRegenerate = true;
                CommanderUtil.useAwt(selected);
            } 
            
            else if (source == ab_UseImageMagick) {
                isForceRegenerate = true;
                CommanderUtil.useImageMagick(selected);
            } else if (source == ab_UseGraphicsMagick) {
                isForceRegenerate = true;
                CommanderUtil.useGraphicsMagick(selected);
            } else if (source == ab_UseMacSips) {
                isForceRegenerate = true;
                CommanderUtil.useSips(selected);
            } else if (source == ab_UseFFmpeg) {
                isForceRegenerate = true;
                CommanderUtil.useFfmpeg(selected);
            } else if (source == ab_UseHash) {
                isForceRegenerate = true;
                CommanderUtil.useHash(selected);
            }

            // Keeps at least one decoder. If the user unchecks Java imaging while every other
            // decoder is off, selected is false, isForceRegenerate is true and the image creator
            // reports unavailable, so AWT is switched back on. Checking a box skips this test.
            if (!selected && isForceRegenerate && !_GLOBAL_PERSISTER.getBuffImageCreator().isAvailable()) {
                //Don't allow to deselect last remaining decoder
                CommanderUtil.useAwt(true);
            }
        }
    }

    /**
     * Builds the favorites panel and this options column in a scroll pane that always shows a
     * vertical bar and never a horizontal one. In the border panel the favorites take the center
     * and its leftover width, and the options sit to the east at their preferred width.
     */
    public static Component createScrollPane(FilesBrowser filesBrowser) {
        final JPanel_Favorite favorite = new JPanel_Favorite(filesBrowser);
        final JScrollPane jScrollPane = JScrollPaneFactory_.create(
                new JPanel_Options(filesBrowser),
                JScrollPaneFactory_.EScrollPolicy.VERT_ALWAYS__HORIZ_NONE,
                JScrollPaneFactory_.EUsingInternalBorder.NONE,
                JScrollPaneFactory_.ERequestFocusLater.VERTICAL,
                40
        );

        final Component panel_ = JPanelFactory.createBorderPanel()
                .add(favorite, BorderLayout.CENTER)
                .add(jScrollPane, BorderLayout.EAST)
                ;

        return panel_;
    }
}
