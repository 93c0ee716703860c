/*
 * Builds the menu of options for finding visually similar files and applies each change the user
 * makes. The constructor reads the saved similarity settings from the browser's Persister and sets
 * the checkboxes and algorithm radio group from them. It enables the options only when the
 * inventory holds a viewable file and no similar-pixels task is running, then registers this menu
 * as the listener on all its buttons. actionPerformed writes each change back to the Persister and
 * then resets the associator, which forces the similars to be recomputed. The correlation items
 * instead open a new browser or change the selection, and the score panel's threshold callback
 * also triggers a reset.
 */
package oz.zomg.fileaxy.gui.menu.associator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ButtonGroupFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.browser.associator.Associator_Similar;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.ASeriesController_Ui_Correlated;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.panel.JPanel_CompositeSimiScore;
import oz.zomg.fileaxy.gui.pixel.PixelSimilarity;
import oz.zomg.fileaxy.task.CancelTask_SimilarPixels;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Acts as both the view and the controller: one actionPerformed serves every button, and it tells
 * them apart by comparing the event source against the final fields below.
 */
public class JMenu_InventorySimilars extends JMenu_ implements ActionListener {

	/*
	 * static fields
	 */
	private static final String
		_NEW_BROWSER_TIP = "<HTML>Create a new window with -all- similar alphanumeric correlations."
			+"<BR><B>Right-click</B> a particular series to receive less.",
		_USE_DEFAULTS_TIP = "<HTML>Change similarity settings to defaults and previews"
			+"<BR>to high quality icons with 128 x 128 dimensions.",
		_EXCLUDE_SAME_TIP = "<HTML>Do not include similar looking files when"
			+"<BR>all from the same alphanumeric series";

	/*
	 * instance
	 */
	private final AbstractButton
		ab_Defaults = new ButtonUtil.JButton_(
			"Use Defaults", _USE_DEFAULTS_TIP,
			Constants.ICON_OPTION, Constants.DISABLE_ICON_OPTION),

		jItem_BrowserOfCorrelations = new ButtonUtil.JItem(
			"Correlations Browser...", _NEW_BROWSER_TIP,
			Constants.ICON_APPLICATION),
		jItem_SelectCorrelations = new ButtonUtil.JItem("Select All Correlations",
			"Select related Alphanumeric Series of these similars",
			Constants.ICON_SELECTION, Constants.DISABLE_ICON_SELECTION),

		jCheck_ExcludeSameSeries = new ButtonUtil.JCheckItem("Exclude Same Series", _EXCLUDE_SAME_TIP),
		jCheck_HorizFlip = new ButtonUtil.JCheckItem("\u2194 Horizontal Flip", "Mirror source image left-to-right"),
		jCheck_VertFlip = new ButtonUtil.JCheckItem("\u2195 Vertical Flip", "Mirror source image top-to-bottom"),
		jCheck_Rotate90 = new ButtonUtil.JCheckItem("\u21B7 Rotate  90\u00B0", "Rotate source image clockwise one-quarter turn"),
		jCheck_Rotate180 = new ButtonUtil.JCheckItem("\u21B6 Rotate 180\u00B0", "Rotate source image one-half turn"),
		jCheck_Rotate270 = new ButtonUtil.JCheckItem("\u21BB Rotate 270\u00B0", "Rotate source image counter-clockwise one-quarter turn"),
		jCheck_NoTransform = new ButtonUtil.JCheckItem("Normal", "Unaltered source image"),

		jRadioItem_simiBW = new ButtonUtil.JRadioItem("Black & White", "Compare images by binary red, green, and blue channels"),
		jRadioItem_simiGray = new ButtonUtil.JRadioItem("Luminescence", "Compare images by gray levels"),
		jRadioItem_simiChroma = new ButtonUtil.JRadioItem("Chroma", "Compare images by color hue"),
		jRadioItem_simiRgbUnw = new ButtonUtil.JRadioItem("RGB unweighted", "Compare images quickly"),
		jRadioItem_simiRgbWeight = new ButtonUtil.JRadioItem("RGB weighted", "Compare images with less sensitivity to red and blue levels"),
		jRadioItem_simiEuclidean = new ButtonUtil.JRadioItem("Euclidean", "Compare images measuring straight-line distances thru red, green, and blue axes of a cube");

	/**
	 * Supplies the browser, persister and current similars; reset() on it is the single way any
	 * setting change takes effect.
	 */
	private final Associator_Similar fSimilarAssociator;
	/**
	 * Its threshold callback is wired to accept, so moving the score control recomputes the
	 * similars just as a menu change does.
	 */
	private final JPanel_CompositeSimiScore jPanel_SimiScore;

	public JMenu_InventorySimilars(Associator_Similar associator) {
		fSimilarAssociator = associator;
		FilesBrowser browser = associator.getFilesBrowser();

		/* similarity config */
		Persister.SimilarityConfig config = browser.getPersister().recallSimilarityConfig();
		// The callback is given at construction, so the panel can trigger a reset before the menu
		// is ever opened.
		jPanel_SimiScore = new JPanel_CompositeSimiScore(browser, this::accept);
		jPanel_SimiScore.setBorder(UiConstants.FIVE_TEN_5_10_BORDER);

		/* correlations */
		final boolean
			not_empty = !associator.isEmpty(),
			multiple_correlations = not_empty && getCorrelations().length > 1,
			enable_similar = browser.getInventory().anyMatch(RfPredicates.RF_VIEWABLE_PREDICATE) &&
				!TheWorker.isCurrentlyRunning(CancelTask_SimilarPixels.class);

		// enable_similar requires at least one file matching RF_VIEWABLE_PREDICATE and no running
		// CancelTask_SimilarPixels, so the settings cannot be edited while that task runs.
		jPanel_SimiScore.setEnabled(enable_similar);
		// A single correlation gives nothing to browse or select, so both items need more than
		// one; for example, length 1 disables them.
		jItem_BrowserOfCorrelations.setEnabled(multiple_correlations);
		jItem_SelectCorrelations.setEnabled(multiple_correlations);

		/* set state: */
		jCheck_NoTransform.setSelected(config.fIsNoTransform);
		jCheck_HorizFlip.setSelected(config.fIsHorizFlip);
		jCheck_VertFlip.setSelected(config.fIsVertFlip);
		jCheck_Rotate90.setSelected(config.fIsRotate90);
		jCheck_Rotate180.setSelected(config.fIsRotate180);
		jCheck_Rotate270.setSelected(config.fIsRotate270);
		jCheck_ExcludeSameSeries.setSelected(config.fIsExcludeSameSeries);

		/*
		 * correlations menu
		 */
		Icon icon_if_enabled =
			not_empty ? Constants.ICON_VERT_SPACER : null;

		// JMenu_.add returns the menu itself, which lets the two items be chained onto the submenu
		// in one expression.
		final JMenu
			menu_Correlations = new JMenu_(
			"Correlations", "File name alpha prefix and numeric suffix correlations",
			icon_if_enabled).add(jItem_BrowserOfCorrelations).add(jItem_SelectCorrelations);
		// With no similars the whole Correlations submenu is disabled and has no spacer icon.
		menu_Correlations.setEnabled(not_empty);

		/*
		 * scoring algorithm menu
		 */
		JMenu_ menu_Transforms = new JMenu_(
			"Similarity of", "Image pixels compared by", Constants.ICON_VERT_SPACER);

		// actionPerformed later reads each radio item's algorithm back with GuiUtil.getDuckType,
		// so these six items are the ones expected to carry an EScoringAlgorithm value.
		ButtonGroupFactory.enumifyButtonGroup(PixelSimilarity.EScoringAlgorithm.values(),
			config.fScoringAlgorithm,
			menu_Transforms,
			jRadioItem_simiRgbUnw,
			jRadioItem_simiRgbWeight,
			jRadioItem_simiEuclidean,
			jRadioItem_simiChroma,
			jRadioItem_simiGray,
			jRadioItem_simiBW
		);
		// The Defaults button is placed inside the algorithm submenu after a separator, and it is
		// made non-focusable.
		menu_Transforms.addSlop().addJSeparator().addSlop().add(ab_Defaults);
		ab_Defaults.setFocusable(false);

		/* menu assembler line */
		add(menu_Correlations)
			.add(jCheck_ExcludeSameSeries).addJSeparator()
			.add(menu_Transforms)
			.add(MenuItemFactory.createJMenuItem_Label("Match any"))
			.add(jCheck_HorizFlip).add(jCheck_VertFlip)
			.add(jCheck_Rotate90).add(jCheck_Rotate180).add(jCheck_Rotate270)
			.add(jCheck_NoTransform).addJSeparator()
			.add(jPanel_SimiScore);

		/* set enablements and listeners */
		AbstractButton[] abs = ContainerUtil.getAbstractButtons(this);

		// enablees: all buttons except the correlations menu and its items
		Set<AbstractButton> enablees = SetFactory.createHashing(abs);
		// The correlation entries are removed here so the loop below cannot overwrite the
		// multiple_correlations enabling already applied to them.
		enablees.remove(menu_Correlations);
		enablees.remove(jItem_BrowserOfCorrelations);
		enablees.remove(jItem_SelectCorrelations);

		for (AbstractButton ab : enablees) {
			ab.setEnabled(enable_similar);
		}
		// Every button collected from this menu gets the listener, including the correlation items
		// that enablees left out.
		ButtonUtil.addActionListener(this, abs);
	}

	/**
	 * Correlations are derived from the associator's current stream of similars, so the result
	 * changes after each reset.
	 */
	private Regfi[] getCorrelations() {
		return ASeriesController_Ui_Correlated.getCorrelations(
			fSimilarAssociator.stream());
	}

	/**
	 * open_browser true opens a new browser window on the correlations and shows its ALPHANUM tab;
	 * false selects exactly those files in the current browser.
	 */
	private void doCorrelations(boolean open_browser) {
		final FilesBrowser browser =
			fSimilarAssociator.getFilesBrowser();

		if (!fSimilarAssociator.isEmpty()) {
			Regfi[] correlations = getCorrelations();
			if (open_browser) {
				String note = browser.getPersister()
					.recallUserNote();

				// The window title becomes "Correlation" when the saved user note is empty, and
				// "Correlation from " followed by the note otherwise.
				BrowserFactory.create(
					note.isEmpty()
						? "Correlation"
						: Concat.toStr("Correlation from ", note),
					correlations
				).getCommander().viewTab(EAssociation.ALPHANUM);

			} else {
				browser.getCommander()
					.selectExclusively(correlations);
			}
		} else if (!open_browser) {
			// Asking to select with no similars clears the selection and beeps, while asking to
			// open a browser with no similars does nothing.
			browser.getCommander().selectNone();
			GuiUtil.beepWarn();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		final FilesBrowser browser =
			fSimilarAssociator.getFilesBrowser();

		final Persister persister = browser.getPersister();

		// Events whose source is not an AbstractButton are ignored and do not cause a reset.
		if (o instanceof AbstractButton) {
			AbstractButton ab = (AbstractButton) o;
			boolean selected = ab.isSelected();
			// Every branch recomputes unless it clears this flag; only the two correlation actions
			// clear it, because they do not change any setting.
			boolean recompute = true;

			// Defaults sets the thumbnails to 128 pixels at high quality and saves the baseline
			// settings: no transforms except Normal, same series allowed, and the RGB algorithm.
			if (o == ab_Defaults) {
				browser.getCommander().setThumbnailsHxW(128);
				browser.getCommander().setThumbnailsQuality(true);
				persister.setSimilaritySameSeries(false);
				persister.setSimilarityNoTransform(true);
				persister.setSimilarityHorizFlip(false);
				persister.setSimilarityVertFlip(false);
				persister.setSimilarityRotate90(false);
				persister.setSimilarityRotate180(false);
				persister.setSimilarityRotate270(false);
				persister.setSimilarityScoringAlgorithm(PixelSimilarity.EScoringAlgorithm.RGB);

			} else if (o == jItem_BrowserOfCorrelations) {
				recompute = false;
				doCorrelations(true);

			} else if (o == jItem_SelectCorrelations) {
				recompute = false;
				doCorrelations(false);

			} else if (o == jCheck_ExcludeSameSeries) {
				persister.setSimilaritySameSeries(selected);

			} else if (o == jCheck_NoTransform) {
				persister.setSimilarityNoTransform(selected);

			} else if (o == jCheck_HorizFlip) {
				persister.setSimilarityHorizFlip(selected);

			} else if (o == jCheck_VertFlip) {
				persister.setSimilarityVertFlip(selected);

			} else if (o == jCheck_Rotate90) {
				persister.setSimilarityRotate90(selected);

			} else if (o == jCheck_Rotate180) {
				persister.setSimilarityRotate180(selected);

			} else if (o == jCheck_Rotate270) {
				persister.setSimilarityRotate270(selected);

			} else if (
				o == jRadioItem_simiRgbUnw
					|| o == jRadioItem_simiRgbWeight
					|| o == jRadioItem_simiEuclidean
					|| o == jRadioItem_simiChroma
					|| o == jRadioItem_simiGray
					|| o == jRadioItem_simiBW) {

				// The chosen algorithm is taken from the value attached to the button rather than
				// from which field matched.
				persister.setSimilarityScoringAlgorithm(
					GuiUtil.getDuckType(ab, PixelSimilarity.EScoringAlgorithm.class));
			}

			// Resetting after the Persister has been updated means the associator recomputes with
			// the new settings.
			if (recompute) {
				fSimilarAssociator.reset();
			}
		}
	}

	/**
	 * The threshold value itself is not used here; any change from the score panel simply triggers
	 * the same reset.
	 */
	private void accept(Integer threshold) {
		fSimilarAssociator.reset();
	}
}
