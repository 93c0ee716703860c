/*
 * Wraps raw cell values in three immutable types that sort by the raw value but display humanized
 * text. Each wrapper orders by its value (a path, epoch milliseconds or a byte count), keeps
 * equals and hashCode consistent with that same value, and formats only in toString, so a sorter
 * compares the raw values rather than display strings. The date and byte-size wrappers share a
 * NO_DISPLAY sentinel of -1, which sorts before any non-negative value and renders as empty text.
 */
package oz.zomg.fileaxy._common.gui.cell;

import java.nio.file.Path;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;

/**
 * Sortable cell values: each compares by its raw value and displays a
 * humanized text through {@link Object#toString()}.
 */
public class CellSort implements Design.NameSpace
   {
   /**
    * The private constructor stops instantiation; only the nested types are used.
    */
   private CellSort()
      {
      // OFF
      }

   // +====================+
   // |  HumanizePath      |
   // +====================+

   /**
    * Sorts by path; {@link #toString()} emits the "absolute path HTML" label.
    */
   static public final class HumanizePath implements Comparable<HumanizePath>
      {
      /**
       * This path is both the sort key and the source of the label; it must be non-null for
       * compareTo, equals, hashCode and toString to work.
       */
      private final Path fPath;

      public HumanizePath (final Path filePath)
         {
         fPath = filePath;
         }

      @Override
      @SuppressWarnings("null")
      public int compareTo (final HumanizePath another)
         {
         // The identity shortcut gives the same result as a full comparison, only sooner.
         if (this == another)
            {
            return 0;
            }
         // Path.compareTo orders paths of one file system provider; comparing paths from different
         // providers throws ClassCastException.
         return fPath.compareTo (another.fPath);
         }

      @Override
      public boolean equals (final Object another)
         {
         if (this == another)
            {
            return true;
            }
         // An exact class match, rather than instanceof, keeps equals symmetric.
         if (another == null || another.getClass() != getClass())
            {
            return false;
            }

         return fPath.equals (((HumanizePath) another).fPath);
         }

      @Override
      public int hashCode()
         {
         return fPath.hashCode();
         }

      @Override
      public String toString()
         {
         // The display label can differ from the sort order, which follows the path itself.
         return UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText (fPath);
         }
      }//HumanizePath

   // +====================+
   // |  HumanizeDate      |
   // +====================+

   /**
    * Sorts by epoch milliseconds; non-positive values display as empty.
    */
   static public final class HumanizeDate implements Comparable<HumanizeDate>
      {
      /**
       * With -1, NO_DISPLAY sorts before every real timestamp and renders blank; for example,
       * comparing it with 0 gives a negative result.
       */
      static public final HumanizeDate NO_DISPLAY = new HumanizeDate (-1);

      private final long fEpochMillisec;

      public HumanizeDate (final long epochMillisec)
         {
         fEpochMillisec = epochMillisec;
         }

      @Override
      public int compareTo (final HumanizeDate another)
         {
         if (this == another)
            {
            return 0;
            }
         // Long.compare avoids the overflow a subtraction could produce when the values lie far
         // apart.
         return Long.compare (fEpochMillisec, another.fEpochMillisec);
         }

      @Override
      public boolean equals (final Object another)
         {
         if (this == another)
            {
            return true;
            }
         if (another == null || another.getClass() != getClass())
            {
            return false;
            }
         return fEpochMillisec == ((HumanizeDate) another).fEpochMillisec;
         }

      @Override
      public int hashCode()
         {
         return Long.hashCode (fEpochMillisec);
         }

      @Override
      public String toString()
         {
         // Zero and negative values both render blank, so epoch 0 shows no date.
         return (fEpochMillisec > 0) ? TimeUtil.getYearMonthDay (fEpochMillisec)
                                     : "";
         }
      }//HumanizeDate

   // +======================+
   // |  HumanizeByteSize    |
   // +======================+
   /**
    * Sorts by byte count; negative values display as empty.
    */
   static public final class HumanizeByteSize implements Comparable<HumanizeByteSize>
      {
      /**
       * With -1, NO_DISPLAY sorts before every real size and renders blank.
       */
      static public final HumanizeByteSize NO_DISPLAY = new HumanizeByteSize (-1);

      private final long fSize;

      public HumanizeByteSize (final long size)
         {
         fSize = size;
         }

      @Override
      public int compareTo (final HumanizeByteSize another)
         {
         if (this == another)
            {
            return 0;
            }
         return Long.compare (fSize, another.fSize);
         }

      @Override
      public boolean equals (final Object another)
         {
         if (this == another)
            {
            return true;
            }
         if (another == null || another.getClass() != getClass())
            {
            return false;
            }
         return fSize == ((HumanizeByteSize) another).fSize;
         }

      @Override
      public int hashCode()
         {
         return Long.hashCode (fSize);
         }

      @Override
      public String toString()
         {
         // Zero still shows a humanized size here, unlike HumanizeDate, where zero is blank; only
         // negative sizes are hidden.
         return (fSize >= 0) ? FileUtil.humanizeByteSize (fSize)
                             : "";
         }
      }//HumanizeByteSize
   }
/* eof */
