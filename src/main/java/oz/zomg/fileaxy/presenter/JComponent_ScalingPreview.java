/*
 * Shows one image file inside a scroll pane, scaled by a swappable scaler, with text about the
 * file drawn over the image. The static create method builds the scroll pane and the preview it
 * hosts, and wires the double-click and resize listeners. setViewing loads the image, wraps it in
 * an AnimatedSoftImageIcon bound to the current scaler, and revalidates the window. The scaler
 * sets the preferred size and decides whether the component tracks the viewport or scrolls.
 * Zooming moves from fit-to-container to a stepwise mutable scale, left-drag pans the viewport,
 * and each global boolean notification triggers a repaint.
 */
package oz.zomg.fileaxy.presenter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.MouseEventAdaptable;
import oz.zomg.fileaxy._common.gui.Scale;
import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.icon.AnimatedSoftImageIcon;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalNotification;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfTextUtil;

public class JComponent_ScalingPreview extends JComponent implements Scrollable,
		Mutator.BooleanListenable<GlobalPersister, GlobalNotification.EMutation>, MouseEventAdaptable {
	private static final boolean _IS_WINDOW_VALIDATE_REQUIRED = true;
	// paints a dark offset copy of the overlay text beneath it as a drop shadow
	private static final boolean _IS_ANTIBOSS_TEXT = true;

	/**
	 * Shared for all previews; supplies the display toggles read by paint and the tooltip, and the
	 * buffered-image creator for non-Java formats.
	 */
	private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();
	// shared label only used to render the overlay text
	private static final JLabel _PAINTER_JLABEL = new JLabel();
	static {
		_PAINTER_JLABEL.setFont(Constants.FONT_SERIF_13);
		_PAINTER_JLABEL.setForeground(Color.WHITE);
		_PAINTER_JLABEL.setHorizontalAlignment(SwingConstants.RIGHT);
		_PAINTER_JLABEL.setVerticalAlignment(SwingConstants.TOP);
		_PAINTER_JLABEL.setMinimumSize(UiConstants.SMALL_DIM);
	}
	/**
	 * The scroll pane built in create; its size drives fit scaling, centering, scroll increments,
	 * overlay text placement and panning.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private final Container fContainer;
	/**
	 * Starts as Regfi.NONE rather than null; setViewing compares with Objects.equals, so showing
	 * the same file again does not reload it.
	 */
	private Regfi mRf = Regfi.NONE;
	/**
	 * Placeholder only; the constructor replaces it with a FitToContainerScaler on the container.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private transient Scale.Scalable mScaler = new oz.zomg.fileaxy._common.gui.Scale.OneToOnePixelScaler();
	/**
	 * Null means nothing is shown; paint, getPreferredSize, zooming and the tooltip all check it
	 * first.
	 */
	private AnimatedSoftImageIcon mSoftImageIcon = null;
	/**
	 * Non-null only between a left press on an overflowing image and the release; mouseDragged
	 * pans only while it is set.
	 */
	private Point mMouseDownPoint = null;
	private final String fFirstTipText;

	/**
	 * Private so that only create builds it, which guarantees the container is a JScrollPane whose
	 * viewport holds this component.
	 */
	private JComponent_ScalingPreview(String fFirstTipText, Container container) {
		assert container != null;
		fContainer = container;
		mScaler = new Scale.FitToContainerScaler(container);
		this.fFirstTipText = fFirstTipText;
		// A non-null tooltip text makes Swing ask getToolTipText(MouseEvent), which builds the
		// real text on demand.
		setToolTipText(fFirstTipText != null ? fFirstTipText : "...");
		setDoubleBuffered(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		TheApplication.INSTANCE.getGlobalNotification().getPublisher_Boolean().addListenerWeakly(this);
	}

	public Regfi getViewingRf() {
		return mRf;
	}

	/**
	 * A different file, including null, flushes the old icon and loads the new one with the
	 * current scaler; an equal file does nothing.
	 */
	public void setViewing(Regfi regfi) {
		if (!Objects.equals(regfi, mRf)) {
			mRf = regfi;
			setIcon(regfi, mScaler);
		}
	}

	/**
	 * Matches the exact lower-case extension with its dot, so ".PNG" or ".JPG" goes to the
	 * buffered-image creator instead.
	 */
	private static boolean _isUsingJavaImageFetcher(String ext) {
		switch (ext) {
			case ".png":
			case ".gif":
			case ".jpg":
			case ".jpeg":
			case ".bmp":
				return true;
			default:
				return false;
		}
	}

	/**
	 * Called whenever the file or the scaler changes, because the icon is built around one scaler
	 * and cannot switch to another.
	 */
	private void setIcon(Regfi regfi, Scale.Scalable scalable) {
		// release the previous image
		if (mSoftImageIcon != null) {
			mSoftImageIcon.flush();
		}
		if (regfi != null) {
			@SuppressWarnings("MagicConstant")
			ImageFactory2.ImageRetainer retainer = _isUsingJavaImageFetcher(regfi.getExtension())
					? new ImageFactory2.ImageRetainer(ImageFactory2.createImage(regfi.createFileSpec().toURI()))
					: new ImageFactory2.ImageRetainer(_GLOBAL_PERSISTER.getBuffImageCreator()
					.createBuffImage(regfi.createFileSpec(), Cancel.NO_CANCELER));
			mSoftImageIcon = new AnimatedSoftImageIcon(scalable, retainer);
		}
		else {
			mSoftImageIcon = null;
		}
		invalidate();
		fContainer.invalidate();
		// Validates the whole window so the scroll pane lays out again around the new preferred
		// size before the repaint.
		SwingUtilities.windowForComponent(this).validate();
		fContainer.repaint();
	}

	/**
	 * Compares by identity, so the new scaler objects made by zoom1to1, zoomFit and zoomInOut
	 * always rebuild the icon.
	 */
	private void setScaler(Scale.Scalable scaler) {
		if (mScaler != scaler) {
			mScaler = scaler;
			setIcon(mRf, scaler);
		}
	}

	public double getScaledTo() {
		return mScaler.getScaledTo();
	}

	/**
	 * A MutableScaler simply steps. Any other scaler is first replaced by a MutableScaler, and the
	 * method then steps from that new start.
	 */
	private void zoomInOut(boolean isIn) {
		if (mSoftImageIcon == null) {
			return;
		}
		if (mScaler instanceof Scale.MutableScaler) {
			Scale.MutableScaler mutableScaler = (Scale.MutableScaler) mScaler;
			if (isIn) {
				mutableScaler.scaleIn();
			}
			else {
				mutableScaler.scaleOut();
			}
			invalidate();
			fContainer.validate();
		}
		else {
			int containerShownW = fContainer.getWidth(), containerShownH = fContainer.getHeight();
			// a container without size gives no fit scale to start zooming from
			boolean isContainerEmpty = containerShownW == 0 || containerShownH == 0;
			if (mScaler instanceof Scale.FitToContainerScaler && !isContainerEmpty) {
				Image image = mSoftImageIcon.getHardRef();
				int imageW = image.getWidth(null), imageH = image.getHeight(null);
				// halve until the image fits into the container
				double scale = 1.0;
				while (imageH * scale > containerShownH || imageW * scale > containerShownW) {
					scale /= 2.0;
				}
				// On zoom out, switching to the fitted power-of-two scale is the whole step; on
				// zoom in, one step up follows from there.
				setScaler(new Scale.MutableScaler(scale));
				if (isIn) {
					zoomIn();
				}
			}
			else {
				// With no usable fit, the default MutableScaler starts, and the recursive call
				// takes the mutable branch to make the step.
				setScaler(new Scale.MutableScaler());
				zoomInOut(isIn);
			}
		}
	}

	public void zoomIn() {
		zoomInOut(true);
	}

	public void zoomOut() {
		zoomInOut(false);
	}

	public void zoom1to1() {
		setScaler(new Scale.OneToOnePixelScaler());
	}

	public void zoomFit() {
		setScaler(new Scale.FitToContainerScaler(fContainer));
	}

	/**
	 * True when no part of the component is scrolled out of view; this decides the hand cursor and
	 * whether a press starts panning.
	 */
	private boolean isFullyVisible() {
		return getSize().equals(getVisibleRect().getSize());
	}

	private void setCursor() {
		setCursor(!isFullyVisible()?Cursor.getPredefinedCursor(Cursor.HAND_CURSOR):Cursor.getDefaultCursor());
	}

	/**
	 * Example: 1600 x 900 shown at 400 x 225 gives "Original 1600 x 900<BR>Scaled 400 x 225". At
	 * 1:1 the size is listed only when the overlay does not already show it, and likewise for the
	 * byte size.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		if (mRf != null && mSoftImageIcon != null) {
			Image image = mSoftImageIcon.getHardRef();
			int w0 = image.getWidth(null), h0 = image.getHeight(null);
			int w1 = mSoftImageIcon.getIconWidth(), h1 = mSoftImageIcon.getIconHeight();
			StringBuilder sb = new StringBuilder("<HTML><SMALL>");
			boolean isScaleTo1to1 = w1 == w0 && h1 == h0;
			if (!isScaleTo1to1) {
				sb.append("Original ").append(w0).append(" x ").append(h0).append("<BR>").append("Scaled ").append(w1)
						.append(" x ").append(h1);
			}
			else {
				if (!_GLOBAL_PERSISTER.isShowingDimension()) {
					sb.append(w0).append(" x ").append(h0);
				}
			}
			if (!_GLOBAL_PERSISTER.isShowingSize()) {
				sb.append("<BR>").append(FileUtil.humanizeByteSize(mRf.access().getFileContentByteSize()));
			}
			// If nothing was added after the prefix, null is returned so no tooltip appears.
			return sb.length() != "<HTML><SMALL>".length() ? sb.toString() : null;
		}
		// With no image this returns the constructor text, which may be null.
		return fFirstTipText;
	}

	@Override
	public void paint(Graphics graphics) {
		super.paint(graphics);
		graphics.setColor(getBackground());
		graphics.fillRect(0, 0, getWidth(), getHeight());
		if (mSoftImageIcon == null) {
			return;
		}
		// Fit mode centers the image in the container. Example: a 400 x 225 image in a 500 x 400
		// container is drawn at 50, 87. Other modes draw at the origin and let the viewport
		// scroll.
		Dimension preferredSize = getPreferredSize();
		if (mScaler instanceof Scale.FitToContainerScaler) {
			int x = (fContainer.getWidth() - preferredSize.width) / 2,
					y = (fContainer.getHeight() - preferredSize.height) / 2;
			mSoftImageIcon.paintIcon(this, graphics, x, y, preferredSize.width, preferredSize.height);
		}
		else {
			mSoftImageIcon.paintIcon(this, graphics, 0, 0, preferredSize.width, preferredSize.height);
		}
		if (mRf != null) {
			GlobalPersister persistent = _GLOBAL_PERSISTER;
			final String text = RfTextUtil.getText(mRf, UiConstants.EHorizAlign.RIGHT, persistent.isShowingName(),
					persistent.isShowingParent(), persistent.isShowingVolume(), persistent.isShowingSize(),
					persistent.isShowingDateTime(), false, persistent.isShowingAge(), persistent.isShowingCreation(),
					persistent.isShowingOwner(), persistent.isShowingMime(), persistent.isShowingDimension());
			_PAINTER_JLABEL.setText(text);
			if (text != null) {
				int bufferedW = getWidth();
				// keep the right-aligned text inside the visible part of the container
				int x = -5 - (bufferedW - Math.min(bufferedW, fContainer.getWidth())),
						y = 5;
				if (_IS_ANTIBOSS_TEXT) {
					// The label is shared and static, so its text is set to the dark copy for the
					// shadow and then set back before the white pass.
					String darkText = Concat.toStr("<HTML><FONT color=#333333>", text);
					_PAINTER_JLABEL.setText(darkText);
					// The shadow is drawn one pixel down and right, and then the decrements put
					// the white text back at the original spot.
					SwingUtilities.paintComponent(graphics, _PAINTER_JLABEL, this, ++x, ++y, bufferedW, getHeight());
					_PAINTER_JLABEL.setText(text);
					SwingUtilities.paintComponent(graphics, _PAINTER_JLABEL, this, --x, --y, bufferedW, getHeight());
				}
				else {
					SwingUtilities.paintComponent(graphics, _PAINTER_JLABEL, this, x, y, bufferedW, getHeight());
				}
			}
		}
	}

	@Override
	public boolean isLightweight() {
		return true;
	}

	/**
	 * The scaler computes the size from the fully loaded image; with no image the size is zero, so
	 * nothing scrolls.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (mSoftImageIcon == null) {
			return UiConstants.ZERO_DIMENSION;
		}
		Image image = mSoftImageIcon.getHardRef();
		return mScaler.getScaledDimension(image);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * Scrolls 64 px per unit, but never more than the container's width or height.
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL) {
			return Math.min(64, fContainer.getWidth());
		}
		else {
			return Math.min(64, fContainer.getHeight());
		}
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.HORIZONTAL ? fContainer.getWidth() : fContainer.getHeight();
	}

	/**
	 * Fit mode tracks the viewport, so no scrollbars appear; other scalers let the component grow
	 * past the viewport and scroll.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return mScaler instanceof Scale.FitToContainerScaler;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return mScaler instanceof Scale.FitToContainerScaler;
	}

	/**
	 * Only fit mode depends on the container size, so only fit mode lays out again on resize.
	 */
	private void componentResized(@SuppressWarnings("unused") ComponentEvent event) {
		if (mScaler instanceof Scale.FitToContainerScaler) {
			invalidate();
			TheRepVal.validate(fContainer);
		}
	}

	@Override
	public void mouseEntered(@SuppressWarnings("unused") MouseEvent event) {
		setCursor();
	}

	@Override
	public void mouseReleased(@SuppressWarnings("unused") MouseEvent event) {
		setCursor();
		mMouseDownPoint = null;
	}

	// left button starts dragging the view when the image is not fully visible
	@Override
	public void mousePressed(MouseEvent event) {
		// Button 1 is the left button; panning starts only when part of the image is out of view.
		if (event.getButton() == 1 && !isFullyVisible()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			mMouseDownPoint = event.getPoint();
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		// The press point is in component coordinates, and these shift as the view scrolls, so the
		// delta drops back toward zero and the grabbed pixel stays under the pointer.
		if (mMouseDownPoint != null) {
			if (fContainer instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane) fContainer;
				JViewport viewport = scrollPane.getViewport();
				Rectangle viewRect = viewport.getViewRect();
				Dimension viewSize = viewport.getViewSize();
				int maxScrollX = Math.max(0, viewSize.width - viewRect.width),
						maxScrollY = Math.max(0, viewSize.height - viewRect.height);
				int deltaX = mMouseDownPoint.x - event.getX(), deltaY = mMouseDownPoint.y - event.getY();
				Point viewPos = viewport.getViewPosition();
				viewPos.x += deltaX;
				viewPos.y += deltaY;
				// Clamps to the scrollable range. Example: view 1600 wide, viewport 500 gives a
				// maximum of 1100, so 1150 becomes 1100 and -20 becomes 0.
				viewPos.x = viewPos.x < 0 ? 0 : viewPos.x > maxScrollX ? maxScrollX : viewPos.x;
				viewPos.y = viewPos.y < 0 ? 0 : viewPos.y > maxScrollY ? maxScrollY : viewPos.y;
				viewport.setViewPosition(viewPos);
				setCursor(viewPos.x == 0 && viewPos.y == 0
						? Cursor.getDefaultCursor()
						: Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}
		}
	}

	/**
	 * Any boolean persister change repaints, because the overlay text reads the persister toggles
	 * on every paint.
	 */
	@Override
	public void notify(GlobalPersister globalPersister, GlobalNotification.EMutation eMutation, Boolean isVisible) {
		repaint();
	}

	/**
	 * Returns the scroll pane, not the preview; callers add the pane, and the preview lives on as
	 * its viewport view.
	 */
	@SuppressWarnings("Convert2Diamond")
	public static JScrollPane create(String firstTipText, Consumer<MouseEvent> doubleClickedConsumer) {
		JScrollPane jScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JComponent_ScalingPreview preview = new JComponent_ScalingPreview(firstTipText, jScrollPane);
		preview.setBackground(Color.DARK_GRAY);
		jScrollPane.setViewportView(preview);
		jScrollPane.setViewportBorder(null);
		jScrollPane.setBorder(null);
		if (doubleClickedConsumer != null) {
			preview.addMouseListener(EventConsumer.mouseClicked(doubleClickedConsumer));
		}
		jScrollPane.addComponentListener(EventConsumer.componentResized(preview::componentResized));
		return jScrollPane;
	}
}
