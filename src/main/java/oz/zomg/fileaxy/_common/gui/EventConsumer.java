/*
 * Builds AWT listeners from lambdas. Each factory method returns an adapter that forwards one kind
 * of event to the given Consumer and leaves the listener's other callbacks empty. For example,
 * component.addMouseListener(EventConsumer.mouseClicked(e -> open())) reacts only to clicks.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.function.Consumer;

import oz.zomg.fileaxy._common.Design;

public class EventConsumer implements Design.Factory {
	
	private EventConsumer() {
		super();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static ComponentListener componentResized(final Consumer<ComponentEvent> consumer) {
		// Only componentResized is forwarded; moved, shown and hidden events are ignored.
		return new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent event) {
				consumer.accept(event);
			}
		};
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static KeyListener keyPressed(final Consumer<KeyEvent> consumer) {
		// Only keyPressed is forwarded; typed and released events are ignored.
		return new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent event) {
				consumer.accept(event);
			}
		};
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static MouseListener mousePressed(final Consumer<MouseEvent> consumer) {
		// Fires on the press itself, before release; mouseClicked waits for a press and release at
		// the same spot.
		return new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent event) {
				consumer.accept(event);
			}
		};
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static MouseListener mouseClicked(final Consumer<MouseEvent> consumer) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent event) {
				consumer.accept(event);
			}
		};
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static WindowListener windowClosing(final Consumer<WindowEvent> consumer) {
		// windowClosing fires when closing is requested, before the window closes, so the consumer
		// can still act on the window.
		return new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent event) {
				consumer.accept(event);
			}
		}; 
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

}
