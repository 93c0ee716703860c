package oz.zomg.fileaxy._common.gui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Mouse and mouse-motion listener whose methods all do nothing, so an implementer that already
 * extends a class overrides only the events it needs.
 */
public interface MouseEventAdaptable extends MouseListener, MouseMotionListener {

	@Override
	default void mouseClicked(final MouseEvent event) {}

	@Override
	default void mousePressed(final MouseEvent event) {}

	@Override
	default void mouseReleased(final MouseEvent event) {}

	@Override
	default void mouseEntered(final MouseEvent event) {}

	@Override
	default void mouseExited(final MouseEvent event) {}

	@Override
	default void mouseDragged(final MouseEvent event) {}

	@Override
	default void mouseMoved(final MouseEvent event) {}
}
