/*
 * Builds the popup submenu that previews one regular file in the browser. It holds a title with
 * the file name, an info-kind item whose HTML tooltip gives size, mime, permissions and click
 * hints, a large preview item, date, age, owner and note items, and the parent directories. The
 * constructor does all the building. Which preview appears depends on existence, readability,
 * resource fork, emptiness, mime or extension and viewability, tested in that order. Image
 * previews may arrive later, so the two-argument accept is handed to the icon source to swap in
 * the final icon and fill in the dimensions, while the one-argument accept opens the meta dialog.
 */
package oz.zomg.fileaxy.gui.menu.file;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.IconFileable;
import oz.zomg.fileaxy._common.gui.icon.TextIcon;
import oz.zomg.fileaxy._common.gui.icon.ZipIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JMenu_RevealParentDirs;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfAttributes;
import oz.zomg.fileaxy.core.file.RfTextUtil;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.icon.IconStoresService;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;
import oz.zomg.fileaxy.gui.icon.TheFileconCaches;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_ImageMeta;

/**
 * Each instance is built for one file and keeps it in fRegFile so the meta dialog can be opened
 * for it after construction.
 */
public final class JMenu_Fb_PreviewRf extends JMenu_Fb {
	private static final boolean _IS_PERSISTING_MENU_PREVIEWS = false;
	private static final boolean _IS_SHOWING_META_A_COMMAND_NOT_INTEGRATED_WITH_MENU = true;

	/**
	 * Font.decode parses family, style and size from the string; this bold italic 10-point font
	 * labels the meta info submenu.
	 */
	private static final Font _FONT_SANS_10_BOLD_ITALIC = Font.decode("SansSerif BOLDITALIC 10");
	private static final Font _FONT_SANS_10 = Font.decode("SansSerif 10");

	private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

	/*- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

	private final AbstractButton jItem_ShowMeta = new ButtonUtil.JItem(
			"Show meta info...", "Gather information about this file",
			FileIconConstants.METADATA_ICON, Constants.DISABLE_ICON_VIEW);
	/**
	 * Starts with placeholder text until a branch below gives it a message or a text, zip or image
	 * icon, or hides it; the text is cleared whenever an icon takes its place.
	 */
	private final AbstractButton jItem__ViewIcon = new JMenuItem("... ⌥");
	private final AbstractButton jItem__InfoKind = JMenuItemFactory.createJMenuItem_Info();
	/**
	 * Hidden at first; accept shows it with the source dimensions once an IconFileable arrives.
	 */
	private final AbstractButton jItem__InfoDimension = JMenuItemFactory.createJMenuItem_Info();
	private final AbstractButton jItem__InfoOwningUser;
	private final AbstractButton jItem__InfoWhatis;
	private final AbstractButton jItem__InfoDateTime;
	private final AbstractButton jItem__InfoAge;
	private final AbstractButton jItem__InfoCreated;
	private final JMenu jMenu_metadata;
	private final JLabel jLabel_metadata = new JLabel();

	/**
	 * Read again by accept when the meta dialog is opened.
	 */
	private final Regfi fRegFile;


	/*-♠-♠-♠-︎-♠-♠-♠-♣-♠-♠-♠-♠-♠--♣-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♣-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-←*\
	 ☠ -  C T O R  - →
	\*-♠-♠-︎♠-♣-♠-︎♠-♠-♠-♣-♠-♠-♣-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠-♠--*/
	@SuppressWarnings("AutoUnboxing")
	public JMenu_Fb_PreviewRf(final FilesBrowser browser, final MouseEvent event, final Regfi fRegFile,
			final RfAttributes attributes, final boolean isViewable, final ActionListener menuListener, final ActionListener viewListener) {
		super(browser);

		this.fRegFile = fRegFile;
		final ContentAccess access = fRegFile.access();
		final String permissionsTable = RfTextUtil.getPermissionsTable(false, attributes.posixFileAttributes);

		// Promoted files get a star prefix in the menu title.
		final String specialIndicator = !fRegFile.isPromoted() ? "" : "★  ";
		final String displayName = specialIndicator + fRegFile.getFileName();

		// Null unless the name holds characters outside printable ASCII, so ordinary names get no
		// tooltip.
		final String nameTip = _getFileNameTip(fRegFile.getFileName());
		this.setText(displayName);
		this.setToolTipText(nameTip);
		this.setIcon(fRegFile.getSmallHostOsIcon());
		this.setFont(Constants.FONT_SERIF_14_BOLD);

		// jItem_ShowMeta is handed to the other submenu; this class only toggles its visibility
		// and handles its clicks.
		final JMenu jMenu_other = new JMenu_Fb_Other(browser, event, fRegFile, attributes, permissionsTable, jItem_ShowMeta, menuListener);
		add(jMenu_other);

		// The finished string is reused as the tooltip of the kind, preview, dimension, date, age
		// and created items.
		final StringBuilder infoKindTip = new StringBuilder("<HTML>");
		if (access.isSymbolicLink()) {
			infoKindTip.append(Constants.SYM_LINKS).append("<BR>");
		}
		infoKindTip.append("<FONT size=+0><B><I>").append(StrUtil.formatWhole(access.getFileContentByteSize())).append(" bytes</I></B></FONT>").append("<BR>");
		final String mime = access.getMime();
		// A mime of "Mime?" is skipped; only a real mime is added to the tip and becomes the other
		// submenu's label.
		if (Constants.IS_PLATFORM_MIME_AWARE && !"Mime?".equals(mime)) {
			infoKindTip.append(mime).append("<BR>");
			jMenu_other.setText(mime);
		}
		if (permissionsTable != null) {
			infoKindTip.append("<BR>").append(permissionsTable);
		}
		// The click hints are added only when a view listener exists and the file is viewable.
		if (viewListener != null && fRegFile.isViewable()) {
			infoKindTip.append("<BR>").append("<SMALL>Click preview for Presenter</SMALL>");
			infoKindTip.append("<HR>").append("<SMALL>").append(Constants.OPT_CLICK).append(" preview for New Browser of...</SMALL>");
		}
		final String infoKindTip_Str = infoKindTip.toString();
		final String infoKindText = RfUtil.getHostOsPurpose(fRegFile);
		jItem__InfoKind.setText(infoKindText);
		jItem__InfoKind.setToolTipText(infoKindTip_Str);

		// If the other submenu's label is not the mime, for example when the mime branch above was
		// skipped, it shows the host OS purpose instead and the kind item is hidden so the same
		// text is not shown twice.
		if (!mime.equals(jMenu_other.getText())) {
			jMenu_other.setText(infoKindText);
			jItem__InfoKind.setVisible(false);
		}



		jItem__ViewIcon.setToolTipText(infoKindTip_Str);
		jItem__ViewIcon.setVerticalTextPosition(SwingConstants.BOTTOM);


		jItem__InfoDimension.setVisible(false);
		jItem__InfoDimension.setToolTipText(infoKindTip_Str);


		// The modification time feeds the date, age and created items; the created item gets both
		// times.
		final long fileModificationEpochMillisec = access.getFileModificationEpochMillisec();
		final long fileCreationEpochMillisec = access.getFileCreationEpochMillisec();
		jItem__InfoOwningUser = MenuItemFactory.createJMenuItem_InfoOwningUser(attributes.path);
		jItem__InfoWhatis = MenuItemFactory.createJMenuItem_InfoWhatis(attributes.path);
		jItem__InfoDateTime = JMenuItemFactory.createJMenuItem_DateTimeInfo(fileModificationEpochMillisec, infoKindTip_Str);
		jItem__InfoAge = JMenuItemFactory.createJMenuItem_AgeInfo(fileModificationEpochMillisec, infoKindTip_Str);
		jItem__InfoCreated = JMenuItemFactory.createJMenuItem_CreatedInfo(fileModificationEpochMillisec, fileCreationEpochMillisec, infoKindTip_Str);

		// The meta info submenu holds jLabel_metadata and starts disabled, unfocusable and hidden;
		// only the image preview path below makes it visible.
		jMenu_metadata = (
				new JMenu_("meta info", null, Constants.ICON_VIEW, Constants.DISABLE_ICON_VIEW)
		).add(jLabel_metadata);
		jMenu_metadata.setEnabled(false);
		jMenu_metadata.setFont(_FONT_SANS_10_BOLD_ITALIC);
		jMenu_metadata.setFocusable(false);
		jMenu_metadata.setRolloverEnabled(false);

		jMenu_metadata.setVisible(false);

		// Hidden until an image preview is built, since the meta dialog is given the preview
		// item's icon.
		jItem_ShowMeta.setVisible(false);

		// Files that no longer exist get none of the content below and leave this menu disabled.
		if (attributes.isExisting) {

			// Trashed files tint the title and every item so the whole menu reads as trashed.
			if (attributes.isInTrash) {
				final Color inTrashColor = Constants.COLOR_TRASHED;

				this.setForeground(inTrashColor);
				jMenu_other.setForeground(inTrashColor);
				jMenu_metadata.setForeground(inTrashColor);
				jItem_ShowMeta.setForeground(inTrashColor);
				jItem__InfoKind.setForeground(inTrashColor);
				jItem__ViewIcon.setForeground(inTrashColor);
				jItem__InfoDimension.setForeground(inTrashColor);
				jItem__InfoOwningUser.setForeground(inTrashColor);
				jItem__InfoWhatis.setForeground(inTrashColor);
				jItem__InfoDateTime.setForeground(inTrashColor);
				jItem__InfoAge.setForeground(inTrashColor);
				jItem__InfoCreated.setForeground(inTrashColor);
			}
			// Unreadable files get no preview; the tip names the owner, or "someone else" when the
			// owner comes back as "Owner?".
			if (!attributes.isReadable) {
				final String ownerName = access.getOwnerName();
				final String unreadableOwner = !"Owner?".equals(ownerName) ? ownerName : "someone else";
				final String unreadable_Tip = Concat.toStr("File is owned by ", unreadableOwner);
				jItem__ViewIcon.setText("<HTML><BIG>IS NOT READABLE");
				jItem__ViewIcon.setToolTipText(unreadable_Tip);
			}

			else {
				// The resource fork is checked before emptiness, so an empty data fork with a
				// resource fork reads "IS MAC RSRC" and a non-empty one "Has Mac RSRC also", both
				// followed by the fork size.
				if (attributes.isMacRsrcFork) {
					final String left = "<HTML><BIG>";
					final String main_text = attributes.isEmptyFile ? "IS MAC RSRC" : "Has Mac RSRC also";
					final String humanByteSize = FileUtil.humanizeByteSize(attributes.macRsrcForkSize);
					final String text = Concat.toStr(left, main_text, "</BIG>", "<BR><CENTER><B><I>", humanByteSize);

					final String tip = Concat.toStr("File has ", StrUtil.formatWhole(attributes.macRsrcForkSize), " bytes in Macintosh resource fork");
					jItem__ViewIcon.setText(text);
					jItem__ViewIcon.setToolTipText(tip);
				}



				else if (attributes.isEmptyFile) {
					jItem__ViewIcon.setText("<HTML><BIG>IS EMPTY");
					jItem__ViewIcon.setToolTipText("File is reporting size of zero bytes");
				} else {
					// Edge length in pixels of the square preview area, recalled from the global
					// persister.
					int previewHxW = _GLOBAL_PERSISTER.recallMenuPrevuHxW();

					final String extension = fRegFile.getExtension();
					// A mime starting with "text" or a text extension gets a rendered text
					// preview, and the item is enabled for clicks.
					if (mime.startsWith("text") || ExtensionsUtil.isTextExtension(extension)) {

						final Icon textIcon = new TextIcon(attributes.file, previewHxW, previewHxW, true);
						jItem__ViewIcon.setIcon(textIcon);
						jItem__ViewIcon.setText(null);
						jItem__ViewIcon.setEnabled(true);
					} else
					if (!mime.endsWith("zip-compressed") && !StrUtil.equals(extension, ".zip", ".jar", ".war", ".ear")) {

						// Non-viewable files show neither the preview nor the dimensions item.
						if (!fRegFile.isViewable()) {
							jItem__ViewIcon.setVisible(false);
							jItem__InfoDimension.setVisible(false);
						} else {
							// an icon store supplies the preview when one applies, otherwise the filecon caches do
							synchronized (this) {
								final Icon icon;
								int iconStoreHxW;
								// An encompassing icon store size wins; if there is none (-1) but
								// a store applies at previewHxW, previewHxW is used, e.g. -1 plus
								// applicable gives effectiveIconHxW equal to previewHxW. Otherwise
								// the filecon caches verify the file and return an icon or defer
								// to accept.
								if ((iconStoreHxW = IconStoresService.getEncompassingIconStoreHxW(previewHxW, access)) != -1 // ..
										|| IconStoresService.isIconStoreApplicable(previewHxW)
								) {
									final int effectiveIconHxW = iconStoreHxW != -1 ? iconStoreHxW : previewHxW;
									final boolean isPrevuRealtime = true;

									icon = access.getIcon(effectiveIconHxW, isPrevuRealtime);

									// Thumbnail icons get accept registered against the preview
									// item, so a later result can replace the icon and fill in the
									// dimensions.
									if (icon instanceof RfThumbnailIcon) {
										RfThumbnailIcon previewIcon = (RfThumbnailIcon) icon;
										previewIcon.registerEdtCallback(jItem__ViewIcon, this::accept);
									}

								} else {
									TheFileconCaches.INSTANCE.verify(fRegFile);
									final boolean isPrevuRealtime = true;

									icon = TheFileconCaches.INSTANCE.getIconOrDefer(fRegFile, previewHxW, isPrevuRealtime, this::accept);
								}

								final Icon displayedIcon;
								// With no icon yet, a rectangle outline stands in: square at
								// previewHxW when dimensions are unavailable, otherwise shaped
								// from the source width and height within previewHxW.
								if (icon != null) {
									displayedIcon = icon;
								} else {

									if (!ContentAccess.EAvailable.DIMENSION.test(access)) {
										displayedIcon = IconFactory2.EShape.RECTANGLE_OUTLINE.createIcon(previewHxW);
									} else {
										final int sourceWidth = access.getSourceImageWidth();
										final int sourceHeight = access.getSourceImageHeight();

										final Dimension drtDimension = GraphicalUtil.calculateAspectfulDimension(
												sourceWidth, sourceHeight, previewHxW, previewHxW);
										displayedIcon = IconFactory2.EShape.RECTANGLE_OUTLINE.createIcon(
												drtDimension.width, drtDimension.height, null);
									}
								}
								jItem__ViewIcon.setIcon(displayedIcon);
								// This is the only path that reveals the meta submenu and the Show
								// meta item.
								jMenu_metadata.setVisible(true);

								jItem_ShowMeta.setVisible(true);
							}
						}
					} else {
						// Archive-like files get a zip preview that is enabled for clicks.
						final Icon zipIcon = new ZipIcon(attributes.file, previewHxW, previewHxW, true);
						jItem__ViewIcon.setIcon(zipIcon);
						jItem__ViewIcon.setText(null);
						jItem__ViewIcon.setEnabled(true);
					}
				}
			}

			add((JMenuItem) null) // vertical spacer hack
					.add(jItem__InfoKind)
					.add(jItem__InfoWhatis)
					.add(jItem__ViewIcon)
					.add(jItem__InfoDimension)
					.add(jItem__InfoDateTime)
					.add(jItem__InfoAge)
					.add(jItem__InfoCreated)
					.add(jItem__InfoOwningUser)
					.addJSeparator()
					;

			// The shaded note item for the file, followed by a separator before the parent
			// directory items.
			final JMenuItem note = MenuItemFactory.createJMenuItem_Shaded(fRegFile);
			add(note);
			addJSeparator();

			final JMenu_RevealParentDirs revealParentDirs = new JMenu_RevealParentDirs(attributes.file);
			// The reveal menu's items are added directly to this menu, so the parent directories
			// appear inline rather than as a nested submenu.
			for (final Component component : revealParentDirs.getMenuComponents()) {
				this.add(component);
			}

		} else {
			this.setEnabled(false);
		}

		// Both listeners are attached for every file, including those whose menu was disabled
		// above.
		jItem__ViewIcon.addActionListener(viewListener);
		jItem_ShowMeta.addActionListener(this::accept);
	}





	/**
	 * Acts only on jItem_ShowMeta and passes the preview item's current icon to the dialog, which
	 * may still be the placeholder outline.
	 */
	private void accept(final ActionEvent e)
	{
		if (e.getSource() == jItem_ShowMeta) {
			final FilesBrowser filesBrowser = provideFilesBrowser();
			YDialog_Fb_ImageMeta.show(filesBrowser, fRegFile, jItem__ViewIcon.getIcon());
		}
	}
	/**
	 * Icon callback: ignores icons that are not IconFileable and installs the icon only when
	 * isFinalResolution is true, but on every accepted call it clears the placeholder text,
	 * enables the preview and updates the dimensions item.
	 */
	private void accept(final Icon icon, final Boolean isFinalResolution) {
		if (icon instanceof IconFileable) {

			if (isFinalResolution) {
				jItem__ViewIcon.setIcon(icon);
			}

			jItem__ViewIcon.setText(null);
			jItem__ViewIcon.setEnabled(true);
			jItem__ViewIcon.invalidate();

			{ // ... update dimension ...
				final IconFileable imageIcon = (IconFileable) icon;

				final String text;
				// A negative source width means the size is unknown; a 640 by 480 source gives
				// "Dimensions 640 x 480".
				if (imageIcon.getSourceWidth() >= 0) {
					text = Concat.toStr("Dimensions ", StrUtil.formatWhole(imageIcon.getSourceWidth()), " x ", StrUtil.formatWhole(imageIcon.getSourceHeight()));
				} else {
					text = "Unknown Dimensions";
				}

				jItem__InfoDimension.setText(text);
				jItem__InfoDimension.setVisible(true);
				jItem__InfoDimension.invalidate();
			}
			// Validation and repaint are queued after the invalidations so the menu resizes to the
			// new icon and text.
			SwingUtilities.invokeLater(() -> {
				this.validate();
				this.repaint();
			});
		}
	}

	@SuppressWarnings("unused")
	private static void _updateMetaLabel(final JMenu_Fb_PreviewRf jMenu_Fb_PreviewRf) {
		final String metaText = jMenu_Fb_PreviewRf.fRegFile.access().getMetaText();

		final JMenu jMenu_metadata = jMenu_Fb_PreviewRf.jMenu_metadata;
		if (metaText == null || metaText.isEmpty()) {
			jMenu_metadata.setBackground(Constants.COLOR_NON_EXIST);
		} else {
			jMenu_Fb_PreviewRf.jItem__InfoDimension.setToolTipText(metaText);
			final JLabel label = jMenu_Fb_PreviewRf.jLabel_metadata;
			label.setFont(_FONT_SANS_10);
			label.setText(metaText);
			label.invalidate();

			jMenu_metadata.setEnabled(true);
		}
	}

	/**
	 * Returns null for a name whose sanitized HTML is all printable ASCII; otherwise returns an
	 * HTML table that highlights and underlines each run of other characters.
	 */
	private static String _getFileNameTip(final String fileName) {
		// Spaces become &nbsp; so HTML rendering does not collapse or wrap them.
		final String htmlName = HtmlUtil.sanitizeToHtml(fileName).replace(" ", "&nbsp;");

		final StringBuilder strB = StrUtil.getThreadLocal_StringBuilder();
		{ // wrap runs of non-printable-ASCII characters in a highlighted cell
			boolean isAscii = true;

			for (final char aC : htmlName.toCharArray()) {
				final boolean isA = aC >= 0x20 && aC <= 0x7E;

				// Markup is written only where the kind of character changes, so for sanitized
				// text "aéb" only the é is wrapped in the highlighted cell, while a and b stay in
				// the surrounding SMALL text.
				if (isA != isAscii) {
					if (isAscii) {
						strB.append("</SMALL><TD bgcolor=#AAFFFF><U>");
					} else {
						strB.append("</U></TD><SMALL>");
					}
					isAscii = isA;
				}
				strB.append(aC);
			}
		}
		final String extremeCuration = strB.toString();

		// Without any transition nothing was inserted, so equality means every character is
		// printable ASCII.
		if (htmlName.equals(extremeCuration)) {
			return null;
		}
		// Spaces in the name were already replaced, so the spaces inside the inserted markup stay.
		return Concat.toStr("<HTML><TABLE cellpadding=0><TR valign=bottom><SMALL>", extremeCuration, "</SMALL></TR></TABLE>");
	}


}
