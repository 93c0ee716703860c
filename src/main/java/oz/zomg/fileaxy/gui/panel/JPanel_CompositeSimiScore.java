/*
 * Panel with a slider that picks a similarity score limit as a power of two, plus a label naming
 * the match strength. The constructor reads the saved limit from the persister and maps it to a
 * slider position and label text. stateChanged maps the position back to a limit and updates the
 * label while the slider is dragged. Only when dragging ends does it store the limit in the
 * persister and pass it to the optional consumer. The slider's two ends are special: the lowest
 * position means limit 0 and the highest means Integer.MAX_VALUE.
 */
package oz.zomg.fileaxy.gui.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.gui.layout.VerticalFlowLayout;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.Constants;

public class JPanel_CompositeSimiScore extends AJPanel_Fb implements ChangeListener
{
	//
	// ----------------------------------------------------------------------------
	//
	private static final int _MIN_SCORE_LOG_2 = 10;  // 2^10 = 1024 = kibi  ==> ignoring non-name field differences
	/**
	 * Top slider position; it maps to Integer.MAX_VALUE rather than 2^18, so 262144 is never
	 * produced as a limit.
	 */
	private static final int _MAX_POSSIBLE_DIVERGENT_SCORE_LOG_2 = 18;  // 2^18 = 262K
	//
	// ----------------------------------------------------------------------------
	//
	private final JSlider jSlider_ScoreLmt2Pwr = new JSlider(_MIN_SCORE_LOG_2, _MAX_POSSIBLE_DIVERGENT_SCORE_LOG_2, _MIN_SCORE_LOG_2);
	private final JLabel jLabel_PercentDiff = new JLabel("?");
	//
	private final Consumer<Integer> fScoreLimitConsumer;
	//
	// ----------------------------------------------------------------------------
	//
	public JPanel_CompositeSimiScore(FilesBrowser filesBrowser, Consumer<Integer> scoreLimitConsumer)
	{
		super(filesBrowser, new VerticalFlowLayout(1,0,0,true,false));
		fScoreLimitConsumer = scoreLimitConsumer;
		final Persister.SimilarityConfig similarityConfig = filesBrowser.getPersister().recallSimilarityConfig();

		jSlider_ScoreLmt2Pwr.setPreferredSize(new Dimension(96,20));
		jSlider_ScoreLmt2Pwr.setFocusable(false);
		jSlider_ScoreLmt2Pwr.setToolTipText("< More Similar -- Less Similar >");
		jSlider_ScoreLmt2Pwr.setPaintTicks(true);
		jSlider_ScoreLmt2Pwr.setMajorTickSpacing(1);
		// A saved limit that is not a listed power, e.g. 5000, falls to position 18 and its label
		// reads "Match any", so the two stay consistent.
		jSlider_ScoreLmt2Pwr.setValue(_getSliderValue(similarityConfig.fScoreLimit));
		jLabel_PercentDiff.setFont(Constants.FONT_SANS_11);
		jLabel_PercentDiff.setText(_getLabelText(similarityConfig.fScoreLimit));

		final JLabel titleLabel = new JLabel("Similarity Limit");
		titleLabel.setForeground(Color.DARK_GRAY);

		add(titleLabel).add(jSlider_ScoreLmt2Pwr).add(jLabel_PercentDiff);

		GuiUtil.setTransparent(this);
		jSlider_ScoreLmt2Pwr.addChangeListener(this);
	}

	// maps a score limit to the slider's power-of-two position
	private static int _getSliderValue(int scoreLimit)
	{
		// Both 0 and 1024 land on the lowest position, which xlateSliderToScoreLimit turns back
		// into 0, so a stored 1024 becomes 0 once the slider changes.
		switch (scoreLimit)
		{
			case 0:
			case 1024:    // 2^10
				return 10;
			case 2048:    // 2^11
				return 11;
			case 4096:    // 2^12
				return 12;
			case 8192:    // 2^13
				return 13;
			case 16384:   // 2^14
				return 14;
			case 32768:   // 2^15
				return 15;
			case 65536:   // 2^16
				return 16;
			case 131072:  // 2^17
				return 17;
			case Integer.MAX_VALUE:
				return 18;
			default:
				return 18;
		}
	}
	//
	// ----------------------------------------------------------------------------
	//
	private static String _getLabelText(int scoreLimit)
	{
		// default shares the Integer.MAX_VALUE branch, so any unlisted limit is labeled "Match
		// any".
		switch (scoreLimit)
		{
			case 0:
			case 1024:
				return "Exact Match of non-meta info";
			case 2048:
				return "99% Match - Line Art";
			case 4096:
				return "98% Match - Photo";
			case 8192:
				return "97% Match - Scan";
			case 16384:
				return "94% Match - Fax";
			case 32768:
				return "88% Match - NTSC/PAL";
			case 65536:
				return "75% Match";
			case 131072:
				return "50% Match";
			default:
			case Integer.MAX_VALUE:
				return "Match any";
		}
	}
	//
	// ----------------------------------------------------------------------------
	//
	private int xlateSliderToScoreLimit()
	{
		// Example: position 13 is neither end, giving 1 << 13 = 8192, labeled "97% Match - Scan".
		final int sliderValue = jSlider_ScoreLmt2Pwr.getValue();

		if (sliderValue == jSlider_ScoreLmt2Pwr.getMaximum())
			return Integer.MAX_VALUE;

		if (sliderValue == jSlider_ScoreLmt2Pwr.getMinimum())
			return 0;  // exact match

		// Only positions 11 to 17 reach here, so the result stays between 2048 and 131072.
		return 1 << sliderValue;
	}
	//
	// ----------------------------------------------------------------------------
	//
	@Override
	public void setEnabled(boolean isEnabled)
	{
		// Swing does not cascade enabled state to children, so the slider and label are switched
		// along with the panel.
		super.setEnabled(isEnabled);
		jSlider_ScoreLmt2Pwr.setEnabled(isEnabled);
		jLabel_PercentDiff.setEnabled(isEnabled);
	}
	//
	// ----------------------------------------------------------------------------
	//
	@Override
	public void stateChanged(ChangeEvent e)
	{
		if (e.getSource() == jSlider_ScoreLmt2Pwr)
		{
			final int scoreLimit = xlateSliderToScoreLimit();
			jLabel_PercentDiff.setText(_getLabelText(scoreLimit));

			// While the thumb is being dragged only the label changes; the persister and consumer
			// receive one final value on release.
			if (!jSlider_ScoreLmt2Pwr.getValueIsAdjusting())
			{
				getFilesBrowser().getPersister().setSimilarityScoreLimit(scoreLimit);
				if (fScoreLimitConsumer != null)
				{
					fScoreLimitConsumer.accept(CachedInteger.valueOf(scoreLimit));
				}
			}
		}
	}
	//
	// ----------------------------------------------------------------------------
}
