/*
 * Base panel that binds a files browser at construction so subclasses can reach it through the
 * provider interface. The public constructor sets the layout, applies AwtAccessorUtil.selfLocking
 * to the panel and stores the browser with set.
 */
package oz.zomg.fileaxy.gui.panel;

import java.awt.LayoutManager;

import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;

/**
 * JPanel_ + FilesBrowser.Provider = AJPanel_Fb
 */
public abstract class AJPanel_Fb
		extends JPanel_
		implements FilesBrowser.Provider
{
	//
	// ----------------------------------------------------------------------------
	//
	@SuppressWarnings("unused")
	private AJPanel_Fb(FilesBrowser filesBrowser)
	{
		set(filesBrowser);
	}
	//
	// ----------------------------------------------------------------------------
	//
	public AJPanel_Fb(FilesBrowser filesBrowser, LayoutManager layoutManager)
	{
		super(layoutManager);
		AwtAccessorUtil.selfLocking(this);
		set(filesBrowser);
	}
	//
	// ----------------------------------------------------------------------------
	//
	public FilesBrowser getFilesBrowser()
	{
		// Delegates to the provider lookup, so it returns whatever set stored in the constructor.
		return provideFilesBrowser();
	}
	//
	// ----------------------------------------------------------------------------
}
