/*
 * Shows a path series' child folders as a grid of folder components. setUnfiltered filters the
 * array through FolderUtil with the controller's files browser. setFiltered then hides and empties
 * the panel, fills an empty one, or rebuilds it while reusing any component whose folder equals a
 * new one. FolderTableLayoutFactory picks the grid's row count from the folder count and the
 * longest label, and shares one TableLayout per row count across all panels.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JPanel;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.gui.layout.TableLayout;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.core.folder.ui.Component_Folder;

class JPanel_OrderedChildFolders extends JPanel {
	
	private final SeriesController_Path fSeriesController_Path;
	
	private JPanel_OrderedChildFolders(final SeriesController_Path _seriesController_Path) {
		super(null);
		AwtAccessorUtil.selfLocking(this);
		assert _seriesController_Path!=null;
		this.fSeriesController_Path = _seriesController_Path;
		this.setBackground(ASeriesController.SC_HEADER_COLOR);
	}
	
	void setUnfiltered(final Folder[] unfilteredfiles) {
		setFiltered(FolderUtil.filterFolders(fSeriesController_Path.getFilesBrowser(),unfilteredfiles));
	}
	/**
	 * Empty input hides the panel and drops its layout and children, and does nothing if the panel
	 * is already empty. Non-empty input sets the matching layout and then shows the panel.
	 */
	private <V extends Component&Folder.Providable> void setFiltered(final Folder[] folders) {
		final int componentCount = getComponentCount();
		if (folders.length==0) {
			if (componentCount==0) {
			} else {
				setVisible(false);
				setLayout(null);
				removeAll();
			}
		} else {
			if (componentCount==0) {
				for (Folder folder : folders) {
					add(new Component_Folder(fSeriesController_Path,folder));
				}
			} else {
				// The panel counts as unchanged only if it has as many components as there are
				// folders and each Providable component's folder equals the folder at its index.
				// In that case nothing is rebuilt.
				boolean unchanged = (folders.length==componentCount);
				// Keyed by folder equality, so reordered or partly repeated folders keep their
				// existing components. If two components give equal folders, the later one wins.
				final Map<Folder,Component> old_comp_map = new HashMap<>(folders.length*2);
				for (int c = 0; c<componentCount; ++c) {
					final Component comp = getComponent(c);
					if (comp instanceof Folder.Providable) {
						@SuppressWarnings("unchecked") final V v = (V)comp;
						final Folder folder = v.provideFolder();
						old_comp_map.put(folder,v);

						if (unchanged && ! folder.equals(folders[c])) {
							unchanged = false;
						}
					}
				}
				if (unchanged) {
					// keep the existing components
					return;
				}
				removeAll();
				repaint();
				for (Folder folder : folders) {
					if (old_comp_map.containsKey(folder)) {
						add(old_comp_map.get(folder));
					} else {
						add(new Component_Folder(fSeriesController_Path,folder));
					}
				}
			}

			setLayout(FolderTableLayoutFactory._getLayoutManager(folders));
			setVisible(true);
		}
	}
	
	/**
	 * Returns null unless Util.isOneOrMore accepts the array. Filtering may still leave the
	 * returned panel empty and hidden.
	 */
	static JPanel_OrderedChildFolders create(final SeriesController_Path series_controller, final Folder[] folders) {
		if (Util.isOneOrMore(folders)) {
			final JPanel_OrderedChildFolders jpanel_Folders = new JPanel_OrderedChildFolders(series_controller);
			jpanel_Folders.setUnfiltered(folders);
			return jpanel_Folders;
		} else {
			return null;
		}
	}
	
	private static class FolderTableLayoutFactory implements Design.Factory {
		
		/**
		 * Static and shared by all panels, so panels with equal row counts reuse one TableLayout
		 * instance.
		 */
		private static final Map<Integer,LayoutManager> _ROWS_TO_TLM_MAP = new HashMap<>(64);
		private static LayoutManager _getLayoutManager(final Object[] items) {
			int rowCount = _getRowCount(items);
			return _ROWS_TO_TLM_MAP.computeIfAbsent(
					CachedInteger.valueOf(rowCount),
					rows->new TableLayout(rows.intValue(),TableLayout.EAlignHorizontal.LEADING,TableLayout.EAlignVertical.BOTTOM));
		}
		/**
		 * An empty array yields 1.
		 */
		private static int _getMaxStringLength(final Object[] items) {
			return Stream.of(items)
				.map(Object::toString)
				.mapToInt(String::length)
				.max()
				.orElse(1);
		}
		/**
		 * Labels over 47 characters fix the column count: up to 3 items get one row each,
		 * otherwise there are 3 columns, or 2 beyond 127 characters, with rows rounded up. For
		 * example, 7 items of length 60 give 7/3+1 = 3 rows. Shorter labels use _getNiceRowCount.
		 */
		private static int _getRowCount(final Object[] items) {
			int numfiles = items.length;
			int longestStringLen = _getMaxStringLength(items);
			int rowCount;
			if (longestStringLen>47) {
				if (numfiles<=3) {
					rowCount = numfiles;
				} else {
					int columns;
					if (longestStringLen>127)
						columns = 2; // 2 files per row when "very long" folder labels
					else
						columns = 3; // 3 files per row when "long" folder labels
					int leftOver = numfiles%columns;
					rowCount = ((numfiles/columns)
							+ (leftOver==0 ? 0 : 1)
					);
				}
			} else {
				rowCount = _getNiceRowCount(numfiles);
				int columns = numfiles/rowCount;
				int leftOver = numfiles%rowCount;
				// Above 50 items the doubled table value may not divide evenly. For example, 51
				// items give 2*nice(25) = 10 rows and 5 columns with a leftover of 1, so the
				// result is 10+1+1/5 = 11 rows.
				if (numfiles>50) {
					if (leftOver!=0) {
						rowCount += 1 + leftOver/columns;
					}
				}
			}
			return rowCount;
		}
		
		/**
		 * A table covers 0 to 50 items. Beyond that the count is halved, rounding down, and the
		 * result doubled, recursively; for example, 120 gives 2*2*nice(30) = 24.
		 */
		private static int _getNiceRowCount(final int numfiles) {
			assert (numfiles>=0);
			switch (numfiles) {
				case 0: return 1;
				case 1: return 1;
				case 2: return 2;
				case 3: return 3;
				case 4: return 4;

				case 5: return 3;
				case 6: return 3;
				case 7: return 4;
				case 8: return 4;
				case 9: return 3;
				case 10: return 5;
				case 11: return 4;
				case 12: return 4;
				case 13: return 5;
				case 14: return 5;

				case 15: return 5;
				case 16: return 4;
				case 17: return 6;
				case 18: return 6;
				case 19: return 5;
				case 20: return 5;
				case 21: return 7;
				case 22: return 6;
				case 23: return 6;
				case 24: return 6;
				case 25: return 5;
				case 26: return 7;
				case 27: return 7;
				case 28: return 7;
				case 29: return 6;
				case 30: return 6;

				case 31: return 8;
				case 32: return 8;
				case 33: return 7;
				case 34: return 7;
				case 35: return 7;
				case 36: return 12;
				case 37: return 8;
				case 38: return 8;
				case 39: return 8;
				case 40: return 8;
				case 41: return 14;
				case 42: return 14;
				case 43: return 11;
				case 44: return 11;
				case 45: return 9;
				case 46: return 10;
				case 47: return 10;
				case 48: return 10;
				case 49: return 10;
				case 50: return 10;

				default: return 2*_getNiceRowCount(numfiles/2);
			}
		}
	}
	
}
