package oz.zomg.fileaxy.gui.pixel;

import oz.zomg.fileaxy._common.Design;

/**
 * The pixel-array indices all derive from SCALE_HxW; changing it moves every index below.
 */
public class PixelConstants implements Design.Constant
{
   /**
    * Holds constants only; never instantiated.
    */
   private PixelConstants()
   {
      // do nothing
   }

   /** Whether the pixel arrays carry the image pyramid. */
   public static final boolean IS_IMAGE_PYRAMID = true;

   /**
    * A score of 0 means the pixels match exactly.
    */
   public static final int IDENTICAL_SCORE = 0;
   /**
    * Same value as PixelScore's initial closest score, which stands for no match yet.
    */
   public static final int DISSIMILAR_LIMITED_SCORE = Integer.MAX_VALUE;

   /**
    * This is the max thumb dimension.
    *
    * Image scaling value; width=height for this application.
    */
   public static final int SCALE_HxW = 16;

   /**
    * This really is Width*Height.
    */
   public static final int SQUARED_16 = SCALE_HxW*SCALE_HxW; // 256


   /**
    * Array length: the squared pixels ( W*H ), then the 2x2 pyramid, then the average.
    *
    * <pre>
    *
    *    int arr[] = new int[PixelConstants.SQUARED_16_2_1_PYR];
    *    int arg = arr[PixelConstants.AVERAGED_ARGB_INDEX];
    * </pre>
    */
   public static final int SQUARED_16_2_1_PYR = SCALE_HxW*SCALE_HxW + (2*2) + 1; // (256 + 4 + 1) == 261

   /**
    * Constant index for case {@link #IS_IMAGE_PYRAMID} is true.
    */
   public static final int PYRAMID_UL_INDEX = SQUARED_16 + 0; // 256

   /**
    * Constant index for case {@link #IS_IMAGE_PYRAMID} is true.
    */
   public static final int PYRAMID_UR_INDEX = SQUARED_16 + 1; // 257

   /**
    * Constant index for case {@link #IS_IMAGE_PYRAMID} is true.
    */
   public static final int PYRAMID_LL_INDEX = SQUARED_16 + 2; // 258

   /**
    * Constant index for case {@link #IS_IMAGE_PYRAMID} is true.
    */
   public static final int PYRAMID_LR_INDEX = SQUARED_16 + 3; // 259

   /**
    * Constant index of the averaged ARGB.
    */
   public static final int PYRAMID_AVG_INDEX = SQUARED_16 + 4; // 260

   /**
    * Alias of {@link #PYRAMID_AVG_INDEX}.
    */
   public static final int AVERAGED_ARGB_INDEX = PYRAMID_AVG_INDEX;


} // end class
