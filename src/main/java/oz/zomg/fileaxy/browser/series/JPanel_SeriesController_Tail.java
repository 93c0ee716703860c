/*
 * Panel holding a series' components in comparator order. It uses a CornerInsetLayout2 shared by
 * all instances, with a grey right edge and 20 pixels of bottom padding. Presses on the panel
 * focus it and may open the series popup. The nested subclass only adds the
 * JPanel_NeverEmpty.CanBePresentIfInvisible interface.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.impl.JPanel_NeverEmpty;
import oz.zomg.fileaxy._common.gui.impl.JPanel_Ordered;
import oz.zomg.fileaxy._common.gui.layout.CornerInsetLayout2;
import oz.zomg.fileaxy.browser.Ui;

class JPanel_SeriesController_Tail extends JPanel_Ordered implements SeriesControllable.Providable {
	
	private static final LayoutManager _WIDTH_CONSTRAINED_CORNER_INSET_LAYOUT = new CornerInsetLayout2(true,5);
	private static final Border _BOTTOM_PAD_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0,0,0,1,Color.GRAY),
			BorderFactory.createEmptyBorder(0,0,20,5));
	
	private final SeriesControllable fSeriesControllable;
	
	JPanel_SeriesController_Tail(final SeriesControllable _seriesControllable, final Comparator<Component> comparator) {
		super(_WIDTH_CONSTRAINED_CORNER_INSET_LAYOUT, comparator);
		fSeriesControllable = _seriesControllable;
		setBorder(_BOTTOM_PAD_BORDER);
		// Focus is requested first, so the panel takes keyboard focus even when no popup appears.
		addMouseListener(EventConsumer.mousePressed(e->{
			requestFocusInWindow();
			Ui.showPopupIfNecessary(e,fSeriesControllable);
		}));
	}



	@Override
	public SeriesControllable provideSeriesControllable() {
		return fSeriesControllable;
	}



	@Override
	public String toString() {
		return fSeriesControllable.toString();
	}
	
	
	/**
	 * Used by SeriesController_AlphanumSeq as its tail panel.
	 */
	static class JPanel_SeriesController_Tail_Cbpii extends JPanel_SeriesController_Tail implements JPanel_NeverEmpty.CanBePresentIfInvisible {
		JPanel_SeriesController_Tail_Cbpii(final SeriesControllable _seriesControllable, final Comparator<Component> comparator) {
			super(_seriesControllable,comparator);
		}
	}
	
	
}
