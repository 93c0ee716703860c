/*
 * Measures how alike two small ARGB thumbnails are, pixel by pixel, under a choice of per-pixel
 * scoring functions. conformRawArgbs appends four quadrant averages and an overall average after
 * the raw pixels, forming a small pyramid that TransformationScores reads to reject candidates
 * cheaply before the full pixel pass. TransformationScores pixelizes a source file once and
 * precomputes its mirrored and rotated copies for each enabled transform. It reports the lowest
 * score any of them gives against a candidate, or Integer.MAX_VALUE when the candidate exceeds the
 * configured limit. MappedTransformationScores keeps the in-limit scores per candidate file and
 * merges them into a shared map that holds, for each file, the best-scoring source as a
 * SimilarRfScore.
 */
package oz.zomg.fileaxy.gui.pixel;

import java.awt.Color;
import java.util.Arrays;
import java.util.Map;
import java.util.function.ToIntFunction;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.file.Regfi;

public class PixelSimilarity implements Design.NameSpace
{

private static final boolean _DEBUG = false;
/**
 * Tooltip texts, one per scoring algorithm and one per source transform or its absence.
 */
public static final String
   RGB_TIP = "Compare images quickly",
   RGB_WT_TIP = "Compare images with less sensitivity to red and blue levels",
   EUCLID_TIP = "Compare images measuring straight-line distances thru red, green, and blue axes of a cube",
   CHROMA_TIP = "Compare images by color hue",
   GRAY_TIP = "Compare images by gray levels",
   BW_TIP = "Compare images by binary red, green, and blue channels",
   FLIP_HORIZ_TIP = "Mirror source image left-to-right",
   FLIP_VERT_TIP = "Mirror source image top-to-bottom",
   ROTATE_90_TIP = "Rotate source image clockwise one-quarter turn",
   ROTATE_180_TIP = "Rotate source image one-half turn",
   ROTATE_270_TIP = "Rotate source image counter-clockwise one-quarter turn",
   NO_TRANSFORM_TIP = "Unaltered source image"
;

/**
 * Holds only static helpers and nested types, so it is never instantiated.
 */
private PixelSimilarity() {}


////////  Scoring algorithms, each scoring the difference of one pixel pair  ////////


public static enum EScoringAlgorithm
{
   /**
    * Each constant maps the channel differences of one unequal pixel pair to a cost. RGB sums the
    * three absolute differences, so one pair costs 0 to 765.
    */
   RGB     (mad -> mad.redDiff + mad.greenDiff + mad.blueDiff),
   /**
    * Integer halving and quartering truncate, so the ceiling is 127 + 255 + 63 = 445, and a red
    * difference of 1 costs nothing.
    */
   RGB_WT  (mad -> mad.redDiff/2 + mad.greenDiff + mad.blueDiff/4),
   /**
    * Adding 0.5 before the cast rounds to nearest; the widest gap, about 441.7, scores 442.
    */
   EUCLID  (mad -> (int)(mad.getEuclideanDistance() + 0.5)),
   CHROMA  (mad -> _chromaScore(mad)),
   /**
    * Luma weights applied to the absolute channel differences, then truncated, so a full-range
    * difference scores at most about 255.
    */
   GRAY    (mad -> (int)(0.299*mad.redDiff + 0.587*mad.greenDiff + 0.114*mad.blueDiff)),
   /**
    * Every channel must differ by 15 or less to cost 0; otherwise the pair costs 765, as much as a
    * full RGB mismatch.
    */
   BW      (mad -> mad.redDiff <= 15 && mad.greenDiff <= 15 && mad.blueDiff <= 15 ? 0 : 765);

   /**
    * Per-pixel cost function; it reads the delta that score and scores refill before each call.
    */
   private final ToIntFunction<_MutableArgbDelta> fFn;

   <T> EScoringAlgorithm(ToIntFunction<_MutableArgbDelta> fn)
   {
      fFn = fn;
   }

   /**
    * Sums per-pixel costs, skipping exactly equal ints, and returns either a total at most
    * scoreLimit or Integer.MAX_VALUE. The same array on both sides short-circuits to 0. mad is
    * overwritten for every differing pixel, so one instance must not serve two threads at once.
    */
   int score(_MutableArgbDelta mad, int scoreLimit, int[] argbInts, int[] otherArgbInts)
   {
      // Only the first 256 raw pixels are scored; the conformed suffix is ignored

      if (argbInts == otherArgbInts)
         return 0;

      int score = 0;

      for (int i = 0; i < PixelConstants.SQUARED_16; ++i)
      {
         int argb = argbInts[i];
         int otherArgb = otherArgbInts[i];

         if (argb != otherArgb)
         {
            mad.setArgb(argb, otherArgb);
            score += fFn.applyAsInt(mad);

            // Early exit: with a limit of 1000 under RGB, two full mismatches total 1530 and end
            // the scan before the remaining pixels are read.
            if (score > scoreLimit)
               return Integer.MAX_VALUE;
         }
      }

      return score;
   }

   /**
    * Fills one ratio per pixel position, up to SQUARED_16 entries, so scores must be at least that
    * long; there is no limit or early exit here.
    */
   void scores(_MutableArgbDelta mad, int[] argbInts, int[] otherArgbInts, float[] scores)
   {
      // Only the first 256 raw pixels are scored; the conformed suffix is ignored

      for (int i = 0; i < PixelConstants.SQUARED_16; ++i)
      {
         int argb = argbInts[i];
         int otherArgb = otherArgbInts[i];

         if (argb != otherArgb)
         {
            mad.setArgb(argb, otherArgb);
            int score = fFn.applyAsInt(mad);

            // Costs of 765 or more clamp to 1; smaller ones are divided by 768, so an RGB cost of
            // 384 gives 0.5 and 764 gives just under 1.
            scores[i] = (score >= 765) ? 1 : (float)score / 768;
         }
         else
            scores[i] = 0;
      }
   }

   /**
    * Scores by hue and saturation, always at least 1 and at most 7 × 11 = 77.
    */
   private static int _chromaScore(_MutableArgbDelta mad)
   {
      float[] hsb1 = Color.RGBtoHSB(mad.red1, mad.green1, mad.blue1, null);
      float hue1 = hsb1[0], sat1 = hsb1[1], bri1 = hsb1[2];

      // RGBtoHSB writes into the array it is given, so hsb1 is reused as output here; its values
      // were copied to locals first or they would be lost.
      float[] hsb2 = Color.RGBtoHSB(mad.red2, mad.green2, mad.blue2, hsb1);
      float hue2 = hsb2[0], sat2 = hsb2[1], bri2 = hsb2[2];
      
      // Hue lies in [0, 1), so this factor runs from 1 to just under 13.
      float hueFactor = 12 * ((hue1 > hue2) ? hue1 - hue2 : hue2 - hue1) + 1;
      
      // Folds for hue's wraparound: a gap of 0.75 gives 10, folded to 4, the same as a gap of
      // 0.25, so the factor stays between 1 and 7.
      if (hueFactor > 7)
         hueFactor = 14 - hueFactor;

      // Saturation gaps of 0 to 1 map to 1 to 11; hue gap 0.25 and saturation gap 0.5 give 4 × 6 =
      // 24.
      float satFactor = 10 * ((sat1 > sat2) ? sat1 - sat2 : sat2 - sat1) + 1;

      return (int)(hueFactor * satFactor);
   }

   private static int _cymk(_MutableArgbDelta mad)
   {
      return 0;
   }

};//enum EScoringAlgorithm



////////  Conform raw color integers  ////////

public static int[] conformRawArgbs(int[] argbInts)
{
   // Only an array of exactly SQUARED_16 raw pixels is extended; null or any other length,
   // including an already conformed array, comes back as the same reference. The copy keeps the
   // raw pixels first and widens to SQUARED_16_2_1_PYR, leaving unset slots zero.
   if (argbInts != null && argbInts.length == PixelConstants.SQUARED_16)
   {
      int ul = ImageUtil.calculateArgb_ULQuadrant16x16(argbInts);
      int ur = ImageUtil.calculateArgb_URQuadrant16x16(argbInts);
      int ll = ImageUtil.calculateArgb_LLQuadrant16x16(argbInts);
      int lr = ImageUtil.calculateArgb_LRQuadrant16x16(argbInts);

      // The overall average comes from the four quadrant averages, not from all pixels again.
      int avgArgb = ImageUtil.averageArgbXY(ul, ur, ll, lr);

      int[] conformedInts = Arrays.copyOf(argbInts, PixelConstants.SQUARED_16_2_1_PYR);

      // Quadrant averages and overall average follow the 256 raw pixels
      conformedInts[PixelConstants.PYRAMID_UL_INDEX] = ul;
      conformedInts[PixelConstants.PYRAMID_UR_INDEX] = ur;
      conformedInts[PixelConstants.PYRAMID_LL_INDEX] = ll;
      conformedInts[PixelConstants.PYRAMID_LR_INDEX] = lr;
      conformedInts[PixelConstants.PYRAMID_AVG_INDEX] = avgArgb;

      return conformedInts;
   }
   else
      return argbInts;
}

/**
 * Scratch record of one pixel pair, refreshed in place by setArgb so the scoring loops allocate
 * nothing per pixel.
 */
private static class _MutableArgbDelta
{
   private int alpha1, red1, green1, blue1;
   private int alpha2, red2, green2, blue2;
   private int redDiff, greenDiff, blueDiff;

   private _MutableArgbDelta() {}

   private void setArgb(int argb1, int argb2)
   {
      // The alpha byte stays unshifted; only zero versus nonzero matters. A fully transparent
      // pixel counts as 128 on every channel, so 0x00FF0000 and 0x00000000 differ by 0.
      if ((alpha1 = argb1 & ~0xffffff) != 0)
      {
         // The masks exclude the sign bit, so each shifted channel is 0 to 255.
         red1   = (argb1 & 0xff0000) >> 16;
         green1 = (argb1 & 0xff00) >> 8;
         blue1  =  argb1 & 0xff;
      }
      else //transparent
      {
         red1   = 128;
         green1 = 128;
         blue1  = 128;
      }

      if ((alpha2 = argb2 & ~0xffffff) != 0)
      {
         red2   = (argb2 & 0xff0000) >> 16;
         green2 = (argb2 & 0xff00) >> 8;
         blue2  =  argb2 & 0xff;
      }
      else // transparent
      {
         red2   = 128;
         green2 = 128;
         blue2  = 128;
      }

      redDiff   = (red1 > red2)     ? red1 - red2     : red2 - red1;
      greenDiff = (green1 > green2) ? green1 - green2 : green2 - green1;
      blueDiff  = (blue1 > blue2)   ? blue1 - blue2   : blue2 - blue1;
   }

   double getEuclideanDistance()
   {
      // Largest result is about 441.7, at full difference on every channel.
      return Math.sqrt((redDiff * redDiff) + (greenDiff * greenDiff) + (blueDiff * blueDiff));
   }

   @Override public String toString()
   {
      return new StringBuilder(72)
         .append("[a1=")
            .append(alpha1)
         .append(" r1=")
            .append(red1)
         .append(" g1=")
            .append(green1)
         .append(" b1=")
            .append(blue1)
         .append(" a2=")
            .append(alpha2)
         .append(" r2=")
            .append(red2)
         .append(" g2=")
            .append(green2)
         .append(" b2=")
            .append(blue2)
         .append(" rd=")
            .append(redDiff)
         .append(" gd=")
            .append(greenDiff)
         .append(" bd=")
            .append(blueDiff)
         .append(']')
      .toString();
   }
};//nested-class _MutableArgbDelta

/**
 * One scratch delta per thread, so concurrent getScoreNow calls never share its mutable fields.
 */
private static final ThreadLocal<_MutableArgbDelta> _THREAD_LOCAL_MAD = ThreadLocal.withInitial(_MutableArgbDelta::new);



////////  TransformationScores: scores candidates against a source image and its enabled transforms  ////////

public static class TransformationScores extends Persister.SimilarityConfig
{
   /**
    * Pixel size, quality, limit, algorithm and transform flags read below come from the
    * configuration passed to the superclass.
    */
   private static final TheArgbPixelizer _THE_ARGB_PIXELIZER = TheArgbPixelizer.INSTANCE;

   /**
    * Source pixels trimmed to 256 ints; null when the source could not be pixelized.
    */
   private final int[] fSourceInts;

   /**
    * Source pixels rearranged by one transform each, allocated only when that transform is
    * enabled.
    */
   private final int[] fHorizInts;
   private final int[] fVertInts;
   private final int[] f90Ints;
   private final int[] f180Ints;
   private final int[] f270Ints;

   // Values for pyramid-level shortcutting
   private final int fDistanceSqrdLimit;
   private final int fSourceAvg_Argb;
   private final int fSourceUL_Argb;
   private final int fSourceUR_Argb;
   private final int fSourceLL_Argb;
   private final int fSourceLR_Argb;

   /**
    * When true, every score request returns Integer.MAX_VALUE.
    */
   private final boolean fIsSourceFail;

   /**
    * With a finite limit, the pyramid values are read from past the raw pixels, so the pixelizer
    * must return a conformed array. The transform arrays are allocated before
    * transformSquareBiPixelArrays fills them; calling it first would write into null.
    */
   public TransformationScores(Persister.SimilarityConfig config, Regfi rf)
   {
      super(config);

      int[] rawInts = _THE_ARGB_PIXELIZER.getArgbInts(rf, fIconPixelHxW, fIsIconHighQuality);
      fIsSourceFail = (rawInts == null);

      if (fScoreLimit != Integer.MAX_VALUE && !fIsSourceFail)
      {
         // Quadrant and overall averages from the conformed suffix
         fSourceUL_Argb = rawInts[PixelConstants.PYRAMID_UL_INDEX];
         fSourceUR_Argb = rawInts[PixelConstants.PYRAMID_UR_INDEX];
         fSourceLL_Argb = rawInts[PixelConstants.PYRAMID_LL_INDEX];
         fSourceLR_Argb = rawInts[PixelConstants.PYRAMID_LR_INDEX];

         fSourceAvg_Argb = rawInts[PixelConstants.PYRAMID_AVG_INDEX];

         // A limit of 5120 gives 5120 / 512 = 10, so 1 + 100 = 101; any limit under 512 leaves 1,
         // allowing a one-step difference in a single channel.
         int distLimit = fScoreLimit / 512;
         fDistanceSqrdLimit = 1 + (distLimit * distLimit);
      }
      else
      {
         fSourceUL_Argb = 0;
         fSourceUR_Argb = 0;
         fSourceLL_Argb = 0;
         fSourceLR_Argb = 0;

         fSourceAvg_Argb = 0;

         // Integer.MAX_VALUE lets isMatch accept any pair; getScoreNow also skips the pyramid
         // check when the score limit is unlimited.
         fDistanceSqrdLimit = Integer.MAX_VALUE;
      }

      if (!fIsSourceFail)
      {
         // Drops the pyramid suffix so every transform works on a 256-pixel square.
         fSourceInts = (rawInts != null) && (rawInts.length != 256)
            ? Arrays.copyOf(rawInts, 256) //cut the conform suffix
            : rawInts;

         fHorizInts = fIsHorizFlip? new int[256] : null;
         fVertInts  = fIsVertFlip? new int[256] : null;
         f90Ints    = fIsRotate90? new int[256] : null;
         f180Ints   = fIsRotate180? new int[256] : null;
         f270Ints   = fIsRotate270? new int[256] : null;

         // 16 pixels per edge matches the 256-int arrays.
         transformSquareBiPixelArrays(fSourceInts, 16);
      }
      else
      {
         fSourceInts = null;

         fHorizInts = null;
         fVertInts  = null;
         f90Ints    = null;
         f180Ints   = null;
         f270Ints   = null;
      }
   }

   public boolean isSourceFail() {return fIsSourceFail;}
   public int getDistanceSqrdLimit() {return fDistanceSqrdLimit;}
   public int getSourceAverage_Argb() {return fSourceAvg_Argb;}

   /**
    * intArray must be a square of edgePixelHxW rows of edgePixelHxW pixels, and each enabled
    * destination array must already exist.
    */
   private void transformSquareBiPixelArrays(int[] intArray, int edgePixelHxW)
   {
      final int length = intArray.length;
      final int edgeLength = edgePixelHxW;
      final int blockLength = edgePixelHxW;

      int dxS;
      int dxT;

      if (fIsHorizFlip)
      {
         for (dxS = 0; dxS < length; dxS += edgeLength)
         {
            int s = dxS;
            int t = dxS + edgeLength - 1;

            // Swaps the ends of each row inward until s and t cross; an odd width would copy the
            // centre pixel onto itself.
            for ( ; s <= t; ++s, --t)
            {
               fHorizInts[s] = intArray[t];
               fHorizInts[t] = intArray[s];
            }
         }
      }

      if (fIsVertFlip)
      {
         int s = 0;
         int t = length - edgeLength;

         // Swaps whole rows from top and bottom inward; with 16 rows the last pair is rows 7 and
         // 8.
         for ( ; s <= t; s += edgeLength, t -= edgeLength)
         {
            int n = edgeLength;
            for (int i = 0; i < n; ++i)
            {
               fVertInts[s + i] = intArray[t + i];
               fVertInts[t + i] = intArray[s + i];
            }
         }
      }

      if (fIsRotate90)
      {
        // Output row x is source column x read bottom to top, a clockwise turn: output (0, 0)
        // comes from the source's lower-left corner.
        dxT = 0;

        for (int x = 0; x < blockLength; ++x)
           for (int y = edgePixelHxW - 1; y >= 0; --y)
              f90Ints[dxT++] = intArray[(y * edgePixelHxW) + x];
      }

      if (fIsRotate180)
      {
         // A half turn is the array read backwards.
         dxT = 0;
         dxS = length - 1;

         for ( ; dxS >= 0; )
            f180Ints[dxT++] = intArray[dxS--];
      }

      if (fIsRotate270)
      {
        // Output row k is source column edge − 1 − k read top to bottom, a counter-clockwise turn:
        // output (0, 0) comes from the upper-right corner.
        dxT = 0;

        for (int x = blockLength - 1; x >= 0; --x)
           for (int y = 0; y < edgePixelHxW; ++y)
              f270Ints[dxT++] = intArray[(y * edgePixelHxW) + x];
      }
   }

   /**
    * An unreadable candidate scores Integer.MAX_VALUE; otherwise the pyramid check applies.
    */
   public int getScoreNow(Regfi rf)
   {
      int[] argbInts = _THE_ARGB_PIXELIZER.getArgbInts(rf, fIconPixelHxW, fIsIconHighQuality);

      return (argbInts != null)
         ? getScoreNow(true, argbInts)
         : Integer.MAX_VALUE;
   }

   /**
    * Returns the lowest score among enabled transforms, or Integer.MAX_VALUE when the source or
    * candidate is missing, the pyramid check rejects, every transform exceeds the limit, or no
    * transform flag is set.
    */
   public int getScoreNow(boolean useConformed, int[] argbInts)
   {
      if (argbInts == null || fIsSourceFail)
         return Integer.MAX_VALUE;

      EScoringAlgorithm esa = fScoringAlgorithm;
      int scoreLimit = fScoreLimit;

      // The candidate must hold a conformed suffix: 256 to 259 are its UL, UR, LL and LR quadrant
      // averages, 260 its overall average. Exactly equal overall averages skip both checks.
      if (useConformed && scoreLimit != Integer.MAX_VALUE && fSourceAvg_Argb != argbInts[260])
      {
         if (!isMatch(fSourceAvg_Argb, argbInts[260]))
            return Integer.MAX_VALUE;

         if (!isSomePyramidTransformsMatch(
            argbInts[256],
            argbInts[257],
            argbInts[258],
            argbInts[259]
         ))
            return Integer.MAX_VALUE;
      }

      // The candidate array is not trimmed; score reads only its leading SQUARED_16 ints.
      _MutableArgbDelta mad = _THREAD_LOCAL_MAD.get();
      int minTotal = Integer.MAX_VALUE;
      int scoreTot;

      if (fIsNoTransform)
      {
         scoreTot = esa.score(mad, scoreLimit, fSourceInts, argbInts);
         if (scoreTot < minTotal)
         {
            minTotal = scoreTot;
         }
      }

      if (fIsHorizFlip)
      {
         scoreTot = esa.score(mad, scoreLimit, fHorizInts, argbInts);
         if (scoreTot < minTotal)
         {
            minTotal = scoreTot;
         }
      }

      if (fIsVertFlip)
      {
         scoreTot = esa.score(mad, scoreLimit, fVertInts, argbInts);
         if (scoreTot < minTotal)
         {
            minTotal = scoreTot;
         }
      }

      if (fIsRotate90)
      {
         scoreTot = esa.score(mad, scoreLimit, f90Ints, argbInts);
         if (scoreTot < minTotal)
         {
            minTotal = scoreTot;
         }
      }

      if (fIsRotate180)
      {
         scoreTot = esa.score(mad, scoreLimit, f180Ints, argbInts);
         if (scoreTot < minTotal)
         {
            minTotal = scoreTot;
         }
      }

      if (fIsRotate270)
      {
         scoreTot = esa.score(mad, scoreLimit, f270Ints, argbInts);
         if (scoreTot < minTotal)
         {
            minTotal = scoreTot;
         }
      }

      return minTotal;
   }

   /**
    * Alpha is ignored. With a limit of 101, differences (6, 5, 6) give 97 and match, while (6, 6,
    * 6) give 108 and do not.
    */
   private boolean isMatch(int argb1, int argb2)
   {
      int dr = ImageUtil.getRed(argb1) - ImageUtil.getRed(argb2);
      int dg = ImageUtil.getGrn(argb1) - ImageUtil.getGrn(argb2);
      int db = ImageUtil.getBlu(argb1) - ImageUtil.getBlu(argb2);

      return ((dr * dr) + (dg * dg) + (db * db)) <= fDistanceSqrdLimit;
   }

   /**
    * Each candidate quadrant is checked against the source quadrant that the transform moves
    * there: a horizontal flip puts source UR at upper-left, and a clockwise quarter turn puts
    * source LL there. The first transform whose four quadrants all match returns true.
    */
   public boolean isSomePyramidTransformsMatch(int ul, int ur, int ll, int lr)
   {
      // Tries each enabled transformation at the quadrant level of the pyramid

      if (fIsNoTransform && isMatch(fSourceUL_Argb, ul) && isMatch(fSourceUR_Argb, ur) && isMatch(fSourceLL_Argb, ll) && isMatch(fSourceLR_Argb, lr))
         return true;

      if (fIsHorizFlip && isMatch(fSourceUR_Argb, ul) && isMatch(fSourceUL_Argb, ur) && isMatch(fSourceLR_Argb, ll) && isMatch(fSourceLL_Argb, lr))
         return true;

      if (fIsVertFlip && isMatch(fSourceLL_Argb, ul) && isMatch(fSourceLR_Argb, ur) && isMatch(fSourceUL_Argb, ll) && isMatch(fSourceUR_Argb, lr))
         return true;

      if (fIsRotate90 && isMatch(fSourceLL_Argb, ul) && isMatch(fSourceUL_Argb, ur) && isMatch(fSourceLR_Argb, ll) && isMatch(fSourceUR_Argb, lr))
         return true;

      if (fIsRotate180 && isMatch(fSourceLR_Argb, ul) && isMatch(fSourceLL_Argb, ur) && isMatch(fSourceUR_Argb, ll) && isMatch(fSourceUL_Argb, lr))
         return true;

      if (fIsRotate270 && isMatch(fSourceUR_Argb, ul) && isMatch(fSourceLR_Argb, ur) && isMatch(fSourceUL_Argb, ll) && isMatch(fSourceLL_Argb, lr))
         return true;

      return false;
   }

   /**
    * No transforms and no pyramid check; the ratios go into the caller's scoreRatios, which is
    * returned, or null when either file cannot be pixelized. A fresh delta is used instead of the
    * thread-local one.
    */
   public static float[] getSimilarityRatios(Persister.SimilarityConfig config, Regfi rf_1, Regfi rf_2, float[] scoreRatios)
   {
      int[] argbInts_1 = _THE_ARGB_PIXELIZER.getArgbInts(rf_1, config.fIconPixelHxW, config.fIsIconHighQuality);
      int[] argbInts_2 = _THE_ARGB_PIXELIZER.getArgbInts(rf_2, config.fIconPixelHxW, config.fIsIconHighQuality);

      if (argbInts_1 == null || argbInts_2 == null)
         return null;

      EScoringAlgorithm scoringAlgorithm = config.fScoringAlgorithm;
      _MutableArgbDelta mad = new _MutableArgbDelta();

      scoringAlgorithm.scores(mad, argbInts_1, argbInts_2, scoreRatios);

      return scoreRatios;
   }

};//end nested-class TransformationScores



////////  Records each score within the limit per Regfi  ////////

public static class MappedTransformationScores extends TransformationScores
{
   /**
    * Recorded as the match in every entry that merge writes.
    */
   private final Regfi fSimilarToRf;
   /**
    * Caller-owned map of candidate to in-limit score, kept by reference, so the caller sees every
    * put.
    */
   private final Map<Regfi, Integer> fRf_to_SimilarityScoreMap;

   public MappedTransformationScores(Map<Regfi, Integer> rf_to_SimilarityScoreMap, Persister.SimilarityConfig config, Regfi similarToRf)
   {
      super(config, similarToRf);

      fSimilarToRf = similarToRf;
      fRf_to_SimilarityScoreMap = rf_to_SimilarityScoreMap;
   }

   public boolean isEmpty() {return fRf_to_SimilarityScoreMap.isEmpty();}

   /**
    * Records only in-limit scores, but returns the score, or Integer.MAX_VALUE, either way; a
    * repeated candidate overwrites its earlier entry.
    */
   public int scoreLimitMap(Regfi rf)
   {
      int score = getScoreNow(rf);

      if (score != Integer.MAX_VALUE)
         fRf_to_SimilarityScoreMap.put(rf, CachedInteger.valueOf(score));

      return score;
   }

   /**
    * An absent candidate gets a new entry naming this source; an existing entry is updated in
    * place only on a strictly lower score, so ties keep the source merged first.
    */
   public void merge(Map<Regfi, SimilarRfScore> s_to_s_scoreMap)
   {
      if (fRf_to_SimilarityScoreMap.isEmpty())
         return;

      for (Map.Entry<Regfi, Integer> entry : fRf_to_SimilarityScoreMap.entrySet())
      {
         Regfi rf = entry.getKey();
         int scoreNow = entry.getValue();
         SimilarRfScore prevIfAny = s_to_s_scoreMap.get(rf);

         if (prevIfAny == null)
            s_to_s_scoreMap.put(rf, new SimilarRfScore(fSimilarToRf, scoreNow));
         else if (scoreNow < prevIfAny.mBestScore)
         {
            prevIfAny.mSimilarToRf = fSimilarToRf;
            prevIfAny.mBestScore = scoreNow;
         }
      }
   }

};//end nested-class MappedTransformationScores

/**
 * Best-scoring source for one candidate; merge mutates it in place.
 */
public static class SimilarRfScore implements Comparable<SimilarRfScore>
{
   private Regfi mSimilarToRf;
   private int mBestScore;

   public SimilarRfScore(Regfi similarToRf, int score)
   {
      mSimilarToRf = similarToRf;
      mBestScore = score;
   }

   public Regfi getSimilarToRf() {return mSimilarToRf;}
   public int getScore() {return mBestScore;}

   /**
    * Ascending by score, so the most similar match sorts first.
    */
   public @Override int compareTo(SimilarRfScore other)
   {
      return Integer.compare(this.mBestScore, other.mBestScore);
   }
};//end nested-class SimilarRfScore

}//end class PixelSimilarity
