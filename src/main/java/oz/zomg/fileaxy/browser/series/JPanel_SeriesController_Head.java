/*
 * Builds the header strip of a series: an optional name label, a Select/Deselect button and an
 * info label with total or selected counts, all tied to one ASeriesController. The constructor
 * only creates the parts; assemble, or a subclass constructor, adds them in order.
 * refreshDescriptiveText keeps the info text and its visibility in step with the controller's
 * counts. Presses on the panel focus it and may open the controller's popup, while presses on the
 * button may open a popup or toggle selection of the whole series.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.impl.AJButton_Mute;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Ui;

@SuppressWarnings("NestedAssignment")
class JPanel_SeriesController_Head extends JPanel implements SeriesControllable.Providable {
	
	/**
	 * Kept false, so the info label and the select button hide whenever the series holds one file
	 * or none.
	 */
	private static final boolean _IS_ONESIE_INFO_AND_SELECT_ALWAYS_VISIBLE = false;
	
	final JLabel jLabel_seriesInfo;
	final JLabel jLabel_seriesName;
	final AbstractButton ab_seriesSelectDeselect;
	private final ASeriesController fSeriesController;
	
	JPanel_SeriesController_Head(final ASeriesController _seriesController) {
		this(_seriesController,ASeriesController.NON_HORIZ_EXPANDING_VERTICAL_FLOW_LAYOUT,false);
	}
	/**
	 * With nameless true, jLabel_seriesName stays null, so the name setters and assemble need a
	 * named header.
	 */
	@SuppressWarnings({"LeakingThisInConstructor","OverridableMethodCallInConstructor"})
	JPanel_SeriesController_Head(final ASeriesController _seriesController, final LayoutManager lm, final boolean nameless) {
		super(lm);
		AwtAccessorUtil.selfLocking(this);
		fSeriesController = _seriesController;
		setBorder(ASeriesController.BARRED_RIGHT_BORDER);
		setBackground(ASeriesController.SC_HEADER_COLOR);
		ab_seriesSelectDeselect = new _SelectButton("Select",_seriesController);
		if (!nameless) {
			jLabel_seriesName = new JLabel();
			AwtAccessorUtil.nilContainer(jLabel_seriesName);
			AwtAccessorUtil.selfLocking(jLabel_seriesName);
			jLabel_seriesName.setFont(_seriesController.getPurpose().getFont());
			jLabel_seriesName.setText(_seriesController.toString());
		} else {
			jLabel_seriesName = null;
		}

		jLabel_seriesInfo = new JLabel();
		AwtAccessorUtil.nilContainer(jLabel_seriesInfo);
		AwtAccessorUtil.selfLocking(jLabel_seriesInfo);
		jLabel_seriesInfo.setFont(ASeriesController.SMALL_FONT);

		// Focus is requested before the popup check, so the header takes keyboard focus on any
		// press.
		addMouseListener(EventConsumer.mousePressed(e->{
			this.requestFocusInWindow();
			Ui.showPopupIfNecessary(true,e,fSeriesController);
		}));
		
	}
	
	void setNameIcon(final Icon icon) {
		jLabel_seriesName.setIcon(icon);
	}
	void setNameForeColor(final Color color) {
		jLabel_seriesName.setForeground(color);
	}
	/**
	 * Makes the label opaque so its background paints. It also adds a matte border in the same
	 * colour, 1 pixel above and below and 5 at each side, which widens the coloured area.
	 */
	void setNameBackColor(final Color color) {
		jLabel_seriesName.setOpaque(true);
		jLabel_seriesName.setBackground(color);
		jLabel_seriesName.setBorder(BorderFactory.createMatteBorder(1,5,1,5,color));
	}

	void assemble() {
		add(jLabel_seriesName);
		add(ab_seriesSelectDeselect);
		add(jLabel_seriesInfo);
	}
	
	void reset() {
		jLabel_seriesInfo.setText("");
		ab_seriesSelectDeselect.setText("Select");
	}
	
	/**
	 * With nothing selected the label shows only the total, e.g. 12; otherwise it reads e.g.
	 * Selected 3 of 12.
	 */
	void refreshDescriptiveText() {
		final int num_selected = fSeriesController.getSelectionCount();
		final int num_total = fSeriesController.getCount();
		final String info_text = num_selected==0 ? StrUtil.formatWhole(num_total) : Concat.toStr("Selected ",StrUtil.formatWhole(num_selected)," of ",StrUtil.formatWhole(num_total));
		jLabel_seriesInfo.setText(info_text);
		if (!_IS_ONESIE_INFO_AND_SELECT_ALWAYS_VISIBLE) {
			final boolean visible = num_total>1;
			jLabel_seriesInfo.setVisible(visible);
			ab_seriesSelectDeselect.setVisible(visible);
		}
	}
	
	@SuppressWarnings("EmptyMethod")
	void setMinimizeSeries(final boolean minimized) {
	}
	/**
	 * Only relabels the button, to the action its next press performs.
	 */
	void setSelectSeries(final boolean select) {
		ab_seriesSelectDeselect.setText(select ? "Deselect" : "Select");
	}



	@Override
	public final SeriesControllable provideSeriesControllable() {
		return fSeriesController;
	}



	@Override
	public String toString() {
		return fSeriesController.toString();
	}
	
	private static class _SelectButton extends AJButton_Mute {
		
		private final SeriesControllable fSeriesController;
		
		private _SelectButton(final String text, final SeriesControllable sc) {
			super(text,null);
			fSeriesController = sc;
			setPreferredSize(ASeriesController.BUTTON_DIM);
		}
		
		/**
		 * Runs after the normal button handling on each press. If no popup opens, Alt first clears
		 * the browser's whole selection. The series is then selected, unless it is already
		 * entirely selected, in which case it is deselected.
		 */
		@Override protected void processMouseEvent(final MouseEvent e) {
			super.processMouseEvent(e);
			if (e.getID()==MouseEvent.MOUSE_PRESSED) {
				final boolean is_popup_showing = Ui.showPopupIfNecessary(e,fSeriesController);
				if (!is_popup_showing) {
					if (GuiUtil.isAltDown(e)) {
						fSeriesController.getFilesBrowser().getCommander().selectNone();
					}
					fSeriesController.selectSeries(!fSeriesController.isEntireSeriesSelected());
				}
			}
		}
		
	}
	
	
}
