/*
 * Defines Scalable strategies that give the size an Image should be drawn at and the scale factor
 * they report. ConstScaler fits the image into a fixed box, and FitToContainerScaler into a
 * container's current size, both through GraphicalUtil.calculateAspectfulDimension. MutableScaler
 * multiplies the image's size by a factor that can be doubled or halved, and OneToOnePixelScaler
 * keeps the image's own size. Every strategy reads the size with Image.getWidth(null) and
 * getHeight(null), which return -1 while the size is not yet known, so results only make sense for
 * loaded images.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;

/**
 * Change an Image's scaling by a zoom factor.
 */
public class Scale implements Design.NameSpace {
	
	/**
	 * Return the display dimension that a widget shall be resized to.
	 */
	public static interface Scalable {
		
		/**
		 * @return image scaled to fit within constraints.
		 */
		public Dimension getScaledDimension(final Image image);
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		/**
		 * @return the scale factor 100% == 1.0, 50% = 0.5, 25% = 0.25 and 200% = 2
		 */
		public double getScaledTo();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	private Scale() {
		super();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * All dimensions are persistent, remain constant as the underlying (selected) image changes size, depth or content.
	 */
	public static class ConstScaler implements Scalable {
		
		/**
		 * The box the image is fitted into, fixed at construction whatever image is passed later.
		 */
		private final int fWithinWidth;
		private final int fWithinHeight;

		/**
		 * A square box, for example 64 gives a 64 by 64 box.
		 */
		public ConstScaler(final int single) {
			this(single, single);
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		public ConstScaler(final int withinWidth, final int withinHeight) {
			this.fWithinWidth = withinWidth;
			this.fWithinHeight = withinHeight;
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public Dimension getScaledDimension(final Image image) {
			return GraphicalUtil.calculateAspectfulDimension(image.getWidth(null), image.getHeight(null), this.fWithinWidth, this.fWithinHeight);
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public double getScaledTo() {
			// Reports 1 even though the fitted size may be larger or smaller than the image.
			return 1;
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------

	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Fits the image within the current size of the parent container; calculated on each request.
	 */
	public static class FitToContainerScaler implements Scalable {
		
		//----------------------------------------------------------------------------------------------------------------------------------------------------------
		
		private final Container fIntoParentContainer;

		public FitToContainerScaler(final Container intoParentContainer) {
			super();
			assert intoParentContainer != null;
			this.fIntoParentContainer = intoParentContainer;
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public Dimension getScaledDimension(final Image image) {
			// The container's size is read on every call, so the result follows resizes; before
			// layout the container can still be 0 by 0.
			return GraphicalUtil.calculateAspectfulDimension(image.getWidth(null), image.getHeight(null), this.fIntoParentContainer.getWidth(), this.fIntoParentContainer.getHeight());
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public double getScaledTo() {
			// Reports 1 whatever size the container fit produced.
			return 1;
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * A user reconfigurable scale that remains locked in the state entered by the user.
	 */
	public static class MutableScaler implements Scalable {
		
		/**
		 * Scale factor applied to both axes; 1 is native size.
		 */
		private double mScale;

		public MutableScaler() {
			// Starts at native size.
			this(1);
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		public MutableScaler(double scale) {
			super();
			assert scale != 0;
			this.mScale = scale;
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		/**
		 * {@inheritDoc}
		 */
		@Override
		public double getScaledTo() {
			return this.mScale;
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		public void setScale(final double scale) {
			// Replaces the factor outright; later scaleIn and scaleOut double and halve from this
			// value.
			this.mScale = scale;
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		public void scaleIn() {
			// Doubles the factor, for example 1 to 2 to 4.
			this.mScale *= 2;
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		public void scaleOut() {
			// Halves the factor, for example 1 to 0.5 to 0.25.
			this.mScale /= 2;
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public Dimension getScaledDimension(Image image) {
			// Both sides are multiplied and truncated, for example 101 by 75 at 0.5 gives 50 by
			// 37.
			return new Dimension((int)(image.getWidth(null) * this.mScale), (int)(image.getHeight(null) * this.mScale));
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static class OneToOnePixelScaler implements Scalable {
		@Override
		public Dimension getScaledDimension(final Image image) {
			// The image's own pixel size, unchanged.
			return new Dimension(image.getWidth(null), image.getHeight(null));
		}
		//----------------------------------------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public double getScaledTo() {
			// 1, since the image is shown at its native size.
			return 1;
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------
		
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------

}
