/*
 * Panel built with JPanelFactory's singleton layout that hands out, through provideSleepWakeable,
 * the sleep-wake object given at construction; setVisible always ends by passing the flag to the
 * superclass.
 */
package oz.zomg.fileaxy.gui.panel;

import javax.swing.JPanel;

import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy.browser.associator.SleepWakeable;

public class JPanel_SleepWakeable
		extends JPanel
		implements SleepWakeable.SleepWakeProvidable
{
	private final SleepWakeable fSleepWakeable;

	public JPanel_SleepWakeable(SleepWakeable sleepWakeable)
	{
		super(JPanelFactory.SINGLETON_MAXI_LAYOUT);
		fSleepWakeable = sleepWakeable;
	}

	@Override
	public SleepWakeable provideSleepWakeable()
	{
		return fSleepWakeable;
	}

	@Override
	public void setVisible(boolean b)
	{
		if (super.isVisible() != b)
		{
		}

		super.setVisible(b);
	}
}
