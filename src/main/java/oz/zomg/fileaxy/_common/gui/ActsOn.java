/*
 * Binds keystrokes to Swing actions on one component through its InputMap and ActionMap, as a
 * builder chain. Each when call adds a keystroke to a pending set. The stroke is built from a key
 * code and an EMods modifier mask, or given whole. The next what call binds every pending stroke
 * to one Action, wrapping a plain ActionListener first, and then empties the set. Calls therefore
 * come in groups of one or more when calls followed by what, for example new ActsOn(c,
 * EWhere.COMPONENT_HAS_FOCUS).when(KeyEvent.VK_ESCAPE).what(close).
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.PlatformUtil;

/**
 * Map a keysStokes to invoke an {@link ActionListener} or {@link Action} registered with a Component. 
 */
public class ActsOn implements Design.Builder {
	
	private final JComponent jWhoComponent;
	private final EWhere fWhereFocus;
	
	/**
	 * The ordinal is passed straight to JComponent.getInputMap(int), so the order must stay 0, 1,
	 * 2 to match WHEN_FOCUSED, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT and WHEN_IN_FOCUSED_WINDOW;
	 * reordering or inserting a constant would bind keys under the wrong focus condition.
	 */
	public static enum EWhere {
		COMPONENT_HAS_FOCUS, 
		COMPONENT_ANCESTOR_HAS_FOCUS,
		COMPONENT_WINDOW_HAS_FOCUS,
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static enum EMods {
		/**
		 * Modifier masks for KeyStroke.getKeyStroke. COMMAND is Meta on a Mac JVM and Ctrl
		 * elsewhere, so SHIFT_CMD gives Shift+Meta or Shift+Ctrl. The combined constants read the
		 * bits of earlier constants, so they must stay declared after SHIFT, CTRL, ALT and
		 * COMMAND.
		 */
		NONE(0),
		SHIFT(InputEvent.SHIFT_DOWN_MASK),
		CTRL(InputEvent.CTRL_DOWN_MASK),
		ALT(InputEvent.ALT_DOWN_MASK), 
		COMMAND(PlatformUtil.IS_JVM_ON_MAC ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK), 
		SHIFT_CTRL(EMods.SHIFT.fModifierKeyBits | EMods.CTRL.fModifierKeyBits),
		SHIFT_ALT(EMods.SHIFT.fModifierKeyBits | EMods.ALT.fModifierKeyBits),
		SHIFT_CMD(EMods.SHIFT.fModifierKeyBits | EMods.COMMAND.fModifierKeyBits),
		CTRL_ALT(EMods.CTRL.fModifierKeyBits | EMods.ALT.fModifierKeyBits);
		;
		private final int fModifierKeyBits;
		private EMods(final int modifierKeyBits) {
			fModifierKeyBits = modifierKeyBits;
		}
		private int getModifierKeyBits() {
			return fModifierKeyBits;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	private final Set<KeyStroke> fKeyStrokeSet = new HashSet<>();
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param jWhoComponent user interface component to attach key mapping to
	 * @param fWhereFocus when focus is <code>fWhereFocus</code> relative to <code>jWhoComponent</code> execute <code>doActionable#what()</code>
	 */
	public ActsOn(final JComponent jWhoComponent, final EWhere fWhereFocus) {
		super();
		assert fWhereFocus != null;
		
		this.jWhoComponent = jWhoComponent;
		this.fWhereFocus = fWhereFocus;
		// Made focusable so that COMPONENT_HAS_FOCUS bindings can fire on components that are not
		// focusable by default.
		this.jWhoComponent.setFocusable(true);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public ActsOn when(final int keyCode) {
		return when(EMods.NONE, keyCode);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public ActsOn when(final EMods mods, final int keyCode) {
		// NONE contributes mask 0, so when(keyCode) binds the bare key with no modifiers held.
		return when(KeyStroke.getKeyStroke(keyCode, mods.getModifierKeyBits()));
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public ActsOn when(final KeyStroke stroke) {
		fKeyStrokeSet.add(stroke);
		return this;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public ActsOn what(final ActionListener doActionable) {
		final Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionable.actionPerformed(e);
			}
		};
		return what(action);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Bind every pending keystroke to <code>action</code>, then clear the pending keystrokes.
	 */
	public ActsOn what(final Action action) {
		assert !fKeyStrokeSet.isEmpty();
		
		final InputMap inputMap = jWhoComponent.getInputMap(fWhereFocus.ordinal());
		final ActionMap actionMap = jWhoComponent.getActionMap();

		for (KeyStroke stroke: fKeyStrokeSet) {
			// A fresh Object per stroke is a key no other binding can share, so existing ActionMap
			// entries are not overwritten; a stroke already in this InputMap is re-pointed to the
			// new key.
			final Object actionKey = new Object();
			inputMap.put(stroke, actionKey);
			actionMap.put(actionKey, action);
		}
		// Emptied so the next when calls start a new group for the next what.
		fKeyStrokeSet.clear();
		
		return this;
	}
	
	/**
	 * 	Map a key combination to an action
	 * 	
	 * @param component
	 * @param fWhereFocus scope
	 * @param keyCode one of the codes found in {@link java.awt.event.KeyEvent}
	 * @param modifiers modifier key presses e.g. shift, ctrl, cmd, alt etc
	 * @param action perform this on keystroke hit
	 */
	@Deprecated
	private static void mapKeyAction(final JComponent component, final EWhere fWhereFocus, final int keyCode, final int modifiers, final Action action) {
		// Binds one keystroke the same way what does for a single pending stroke, without the
		// builder state.
		component.setFocusable(true);
		final KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
		final Object actionKey = new Object();
		
		component.getInputMap(fWhereFocus.ordinal()).put(keyStroke, actionKey); 
		component.getActionMap().put(actionKey, action);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

}
