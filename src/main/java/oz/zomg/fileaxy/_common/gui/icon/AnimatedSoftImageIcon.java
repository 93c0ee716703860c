package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.Icon;
import javax.swing.Timer;

import oz.zomg.fileaxy._common.gui.Scale;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.util.Util;

/**
 * Icon whose image is only softly referenced and re-created on demand. Components whose image
 * has not been fully drawn yet (e.g. still loading or animated) are queued for a later repaint.
 */
public class AnimatedSoftImageIcon implements Icon
{
/**
 * Repaint delay after the last incomplete paint.
 */
private static final int _ANIMATION_RATE_MILLISEC = 100;
private static final Queue<Component> _ANIMATION_REPAINT_QUEUE = new ConcurrentLinkedQueue<Component>();
/**
 * Runs once per start and coalesces. Each restart pushes the single repaint back another 100 ms.
 */
private static final Timer _REPAINT_TIMER = new Timer(_ANIMATION_RATE_MILLISEC, new ActionListener()
{
@Override
public void actionPerformed(ActionEvent event)
{
 // A component queued several times is repainted several times. One that paints incompletely again
 // is re-queued by paintIcon.
 while (!_ANIMATION_REPAINT_QUEUE.isEmpty())
 { // take, not read
  // Must dequeue; only peeking would never empty the queue and would loop forever.
  Component component = _ANIMATION_REPAINT_QUEUE.remove();
  component.repaint();
 }
}});
static { _REPAINT_TIMER.setRepeats(false); _REPAINT_TIMER.setCoalesce(true); }

private final ImageFactory2.Creatable fImageCreator;

/**
 * When set, the icon takes on the size of this container.
 */
private final Container fParentContainer;
private final Scale.Scalable fScaler;
private final int fForceWidth, fForceHeight;
/**
 * Starts with a reference that yields null, so the first getHardRef creates the image.
 */
private Reference<Image> mImageReference;

{ mImageReference = Util.getNullReference(); }

/**
 * <b>Default rendering behavior</b>
 *
 * @param FACTORY <font color="5E84B5">(cannot be <code>null</code>)</font>
 */
public AnimatedSoftImageIcon(final ImageFactory2.Creatable FACTORY)
{ this(-1, -1, FACTORY); }

/**
 * Only exactly -1 means "not forced"; the size getters compare against -1, so other negative
 * values are used as sizes.
 */
public AnimatedSoftImageIcon(final int FORCE_WIDTH_OR_NEGATIVE,
                             final int FORCE_HEIGHT_OR_NEGATIVE,
                             final ImageFactory2.Creatable FACTORY)
{
 fImageCreator = FACTORY;
 fParentContainer = null;
 fForceWidth = FORCE_WIDTH_OR_NEGATIVE;
 fForceHeight = FORCE_HEIGHT_OR_NEGATIVE;
 fScaler = null;
}

/**
 * Icon sized to the parent container; the image is fitted and centred within it.
 */
public AnimatedSoftImageIcon(final Container PARENT_CONTAINER, final ImageFactory2.Creatable FACTORY)
{
 fImageCreator = FACTORY;
 fParentContainer = PARENT_CONTAINER;
 fForceWidth = -1;
 fForceHeight = -1;
 fScaler = null;
}

public AnimatedSoftImageIcon(final Scale.Scalable SCALER, final ImageFactory2.Creatable FACTORY)
{
 fImageCreator = FACTORY;
 fParentContainer = null;
 fForceWidth = -1;
 fForceHeight = -1;
 fScaler = SCALER;
}

/**
 * Getter for any services that require an Image (rather than Icon or ImageIcon)
 *
 * @return image and new soft reference if needed <font color="5E84B5">(never returns {@code null})</font>
 */
public Image getHardRef()
{
 // This local strong reference keeps the image alive while it is in use.
 Image image = mImageReference.get();

 if (image == null)
 {
  image = fImageCreator.create();

  // A null from the factory becomes a 1x1 image, so callers never receive null.
  if (image == null) { image = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY); } // placeholder pixel

  // The soft reference lets the image be collected under memory pressure; the next call rebuilds
  // it.
  mImageReference = new SoftReference<Image>(image);
 }

 return image;
}

@Override
public int getIconWidth()
{
 int width;

 // Precedence is: forced size, then parent container, then scaler, then the image's natural size.
 if (fForceWidth != -1) { width = fForceWidth; }
 else if (fParentContainer != null) { width = fParentContainer.getWidth(); }
 else if (fScaler != null) { width = fScaler.getScaledDimension(getHardRef()).width; }
 else
 { width = getHardRef().getWidth(null); } // loads {@link #mImageReference}

 return width;
}

@Override
public int getIconHeight()
{
 int height;

 if (fForceHeight != -1) { height = fForceHeight; }
 else if (fParentContainer != null) { height = fParentContainer.getHeight(); }
 else if (fScaler != null) { height = fScaler.getScaledDimension(getHardRef()).height; }
 else
 { height = getHardRef().getHeight(null); } // loads {@link #mImageReference}

 return height;
}

@Override
public void paintIcon(Component component, Graphics graphics, int x, int y)
{
 paintIcon(component, graphics, x, y, getIconWidth(), getIconHeight());
}

public void paintIcon(Component component, Graphics graphics, int x, int y, int width, int height)
{
 // Hidden components are skipped, so no image is built and no repaint is queued for them.
 if (component.isShowing())
 {
  Image image = getHardRef();
  boolean completed;

  if (fScaler != null)
  {
   // The scaled path ignores the width and height arguments.
   Dimension size = fScaler.getScaledDimension(getHardRef());
   completed = graphics.drawImage(image, x, y, size.width, size.height, null);
  }
  else if ((fParentContainer != null) || ((fForceWidth != -1) || (fForceHeight != -1)))
  {
   Graphics2D g2D = (Graphics2D) graphics;
   // Keeps the previous hints so they can be restored afterwards.
   RenderingHints hints = GraphicalUtil.setRenderQuality(g2D, true, false, true);
   // Fits the image inside the given area. It is then centred, e.g. a width of 100 and a fitted
   // width of 60 give x + 20.
   Dimension size = GraphicalUtil.calculateDimension(image, width, height);

   // centred within the given area
   completed = graphics.drawImage(image,
                                 x + ((width - size.width) / 2),
                                 y + ((height - size.height) / 2),
                                 size.width,
                                 size.height,
                                 null);

   g2D.setRenderingHints(hints);
  }
  else
  { // natural size
   completed = graphics.drawImage(image, x, y, null);
  }

  // drawImage returns false while the image is not fully available yet, so a repaint is scheduled.
  if (!completed)
  {
   _ANIMATION_REPAINT_QUEUE.add(component);
   _REPAINT_TIMER.restart();
  }
 }
}

/**
 * Releases the resources held by the image.
 */
public void flush()
{ getHardRef().flush(); }
}
