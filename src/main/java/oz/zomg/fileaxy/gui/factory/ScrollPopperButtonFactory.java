/*
 * Builds the "scroll to" popper buttons for the file browser's path, alphanumeric series, folder,
 * kind and calendar associators. Each public method passes ToolButtonFactory.createIconPopper a
 * lambda that assembles a fresh menu every time the button pops. Those menus combine a popularity
 * submenu (series ranked by file count), a displacement submenu (series ranked by byte size) and a
 * part specific to the associator. Choosing a series in the lists calls scrollTo on that series'
 * browser scrollery, while favorite folders go through the path associator's show. The submenu
 * builders return null when they have nothing to show, and callers insert only the non-null ones.
 */
package oz.zomg.fileaxy.gui.factory;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.Receivers;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.JList_MC_Histogram;
import oz.zomg.fileaxy._common.gui.cell.JList_MultiColumn;
import oz.zomg.fileaxy._common.gui.factory.JMenuFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.keyvalue.Histogram64;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.Associator_AlphanumSeq;
import oz.zomg.fileaxy.browser.associator.Associator_Calendar;
import oz.zomg.fileaxy.browser.associator.Associator_Folder;
import oz.zomg.fileaxy.browser.associator.Associator_Kind;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.AssociatorsUtil;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_ChoosePath;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_ScrollDateYMD;

/**
 * Offers only static builders; the private constructor below keeps the class from being
 * instantiated.
 */
public class ScrollPopperButtonFactory implements Design.Factory {

	// ###########################################################

	private ScrollPopperButtonFactory(){
	}

	// ###########################################################

	private static final Function<Map.Entry<SeriesControllable,Number>,String> _HTML_ENTRY_POPULARITY_STRINGER_FN = JList_MC_Histogram.getHtmlEntryStringerFn();
	/**
	 * Renders a series as its HTML-sanitized toString, the platter glyph, then the entry's value
	 * as a humanized byte size in small italic monospace.
	 */
	private static final Function<Map.Entry<SeriesControllable,Number>,String> _HTML_ENTRY_DISPLACEMENT_STRINGER_FN = e -> {
		final Number size = e.getValue();
		return "<HTML>"+ HtmlUtil.sanitizeToHtml(e.getKey().toString())
				+" &nbsp;"+ Constants.GLYPH_PLATTER +"&nbsp; "
				+"<FONT size=-1><I><TT>"
				+ FileUtil.humanizeByteSize(size.longValue())
				+"</TT></I></FONT>";
	};
	/**
	 * Same layout as the displacement stringer, but the key's toString is read as a file path and
	 * labelled through EFileLabel.ABSOLUTE_PATH_HTML.
	 */
	private static final Function<Map.Entry<SeriesControllable,Number>,String> _HTML_FILE_ENTRY_DISPLACEMENT_STRINGER_FN = e -> {
		final Number size = e.getValue();
		final File f = new File(e.getKey().toString());
		final String label = UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(f);
		return label +" &nbsp;"+ Constants.GLYPH_PLATTER +"&nbsp; "
				+"<FONT size=-1><I><TT>"
				+ FileUtil.humanizeByteSize(size.longValue())
				+"</TT></I></FONT>";
	};
	/**
	 * Renders a path series with its file count, formatted as a whole number, in parentheses after
	 * the absolute-path label.
	 */
	private static final Function<Map.Entry<SeriesControllable,Number>,String> _HTML_FILE_ENTRY_POPULARITY_STRINGER_FN = e -> {
		final Number count = e.getValue();
		final File f = new File(e.getKey().toString());
		final String pv = UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(f);
		return pv +" &nbsp;<FONT size=-1><I><TT>"+"("+ StrUtil.formatWhole(count.longValue()) +")"+"</TT></I></FONT>";
	};

	// ###########################################################

	private static final int _MAX_POPULAR_COUNT = 90;

	private static final boolean _IS_BYTE_SIZE_HISTO = true;
	private static final boolean _IS_MULTI_COLUMN_JLIST = true;

	// ###########################################################

	public static AbstractButton createPath_SPB(final Associator_Path pather){
		// Enabled only while the associator has inventory; the lambda builds a new menu on each
		// pop, so counts and sizes reflect the current state.
		return ToolButtonFactory.createIconPopper(
				pather,
				Constants.ICON_GO_TO,
				Constants.DISABLE_ICON_GO_TO,
				"Scroll to Path",
				"scroll-path",
				ToolButtonFactory.EEnablingWhen.HAS_INVENTORY,
				(c,e) -> {
					final JMenu_ jmi2 = _createJMenu_Popularity(c, 0.5f, 30, _HTML_FILE_ENTRY_POPULARITY_STRINGER_FN);
					final JMenu_ jmi3 = _createJMenu_Displacement(c, 0.5f, 30, _HTML_FILE_ENTRY_DISPLACEMENT_STRINGER_FN);
					final JMenu_ jmi = _createJMenu_Favorite(c);
					final JMenu_ jmi4 = JMenu_ChoosePath.createImportedPath_ScrollTo(c, e);
					// The separator goes in only when the imported-path menu already has entries
					// and at least one extra submenu will sit above it, so it always divides the
					// two groups.
					final boolean isSepPre =
									jmi4.getMenuComponentCount() > 0
									&&
									( jmi!=null || jmi3!=null || jmi2!=null )  	;
					// Each add at index 0 pushes earlier inserts down, giving the final order
					// popularity, displacement, favorites, separator, imported paths.
					if(isSepPre) jmi4.add(new JPopupMenu.Separator(),0);
					if(jmi!=null) jmi4.add(jmi,0);
					if(jmi3!=null) jmi4.add(jmi3,0);
					if(jmi2!=null) jmi4.add(jmi2,0);
					return jmi4;
				}
		);
	}

	// ###########################################################

	public static AbstractButton createAlphanumSeq_SPB(final Associator_AlphanumSeq pather){
		// The float handed down here (1/6) reaches the histogram lists as their list pointing
		// value, in the range 0 to 1.
		return ToolButtonFactory.createIconPopper(
				pather,
				Constants.ICON_GO_TO,
				Constants.DISABLE_ICON_GO_TO,
				"Scroll to an alphanumeric series",
				"scroll-alphanum",
				ToolButtonFactory.EEnablingWhen.HAS_INVENTORY,
				(c,e) -> _createJMenu_SCsScrollTo(c, 1f/6f, true)
		);
	}

	public static AbstractButton createFolder_SPB(final Associator_Folder pather){
		return ToolButtonFactory.createIconPopper(
				pather,
				Constants.ICON_GO_TO,
				Constants.DISABLE_ICON_GO_TO,
				"Scroll to a folder",
				"scroll-folder",
				ToolButtonFactory.EEnablingWhen.HAS_INVENTORY,
				(c,e) -> _createJMenu_SCsScrollTo(c, 0.5f, true)
		);
	}

	/**
	 * Passes false so the remaining kinds appear as plain "Go to" menu items instead of the
	 * multi-column list.
	 */
	public static AbstractButton createKind_SPB(final Associator_Kind pather){
		return ToolButtonFactory.createIconPopper(
				pather,
				Constants.ICON_GO_TO,
				Constants.DISABLE_ICON_GO_TO,
				"Scroll to a file dot extension",
				"scroll-kind",
				ToolButtonFactory.EEnablingWhen.HAS_INVENTORY,
				(c,e) -> _createJMenu_SCsScrollTo(c, 0.7916666f, false)
		);
	}












	// ###########################################################

	public static AbstractButton createCalendar_SPB(final Associator_Calendar pather){
		return ToolButtonFactory.createIconPopper(
				pather,
				Constants.ICON_GO_TO,
				Constants.DISABLE_ICON_GO_TO,
				"Scroll to a day",
				"scroll-day",
				ToolButtonFactory.EEnablingWhen.HAS_INVENTORY,
				(c,e) -> {
					// Calendar lists use 1/12 and the shared cap of 90 entries.
					final JMenu_ jmi2 = _createJMenu_Popularity(c, 1.0f/12f, _MAX_POPULAR_COUNT, _HTML_ENTRY_POPULARITY_STRINGER_FN);
					final JMenu_ jmi3 = _createJMenu_Displacement(c, 1.0f/12f, _MAX_POPULAR_COUNT, _HTML_ENTRY_DISPLACEMENT_STRINGER_FN);
					final JMenu_ jmi4 = new JMenu_ScrollDateYMD(c);

					// Unlike the path menu, the separator is added whenever either extra exists,
					// without checking whether the date menu has items; the order becomes
					// popularity, displacement, separator, date menu.
					final boolean isSepPre =
									( jmi3!=null || jmi2!=null )
									;
					if(isSepPre) jmi4.add(new JPopupMenu.Separator(),0);
					if(jmi3!=null) jmi4.add(jmi3,0);
					if(jmi2!=null) jmi4.add(jmi2,0);

					return jmi4;
				}
		);
	}


	// ###########################################################

	private static JMenu_ _createJMenu_SCsScrollTo(
			final Associatable pather,
			final float listPointing,
			final boolean useList
	){
		// Gathers every series of the associator and sorts them by their toString, so the full
		// list below is alphabetical.
		final SeriesControllable[] scs =
						AssociatorsUtil.gatherSCs(pather, true);
		Arrays.sort(scs, StrUtil.getToStringComparator(true));

		// The popularity and displacement submenus come first, followed by a separator only if at
		// least one of them exists, then the full series list.
		final JMenu_ jmPop = new JMenu_();
		{
			final JMenu_ popu = _createJMenu_Popularity(pather, listPointing, _MAX_POPULAR_COUNT, _HTML_ENTRY_POPULARITY_STRINGER_FN);
			if(popu!=null){
				jmPop.add(popu);
			}

			final JMenu_ displ = _createJMenu_Displacement(pather, listPointing, _MAX_POPULAR_COUNT, _HTML_ENTRY_DISPLACEMENT_STRINGER_FN);
			if(displ!=null){
				jmPop.add(displ);
			}

			if(popu!=null || displ!=null){
				jmPop.addSeparator();
			}
		}

		// The caller's listPointing only reaches the two histogram submenus; the full list always
		// receives -999f.
		return useList
				?	_listPopulateMenu(jmPop, pather.getFilesBrowser().getUi().getOwningWindow(), pather.getPurpose().getIcon(), -999f, scs)
				: JMenuFactory.populateMenu(jmPop, "Go to", Stream.of(scs).map(_JMenuItem_ScrollToSc::new).toArray(JMenuItem[]::new))
		;
	}

	// ###########################################################




	private static JMenu_ _createJMenu_Popularity(
			final Associatable pather,
			final float listPointing,
			final int popuLimit,
			Function<Map.Entry<SeriesControllable,Number>,String> listStringer
	){
		// Counts files per series; removeOnesies runs before ranking, so the ranking and the "two
		// or more files" summary below use the pruned histogram.
		final Histogram32<SeriesControllable> histo = AssociatorsUtil.histogramRfCounts(pather);
		histo.removeOnesies();
		// Sorts by count in descending order and keeps at most popuLimit entries.
		final Map.Entry[] popus =
				histo.stream()
						.sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()) )
						.limit(popuLimit)
						.toArray(Map.Entry[]::new)
		;
		final JMenu_ jmPop;
		// At least two ranked entries are needed; with a single entry, or none, the method returns
		// null and no popularity submenu appears.
		if(popus.length > 1){
			final Component jl = new JList_MC_Histogram<SeriesControllable,Map.Entry<SeriesControllable,Number>>(
									listStringer,
									listPointing,
									JList_MC_Histogram.EAlphaSeparator.DISABLE,
									popus,
									e-> {
										final SeriesControllable sc = e.getKey();
										sc.getFilesBrowser().getScrollery().scrollTo(sc);
									}
							)
					;

			// Path series get a serif font, unlike the other associators.
			if(pather.getPurpose() == EAssociation.PATH){
				jl.setFont(Constants.FONT_SERIF_14);
			}
			jmPop = new JMenu_(">","Scroll to most highly populated series").add(jl);
			jmPop.setFont(Constants.FONT_SANS_13_BOLD);

			// The summary appears only when the associator holds more than one series; it is a
			// disabled item, so it acts as a label and cannot be chosen.
			final int kount = pather.getSeriesControllerCount();
			if(kount > 1){
				final String purp = pather.getPurpose().getText();
				final String top = Concat.toStr(StrUtil.formatWhole(kount), " ", purp,"s total");
				final String bot = Concat.toStr(StrUtil.formatCountOf(popus), " ", purp,"s have two or more files");
				final JMenuItem jmi = new ButtonUtil.JItem(top, bot);
				jmi.setEnabled(false);
				jmPop.addSeparator();
				jmPop.add(jmi);
			}


		}
		else {
			jmPop = null;
		}

		return jmPop;
	}

	private static JMenu_ _createJMenu_Displacement(
			final Associatable pather,
			final float listPointing,
			final int popuLimit,
			Function<Map.Entry<SeriesControllable,Number>,String> listStringer
	){
		final Histogram64<SeriesControllable> histo =
						AssociatorsUtil.histogramRfSizes(pather, _IS_BYTE_SIZE_HISTO);
		// Drops series of zero bytes, then keeps the largest popuLimit series, sorted by size in
		// descending order.
		final Map.Entry[] popus =
				histo.stream()
						.filter(e -> e.getValue().longValue() != 0)
						.sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
						.limit(popuLimit)
						.toArray(Map.Entry[]::new)
		;
		final JMenu_ jmPop;
		// Unlike popularity, one nonzero series is enough to produce this submenu.
		if(popus.length != 0){
			// Shifts the pointing value by 1/60 and wraps it into [0,1); for example 0.5 becomes
			// about 0.5167 and 0.99 becomes about 0.0067.
			final float lp = (listPointing + (1f/60f)) % 1f;
			final Component ddjl = new JList_MC_Histogram<SeriesControllable,Map.Entry<SeriesControllable,Number>>(
									listStringer,
									lp,
									JList_MC_Histogram.EAlphaSeparator.DISABLE,
									popus,
									e-> {
										final SeriesControllable sc = e.getKey();
										sc.getFilesBrowser().getScrollery().scrollTo(sc);
									}
							)
					;

			if(pather.getPurpose() == EAssociation.PATH){
				ddjl.setFont(Constants.FONT_SERIF_14);
			}
			jmPop = new JMenu_(String.valueOf(Constants.GLYPH_PLATTER), "Scroll to largest drive media space using series").add(ddjl);
			jmPop.setFont(Constants.FONT_SANS_13_BOLD);

			// The total sums the whole histogram rather than only the listed entries, so series
			// cut off by popuLimit still count toward it.
			if(popus.length > 1){
				final long kount = histo.stream().map(Map.Entry::getValue).mapToLong(Number::longValue).sum();
				final String top = FileUtil.humanizeByteSize(kount) +" total";
				final JMenuItem jmi = new JMenuItem(top);
				jmi.setEnabled(false);
				jmPop.addSeparator();
				jmPop.add(jmi);
			}


		}
		else {
			jmPop = null;
		}

		return jmPop;
	}

	private static JMenu_ _createJMenu_Favorite(
			final Associator_Path pather
	){
		// Keeps only favorite folders this associator holds; the limit of 30 applies before
		// sorting, so it takes the first 30 in getFavoriteDirs order and then sorts them
		// case-insensitively.
		final File[] good =
				Stream.of(pather.getFilesBrowser().getPathsFavorited().getFavoriteDirs())
						.filter(pather::has)
						.limit(30)
						.sorted(FileUtil.CASE_INSENSITVE_PATH_NAME_COMPARATOR)
						.toArray(FileUtil.ARRAY_FACTORY)
		;

		final JMenu_ jmPop;
		if(good.length != 0){
			// Choosing a folder calls pather.show with that File; the scroll pane disables
			// vertical scrolling and scrolls horizontally as needed.
			final JList_MultiColumn<File> jl = new JList_MultiColumn<>(good, pather::show);

			final JScrollPane jsp = JScrollPaneFactory_.create(jl, JScrollPaneFactory_.EScrollPolicy.VERT_NONE__HORIZ_AS_NEEDED);
			jmPop = new JMenu_("\u2605", "Scroll to available favorite folder").add(jsp);

		}
		else {
			jmPop = null;
		}

		return jmPop;
	}

	// ###########################################################

	private static class _JMenuItem_ScrollToSc extends JMenuItem implements Receivers.Actionable {
		private final SeriesControllable fSeriesControllable;

		private _JMenuItem_ScrollToSc(final SeriesControllable seriesControllable){
			super(
					Concat.toStr(
							seriesControllable.toString(),
							"  ",
							StrUtil.formatBubble(seriesControllable.getCount())
					),
					seriesControllable.getIcon()
			);
			fSeriesControllable = seriesControllable;
			if (
					fSeriesControllable.getPurpose()
					==
					EAssociation.KIND
			){
				// For kind series the action command is the series name without its first
				// character.
				setActionCommand(seriesControllable.toString().substring(1));
			}

			AwtAccessorUtil.nilContainer(this);
			AwtAccessorUtil.selfLocking(this);
		}

		@Override
		public void action(){
			// Scrolls the browser that owns the series to that series.
			fSeriesControllable.getFilesBrowser().getScrollery().scrollTo(fSeriesControllable);
		}

		@Override
		protected void processMouseEvent(final MouseEvent e){
			// Disabled items swallow mouse events entirely; enabled ones run normal processing,
			// then scroll on the press rather than waiting for the release.
			if(isEnabled()){
				super.processMouseEvent(e);
				if(e.getID() == MouseEvent.MOUSE_PRESSED) action();
			}
		}
	}

	// ###########################################################

	private static JMenu_ _listPopulateMenu(
			final JMenu_ jmi,
			final Window ancestorWindow,
			final Icon optNodeSameplate,
			final float listPointing,
			final SeriesControllable[] menuBar
	){
		// Pairs each series with its current count as an immutable entry, so the list can show
		// counts with plain-text labels and alphabetic separators.
		final Map.Entry<SeriesControllable,Number>[] toolTippery =
				Stream.of(menuBar).map(sc -> new AbstractMap.SimpleImmutableEntry<>(sc,sc.getCount())).toArray(Map.Entry[]::new);
		{
			JMenuFactory.<SeriesControllable,Map.Entry<SeriesControllable,Number>>populateEntryMenu(
					jmi,
					ancestorWindow,
					optNodeSameplate,
					JList_MC_Histogram.getPlainTextEntryStringerFn(),
					listPointing,
					JList_MC_Histogram.EAlphaSeparator.ENABLE,
					toolTippery,
					e -> {
						final SeriesControllable sc = e.getKey();
						sc.getFilesBrowser().getScrollery().scrollTo(sc);
					}
			);
		}
		return jmi;
	}

}
