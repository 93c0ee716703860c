package oz.zomg.fileaxy.gui.panel.about;

import java.awt.Dimension;
import java.util.function.IntConsumer;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.layout.VerticalFlowLayout;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalNotification;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

/**
 * Slider that picks the pixel height and width of previews: the file thumbnails of one browser,
 * or the pop-up previews of every browser. It follows sizes changed elsewhere, such as by zooming.
 */
public class JPanel_CompositeHxW extends AJPanel_Fb implements ChangeListener
{
	//
	// ----------------------------------------------------------------------------
	//
	private static final int _THUMBNAIL_STEP_PIX = 8;      // Commander.setThumbnailsHxW keeps multiples of 8
	private static final int _THUMBNAIL_MAX_PIX = 0x1f8;
	private static final int _MENU_PREVU_STEP_PIX = 16;    // CommanderUtil.setMenuPreviewHxW keeps multiples of 16
	private static final int _MENU_PREVU_MAX_PIX = 0x7f0;
	//
	// ----------------------------------------------------------------------------
	//
	private final JSlider jSlider_HxW;
	private final JLabel jLabel_HxW = new JLabel("?");
	//
	private final IntConsumer fHxWConsumer;
	/**
	 * The size last published or heard of. A slider change to it publishes nothing, so a size heard
	 * of is not published back.
	 */
	private int mHxW;
	//
	// Registered weakly, so held in fields for as long as this panel lives.
	private final Mutator.IntegerListenable<FilesBrowser, NotificationHolder.EStateMutation> fThumbnailListenable = (fb, mutation, px) ->
	{
		switch (mutation)
		{
			case THUMBNAIL_HxW_PIXEL:
			{
				conformHxW(px);
			}
		}
	};
	private final Mutator.IntegerListenable<GlobalPersister, GlobalNotification.EMutation> fMenuPrevuListenable = (gp, mutation, px) ->
	{
		switch (mutation)
		{
			case MENU_PREVU_HxW_PIXELS:
			{
				conformHxW(px);
			}
		}
	};
	//
	// ----------------------------------------------------------------------------
	//
	private JPanel_CompositeHxW(FilesBrowser filesBrowser, int minHxW, int maxHxW, int stepHxW, int hxw, IntConsumer hxwConsumer)
	{
		super(filesBrowser, new VerticalFlowLayout(1,0,0,true,false));
		fHxWConsumer = hxwConsumer;
		mHxW = hxw;
		jSlider_HxW = new JSlider(minHxW, maxHxW, hxw);

		jSlider_HxW.setPreferredSize(new Dimension(128,20));
		jSlider_HxW.setFocusable(false);
		jSlider_HxW.setToolTipText("< Smaller -- Larger >");
		jSlider_HxW.setMinorTickSpacing(stepHxW);
		jSlider_HxW.setSnapToTicks(true);
		jLabel_HxW.setFont(Constants.FONT_SANS_11);
		jLabel_HxW.setText(_getLabelText(hxw));

		add(jSlider_HxW).add(jLabel_HxW);

		GuiUtil.setTransparent(this);
		jSlider_HxW.addChangeListener(this);
	}

	/**
	 * The thumbnail size of this browser. The far left position hides the thumbnails.
	 */
	public static JPanel_CompositeHxW createCompositeThumbnailHxW(FilesBrowser filesBrowser)
	{
		final Persister persister = filesBrowser.getPersister();
		final JPanel_CompositeHxW panel = new JPanel_CompositeHxW(filesBrowser,
				0, _THUMBNAIL_MAX_PIX, _THUMBNAIL_STEP_PIX,
				persister.isShowingIcon() ? persister.getIconHxW() : 0,
				filesBrowser.getCommander()::setThumbnailsHxW);
		filesBrowser.getNotifications().getPublisher_Integer().addListenerWeakly(panel.fThumbnailListenable);
		return panel;
	}

	/**
	 * The pop-up preview size, shared by every browser.
	 */
	public static JPanel_CompositeHxW createMenuPrevuHxW(FilesBrowser filesBrowser)
	{
		final JPanel_CompositeHxW panel = new JPanel_CompositeHxW(filesBrowser,
				_MENU_PREVU_STEP_PIX, _MENU_PREVU_MAX_PIX, _MENU_PREVU_STEP_PIX,
				TheApplication.INSTANCE.getGlobalPersister().recallMenuPrevuHxW(),
				CommanderUtil::setMenuPreviewHxW);
		TheApplication.INSTANCE.getGlobalNotification().getPublisher_Integer().addListenerWeakly(panel.fMenuPrevuListenable);
		return panel;
	}
	//
	// ----------------------------------------------------------------------------
	//
	private static String _getLabelText(int hxw)
	{
		return hxw != 0 ? hxw + " \u00D7 " + hxw + " pixels" : "None";
	}

	private void conformHxW(int hxw)
	{
		mHxW = hxw;
		jSlider_HxW.setValue(hxw);
	}
	//
	// ----------------------------------------------------------------------------
	//
	/**
	 * Shows or hides the thumbnails of this browser; checked while they show.
	 */
	public JMenuItem getCheckItem(String text)
	{
		final JMenuItem jItem_Check = new ButtonUtil.JCheckItem(text, "Display file preview icons");
		jItem_Check.setSelected(mHxW != 0);
		jItem_Check.addActionListener(e -> getFilesBrowser().getCommander().showThumbnails(jItem_Check.isSelected()));
		return jItem_Check;
	}
	//
	// ----------------------------------------------------------------------------
	//
	@Override
	public void stateChanged(ChangeEvent e)
	{
		final int hxw = jSlider_HxW.getValue();
		jLabel_HxW.setText(_getLabelText(hxw));

		// The label updates live while dragging; the size is published once the drag ends.
		if (!jSlider_HxW.getValueIsAdjusting() && hxw != mHxW)
		{
			mHxW = hxw;
			fHxWConsumer.accept(hxw);
		}
	}
	//
	// ----------------------------------------------------------------------------
}
