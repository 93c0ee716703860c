/*
 * Builds the options popup menu for a files browser, whose check items toggle which file details
 * every view displays. The constructor first loads each check item's state from the browser's
 * Persister, then enables or hides items according to the selected associator's purpose and the
 * platform, and then lays out the menu. When a file-info gathering task is running, items whose
 * persisted setting differs from that task's config are animated to flag the mismatch.
 * Registration as a listener comes last; after that, actionPerformed maps each clicked item to one
 * Commander call.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;

import oz.zomg.fileaxy._common.gui.Animate;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_Sort;
import oz.zomg.fileaxy.gui.panel.about.JPanel_CompositeHxW;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;

public class JMenu_Fb_Options extends JMenu_Fb implements ActionListener
{
//
	public JMenu_Fb_Options(FilesBrowser parBrowser, MouseEvent evt)
	{
		super(parBrowser);
			// Every check item below starts from the persisted setting, so reopening the menu
			// always shows the current state.
			final Persister pers = parBrowser.getPersister();

		this.jItem_Check_FileNamed		.setSelected(pers.isShowingName());
		this.jItem_Check_FileParented		.setSelected(pers.isShowingParent());
		this.jItem_Check_FileVolumed		.setSelected(pers.isShowingVolume());
		this.jItem_Check_FileSized		.setSelected(pers.isShowingSize());
		this.jItem_Check_FileDateTimed	.setSelected(pers.isShowingDateTime());
		// The Time item has no flag of its own: it mirrors the date-time flag, and actionPerformed
		// also routes it to showDateTimes.
		this.jItem_Check_FileTimed.setSelected(pers.isShowingDateTime());
		this.jItem_Check_FileAged		.setSelected(pers.isShowingAge());
		this.jItem_Check_FileCreated		.setSelected(pers.isShowingCreation());
		this.jItem_Check_FileOwned		.setSelected(pers.isShowingOwner());
		this.jItem_Check_FileMimed		.setSelected(pers.isShowingMime());
		this.jItem_Check_ImageDimensioned	.setSelected(pers.isShowingDimension());
		this.jItem_Check_Shading		.setSelected(pers.isRelativeShader());

		////availability depends on the purpose of the selected associator
			final Associatable related = parBrowser.getUi().getSelectedAssociator();
		// With no associator selected, the SEARCH purpose decides which items are available.
		final EAssociation purpose = (related != null) ? related.getPurpose() : EAssociation.SEARCH;
			final boolean fileParenting	= purpose.isFcMayShowParentInfo();
			final boolean fileVolumizing = purpose.isFcMayShowVolumeInfo();
			final boolean fileTiming	= purpose.isFcMayShowModifDateTime();
			final boolean fileModing 	= purpose.isFcMayShowModifTime();
				// Folder and volume items stay visible but greyed out when the purpose forbids
				// them, while the date and time items are hidden entirely.
				this.jItem_Check_FileParented	.setEnabled(fileParenting);
				this.jItem_Check_FileVolumed	.setEnabled(fileVolumizing);
				this.jItem_Check_FileDateTimed	.setVisible(fileTiming);
				this.jItem_Check_FileTimed		.setVisible(fileModing);
				// Creation and MIME items are hidden on platforms that cannot supply that
				// information, whatever the persisted setting is.
				this.jItem_Check_FileCreated	.setVisible(Constants.IS_PLATFORM_CREATION_DATE_AWARE);
				this.jItem_Check_FileMimed		.setVisible(Constants.IS_PLATFORM_MIME_AWARE);


		final JPanel_CompositeHxW compositePanel = JPanel_CompositeHxW.createCompositeThumbnailHxW(parBrowser);
		// Empty border with 10 pixels on the left and 5 on the right, no vertical padding.
		compositePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 5));

		// Null when no gathering task is running. The same value is handed to the sort submenu and
		// drives the mismatch highlighting below.
		final FileControlConfig fccGathering	= CancelTask_GatherFileInfo.currentlyGatheringFcc();
		// Each add returns the menu, so this chain fixes the visible order: sort submenu, shading,
		// name/folder/volume, size/date/time/age, creation/owner/MIME/dimension, preview, then
		// More Options.
		this.add(new JMenu_Sort(parBrowser, fccGathering, evt))
				.addJSeparator()
				.addGap().add(jItem_Check_Shading)
				.addGap().add(jItem_Check_FileNamed).add(jItem_Check_FileParented).add(jItem_Check_FileVolumed)
				.addJSeparator()
				.add(jItem_Check_FileSized).add(jItem_Check_FileDateTimed).add(jItem_Check_FileTimed)
				.add(jItem_Check_FileAged)
				.addJSeparator()
				.add(jItem_Check_FileCreated).add(jItem_Check_FileOwned)
				.add(jItem_Check_FileMimed).add(jItem_Check_ImageDimensioned)
				.addJSeparator()
				.add(compositePanel.getCheckItem("Show Preview")).add(compositePanel)
				.addJSeparator()
				.addGap().add(this.jItem_Option);

		////highlight settings that differ from the ones used by the currently gathering task
		if(fccGathering != null){
			// Collects items whose persisted value no longer matches what the running task is
			// gathering with. For example, if names were switched off after the task started, the
			// Name item is added.
			final List<Component> list = new ArrayList<>();
				if(pers.isShowingName() != fccGathering.fIsShowingName) list.add(this.jItem_Check_FileNamed);
				if(pers.isShowingParent() != fccGathering.fIsShowingParent) list.add(this.jItem_Check_FileParented);
				if(pers.isShowingVolume() != fccGathering.fIsShowingVolume) list.add(this.jItem_Check_FileVolumed);
				if(pers.isShowingSize() != fccGathering.fIsShowingSize) list.add(this.jItem_Check_FileSized);
				if(pers.isShowingDateTime() != fccGathering.fIsShowingDateTime) list.add(this.jItem_Check_FileDateTimed);
				if(pers.isShowingDateTime() != fccGathering.fIsShowingDateTime) list.add(this.jItem_Check_FileTimed);
				if(pers.isShowingAge() != fccGathering.fIsShowingAge) list.add(this.jItem_Check_FileAged);
				if(pers.isShowingCreation() != fccGathering.fIsShowingCreation) list.add(this.jItem_Check_FileCreated);
				if(pers.isShowingOwner() != fccGathering.fIsShowingOwner) list.add(this.jItem_Check_FileOwned);
				if(pers.isShowingMime() != fccGathering.fIsShowingMime) list.add(this.jItem_Check_FileMimed);
				if(pers.isShowingDimension() != fccGathering.fIsShowingDimension) list.add(this.jItem_Check_ImageDimensioned);
				if(pers.isRelativeShader() != fccGathering.fIsShading) list.add(this.jItem_Check_Shading);
			// Each mismatched item's foreground is animated using the unsynched color.
			for(Component c : list) Animate.animateForeColorExchanger(c, 10000, 2, Constants.COLOR_UNSYNCHED);
		}

		// Called only after every item has been configured and added to the menu.
		this.registerAsListener();
	}
//
	private static final String _IN_ALL_VIEWS = " in all views";
	/**
	 * Label for the volume item, built from the platform's term for a partition.
	 */
	private static final String _SHOW_VOLUME = Concat.toStr("Show ", Constants.PARTITION);
	/**
	 * HTML tooltip that shows the options shortcut in a monospace TT span.
	 */
	private static final String _OPTION_TIP = Concat.toStr("<HTML>Fileaxy settings and information  <TT>", CommandKeys.MNEMONIC_UI_OPTIONS, "</TT>");
		private final AbstractButton jItem_Option	 	= new ButtonUtil.JItem("More Options...", _OPTION_TIP);

		private final AbstractButton jItem_TestCt 		= new ButtonUtil.JItem("TEST Cancel Task", "Not present in production!");
		private final AbstractButton jItem_Printf			= new ButtonUtil.JItem("printf() beyotch", "Not present in production!");
//
		private final AbstractButton jItem_Check_FileNamed	= new ButtonUtil.JCheckItem	("Show Name",	"Display file names"		+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileParented	= new ButtonUtil.JCheckItem	("Show Folder",	"Display file's folder names"	+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileVolumed	= new ButtonUtil.JCheckItem	(_SHOW_VOLUME,	"Display file's persistence device" + _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileSized		= new ButtonUtil.JCheckItem	("Show Size",	"Display file sizes"		+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileDateTimed	= new ButtonUtil.JCheckItem	("Show Date",	"Display file modification dates and times"	+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileTimed	= new ButtonUtil.JCheckItem	("Show Time",	"Display file modification times"	+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileAged		= new ButtonUtil.JCheckItem	("Show Age",	"Display file modification age"	+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileCreated	= new ButtonUtil.JCheckItem	("Show Creation",	"Display file creation dates and times"	+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileOwned	= new ButtonUtil.JCheckItem	("Show Owner",	"Display user account that created file"	+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_FileMimed	= new ButtonUtil.JCheckItem	("Show MIME",	"Display Multi-purpose Internet Mail Extensions"	+ _IN_ALL_VIEWS);
		private final AbstractButton jItem_Check_ImageDimensioned = new ButtonUtil.JCheckItem	("Show Dimension","Display image file pixel width by height"	+ _IN_ALL_VIEWS);

		/**
		 * Shading colors swatches by relative size and age; it is compared against the task's
		 * fIsShading flag.
		 */
		private final AbstractButton jItem_Check_Shading	= new ButtonUtil.JCheckItem	("Shading",	"Colorize swatch by file relative size and age"	+ _IN_ALL_VIEWS);
//

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		final Object src = evt.getSource();
		// Looked up on each click rather than cached, so it always uses the browser's current
		// Commander.
		final Commander comman = this.provideFilesBrowser().getCommander();
			if(src instanceof AbstractButton)
			{
				// Read after Swing has toggled the item, so it holds the new state the user just
				// chose. For the plain More Options item it is unused.
				final boolean isChecked = ((AbstractButton)src).isSelected();
				// Sources are matched by identity against this menu's own fields. A source
				// matching none of them is ignored.
				if(src == this.jItem_Option	)
					comman.viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Options);
				else if(src == this.jItem_Check_FileNamed	)
					comman.showNames(isChecked);
				else if(src == this.jItem_Check_FileParented	)
					comman.showParents(isChecked);
				else if(src == this.jItem_Check_FileVolumed	)
					comman.showVolumes(isChecked);
				else if(src == this.jItem_Check_FileSized	)
					comman.showSizes(isChecked);
				else if(src == this.jItem_Check_FileDateTimed)
					comman.showDateTimes(isChecked);
				else if(src == this.jItem_Check_FileTimed	)
					comman.showDateTimes(isChecked);
				else if(src == this.jItem_Check_FileAged	)
					comman.showAges(isChecked);
				else if(src == this.jItem_Check_FileCreated	)
					comman.showCreates(isChecked);
				else if(src == this.jItem_Check_FileOwned	)
					comman.showOwners(isChecked);
				else if(src == this.jItem_Check_FileMimed	)
					comman.showMimes(isChecked);
				else if(src == this.jItem_Check_ImageDimensioned)
					comman.showDimensions(isChecked);
				else if(src == this.jItem_Check_Shading	)
					comman.showRelativeShades(isChecked);
			}
	}
}
