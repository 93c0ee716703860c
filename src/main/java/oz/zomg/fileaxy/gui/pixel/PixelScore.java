package oz.zomg.fileaxy.gui.pixel;

import java.util.Comparator;

import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;

/**
 * Pixels of a file and its closest match score.
 */
public class PixelScore
{
   /**
    * Orders by the file path of each score's Rf. The other comparators break ties with it, so
    * distinct paths never compare equal.
    */
   public static final Comparator<PixelScore> RF_COMPARATOR =
      Comparator.comparing
         (PixelScore::getRf,
          RfComparators.FILE_PATH_COMPARATOR
         );

   public static final java.util.Comparator<PixelScore> PIXELS_COMPARATOR = (final PixelScore piScor, final PixelScore other) ->
   {
      if (piScor == other)
      {
         return 0;
      }

      int diff = Util.INTS_COMPARATOR.compare
         (piScor.fArgbInts,
          other.fArgbInts
         );

      if (diff == 0)
      {
         diff = RF_COMPARATOR.compare(piScor, other);
      }

      return diff;
   };

   public static final Comparator<PixelScore> GRAYSCALE_COMPARATOR = (final PixelScore piScor, final PixelScore other) ->
   {
      if (piScor == other)
      {
         return 0;
      }

      int diff = Integer.compare
         (piScor.fAverageGrayscale,
          other.fAverageGrayscale
         );

      if (diff == 0)
      {
         diff = RF_COMPARATOR.compare(piScor, other);
      }

      return diff;
   };

   public static final java.util.Comparator<PixelScore> SCORE_COMPARATOR = (final PixelScore pScor, final PixelScore scor2) ->
   {
      if (pScor == scor2)
      {
         return 0;
      }

      int da;

      // Each lock is taken and released in turn and never both at once, so comparing cannot
      // deadlock with the synchronized setters.
      synchronized(pScor)
      {
         da = pScor.mClosestScore;
      }

      int dob;

      synchronized(scor2)
      {
         dob = scor2.mClosestScore;
      }

      int diff = Integer.compare(da, dob);

      if (diff == 0)
      {
         diff = RF_COMPARATOR.compare(pScor, scor2);
      }

      return diff;
   };

   private final Regfi fRegFile;

   /**
    * null when there is no image.
    */
   private final int[] fArgbInts;

   private final int fAverageArgb;

   /**
    * Luminance-weighted gray of the average ARGB.
    */
   private final int fAverageGrayscale;

   private Regfi mClosestRf = null;
   private int mClosestScore = Integer.MAX_VALUE;

   private boolean mIsInSimilarityMap = false;
   private boolean mIsIdenticalToSomeRf = false;

   /**
    * @param regFile the scored file
    * @param argbInts its pixels, may be null
    */
   public PixelScore(final Regfi regFile, final int[] argbInts)
   {
      super();

      this.fRegFile = regFile;
      this.fArgbInts = argbInts;

      if (argbInts != null)
      {
         // Needs argbInts of at least PixelConstants.SQUARED_16_2_1_PYR (261) ints, with the
         // average at index 260.
         final int averageArgb = argbInts[PixelConstants.PYRAMID_AVG_INDEX];
         // Red, green and blue are bits 16-23, 8-15 and 0-7; alpha is ignored.
         final int red = (averageArgb & 0x00FF0000) >> 16;
         final int grn = (averageArgb & 0x0000FF00) >> 8;
         final int blu = averageArgb & 0x000000FF;

         this.fAverageArgb = averageArgb;

         // The weights sum to 1.0, so gray stays within 0..255. Example: pure red 255 gives (int)
         // 53.55 = 53.
         final double ragFactor = 0.21;
         final double ragFactorG = 0.72;
         final double ragFactorB = 0.07;

         this.fAverageGrayscale = (int) ((red * ragFactor) + (grn * ragFactorG) + (blu * ragFactorB));
      }
      else
      {
         // Without an image both are 0, the same as a black average; a null getArgbInts() tells
         // them apart.
         this.fAverageArgb = this.fAverageGrayscale = 0;
      } // end if
   } // end method


   /**
    * @return the scored file.
    */
   public Regfi getRf()
   {
      return this.fRegFile;
   } // end method


   /**
    * May return null, otherwise an int[] representing ARGB components of all scaled pixels.
    */
   public int[] getArgbInts()
   {
      return this.fArgbInts;
   } // end method


   /**
    * May return 0 when there are no pixels.
    */
   public int getAverageArgb()
   {
      return this.fAverageArgb;
   } // end method


   /**
    * May return 0 when there are no pixels.
    */
   public int getAverageGray()
   {
      return this.fAverageGrayscale;
   } // end method


   /**
    * @return the closest matching Rf, or null.
    */
   public synchronized Regfi getClosestRf()
   {
      return this.mClosestRf;
   } // end method


   /**
    * @return the closest score, Integer.MAX_VALUE when none.
    */
   public synchronized int getClosestScore()
   {
      return this.mClosestScore;
   } // end method


   /**
    * Marks as identical to <code>iRf</code>, with a zero score.
    */
   public synchronized void setIdenticalTo(final Regfi iRf)
   {
      // Sets a score of 0 directly, without the less-than check of isCloserMatch.
      this.mClosestRf = iRf;
      this.mClosestScore = 0;

      this.mIsIdenticalToSomeRf = true;
      this.mIsInSimilarityMap = true;
   } // end method


   /**
    * @return true if {@link #setIdenticalTo(Regfi)} was ever called, false otherwise.
    */
   public synchronized boolean isIdenticalToSomeRf()
   {
      return this.mIsIdenticalToSomeRf;
   } // end method


   /**
    * @param iRf a Regfi, NOT NULL
    * @param score of scorer file's ({@link #getRf()}) {@link #mClosestRf}.
    *
    * @return true when closer score assigned, false when already closer/equal or identical.
    */
   public synchronized boolean isCloserMatch(final Regfi iRf, final int score)
   {
      assert (iRf != this.fRegFile);

      // Strictly less: on a tie the earlier match is kept, and a score of Integer.MAX_VALUE is
      // never assigned.
      if (score < this.mClosestScore)
      {
         this.mClosestRf = iRf;
         this.mClosestScore = score;

         return true;
      }

      return false;
   } // end method


   /**@return {@link #mIsInSimilarityMap} before setting it true forever.*/
   public synchronized boolean wasInSimilarityMap()
   {
      // Once identical it always reports true. Otherwise only the first call returns false.
      if (this.mIsIdenticalToSomeRf)
      {
         return true;
      }

      final boolean b = this.mIsInSimilarityMap;

      this.mIsInSimilarityMap = true;

      return b;
   } // end method


   @Override
   public String toString()
   {
      // Integer.MAX_VALUE means no match yet, shown as "?".
      return this.mClosestScore == Integer.MAX_VALUE
           ? this.fRegFile.getFileName() + "=?"
           : this.fRegFile.getFileName() + "=" + this.mClosestScore;
   } // end method


   /**
    * @return true when all ints are opaque white.
    */
   public static boolean isPureWhite(final int[] argbInts)
   {
      // The last value is checked first for a quick reject.
      if (argbInts == null || argbInts.length == 0 || argbInts[(argbInts.length-1)] != 0xFFFFFFFF)
      {
         // Null or empty input is never white.
         return false;
      }

      for (final int argb : argbInts)
      {
         if (argb != 0xFFFFFFFF)
         {
            return false;
         }
      }

      return true;
   } // end method


} // end class
