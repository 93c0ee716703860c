/*
 * Adapts ImageMagick's command-line tools to the AbstractBuffImageCreator contract by delegating
 * each request to ImageMagickUtil and turning its result or exception into a value or a setFailed
 * mark. Class loading runs the tool once to fill a set of readable extensions in both letter
 * cases. Full and resized images come back as temporary PNG files that this class decodes with
 * ImageFactory2 and then deletes.
 */
package oz.zomg.fileaxy._common.gui.image.imagemagick;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.image.AbstractBuffImageCreator;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy._common.service.Cancel;

public class ImageMagickBiCreator
   extends AbstractBuffImageCreator
   implements Design.Singleton
{
   /**
    * Eager single instance; the private constructor prevents others.
    */
   public static final ImageMagickBiCreator INSTANCE = new ImageMagickBiCreator();


   // both lower and upper case forms of every readable extension
   private static final Set<String> _READABLE_EXTENSION_SET;
   /**
    * Runs at class load, so the convert tool is invoked before first use; without it the array is
    * empty and so is the set. Each extension adds two entries, e.g. ".gif" and ".GIF", hence the
    * 2*n capacity.
    */
   static
   {
      String [] extensions = ImageMagickUtil.getReadableExtensions();
      _READABLE_EXTENSION_SET = new HashSet<String>(2*extensions.length);
      for(String extension : extensions)
      {
         _READABLE_EXTENSION_SET.add(extension.toLowerCase().intern());
         _READABLE_EXTENSION_SET.add(extension.toUpperCase().intern());
      }
   }


   private ImageMagickBiCreator()
   {
   }


   //
   // IMAGE CREATOR
   //


   @Override
   public boolean isAvailable()
   {
      return(ImageMagickUtil.IS_USABLE);
   }


   @Override
   public String [] getReadableExtensions()
   {
      return(ImageMagickUtil.getReadableExtensions());
   }


   @Override
   public boolean isReadableKind(String extension)
   {
      // Case-sensitive lookup: only all-lower or all-upper forms match, so ".Gif" is not found.
      return(_READABLE_EXTENSION_SET.contains(extension));
   }


   @Override
   public Dimension getImageDimension(File imageFile)
   {
      // Returns null without running the tool when the file is unreadable or already flagged.
      if(imageFile.canRead() && !isFailure(imageFile))
      {
         Dimension dimension = ImageMagickUtil.getImageDimension(imageFile);
         // An unparsable result is flagged through setFailed but still returned.
         if(ImageUtil.isFailed(dimension)) setFailed(imageFile);
         return(dimension);
      }
      return(null);
   }


   @Override
   public String getImageMetaInfoText(File imageFile)
   {
      if(imageFile.canRead() && !isFailure(imageFile))
      {
         return(ImageMagickUtil.getImageMetaInfoText(imageFile));
      }
      return(null);
   }


   @Override
   public BufferedImage createBuffImage(File imageFile, Cancel.Cancelable cancel)
   {
      // Returns null at once when isAttempt refuses the file.
      if(!isAttempt(imageFile)) return(null);

      BufferedImage image = null;
      try
      {
         // Converts the first frame into a PNG with transparency flattened; an IOException from
         // the util leaves image null.
         File pngFile = ImageMagickUtil.convertToPngNow(imageFile);
         image = ImageFactory2.createBufferedImage(pngFile);
         // Deletes the intermediate PNG after decoding.
         pngFile.delete();
      }
      catch(IOException ignore) { }
      // Both a thrown exception and a null decode mark the file as failed.
      if(image == null) setFailed(imageFile);
      return(image);
   }


   @Override
   public BufferedImage createResizedBuffImage(File imageFile, int maximumWidth, int maximumHeight, boolean near, Dimension originalDimension, Cancel.Cancelable cancel)
   {
      if(!isAttempt(imageFile)) return(null);

      BufferedImage image = null;
      try
      {
         // Fits within maximumWidth by maximumHeight; a non-null originalDimension receives the
         // source size from the util.
         File pngFile = ImageMagickUtil.thumbnailNow(imageFile, maximumWidth, maximumHeight, near, originalDimension);
         image = ImageFactory2.createBufferedImage(pngFile);
         pngFile.delete();
      }
      catch(IOException ignore) { }
      if(image == null) setFailed(imageFile);
      return(image);
   }
}
