/*
 * A top-placed tab pane whose tabs follow EFolderTab order: a filler tab, then the four folder
 * panels supplied by the caller, each wrapped by DeferredComponentFactory. A selection change maps
 * the tab index back to the enum by ordinal, reports it to CommanderUtil, and passes it to the
 * caller's consumer. The first selection is restored from the global persister, and the filler tab
 * is disabled.
 */
package oz.zomg.fileaxy.gui.component;

import java.awt.Color;
import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.UIResource;

import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.factory.DeferredComponentFactory;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.impl.JTabs_MouseMoveSelect;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;

public class JTabs_FolderChooser extends JTabs_MouseMoveSelect implements ChangeListener {
	public enum EFolderTab {
		/**
		 * The filler has no title or icon, so its toString returns null.
		 */
		FILLER_TAB(null , null ),
		CHILDREN_ON_DRIVE("Folders on Drive", Constants.ICON_DRIVE),
		PATHS_IMPORTED("Paths Imported", Constants.ICON_IMPORT),
		FAVORITE("Favorites", Constants.ICON_FOLDER_FAVORITE),
		/**
		 * The clock icon is drawn at 13 pixels in dark gray.
		 */
		RECENTLY_USED("Recently Used", IconFactory2.EShape.CLOCK.createIcon(13, Color.DARK_GRAY)),
		;
		private final Icon fIcon;
		private final String fText;
		private EFolderTab(final String text, final Icon icon) {
			fText = text;
			fIcon = icon;
			}
		@Override
		public String toString() {
			return fText;
			}
		}
	private final Consumer<EFolderTab> fTabChangedConsumer;
	public JTabs_FolderChooser(
			final JPanel childrenPanel,
			final JPanel pathsPanel,
			final JPanel favoPanel,
			final JPanel recentPanel,
			final Consumer<EFolderTab> consumer) 
		{
		super(SwingConstants.TOP);
		fTabChangedConsumer = consumer;
		setFocusable(false);
		setFont(Constants.FONT_SANS_12_ITALIC);
		// Tabs are added in values() order, which getSelectedEnum and stateChanged rely on when
		// they index values() by the selected tab.
		for (final EFolderTab e : EFolderTab.values()) {
			final Component c2;
			switch (e) {
				case FILLER_TAB: { c2 = ComponentStubFactory.create(); } break;
				case CHILDREN_ON_DRIVE: { c2 = childrenPanel; } break;
				case PATHS_IMPORTED: { c2 = pathsPanel; } break;
				case FAVORITE: { c2 = favoPanel; } break;
				case RECENTLY_USED: { c2 = recentPanel; } break;
				default: throw new IllegalArgumentException();
				}
			final Component cDeff = DeferredComponentFactory.create(() -> c2);
			// Only panels that implement UIResource get their enum icon through addTab. Any other
			// panel is added by title alone, with no icon.
			if (c2 instanceof UIResource) {
				addTab(e.toString(), e.fIcon, cDeff);
				}
			else {
				add(e.toString(), cDeff);
				}
			}
		// The listener is attached before the remembered tab is selected. Restoring any tab other
		// than index 0 therefore fires stateChanged and reaches CommanderUtil and the consumer.
		addChangeListener(this);
		setSelectedIndex(TheApplication.INSTANCE.getGlobalPersister().recallSelectedFolderChooserTabEnum().ordinal());
		// The filler is disabled only after the restore, so a remembered FILLER_TAB can still end
		// up selected.
		setEnabledAt(0, false);
		}
	public EFolderTab getSelectedEnum() {
		return EFolderTab.values()[getSelectedIndex()];
		}
	private JPanel createPathsImportedSubPanel() {
		return null;
		}
	private JPanel createRecentlyUsedPathsSubPanel() {
		return null;
		}
	@Override
	public void stateChanged(ChangeEvent e) {
		final EFolderTab e2 = EFolderTab.values()[getSelectedIndex()];
		CommanderUtil.setFolderChooserTab(e2);
		fTabChangedConsumer.accept(e2);
		}
	}
