/*
 * Groups small Swing helpers: a bulk action-listener registrar, and thin subclasses of the
 * standard buttons and menu items. Their constructors take a label, a tooltip and optionally icons
 * in one call. The menu item JItem can also paint a horizontal fade behind its content by calling
 * GuiUtil.paintHorizFade before the normal paint.
 */
package oz.zomg.fileaxy._common.gui.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import oz.zomg.fileaxy._common.Design;

public class ButtonUtil
	implements Design.NameSpace, Design.Utility
{
	private ButtonUtil()
	{
	}

	/**
	 * Argument-order variant that forwards to the varargs method.
	 */
	public static void addActionListener( AbstractButton[] abstractButtons, ActionListener actionListener )
	{
		addActionListener(actionListener, abstractButtons);
	}

	public static void addActionListener( ActionListener listener, AbstractButton ... buttons )
	{
		// Null entries are skipped, so arrays with empty slots can be passed.
		for (AbstractButton button : buttons)
		{
			if (button != null)
			{
				button.addActionListener(listener);
			}
		}
	}

	public static class JCheck extends JCheckBox
		implements Design.GrUi
	{
		public JCheck( String label, String tooltip )
		{
			super(label);
			setToolTipText(tooltip);
		}
	}

	public static class JRadio extends JRadioButton
		implements Design.GrUi
	{
		public JRadio( String label, String tooltip )
		{
			super(label);
			setToolTipText(tooltip);
		}
	}

	public static class JButton_ extends JButton
		implements Design.GrUi
	{
		public JButton_( String label, String tooltip )
		{
			super(label);
			setToolTipText(tooltip);
		}

		public JButton_( String label, String tooltip, Icon icon )
		{
			super(label, icon);
			setToolTipText(tooltip);
		}

		/**
		 * The disabled icon is shown in place of icon while the button is disabled.
		 */
		public JButton_( String label, String tooltip, Icon icon, Icon disabledIcon )
		{
			super(label, icon);
			setToolTipText(tooltip);
			setDisabledIcon(disabledIcon);
		}
	}

	public static class JToggle extends JToggleButton
		implements Design.GrUi
	{
		public JToggle( String label, String tooltip )
		{
			super(label);
			setToolTipText(tooltip);
		}

		public JToggle( String label, String tooltip, Icon icon )
		{
			super(label, icon);
			setToolTipText(tooltip);
		}

		public JToggle( String label, String tooltip, Icon icon, Icon disabledIcon )
		{
			super(label, icon);
			setToolTipText(tooltip);
			setDisabledIcon(disabledIcon);
		}
	}

	public static class JItem extends JMenuItem
		implements Design.GrUi
	{
		/**
		 * Fixed at construction; every constructor except the five-argument one leaves it false.
		 */
		private boolean mIsGradient;

		public JItem( String label, String tooltip )
		{
			super(label);
			mIsGradient = false;

			setToolTipText(tooltip);
		}

		public JItem( String label, String tooltip, Icon icon )
		{
			super(label, icon);
			mIsGradient = false;

			setToolTipText(tooltip);
		}

		public JItem( String label, String tooltip, Icon icon, Icon disabledIcon )
		{
			super(label, icon);
				mIsGradient = false;

			setToolTipText(tooltip);
			setDisabledIcon(disabledIcon);
		}

		public JItem( String label, String tooltip, Icon icon, Icon disabledIcon, boolean isGradient )
		{
			// This chains to the four-argument constructor, which sets the flag to false. The
			// assignment therefore has to come after that call.
			this(label, tooltip, icon, disabledIcon);

			mIsGradient = isGradient;
		}

		@Override
		public void paint( Graphics g )
		{
			// The fade is drawn only while enabled, and before super.paint, so the label and icon
			// are painted over it.
			if (mIsGradient && isEnabled())
			{
				GuiUtil.paintHorizFade((Graphics2D) g, this);
			}

			super.paint(g);
		}

		@Override
		public boolean isOpaque()
		{
			// Reporting non-opaque stops the UI delegate from filling the background, which would
			// otherwise cover the fade. This holds for every JItem, whether or not the gradient is
			// on.
			return false;
		}
	}

	public static class JCheckItem extends JCheckBoxMenuItem
		implements Design.GrUi
	{
		public JCheckItem( String label, String tooltip )
		{
			super(label);
			setToolTipText(tooltip);
		}
	}

	public static class JRadioItem extends JRadioButtonMenuItem
		implements Design.GrUi
	{
		public JRadioItem( String label, String tooltip )
		{
			super(label);
			setToolTipText(tooltip);
		}
	}
}
