/*
 * Converts millisecond values into display text: calendar dates, localized date-time and time
 * strings, and rough or exact human-readable ages. It also builds, once at class load, a table of
 * numbered localized month names. Shared mutable Calendar and Date scratch objects are guarded by
 * synchronizing on them, so callers on several threads each get a whole result. Times not after
 * PREHISTORY_EPOCH are reported as unknown instead of being formatted.
 */
package oz.zomg.fileaxy._common.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.LongPredicate;

import oz.zomg.fileaxy._common.Design;

public class TimeUtil implements Design.Utility {

  private TimeUtil()
  {
  }


  // -- Math

  public static final int ONE_SECOND_MILLISEC = 1000;
  public static final int ONE_MINUTE_MILLISEC = 60000;
  public static final int ONE_HOUR_MILLISEC = 3600000;
  public static final int ONE_DAY_MILLISEC = 86400000;
  /**
   * Uses 365.25 days (31557600000 / 86400000 = 365.25), while humanizeAge divides by a 365-day
   * year of 31536000 seconds.
   */
  public static final long ONE_YEAR_MILLISEC = 31557600000L;

  /**
   * Cut-off used by NOT_PREHISTORIC; times at or before it are shown as unknown.
   */
  public static final long PREHISTORY_EPOCH = 347133600000L;

  /**
   * Inclusive: a difference of exactly 1000 ms counts as within, in either order of arguments.
   */
  private static boolean isWithinASecond(final long time1, final long time2)
  {
    return Math.abs(time1 - time2) <= ONE_SECOND_MILLISEC;
  }

  /**
   * Inclusive of exactly 2000 ms in either direction.
   */
  public static boolean isWithin2Seconds(final long time1, final long time2)
  {
    return Math.abs(time1 - time2) <= 2000L;
  }


  // -- I/O Format

  /**
   A reference to the time when this class was loaded by the respective classloader.
   */
  public static final long RAN_EPOCH_MILLISEC = System.currentTimeMillis();

  public static final LongPredicate NOT_PREHISTORIC = (millisec) -> millisec > PREHISTORY_EPOCH;

  /**
   * Scratch objects are reused across calls; each use holds the object's own monitor because Date
   * and Calendar are mutable.
   */
  private static final Date _SCRATCH_DATE = new Date(0);
  /**
   * Calendar.getInstance uses the default time zone and locale, so the dates follow the JVM's
   * zone.
   */
  private static final Calendar _SCRATCH_CALENDAR = Calendar.getInstance();

  /**
   @param epochMillis
   @return the calendar date in the format "<b><code>yyyy-mm-dd</code></b>",
      e.g. "2010-04-14"; otherwise "Unknown Date" if the argument parameter is not after
      {@code PREHISTORY_EPOCH}, or if the value equals {@code Long.MAX_VALUE}.
   */
  public static String getYearMonthDay(final long epochMillis)
  {
    // Long.MAX_VALUE is rejected separately because it passes NOT_PREHISTORIC.
    if (!NOT_PREHISTORIC.test(epochMillis) || epochMillis == Long.MAX_VALUE)
      return "Unknown Date";

    final int year, month, day; final String monthPadZero, dayPadZero;

    synchronized (_SCRATCH_CALENDAR)
    {
      final Calendar cal = _SCRATCH_CALENDAR;

      cal.setTimeInMillis(epochMillis);

      year = cal.get(Calendar.YEAR);
      // Calendar months are zero-based, hence the +1; for example, March 7 gives month 3 and day
      // 7, padded to "03" and "07".
      month = cal.get(Calendar.MONTH) + 1;
      day = cal.get(Calendar.DATE);

      monthPadZero = month < 10 ? "0" : "";
      dayPadZero = day < 10 ? "0" : "";
    }

    final String str =
            Concat.toStr(
                    Integer.toString(year), "-",
                    monthPadZero, Integer.toString(month), "-",
                    dayPadZero, Integer.toString(day));

    return str;
  }

  public static String humanizeAge(final long epochMillis)
  {
    return humanizeAge(epochMillis, "ago", "yet", false);
  }

  /**
   @param epochMillis
   @param ago
   @param yet
   @return the human-readable representation of the value assigned to {@code "epochMillis"} parameter;
      e.g. "2 years <b><code>ago</code></b>",
      or "4 days <b><code>yet</code></b>".
   */
  public static String humanizeAge(final long epochMillis, final String ago, final String yet, final boolean recordPerfectly)
  {
    // The value is treated as an age in milliseconds, not a timestamp. 0 gives "Now", and anything
    // not below the class-load time RAN_EPOCH_MILLISEC gives "Unknown Age".
    if (epochMillis == 0L)
      return "Now";
    else if (!(epochMillis < RAN_EPOCH_MILLISEC))
      return "Unknown Age";

    // A negative age lies in the future.
    final boolean inFuture = epochMillis < 0;
    final long posMillis = inFuture ? Math.abs(epochMillis) : epochMillis;

    // Ages under one second print raw milliseconds; for example, 500 gives "500 ms. ago".
    if (posMillis < ONE_SECOND_MILLISEC)
      return Concat.toStr(posMillis + " ms. ", inFuture ? yet : ago);

    // ---

    final long totalSecs = posMillis / ONE_SECOND_MILLISEC;

    /////////////////////////////////////////////////////////////
    // NOTE: internal representation is in year-month-day-etc
    // multiples of times where lower parts are subtracted from
    // higher parts.
    /////////////////////////////////////////////////////////////

    final long secs = totalSecs % 60L;

    // Each step removes the lower unit before dividing. For example, 90061000 ms gives 90061 s,
    // which yields secs 1, mins 1, hours 1, days 1 and years 0.
    final long secsMinuteSub = totalSecs - secs;
    final long mins = (secsMinuteSub / 60L) % 60L;

    final long minsHourSub = secsMinuteSub - mins * 60L;
    final long hours = (minsHourSub / 3600L) % 24L;

    final long hoursDaySub = minsHourSub - hours * 60L * 60L;
    final long days = (hoursDaySub / 86400L) % 365L;

    final long daysYearSub = hoursDaySub - (days * 60L * 60L * 24L);
    // Years use 365-day blocks; days is already capped at 364 by the % 365 above.
    final long years = daysYearSub / 31536000L;

    // The singular form applies to both 0 and 1, but zero parts are left out by every branch
    // below.
    final String yearsStr =
            Concat.toStr(
                    String.valueOf(years),
                    years > 1 ? " years " : " year ");

    final String daysStr =
            Concat.toStr(
                    String.valueOf(days),
                    days > 1 ? " days " : " day ");

    final String hrsStr =
            Concat.toStr(
                    String.valueOf(hours),
                    hours > 1 ? " hours " : " hour ");

    // Minutes get a leading zero only when hours are nonzero, as in "2 hours 05 min."; seconds are
    // padded likewise when minutes are nonzero.
    final String minsStr =
            Concat.toStr(
                    mins < 10 && hours > 0 ? "0" : "",
                    String.valueOf(mins), " min. ");

    final String secsStr =
            Concat.toStr(
                    secs < 10 && mins > 0 ? "0" : "",
                    String.valueOf(secs), " sec. ");

    // ---

    if (recordPerfectly)
    {
      // Lists every nonzero unit, as in "1 year 2 days 3 min. ago".
      final String timedMsg =
              Concat.toStr(
                      years > 0 ? yearsStr : "",
                      days > 0 ? daysStr : "",
                      hours > 0 ? hrsStr : "",
                      mins > 0 ? minsStr : "",
                      secs > 0 ? secsStr : "");

      return Concat.toStr(timedMsg, inFuture ? yet : ago);
    }

    // Otherwise the text is rounded by scale. From 3 years it shows a fractional year count; below
    // that, years and days. Then come days alone past 30, days and hours, hours alone past 6,
    // hours and minutes, minutes alone past 15, and finally minutes and seconds. The 90061000 ms
    // example lands in the days > 0 branch as "1 day 1 hour ago".
    if (years >= 3)
    {
      // Adds the days as a fraction of a 365.25-day year before StrUtil.formatDecimal_1_1 formats
      // the value.
      final double yearsWithDays = ((double) years + ((double) days / 365.25D));
      final String formattedYearsWithDays = StrUtil.formatDecimal_1_1(yearsWithDays);
      return
              Concat.toStr(
                      formattedYearsWithDays,
                      " years ", inFuture ? yet : ago);
    }
    else if (years > 0)
    {
      return Concat.toStr(yearsStr, days > 0 ? daysStr : "", inFuture ? yet : ago);
    }
    else if (days > 30) // Covers a month
    {
      return Concat.toStr(daysStr, inFuture ? yet : ago);
    }
    else if (days > 0)
    {
      if (hours > 0)
        return Concat.toStr(daysStr, hrsStr, inFuture ? yet : ago);
      else
        return Concat.toStr(daysStr, inFuture ? yet : ago);
    }
    else if (hours > 6)
    {
      return Concat.toStr(hrsStr, inFuture ? yet : ago);
    }
    else if (hours > 0)
    {
      if (mins > 0)
        return Concat.toStr(hrsStr, minsStr, inFuture ? yet : ago);
      else
        return Concat.toStr(hrsStr, inFuture ? yet : ago);
    }
    else if (mins > 15)
    {
      return Concat.toStr(minsStr, inFuture ? yet : ago);
    }
    else
    {
      return Concat.toStr(mins > 0 ? minsStr : "", secs > 0 ? secsStr : "", inFuture ? yet : ago);
    }
  }

  public static String humanizeDateTime(final long epochMillis)
  {
    if (!NOT_PREHISTORIC.test(epochMillis))
      return "Unknown Date";

    final String message;

    // Locking the shared Date also serializes use of the DateFormat fields, which keep internal
    // state while formatting.
    synchronized (_SCRATCH_DATE)
    {
      _SCRATCH_DATE.setTime(epochMillis);
      message = _DEFAULT_DATE_TIME_FORMAT.format(_SCRATCH_DATE);
    }

    return message;
  }

  public static String humanizeTime(final long epochMillis)
  {
    if (!NOT_PREHISTORIC.test(epochMillis))
      return "Unknown Time";

    final String message;

    synchronized (_SCRATCH_DATE)
    {
      _SCRATCH_DATE.setTime(epochMillis);
      message = _DEFAULT_TIME_FORMAT.format(_SCRATCH_DATE);
    }

    return message;
  }

  /**
   * Localized medium date with short time. These fields are declared after the methods that read
   * them but are set during class initialization, before those methods are called from outside.
   */
  private static final DateFormat _DEFAULT_DATE_TIME_FORMAT =
          SimpleDateFormat.getDateTimeInstance(
                  SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

  private static final DateFormat _DEFAULT_TIME_FORMAT =
          SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);


  private static String humanizeDuration(final long periodMillis)
  {
    throw new UnsupportedOperationException();
  }

  public static final String[] LOCALIZED_NUMERIC_MONTH_NAMES;

  static
  {
    final List<String> localizedNumericMonthNameList = new ArrayList<>(12);

    // Short month names of the default locale; the array can hold an empty trailing entry, which
    // is skipped.
    for (final String monthName: DateFormatSymbols.getInstance().getShortMonths())
    {
      if (monthName.isEmpty()) // Unused entries are empty
        continue;

      // Numbers come from the list size, so skipped empty entries never leave gaps in the
      // numbering.
      final int monthNumber = localizedNumericMonthNameList.size() + 1; // 1-based
      final String monthPadZero = monthNumber < 10 ? "0" : "";

      // E.g.:
      /// "07 - Jul"
      /// "11 - Nov"
      final String localizedNumericMonthName =
              Concat.toStr(monthPadZero, Integer.toString(monthNumber), " - ", monthName);
      localizedNumericMonthNameList.add(localizedNumericMonthName);

    } // monthName

    LOCALIZED_NUMERIC_MONTH_NAMES = StrUtil.toStrings(localizedNumericMonthNameList);
  }

}
