/*
 * Provides a "View..." button for a series controller. A mouse press either shows the controller's
 * popup or, when none is shown, asks the browser's commander to view that controller's content.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.event.MouseEvent;

import oz.zomg.fileaxy._common.gui.impl.AJButton_Mute;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.core.Constants;

class ViewButton extends AJButton_Mute {
	private final SeriesControllable fSeriesController;
	
	ViewButton(SeriesControllable seriesCtlr) {
		super("View...", Constants.ICON_VIEW);
		fSeriesController = seriesCtlr;
		setPreferredSize(ASeriesController.BUTTON_DIM);
	}
	
	@Override
	protected void processMouseEvent(MouseEvent me) {
		super.processMouseEvent(me);
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			// A false result means no popup was shown, so the press views the content instead.
			if (!Ui.showPopupIfNecessary(me, fSeriesController)) {
				fSeriesController.getFilesBrowser().getCommander().viewContent(fSeriesController);
			}
		}
	}
}
