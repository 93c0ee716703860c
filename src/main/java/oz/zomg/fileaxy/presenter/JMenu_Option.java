/*
 * Builds a menu of check items that switch each per-file detail shown in the overlays on or off,
 * plus two plain items that switch all of those details at once. The constructor sets each check
 * mark from the global persister's flags, lays the items out and then registers this menu as
 * listener. actionPerformed matches the clicked button by identity and forwards its selected state
 * to the matching CommanderUtil call.
 */
package oz.zomg.fileaxy.presenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;

@SuppressWarnings("serial")
class JMenu_Option extends JMenu_ implements ActionListener {
	/**
	 * Suffix added to the tooltip of each check item.
	 */
	private static final String _IN_OVERLAY = " in both overlays";
	/**
	 * Concat joins "Show " with the platform's term for a partition.
	 */
	private static final String _SHOW_VOLUME = Concat.toStr("Show ", Constants.PARTITION);

	private final AbstractButton jItem_Check_FileNamed = new ButtonUtil.JCheckItem("Show Name", "Display file names" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileParented = new ButtonUtil.JCheckItem("Show Folder", "Display file's folder names" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileVolumed = new ButtonUtil.JCheckItem(_SHOW_VOLUME, "Display file's persistence device" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileSized = new ButtonUtil.JCheckItem("Show Size", "Display file sizes" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileDated = new ButtonUtil.JCheckItem("Show Date", "Display file modification dates and times" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileAged = new ButtonUtil.JCheckItem("Show Age", "Display file modification age" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileCreated = new ButtonUtil.JCheckItem("Show Creation", "Display file creation dates and times" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileOwned = new ButtonUtil.JCheckItem("Show Owner", "Display user account that created file" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_FileMimed = new ButtonUtil.JCheckItem("Show MIME", "Display Multi-purpose Internet Mail Extensions" + _IN_OVERLAY);
	private final AbstractButton jItem_Check_ImageDimensioned = new ButtonUtil.JCheckItem("Show Dimension", "Display image file pixel height and width" + _IN_OVERLAY);
	/**
	 * Plain items rather than check items, so they carry no selected state of their own;
	 * actionPerformed decides on/off from which of the two fired.
	 */
	private final AbstractButton ab_AllDetails = new ButtonUtil.JItem("All Details", "Gather and show all available file information");
	private final AbstractButton ab_NoDetails = new ButtonUtil.JItem("No Details", "Show files without information");

	JMenu_Option(MouseEvent m) {
		// The check marks are read from the persister only here, when the menu is built.
		final GlobalPersister p = TheApplication.INSTANCE.getGlobalPersister();
		jItem_Check_FileNamed.setSelected(p.isShowingName());
		jItem_Check_FileParented.setSelected(p.isShowingParent());
		jItem_Check_FileVolumed.setSelected(p.isShowingVolume());
		jItem_Check_FileSized.setSelected(p.isShowingSize());
		jItem_Check_FileDated.setSelected(p.isShowingDateTime());
		jItem_Check_FileAged.setSelected(p.isShowingAge());
		jItem_Check_FileCreated.setSelected(p.isShowingCreation());
		jItem_Check_FileOwned.setSelected(p.isShowingOwner());
		jItem_Check_FileMimed.setSelected(p.isShowingMime());
		jItem_Check_ImageDimensioned.setSelected(p.isShowingDimension());
		// The creation and MIME items are hidden where the platform lacks that support, though
		// their check mark is still set from the persister above.
		jItem_Check_FileCreated.setVisible(Constants.IS_PLATFORM_CREATION_DATE_AWARE);
		jItem_Check_FileMimed.setVisible(Constants.IS_PLATFORM_MIME_AWARE);

		// Order in the menu: All Details, slop, separator, the ten check items, separator, slop,
		// No Details, with each call returning something the next call chains on.
		add(ab_AllDetails).addSlop().addJSeparator().add(jItem_Check_FileNamed).add(jItem_Check_FileParented).add(jItem_Check_FileVolumed).add(jItem_Check_FileSized).add(jItem_Check_FileDated).add(jItem_Check_FileAged).add(jItem_Check_FileCreated).add(jItem_Check_FileOwned).add(jItem_Check_FileMimed).add(jItem_Check_ImageDimensioned).addJSeparator().addSlop().add(ab_NoDetails);

		registerAsListener();
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Every item this menu adds is an AbstractButton, so a source of any other type is
		// ignored.
		final Object src = ev.getSource();
		if (src instanceof AbstractButton) {
			// For a check item this is the state after the click, so the new state is what gets
			// forwarded; it is not used for the two plain items.
			final boolean isSelected = ((AbstractButton) src).isSelected();
			if (src == jItem_Check_FileAged) {
				CommanderUtil.showAges(isSelected);

			} else if (src == jItem_Check_FileCreated) {
				CommanderUtil.showCreates(isSelected);

			} else if (src == jItem_Check_FileDated) {
				CommanderUtil.showDates(isSelected);

			} else if (src == jItem_Check_FileOwned) {
				CommanderUtil.showOwners(isSelected);

			} else if (src == jItem_Check_FileMimed) {
				CommanderUtil.showMimes(isSelected);

			} else if (src == jItem_Check_FileNamed) {
				CommanderUtil.showNames(isSelected);

			} else if (src == jItem_Check_FileParented) {
				CommanderUtil.showParents(isSelected);

			} else if (src == jItem_Check_FileVolumed) {
				CommanderUtil.showPartition(isSelected);

			} else if (src == jItem_Check_FileSized) {
				CommanderUtil.showSizes(isSelected);

			} else if (src == jItem_Check_ImageDimensioned) {
				CommanderUtil.showDimensions(isSelected);

			} else if (src == ab_AllDetails || src == ab_NoDetails) {
				// True for All Details and false for No Details; for example, No Details passes
				// false to all ten calls below.
				final boolean is = src == ab_AllDetails;
				CommanderUtil.showAges(is);
				// Creation and MIME are turned on only where the platform supports them, matching
				// the hidden items; No Details turns them off on any platform.
				CommanderUtil.showCreates(is && Constants.IS_PLATFORM_CREATION_DATE_AWARE);
				CommanderUtil.showDates(is);
				CommanderUtil.showOwners(is);
				CommanderUtil.showMimes(is && Constants.IS_PLATFORM_MIME_AWARE);
				CommanderUtil.showNames(is);
				CommanderUtil.showParents(is);
				CommanderUtil.showPartition(is);
				CommanderUtil.showSizes(is);
				CommanderUtil.showDimensions(is);
			}
		}
	}
}
