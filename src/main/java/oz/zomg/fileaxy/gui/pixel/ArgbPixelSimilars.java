package oz.zomg.fileaxy.gui.pixel;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;

/**
 * RFs sharing the same ARGB pixel ints.
 */
final class ArgbPixelSimilars
{
   private static final Comparator<ArgbPixelSimilars> _PIXELS_COMPARATOR = null;

   /**
    * ARGB pixel ints shared by all the similar RFs.
    */
   final public int[] fArgbPixelInts;

   /**
    * Both are null in the single-Rf form. Otherwise they hold the same Rfs, in similarity order
    * with identical ones leading, and as a sorted copy.
    */
   private final Regfi[] fSimilarityOrderedRfs;
   private final Regfi[] fPathOrderedRfs;

   /**
    * Count of the leading {@link #fSimilarityOrderedRfs} which are identical, maybe zero.
    */
   private final int fIdenticalCount;

   /**
    * Set when <code>fArgbPixelInts</code> belong to a sole Rf.
    */
   private final Regfi fSingleRf;

   /**
    * Lazily cached hash code, -1 until computed.
    */
   private int mHashCode = -1;

   /**
    * Constructs for a single Rf.
    *
    * @param pixelsAverageArgbInts the pixels
    * @param singleRf the sole Rf
    */
   ArgbPixelSimilars(final int[] pixelsAverageArgbInts, final Regfi singleRf)
   {
      // Single form: no arrays and an identical count of 0; getCount gives 1.
      this.fArgbPixelInts = pixelsAverageArgbInts;
      this.fSingleRf = singleRf;

      this.fSimilarityOrderedRfs =
         this.fPathOrderedRfs = null;
      this.fIdenticalCount = 0;
   } // end constructor


   /**
    * Constructs where all records are identical.
    *
    * @param argbInts the pixels
    * @param pixelsRecordArray of the same pixels
    */
   ArgbPixelSimilars(final int[] argbInts, final Regfi[] pixelsRecordArray)
   {
      // Every record counts as identical, so the identical count equals the array length.
      this
         (argbInts,
          pixelsRecordArray,
          pixelsRecordArray.length
         );
   } // end constructor


   /**
    * @param argbSameArray the pixels
    * @param sameRecordsArray in similarity order
    * @param identicalCount of leading identical records
    */
   private ArgbPixelSimilars(final int[] argbSameArray, final Regfi[] sameRecordsArray, final int identicalCount)
   {
      super();

      this.fArgbPixelInts = argbSameArray;

      this.fSingleRf = null;
      this.fSimilarityOrderedRfs = sameRecordsArray;
      this.fIdenticalCount = identicalCount;

      // Sorted on a clone so the similarity order of the given array is kept.
      this.fPathOrderedRfs = this.fSimilarityOrderedRfs.clone();

      Arrays.sort(this.fPathOrderedRfs);
   } // end constructor


   /** @return the shared pixels. */
   int[] getArgbPixelInts()
   {
      return this.fArgbPixelInts;
   } // end method


   /**
    * Visits the single Rf, or every Rf in path order.
    *
    * @param visitor
    */
   public void forEach(final Consumer<Regfi> visitor)
   {
      if (isSingle())
      {
         visitor.accept(fSingleRf);
      }
      else
      {
         for (final Regfi wrapper : this.fPathOrderedRfs)
         {
            visitor.accept(wrapper);
         }
      } // end if, single or not
   } // end method


   /**
    * @return {@link #fSingleRf} or null.
    */
   private Regfi getSingleRf()
   {
      return this.fSingleRf;
   } // end method


   public Regfi[] getSimilarityOrderedRfs()
   {
      return this.fSimilarityOrderedRfs;
   } // end method


   public Regfi[] getPathOrderedRfs()
   {
      return this.fPathOrderedRfs;
   } // end method


   /**
    * @return those {@link #fSimilarityOrderedRfs} which are identical.
    */
   public Regfi[] getIdenticalRfs()
   {
      if (this.fIdenticalCount == 0)
      {
         return Regfi.NO_RFS;
      } // end if

      // When all are identical the internal array itself is returned, not a copy, so callers must
      // not modify it.
      return this.fIdenticalCount == getCount()
                ? this.fSimilarityOrderedRfs
                : Arrays.copyOf
                     (this.fSimilarityOrderedRfs,
                      this.fIdenticalCount
                     );
   } // end method


   /**
    * @return those in {@link #fSimilarityOrderedRfs} which are <em>not</em> identical,
    *    or all of them when none or all are identical.
    */
   public Regfi[] getNonIdenticalRfs()
   {
      // Example: 5 Rfs with 2 identical give the entries at 2..4. With none or all identical the
      // whole internal array is returned.
      return this.fIdenticalCount == 0 // none
               || this.fIdenticalCount == getCount() // all
                  ? this.fSimilarityOrderedRfs
                  :
               Arrays.copyOfRange
                  (this.fSimilarityOrderedRfs,
                   this.fIdenticalCount,
                   this.fSimilarityOrderedRfs.length
                  );
   } // end method


   /**
    * @param regfi
    * @return true when identical {@link #fSimilarityOrderedRfs}, false otherwise.
    */
   public boolean isIdentical(final Regfi regfi)
   {
      final Regfi[] idens = this.fSimilarityOrderedRfs;

      // Only the leading fIdenticalCount entries are checked. The single form has a count of 0, so
      // it always gives false.
      for (int i=0; i < this.fIdenticalCount; i++)
      {
         if (idens[i].equals(regfi))
         {
            return true;
         }
      }

      return false;
   } // end method


   /**
    * @param regfi to look for
    * @return true when the single Rf or in {@link #fPathOrderedRfs} array.
    */
   public boolean contains(final Regfi regfi)
   {
      if (isSingle())
      {
         return this.fSingleRf.equals(regfi);
      }
      else
      {
         // Relies on fPathOrderedRfs being in the order FILE_PATH_COMPARATOR gives.
         return Arrays.binarySearch
            (this.fPathOrderedRfs,
             regfi,
             RfComparators.FILE_PATH_COMPARATOR) >= 0
                ;
      } // end if, single or many
   } // end method


   private boolean isSingle()
   {
      return this.fSingleRf != null;
   } // end method


   /**
    * @return count of Rfs with the same {@link #fArgbPixelInts}.
    */
   public int getCount()
   {
      return this.fSimilarityOrderedRfs != null
               ? this.fSimilarityOrderedRfs.length
               : (isSingle() ? 1 : 0)
               ;
   } // end method


   /**
    * @return a new instance with the Rfs of <code>archiveFi</code> appended.
    */
   public static ArgbPixelSimilars createAppended
      ( final ArgbPixelSimilars oldSims,
        final List<Regfi> archiveFi
      )
   {
      // Create the enlarged Rf array.
      final Regfi[] rfs = new Regfi[oldSims.getCount() + archiveFi.size()];

      if (oldSims.isSingle())
      {
         rfs[0] = oldSims.fSingleRf;
      }
      else
      {
         System.arraycopy
            (oldSims.fSimilarityOrderedRfs,
             0,
             rfs,
             0,
             oldSims.getCount()
            );
      } // end if, single or more


      // Appended Rfs follow the old ones. Example: 3 old and 2 new give length 5, with the new
      // ones at 3 and 4.
      int i = oldSims.getCount();

      for (final Regfi afi2 : archiveFi)
      {
         rfs[i] = afi2;

         i++;
      } // end for

      // Appended Rfs never count as identical, and a single old Rf counts as not identical (0).
      return new ArgbPixelSimilars
          (oldSims.fArgbPixelInts,
           rfs,
           oldSims.isSingle()
              ? 0
              : oldSims.fIdenticalCount
          );

   } // end method


   @Override
   public boolean equals(final Object objThat)
   {
      if (objThat == this)
      {
         return true;
      }

      // The cached hash is compared first as a cheap reject before the array comparison.
      if (objThat == null || objThat.hashCode() != this.hashCode() || objThat.getClass() != this.getClass())
      {
         return false;
      }

      final ArgbPixelSimilars that = (ArgbPixelSimilars) objThat;

      return Arrays.equals
         (this.fArgbPixelInts, // same ints
          that.fArgbPixelInts
         );
   } // end method


   /**
    * @see Arrays#hashCode(int[])
    */
   @Override
   public int hashCode()
   {
      // -1 means not computed yet. An array whose hash really is -1 is rehashed on each call, with
      // the same result.
      if (this.mHashCode == -1)
      {
         this.mHashCode = Arrays.hashCode(this.fArgbPixelInts);
      }

      return this.mHashCode;
   } // end method


} // end class
