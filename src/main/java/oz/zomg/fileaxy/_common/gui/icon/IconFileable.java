/*
 * An icon that belongs to a file, named by parent path and file name, which can report whether it
 * is current or has failed and can give its image either at once or deferred for a component.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

public interface IconFileable extends Icon
{
 String getParentPathName();

 String getFileName();

 boolean isCurrent(long EPOCH_MILLISEC);

 boolean isFail();

 boolean isImagedAndAvailableNow();

 BufferedImage getBufferedImageNow();

 BufferedImage getBufferedImageOrDefer(Component component);

 int getSourceWidth();

 int getSourceHeight();
}
