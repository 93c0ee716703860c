/*
 * Displays a file's image metadata in a resizable dialog. show reads the metadata text on a worker
 * task; when there is none it only beeps, otherwise it builds the dialog on the event thread. The
 * dialog puts a grey info label with the given icon and the Close button on the left and the
 * metadata text in a vertically scrolling label on the right. Left or right clicking either label
 * opens the file's context menu, built fresh for each mouse event.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfTextUtil;
import oz.zomg.fileaxy.gui.icon.FileconFactory;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Image meta-data.
 *
 */
public class YDialog_Fb_ImageMeta extends AYDialog_Fb implements ActionListener {
	private static final boolean _IS_WITH_VERT_SCROLLER= true;


	public static void show(final FilesBrowser parentBrowser, final Regfi fRegfi, final Icon icon) {
		// The metadata read runs off the event thread through the worker.
		TheWorker.offerTask("Getting metadata", fRegfi, theFile -> {
			String metaText= theFile.access().getMetaText();
			// Null or empty metadata yields only a beep, and no dialog is created.
			if ((metaText == null) || metaText.isEmpty()) {
				GuiUtil.beep();
			}
			else {
				// The dialog is built and shown on the event thread because this lambda runs on
				// the worker.
				SwingUtilities.invokeLater(() -> {
					new YDialog_Fb_ImageMeta(parentBrowser, fRegfi, metaText, icon)
						.showWithinScreen();
				});
			}
		});
	}


	private final Regfi fRegfi;


	/**
	 * Use {@link #show(FilesBrowser, Regfi, Icon)} for real.
	 *
	 * @param metaText cannot be {@code null}
	 * @param imageIcon maybe {@code null}
	 */
	private YDialog_Fb_ImageMeta(final FilesBrowser parentBrowser, final Regfi fRegfi, final String metaText, final Icon imageIcon) {
		super(	parentBrowser,
					fRegfi.getAbsolutePathName(),
					YDialog_Modal.EResizable.ENABLE,
					YDialog_Modal.ESouthPanel.DISABLE,
					new ButtonUtil.JButton_("Close", "Dismiss this summary", Constants.ICON_CLOSE)
				);

		// Kept for the popup lambda, which needs the file after the constructor returns.
		this.fRegfi= fRegfi;


		Component infoComponent= _createInfoComponent(fRegfi, imageIcon);
		Component metaComponent= _createMetaComponent(fRegfi, metaText);

		AbstractButton abOk= this.ab_Ok;

		JPanel_ jpCenter=
			JPanelFactory.createBorderPanel()
			.add(infoComponent, "Center")
			.add(abOk, "South")
			;

		JScrollPane jpaMeta=
			JScrollPaneFactory_.create(metaComponent,
				JScrollPaneFactory_.EScrollPolicy.VERT_ALWAYS__HORIZ_NONE,
				JScrollPaneFactory_.EUsingInternalBorder.NONE,
				JScrollPaneFactory_.ERequestFocusLater.VERTICAL,
				40
			);

		this	.add(jpCenter, "West")
					.add(jpaMeta, "East")
					;

		// Sizes the window to the preferred sizes of both panels.
		pack();

		// A new file menu is created for each mouse event, tied to this browser and this file.
		Function<MouseEvent, JMenu_> parentalPopupFactory= (Function<MouseEvent, JMenu_>) (MouseEvent me) ->
			new JMenu_Fb_Rf(	getFilesBrowser(),
												me,
												this.fRegfi
										);
		GuiFactory.addPopupFactoryListener(GuiFactory.EContextMenuGesture.LEFT_OR_RIGHT_CLICK, infoComponent, parentalPopupFactory);
		GuiFactory.addPopupFactoryListener(GuiFactory.EContextMenuGesture.LEFT_OR_RIGHT_CLICK, metaComponent, parentalPopupFactory);

		this.registerAsListener();
	} // YDialog_Fb_ImageMeta()


	private static Component _createInfoComponent(final Regfi regfi, final Icon optionalIcon) {
		String infoText=
			RfTextUtil.getText(regfi,
				UiConstants.EHorizAlign.LEFT,
				true,
				false,
				false,
				true,
				true,
				false,
				true,
				Constants.IS_PLATFORM_CREATION_DATE_AWARE,
				false,
				false,
				true
			);
		// The icon may be null, in which case the label shows only text; otherwise the text sits
		// centred below the icon.
		JLabel infoComponent= new JLabel(infoText, optionalIcon, SwingConstants.LEFT);

		// Tool tip shows the exact content byte count, formatted as a whole number.
		String byteSizeString= StrUtil.formatWhole(regfi.access().getFileContentByteSize());
		infoComponent.setToolTipText(String.format("%s bytes", byteSizeString));

		infoComponent.setFont(Constants.FONT_SERIF_13);
		infoComponent.setVerticalAlignment(JLabel.CENTER);
		infoComponent.setHorizontalTextPosition(JLabel.CENTER);
		infoComponent.setVerticalTextPosition(JLabel.BOTTOM);
		infoComponent.setOpaque(true);
		infoComponent.setForeground(Color.WHITE);
		infoComponent.setBackground(Color.GRAY);
		infoComponent.setBorder(BorderFactory.createLineBorder(Color.GRAY, 5, true));

		return infoComponent;
	}


	private static Component _createMetaComponent(final Regfi regfi, final String metaText) {
		Icon icon= null;
		// On Mac no host icon is fetched, so the metadata label shows text only.
		if (!PlatformUtil.IS_JVM_ON_MAC) {
			icon= FileconFactory.getLargeHostOsIconNow(regfi.createFileSpec());
		}

		final JLabel metaComponent= new JLabel(metaText, icon, SwingConstants.RIGHT);
		metaComponent.setFont(Constants.FONT_SANS_11);
		metaComponent.setVerticalAlignment(JLabel.CENTER);
		metaComponent.setHorizontalTextPosition(JLabel.CENTER);
		metaComponent.setVerticalTextPosition(JLabel.BOTTOM);
		metaComponent.setBorder(UiConstants.GAP_BORDER);

		return metaComponent;
	}


	//
	//  __ java.awt.event.ActionListener
	//

	@Override public void actionPerformed(final ActionEvent ae) {
		// Only the Close button is handled; it disposes the dialog.
		if (ae.getSource() == ab_Ok) {
			this.dispose();
		}
	}

} // class YDialog_Fb_ImageMeta
