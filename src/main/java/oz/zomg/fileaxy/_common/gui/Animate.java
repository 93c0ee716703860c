/*
 * Runs a timed animation on an AWT component by calling a consumer with a progress fraction on
 * each tick of a Swing Timer. The constructor works out a per-frame step and completes any
 * animation already registered for the same component. It then registers itself in a shared weak
 * map and starts the timer. On each tick, actionPerformed adds the step; once progress reaches 1,
 * it removes the entry, stops the timer and calls the consumer a last time with exactly 1. The
 * static helpers build color animations on this, and the tween methods do the linear
 * interpolation.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ObjDoubleConsumer;

import javax.swing.Timer;

/**
 * JFrame, JComponent, Component etc widget renders itself onto the GUI canvas and performs an animation
 */
public class Animate<C extends Component> implements ActionListener {

	public static final int TYPICAL_DURATION_MILLISEC = 500; 
	public static final int TYPICAL_FRAME_RATE = 25;
	
	/**
	 * Holds the one running animation per component; every access happens while synchronized on
	 * this map, including the finishing call made from a timer tick.
	 */
	private static final Map<Component, Animate<Component>> _WEAK_COMPONENT_TO_ANIM_MAP = new WeakHashMap<Component, Animate<Component>>();
	
	private final C fComponent;
	private final ObjDoubleConsumer<C> fConsumer;
	private final Timer fTimer;
	/**
	 * Progress so far; grows by fTween on each tick and is not passed to the consumer once it
	 * reaches 1.
	 */
	private float mZeroToOne = 0f;
	private final double fTween;
	
	/**
	 * @param component
	 * @param durationMillisec
	 * @param frameRate frames per second (usually 25)
	 * @param consumer
	 */
	public Animate(final C component, final int durationMillisec, final int frameRate, final ObjDoubleConsumer<C> consumer) {
		assert frameRate > 0 && frameRate <= 1000;
		assert durationMillisec > 0;
		assert consumer != null;
		
		synchronized (Animate._WEAK_COMPONENT_TO_ANIM_MAP) {
			
			// The previous animation must be completed before creating a new one.
			if (Animate._WEAK_COMPONENT_TO_ANIM_MAP.containsKey(component)) {
				// Finishing the old animation calls its consumer with 1, leaving the component in
				// that animation's end state before this one begins.
				Animate._finish(component);
			}
			
			this.fComponent = component;
			this.fConsumer = consumer;

			// divide 1000 millisec into frameRate frames
			final int framePeriodMillisec = 1000 / frameRate;
			
			// divide 1 (i.e. 100%) into (durationMillisec / framePeriodMillisec)  
			this.fTween = (float) framePeriodMillisec / (float) durationMillisec;
			
			// With 25 fps and 500 ms, the period is 40 ms and fTween is 40 / 500 = 0.08, so ticks
			// pass 0.08 up to 0.96 and the thirteenth tick reaches 1.04 and finishes with 1. The
			// integer division truncates: 3 fps gives a 333 ms period.
			this.fTimer = new Timer(framePeriodMillisec, this);
			
			// remember component's animation
			Animate._track(component, this);
		};
		
		this.fTimer.setRepeats(true);
		// Coalescing lets the Timer merge queued ticks when the event thread falls behind, so late
		// frames are dropped rather than replayed in a burst.
		this.fTimer.setCoalesce(true);
			
		this.fTimer.start();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	private static void _finish(final Component component) {
		// Requires an entry for the component, since remove would otherwise return null; callers
		// check containsKey first or are ticks of the registered animation, and all hold the map
		// lock. Detaching the listener and stopping the timer end the ticks, and the call with 1
		// sets the end state.
		Animate<Component> animate = Animate._WEAK_COMPONENT_TO_ANIM_MAP.remove(component);
		animate.fTimer.removeActionListener(animate);
		animate.fTimer.stop();
		animate.fConsumer.accept(component, 1);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private static <C extends Component> void _track(final Component component, final Animate<C> animate) {
		// The double cast erases the type parameter so animations of any Component subtype share
		// one map; each consumer is still only called with the component it was built for.
		Animate._WEAK_COMPONENT_TO_ANIM_MAP.put(component, (Animate<Component>) (Animate<?>) animate);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// progress to completion		
		this.mZeroToOne += this.fTween;
		
		// Values below 1 go to the consumer; reaching or passing 1 ends the animation, whose final
		// call uses exactly 1 rather than the overshoot.
		if (this.mZeroToOne < 1f) {
			this.fConsumer.accept(this.fComponent, this.mZeroToOne);
		} else {
			synchronized (Animate._WEAK_COMPONENT_TO_ANIM_MAP) {
				Animate._finish(this.fComponent);
			}
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param component update the foreground color
	 * @param durationMillisec duration over which animation is completed
	 * @param frameRate frames per second (usually 25)
	 * @param exchangeColor target color to countinuously replace
	 */
	public static void animateForeColorExchanger(final Component component, final int durationMillisec, final int frameRate, final Color exchangeColor) {
		// Finished before the foreground is read, so if an earlier blink is still running its
		// restore call has already reset the color and the captured color is not the exchange
		// color.
		synchronized (Animate._WEAK_COMPONENT_TO_ANIM_MAP) {
			if (Animate._WEAK_COMPONENT_TO_ANIM_MAP.containsKey(component)) {
				Animate._finish(component);
			}
		}
		final Color foreColor = component.getForeground();
		
		new Animate<Component>(component, durationMillisec, frameRate, (c, zeroToOne) -> {
			if (zeroToOne < 1) {
				// Each tick swaps between the captured color and exchangeColor, so at 25 fps the
				// color changes every 40 ms; the final call with 1 restores the captured color.
				c.setForeground(c.getForeground() == foreColor ? exchangeColor : foreColor);
			} else {
				// return to original state
				c.setForeground(foreColor);
			}
		});
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param component update the foreground color
	 * @param durationMillisec duration over which animation is completed
	 */
	public static void animateForeground(final Component component, final int durationMillisec, final Color beforeColor, final Color afterColor) {
		// Because tweenInt(a, b, 1) returns b, the final call with 1 leaves the component exactly
		// on afterColor.
		new Animate<Component>(component, durationMillisec, Animate.TYPICAL_FRAME_RATE, (c, zeroToOne) -> {
			c.setForeground(Animate.tweenColor(beforeColor, afterColor, (float) zeroToOne));
		});
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param component update the background color
	 * @param durationMillisec duration over which animation is completed
	 */
	public static void animateBackground(final Component component, final int durationMillisec, final Color beforeColor, final Color afterColor) {
		// Same as animateForeground but on the background color.
		new Animate<Component>(component, durationMillisec, Animate.TYPICAL_FRAME_RATE, (c, zeroToOne) -> {
			c.setBackground(Animate.tweenColor(beforeColor, afterColor, (float) zeroToOne));
		});
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static float tweenFloat(final float beforeValue, final float afterValue, final float zero2one) {
		// distance between the before and after
		final float dist = afterValue - beforeValue;
		// Linear interpolation, for example 10 to 20 at 0.25 gives 12.5; fractions outside 0 to 1
		// extrapolate past the ends.
		return beforeValue + (zero2one * dist);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static int tweenInt(final int beforeValue, final int afterValue, final float zero2one) {
		// distance between the before and after
		final float dist = afterValue - beforeValue;
		// The cast truncates toward zero, for example 0 to 255 at 0.5 gives 127.5 and returns 127.
		return (int) (beforeValue + (zero2one * dist));
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static Point tweenPoint(final Point beforePt, final Point afterPt, final float zero2one) {
		return new Point(
				Animate.tweenInt(beforePt.x, afterPt.x, zero2one),
				Animate.tweenInt(beforePt.y, afterPt.y, zero2one)
		);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static Dimension tweenDimension(Dimension before, Dimension after, float zero2one) {
		return new Dimension(
				tweenInt(before.width, after.width, zero2one),
				tweenInt(before.height, after.height, zero2one)
		);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param beforeColor starting destination
	 * @param afterColor final destination
	 * @param zero2one -- fraction used in Animation 
	 * @return a tween between <code>beforeColor</code> and <code>afterColor</code>
	 */
	public static Color tweenColor(final Color beforeColor, final Color afterColor, final float zero2one) {
		// All four channels, alpha included, are tweened; for fractions from 0 to 1 each result
		// lies between the two channel values, inside the 0 to 255 range the Color constructor
		// accepts.
		return new Color(
				Animate.tweenInt(beforeColor.getRed(), afterColor.getRed(), zero2one),
				Animate.tweenInt(beforeColor.getGreen(), afterColor.getGreen(), zero2one),
				Animate.tweenInt(beforeColor.getBlue(), afterColor.getBlue(), zero2one),
				Animate.tweenInt(beforeColor.getAlpha(), afterColor.getAlpha(), zero2one)
		);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

}
