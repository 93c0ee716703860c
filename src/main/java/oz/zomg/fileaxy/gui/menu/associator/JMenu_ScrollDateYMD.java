package oz.zomg.fileaxy.gui.menu.associator;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.gui.icon.BarChartIcon;
import oz.zomg.fileaxy._common.gui.icon.HorizontalBarIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.associator.Associator_Calendar;
import oz.zomg.fileaxy.browser.associator.AssociatorsUtil;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.TheFileRanger;

/**
 * Year, month and day drill-down of calendar series. Clicking a day scrolls the browser to that
 * series. Years get a bar chart of monthly file counts, and days get a bar showing their share of
 * the month.
 */
public class JMenu_ScrollDateYMD extends JMenu_ implements ActionListener {

	/*
	 * static fields
	 */
	// state
	private static final boolean
		_IS_COLORIZED = true;

	// config
	private static final char[]
		_DATE_DELIMIT_CHARS = { '-' /*HYPHEN*/};

	private static final int
		/** Daily file count bar width in pixels. */
		_DAY_BAR_WIDTH = 100,
		/** Daily file count bar height in pixels. */
		_DAY_BAR_HEIGHT = 8;

	private static final Font
		_FONT_SANS_14 = Font.decode("SansSerif 14");

	/*
	 * instance
	 */
	private final Associator_Calendar
		fCalendarAssociator;

	/**
	 * Series are sorted by name in descending order. This keeps entries that share a year, and a
	 * year and month, adjacent, which the change detection below relies on.
	 */
	public JMenu_ScrollDateYMD(Associator_Calendar calendarAssociator) {
		fCalendarAssociator = calendarAssociator;

		/* load all scrollery stuff */
		SeriesControllable[] scArray = AssociatorsUtil.gatherSCs(calendarAssociator, true);

		// order
		Arrays.sort(scArray, StrUtil.getToStringComparator(false).reversed());

		/* year -> month -> day drill down */
		// tracking totals
		final int[]
			dayCounts = new int[TimeUtil.LOCALIZED_NUMERIC_MONTH_NAMES.length];

		// loop variables
		final Calendar
			calendar_scratch = Calendar.getInstance();

		// dayIndex carries over between iterations. It still holds the previous entry's month when
		// pending menus are finished.
		int
			year = 0,
			month = 0,
			dayIndex = 0;

		String
			strPrevYearName = "",
			strPrevMonthName = "";

		// menu elements
		JMenu_
			menuYear = null,
			menuMonth = null,
			menuYearPending = null,
			menuMonthPending = null;

		for (SeriesControllable scElement : scArray) {
			String scName = scElement.toString();
			// Only names that split into exactly three hyphen-separated pieces are used; all
			// others are skipped.
			String[] datePieces = DelimitUtil.fastSplits(scName, _DATE_DELIMIT_CHARS);

			// y-m-d series
			if (datePieces.length == 3) {

				// new year menu level
				String
					strYearName = datePieces[0], // ex: 2001
					strMonthName;

				// On a year change, the previous year becomes pending. Clearing the month name
				// forces a new month menu, so the previous month becomes pending too.
				if (!(strPrevYearName.equals(strYearName))) {
					menuYearPending = menuYear;
					strPrevYearName = strYearName;
					strPrevMonthName = ""; // force new month

					// With the text on the left and an icon gap of 0, the trailing spaces separate
					// the year from the bar chart icon on its right.
					menuYear = new JMenu_(Concat.toStr(strYearName, "  "));

					menuYear.setFont(_FONT_SANS_14);
					menuYear.setHorizontalTextPosition(SwingConstants.LEFT);
					menuYear.setVerticalTextPosition(SwingConstants.CENTER);
					menuYear.setIconTextGap(0);

					add(menuYear);

					year = Integer.parseInt(strYearName);
					// A lenient Calendar rolls day 0 back to the last day of the previous month,
					// so (2001, 0, 0) is 31 December 2000. The time of day stays as set by
					// getInstance.
					calendar_scratch.set(year, 0/*JAN*/, 0);
					menuYear.setBackground(TheFileRanger.INSTANCE.getRelativeColor(
						calendar_scratch.getTimeInMillis()));
					menuYear.setOpaque(true);
				}
				// left to right order
				//
				// years -> months -> days -> <selection>

				// new month menu level
				strMonthName = datePieces[1]; // ex: 01, 1
				if (menuYear != null) {
					if (!strPrevMonthName.equals(strMonthName)) {
						menuMonthPending = menuMonth;

						strPrevMonthName = strMonthName;

						// "03" and "3" both parse to 3 and select index 2. parseInt throws on
						// non-numeric text.
						menuMonth = new JMenu_(TimeUtil.LOCALIZED_NUMERIC_MONTH_NAMES[Integer.parseInt(strMonthName) - 1]);

						menuYear.add(menuMonth);
						month = Integer.parseInt(strMonthName);
						calendar_scratch.set(year, month - 1, 0);
						menuMonth.setBackground(TheFileRanger.INSTANCE.getRelativeColor(
							calendar_scratch.getTimeInMillis()));
						menuMonth.setOpaque(true);
					}
				}
				// for previous monthMenu
				// assign a bar chart
				if (menuMonthPending != null) {
					// This must run before the year block below clears dayCounts. dayIndex is
					// updated only afterwards, so dayCounts[dayIndex] still holds the previous
					// month's total.
					_setDayBars(menuMonthPending, dayCounts[dayIndex]);
					menuMonthPending = null;
				}

				// for previous yearMenu
				// assign a bar chart of 12 months
				if (menuYearPending != null) {
					// The clone keeps the chart's counts from being zeroed by the fill on the next
					// line. For example, counts {4, 0, 6, 0...} give a total of 10.
					int total = Util.sum32bit(dayCounts);
					BarChartIcon icon = new BarChartIcon(total, dayCounts.clone());
					Arrays.fill(dayCounts, 0);
					menuYearPending.setIcon(icon);
					menuYearPending.setToolTipText(Concat.toStr(StrUtil.formatWhole(total), " Files"));

					menuYearPending = null;
				}

				// update
				dayIndex = Integer.parseInt(strMonthName) - 1;
				// Despite the name, dayCounts holds per-month totals for the current year.
				// "2001-03-15" with a count of 7 adds 7 to dayCounts[2].
				if (dayIndex < dayCounts.length) {
					dayCounts[dayIndex] += scElement.getCount();
				}

				// add drill-down to: year->month->day
				String strDayOfMonth = datePieces[2].intern(); // ex: 1, 01, 31
				final JMenuItem menuItemDay = new JMenuItem(strDayOfMonth);
				AwtAccessorUtil.nilContainer(menuItemDay);

				// single lock to scroll when clicked
				AwtAccessorUtil.selfLocking(menuItemDay);

				// prep
				int scCount = scElement.getCount();
				menuItemDay.setToolTipText(Concat.toStr(StrUtil.formatWhole(scCount), " Files"));
				menuItemDay.setIcon(Constants.ICON_GO_TO);

				// tag with SC
				GuiUtil.putDuckType(menuItemDay, SeriesControllable.class, scElement);
				GuiUtil.putDuckType(menuItemDay, Integer.class,
					CachedInteger.valueOf(scCount)); // to speed assign

				// listen to scroll!
				menuItemDay.addActionListener(this);

				menuMonth.add(menuItemDay);
				calendar_scratch.set(year, month - 1, Integer.parseInt(strDayOfMonth));

				// [time] based color
				if (_IS_COLORIZED) {
					menuItemDay.setBackground(
						TheFileRanger.INSTANCE.getRelativeColor(calendar_scratch.getTimeInMillis()));
					menuItemDay.setOpaque(true);
				}
			}
		}
		// for last
		if (menuYear != null) {
			// The last year and last month have no successor to finish them, so their charts and
			// tooltips are set here.
			if (menuMonth != null) {
				int t = Util.sum32bit(dayCounts);
				menuYear.setIcon(new BarChartIcon(t, dayCounts.clone()));
				menuYear.setToolTipText(Concat.toStr(StrUtil.formatWhole(t), " Files"));
				_setDayBars(menuMonth, dayCounts[dayIndex]);
			}
		}
	}

	/**
	 * Tweak all the day of month rectangles' widths depending on total file count.
	 * And sets the tooltip.
	 *
	 * @param m The menu with days as child items.
	 * @param t The total number of files found to be this month.
	 */
	private static void _setDayBars(JMenu m, int t) {
		JMenuItem[] children = ContainerUtil.getChildren(JMenuItem.class, m);

		// skip all zeros
		if ((t != 0) && (children.length > 2)) {
			for (JMenuItem item : children) {
				Integer c = GuiUtil.getDuckType(item, Integer.class);
				if (c != null) {
					// The t != 0 guard avoids dividing by zero, and months with two or fewer items
					// keep the go-to icon. For example, c = 5 and t = 20 give 0.25 of the month's
					// files.
					double p = ((double) c) / t;
					item.setIcon(new HorizontalBarIcon(p, _DAY_BAR_WIDTH, _DAY_BAR_HEIGHT,
						_IS_COLORIZED
							? Color.GRAY
							: null));
					item.setHorizontalTextPosition(SwingConstants.LEFT);
					item.setVerticalTextPosition(SwingConstants.CENTER);
				}
			}
		}
		// The tooltip is set even when the bars are skipped.
		m.setToolTipText(Concat.toStr(StrUtil.formatWhole(t), " Files"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		/* get series controller and use it to scroll */
		JComponent aeDrill = ((JComponent) e.getSource());
		SeriesControllable sc = GuiUtil.getDuckType(aeDrill, SeriesControllable.class);
		// Only day items get this listener, so the source always carries a SeriesControllable tag.
		fCalendarAssociator.getFilesBrowser().getScrollery().scrollTo(sc);
	}
}
