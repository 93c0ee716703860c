/*
 * Builds the "Sort By" popup menu for the selected associator's secondary sort key, with one radio
 * item per key and a Reverse check item. The constructor reads the associator's SeriesOrdering and
 * hides, disables or animates items from the disallowed keys, the platform flags and the browser's
 * inventory. A click goes to actionPerformed, which maps the clicked item to an ESortBy and passes
 * it to the associator. Thumbnail size notifications from the browser re-enable or disable the
 * Preview item while the menu exists.
 */
package oz.zomg.fileaxy.gui.menu.associator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.Animate;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.series.SeriesOrdering;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfComparators.ESortBy;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;

/**
 * Acts both as the action listener for its items and as a listener on the browser's integer
 * notifications.
 */
public class JMenu_Sort extends JMenu_ implements ActionListener,
		Mutator.IntegerListenable<FilesBrowser, NotificationHolder.EStateMutation>
{
	private static final boolean	_IS_SHOW_NERDY_SORT					= true;

	private final AbstractButton	jRadioMi_Alphanum					= new ButtonUtil.JRadioItem("by Alphanum.","<HTML>Put files into <B>name and number order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Name						= new ButtonUtil.JRadioItem("by Name","<HTML>Put files into <B>name order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Path_Name					= new ButtonUtil.JRadioItem("by Path","<HTML>Put files in media <B>location order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Path_Alphanum				= new ButtonUtil.JRadioItem("by Path & Alphanum.","<HTML>Put files in media <B>location order</B>, then <B>name and number order</B> "
																													+ "name in each series for this view");
	private final AbstractButton	jRadioMi_Kind						= new ButtonUtil.JRadioItem("by Kind","<HTML>Put files in file <B>extension order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Modified					= new ButtonUtil.JRadioItem("by Date","<HTML>Put files into the order they were <B>modified</B> in each series for this view");
	private final AbstractButton	jRadioMi_Creation					= new ButtonUtil.JRadioItem("by Creation","<HTML>Put files into the order they were <B>created</B> in each series for this view");
	private final AbstractButton	jRadioMi_Size						= new ButtonUtil.JRadioItem("by Size","<HTML>Put files into file <B>size order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Checksum					= new ButtonUtil.JRadioItem("by Checksum","<HTML>Put files in <B>checksum order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Mime						= new ButtonUtil.JRadioItem("by MIME","<HTML>Put files in <B>Multi-purpose Internet Mail Extensions order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Dimension					= new ButtonUtil.JRadioItem("by Dimension","<HTML>Put image files into pixel <B>height by width order</B> in each series for this view");
	private final AbstractButton	jRadioMi_Preview					= new ButtonUtil.JRadioItem("by Preview","<HTML>Put files in <B>best fit order</B> in each series for this view");
	private final AbstractButton	jRadioMi_CharCount					= new ButtonUtil.JRadioItem("by chars count","<HTML>Put files into <B>file name length order</B> in each series for this view");
	private final AbstractButton	jCheckMi_Reverse					= new ButtonUtil.JCheckItem("Reverse","...but in the opposite order");
		
	
	private final Associatable	fAssociator;

	/**
	 * Snapshot of the key in force when the menu was built; actionPerformed uses it for the
	 * current direction and for the Reverse toggle, so it is not updated when this menu changes
	 * the sort.
	 */
	private final ESortBy		fCurrentlySortingBy;

	/** Whether viewable files and the allowed sort keys let the Preview item be enabled while icons show. */
	private boolean				fIsPreviewAllowed;


	public JMenu_Sort(
		final FilesBrowser browser,
		final FileControlConfig preferredSortBy,
		final MouseEvent ev )
	{
		this(browser.getUi().getSelectedAssociator(),preferredSortBy,ev);
	}


	/**
	 * With a null associator, or when every ESortBy constant is disallowed, the menu is left
	 * disabled with no icon and no items.
	 */
	private JMenu_Sort(
		final Associatable associator,
		final FileControlConfig preferredEnum,
		final MouseEvent ev )
	{
		super("Sort By",Constants.ICON_VERT_SPACER);
		fAssociator = associator;

		// Forced visible here, but still hidden by the disallowed loop below if CHAR_COUNT is
		// disallowed.
		jRadioMi_CharCount.setVisible(true);
		jRadioMi_Path_Alphanum.setForeground(Constants.COLOR_ALPHA_NUM);
		jRadioMi_Alphanum.setForeground(Constants.COLOR_ALPHA_NUM);

		if( fAssociator != null )
		{
			final FilesBrowser fb = fAssociator.getFilesBrowser();
			final SeriesOrdering ordering = fAssociator.getSeriesOrdering();
			final Set<ESortBy> disallowedSorts = ordering.disallowedSecondarySortKeys();
			// Assigned in every branch because the field is final.
			final ESortBy currSortBy = fCurrentlySortingBy = ordering.getSecondarySortBy();
			final boolean isReverse = currSortBy.isReversed();
			// Compares against all ESortBy constants, so the items are built unless every constant
			// is in the disallowed set.
			if( disallowedSorts.size() != ESortBy.values().length ) // showing at least one.
			{
				final String reverseStr = (isReverse) ? "Reversed " : "";
				// For example, a current SIZE_REV key gives the title "Sorting Files Reversed by
				// Size".
				setText(Concat.toStr("Sorting Files ",reverseStr,getAB(currSortBy).getText()));

				// The group's insertion order also sets the order items are added to the menu in
				// the loop below.
				final ButtonGroup buttonGroup = new ButtonGroup(); // organise our radio buttons
				buttonGroup.add(jRadioMi_Alphanum);
				buttonGroup.add(jRadioMi_Name);
				buttonGroup.add(jRadioMi_Path_Name);
				buttonGroup.add(jRadioMi_Path_Alphanum);
				buttonGroup.add(jRadioMi_Kind);
				buttonGroup.add(jRadioMi_Size);
				buttonGroup.add(jRadioMi_Modified);
				buttonGroup.add(jRadioMi_Creation);
				buttonGroup.add(jRadioMi_Checksum);
				buttonGroup.add(jRadioMi_Mime);
				buttonGroup.add(jRadioMi_Dimension);
				buttonGroup.add(jRadioMi_Preview);
				buttonGroup.add(jRadioMi_CharCount);
				getAB(currSortBy).setSelected(true);

				// animate the preferred sort item if it differs from the current sort.
				if( preferredEnum != null )
				{
					// Compares enum constants, so a preferred SIZE against a current SIZE_REV
					// still animates, and the animated item is the Size item.
					if( preferredEnum.fSortByEnum != null && preferredEnum.fSortByEnum != currSortBy )
						Animate.animateForeColorExchanger(getAB(preferredEnum.fSortByEnum),10000,2,Constants.COLOR_UNSYNCHED);
				}

				jCheckMi_Reverse.setSelected(isReverse);

				jCheckMi_Reverse.setMargin(UiConstants.MENU_INSET);

				// Both directions of a key map to one item, so disallowing either one hides it.
				for( ESortBy remKnob : disallowedSorts )
					getAB(remKnob).setVisible(false);

				final boolean _IS_PLATFORM_CREATION_DATE_AWARE = Constants.IS_PLATFORM_CREATION_DATE_AWARE;
				final boolean _IS_PLATFORM_MIME_AWARE = Constants.IS_PLATFORM_MIME_AWARE;

				final boolean isContainsViewables = fb.getInventory().anyMatch(RfPredicates.RF_VIEWABLE_PREDICATE);
				final boolean _IS_SHOW_PREVIEW_KNOBS = isContainsViewables && fb.getPersister().isShowingIcon();

				// Creation and MIME are set again here because they also depend on what the
				// platform supports, not only on the disallowed set.
				jRadioMi_Creation.setVisible(_IS_PLATFORM_CREATION_DATE_AWARE && !disallowedSorts.contains(ESortBy.CREATED));
				jRadioMi_Mime.setVisible(_IS_PLATFORM_MIME_AWARE && !disallowedSorts.contains(ESortBy.MIME));
				// Dimension is only greyed when the view has no viewable files; if it is
				// disallowed, the loop above has already hidden it.
				jRadioMi_Dimension.setEnabled(isContainsViewables && !disallowedSorts.contains(ESortBy.DIMENSION));
				fIsPreviewAllowed = isContainsViewables && !disallowedSorts.contains(ESortBy.PREVIEW);
				// Preview also needs icons to be showing at build time; notify later re-enables it
				// from the thumbnail size without this icon check.
				jRadioMi_Preview.setEnabled(_IS_SHOW_PREVIEW_KNOBS && fIsPreviewAllowed);

				// ButtonGroup returns its buttons in insertion order, so a gap goes in before Size
				// and splits the name, path and kind items from the size, date and content items.
				for( Enumeration<AbstractButton> cit = buttonGroup.getElements(); cit.hasMoreElements(); )
				{
					final AbstractButton curr = cit.nextElement();
					if( curr == jRadioMi_Size )
						addGap();
					add(curr);
				}

				addJSeparator().add(jCheckMi_Reverse);

				// Lets notify toggle Preview when the thumbnail size changes while this menu is
				// alive.
				fb.getNotifications().getPublisher_Integer().addListenerWeakly(this);
				registerAsListener();
			}
			else
			{
				setEnabled(false);
				setIcon(null);
			}
		}
		else
		{
			setEnabled(false);
			setIcon(null);
			fCurrentlySortingBy = null;
		}
	}


	/**
	 * Maps both the forward and reversed constant of a key to the same item, for example SIZE and
	 * SIZE_REV both give the Size item.
	 */
	private AbstractButton getAB( final ESortBy byCcNum )
	{
		switch( byCcNum )
		{
			case MODIFIED:
			case MODIFIED_REV:
				return jRadioMi_Modified;
			case CREATED:
			case CREATED_REV:
				return jRadioMi_Creation;
			case CI_NAME:
			case CI_NAME_REV:
				return jRadioMi_Name;
			case ALPHANUMERIC:
			case ALPHANUMERIC_REV:
				return jRadioMi_Alphanum;
			case KIND:
			case KIND_REV:
				return jRadioMi_Kind;
			case SIZE:
			case SIZE_REV:
				return jRadioMi_Size;
			case CHAR_COUNT:
			case CHAR_COUNT_REV:
				return jRadioMi_CharCount;
			case CHECKSUM:
			case CHECKSUM_REV:
				return jRadioMi_Checksum;
			case DIMENSION:
			case DIMENSION_REV:
				return jRadioMi_Dimension;
			case PREVIEW:
			case PREVIEW_REV:
				return jRadioMi_Preview;
			case MIME:
			case MIME_REV:
				return jRadioMi_Mime;
			case PATH_NAME:
			case PATH_NAME_REV:
				return jRadioMi_Path_Name;
			case PATH_ALPHANUM:
			case PATH_ALPHANUM_REV:
				return jRadioMi_Path_Alphanum;
		}
		// A key with no case gets a new button that is not in the menu, so setting its visibility
		// or selection changes nothing shown.
		return new JButton("?");
	}


	@Override
	public void notify(
		final FilesBrowser notifier,
		final NotificationHolder.EStateMutation key,
		final Integer byMaxHeightWidth )
	{
		switch( key )
		{
			case THUMBNAIL_HxW_PIXEL:
				// Unboxing means a null size would throw. A nonzero size enables Preview when the
				// view has viewable files and Preview is allowed, and zero disables it.
				final boolean isNotZero = byMaxHeightWidth != 0;
				// Zero disables Preview; a nonzero size enables it only if fIsPreviewAllowed was
				// true at build time.
				jRadioMi_Preview.setEnabled(isNotZero && fIsPreviewAllowed);
				break;
		}
	}


	@Override
	public void actionPerformed( final ActionEvent ev )
	{
		final ESortBy sortTo; // null when no sort key item was clicked
		final Object src = ev.getSource();

		if( src == jRadioMi_Alphanum )
			sortTo = ESortBy.ALPHANUMERIC;
		else if( src == jRadioMi_Name )
			sortTo = ESortBy.CI_NAME;
		else if( src == jRadioMi_Path_Name )
			sortTo = ESortBy.PATH_NAME;
		else if( src == jRadioMi_Path_Alphanum )
			sortTo = ESortBy.PATH_ALPHANUM;
		else if( src == jRadioMi_Kind )
			sortTo = ESortBy.KIND;
		else if( src == jRadioMi_Creation)
			sortTo = ESortBy.CREATED;
		else if( src == jRadioMi_Modified )
			sortTo = ESortBy.MODIFIED;
		else if( src == jRadioMi_Size)
			sortTo = ESortBy.SIZE;
		else if( src == jRadioMi_Checksum)
			sortTo = ESortBy.CHECKSUM;
		else if( src == jRadioMi_Mime )
			sortTo = ESortBy.MIME;
		else if( src == jRadioMi_Dimension)
			sortTo = ESortBy.DIMENSION;
		else if( src == jRadioMi_Preview )
			sortTo = ESortBy.PREVIEW;
		else if( src == jRadioMi_CharCount )
			sortTo = ESortBy.CHAR_COUNT;
		else if( src == jCheckMi_Reverse )
		{
			sortTo = null;
			// Reverse keeps the current key and asks the associator for its opposite direction; no
			// sort key is chosen, so the block below is skipped.
			fAssociator.setSortBy(fCurrentlySortingBy.getReverseOf());
		}
		else
			sortTo = null;

		if( sortTo != null )
		{
			// keep the current sort direction for the new key
			final boolean isReverse = fCurrentlySortingBy.isReversed();
			// Picks the direction form of the new key to match the snapshot, so clicking Name
			// while sorting by SIZE_REV asks for the reversed form of CI_NAME.
			fAssociator.setSortBy(sortTo.get(isReverse));
		}

	}
}
