package oz.zomg.fileaxy.gui.panel.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPanel;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Application;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Options;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

/**
 * The {@link #jPopper_Application}, {@link #jPopper_Selection} and {@link #jPopper_Options} pop-ups are backed by menus,
 * while {@link #ab_SearchUiTog}'s single action is hooked to show the search submit UI.
 */
public class JPanel_ViewTools extends AJPanel_Fb implements
      Mutator.Listenable<FilesBrowser,NotificationHolder.EStateMutation,Inventory.EInventoryStatus>, ActionListener
{
   private final static boolean _IS_SEARCH_UI_AT_STARTUP = false;

   /**
    * Size handed to createIcon for the selection-count icons built here.
    */
   static final private int _MICRO = 7;

   /**
    * Two outlined squares laid along the LINE axis show that nothing is selected.
    */
   static final private Icon _ICON_NONE_SELECTED = new MultIcon
      (MultIcon.EAxis.LINE,
       IconFactory2.EShape.RECTANGLE_OUTLINE.createIcon(_MICRO, Color.DARK_GRAY),
       IconFactory2.EShape.RECTANGLE_OUTLINE.createIcon(_MICRO, Color.DARK_GRAY)
      );

   /**
    * Same icon as _DISABLE_ICON_MANY_SELECTED, so a disabled selection popper looks alike for none
    * and many.
    */
   static final private Icon _DISABLE_ICON_NONE_SELECTED = Constants.DISABLE_ICON_SELECTION;

   static final private Icon _ICON_ONE_SELECTED =
      IconFactory2.EShape.RECTANGLE_FILLED.createIcon(_MICRO, Color.DARK_GRAY)
      ;

   private static final Icon _DISABLE_ICON_ONE_SELECTED =
      IconFactory2.EShape.RECTANGLE_FILLED.createIcon(_MICRO, Color.LIGHT_GRAY)
      ;

   static final private Icon _ICON_MANY_SELECTED = Constants.ICON_SELECTION
      ;

   static final private Icon _DISABLE_ICON_MANY_SELECTED = Constants.DISABLE_ICON_SELECTION
      ;

   /**
    * Pops up the browser command menu.
    */
   public final AbstractButton jPopper_Application;

   /**
    * Pops up the file selection menu.
    */
   public final AbstractButton jPopper_Selection;

   /**
    * Pops up the options menu.
    */
   public final AbstractButton jPopper_Options;

   /** Displays the message, Progress, and Cancel ui for running Tasks. */
   private final JPanel_TaskProgress jPanel_TaskProgress = new JPanel_TaskProgress();

   /**
    * Models a single tool (not enforced) on the west side of tool panel.
    */
   public final JPanel jPanel_AssociatedTool = JPanelFactory.createLineBoxedJPanel();

   public final AbstractButton ab_SearchUiTog = new ButtonUtil.JToggle
      (null,
       Concat.toStr("<HTML>Show search  <TT>", CommandKeys.MNEMONIC_UI_SEARCH,"</TT>"),
       Constants.ICON_SEARCH,
       Constants.DISABLE_ICON_SEARCH
      );

   /**
    * Interface for search terms, lazily constructed.
    */
   private JPanel_SearchSubmit2 jPanel_SearchSubmit = null;

   /**
    * Rotates through archive (RF) that have matched a submitted search-terms query.
    */
   private JPanel_SearchNavigate jPanel_SearchNav = null;

   /**
    * Constructs with west/center/east alignment.
    * The west panel has the various Application/Selection/Option pop-up buttons.
    * The center gets the TaskProgress panel and the search navigator, the east side
    * the toggle-search button and the search submitter.
    *
    * @param fb the owning browser.
    *
    * @see #jPanel_SearchSubmit
    * @see #jPanel_SearchNav
    */
   public JPanel_ViewTools
      ( final FilesBrowser fb
      )
   {
      // Only the WEST, CENTER and EAST regions are filled below.
      super(fb, new BorderLayout()/* as two alignments */ );

      //
      //
      this.jPopper_Application =
         new JToggle_Popper
             (String.valueOf(Constants.GLYPH_POPUP_CMD),
              "Browser command menu",
              e -> new JMenu_Fb_Application(fb, e)
             );

      //
      //
      this.jPopper_Selection =
         new JToggle_Popper
            (_DISABLE_ICON_NONE_SELECTED,
             "Define file selection for selection-only commands",
             (e) ->
               fb.getUi().createContextualSelectionPopup(true, e)
            )
         ;

      //
      //
      this.jPopper_Options =
         new JToggle_Popper
            (Constants.ICON_OPTION,
             Constants.DISABLE_ICON_OPTION,
             "Set some options",
             (e) ->
               new JMenu_Fb_Options(fb, e)
            )
         ;

      //
      //
      this.jPopper_Application.setActionCommand("application");
      this.jPopper_Selection.setActionCommand("selection");
      this.jPopper_Options.setActionCommand("option");

      //
      // Do after popup menu is assigned.
      //
      setSelectionPopperIcon(0);

      this.ab_SearchUiTog.setBorder(null);   // Null border (which is not EmptyBorder).
      // With no border and no content fill, only the search icon shows.
      this.ab_SearchUiTog.setContentAreaFilled(false);
      // Starts unselected; selected below only when the remembered tab is the search tab.
      this.ab_SearchUiTog.setSelected(false);

      //
      // Disabled until a RF (Regfi) array is loaded into inventory.
      //
      this.jPopper_Selection.setEnabled(false);
      // These three are enabled by notify() once the inventory status is not EMPTY. The
      // application popper is never disabled.
      this.jPopper_Options.setEnabled(false);
      this.ab_SearchUiTog.setEnabled(false);

      //
      //
      final Dimension dimension = Constants.SMALL_BUTTON_DIMENSION;

      // Every tool button gets the same small fixed size and zero margins.
      for (final AbstractButton abstractButton : new AbstractButton[]
         {
            this.jPopper_Application,
            this.jPopper_Selection,
            this.jPopper_Options,
            this.ab_SearchUiTog,
         })
      {
         abstractButton.setPreferredSize(dimension);
         abstractButton.setMaximumSize(dimension);
         // Not focusable, so clicking a tool does not take keyboard focus from other components.
         abstractButton.setFocusable(false);
         abstractButton.setMargin(UiConstants.ZERO_INSET);
      }

      //
      //
      if (fb.getPersister().recallSelectedTabEnum() == JTabs_Thumbler.EView.SEARCH_TAB)
      {
         // With the search tab remembered, both search UIs are built now so the layout below
         // places them. Otherwise they stay null until showSearchSubmitter builds them.
         this.jPanel_SearchNav = new JPanel_SearchNavigate(fb);
         this.jPanel_SearchSubmit = new JPanel_SearchSubmit2(fb);
         this.jPanel_SearchSubmit.setVisible(true);
         this.jPanel_SearchSubmit.requestSearchFieldAsFocus();

         this.ab_SearchUiTog.setSelected(true);
      }

      //
      // FIRST, set contents
      //
      final JPanel_ jPanel_westPanel =
         JPanelFactory.<JPanel_>createLineBoxedJPanel()
            .add(this.jPopper_Application)
            .add(this.jPopper_Selection)
            .add(this.jPopper_Options)
            .add(this.jPanel_AssociatedTool)
            ;

      // The glues keep progress and navigator centered. showSearchSubmitter inserts a later-built
      // navigator before the last glue, so that glue must stay last.
      final JPanel_ jPanel_centerPanel =
         JPanelFactory.<JPanel_>createLineBoxedJPanel()
            .add(Box.createHorizontalGlue())
            .add(this.jPanel_TaskProgress)
            .add(this.jPanel_SearchNav)
            .add(Box.createHorizontalGlue())
            ;

      // Starts hidden but keeps its slot, because showSearchSubmitter finds the center panel
      // through this panel's parent.
      this.jPanel_TaskProgress.setVisible(false);

      // Toggle first. A lazily built submitter is appended after it, keeping button-first order.
      final JPanel_ jPanel_eastPanel =
         JPanelFactory.<JPanel_>createLineBoxedJPanel()
            .add(this.ab_SearchUiTog)
            .add(this.jPanel_SearchSubmit)
            ;


      //
      // THEN, add to this JPanel_ViewTools
      //
      this
         .add(jPanel_westPanel, BorderLayout.WEST)
         .add(jPanel_centerPanel, BorderLayout.CENTER)
         .add(jPanel_eastPanel, BorderLayout.EAST)
         ;

      //
      // Associate this UI to the Inventory.
      //
      this.ab_SearchUiTog.addActionListener(this);
      // Registered last, once every button notify() touches exists.
      fb.getNotifications().getPublisher_Inventory().addListenerWeakly(this);
   } // end method


   /**
    * @return the JPanel_TaskProgress instance, not for parenting.
    */
   public JPanel_TaskProgress getTaskProgressPanel()
   {
      return this.jPanel_TaskProgress;
   } // end method


   /**
    * @see JPanel_SearchSubmit2#clearTerms()
    */
   public void clearSearchTerms()
   {
      // The submitter is null until first shown, so there is nothing to clear before then.
      if (this.jPanel_SearchSubmit != null)
      {
         this.jPanel_SearchSubmit.clearTerms();
      }
   } // end method


   /**
    * Clears current {@link #jPanel_SearchNav} hits.
    */
   public void clearSearchHits()
   {
      if (this.jPanel_SearchNav != null)
      {
         this.jPanel_SearchNav.clearSearchHits();
      }
   } // end method


   /**
    * Sets up the current {@link #jPanel_SearchNav} with those {@link Regfi} in <code>regfis</code>
    * that have matched a search request.
    *
    * @param regfis of search result hits.
    */
   public void setSearchHits(final Regfi[] regfis)
   {
     // Hits are dropped while no navigator exists.
     if (this.jPanel_SearchNav != null)
     {
        this.jPanel_SearchNav.setSearchHits(regfis);
     }
   } // end method


   /**
    * @return the Regfi array as returned by a search, or empty when there is no navigator.
    */
   public Regfi[] getSearchHits()
   {
      // Gives Regfi.NO_RFS instead of null, so callers can iterate without a check.
      return this.jPanel_SearchNav != null
               ? this.jPanel_SearchNav.getSearchHitRfs()
               : Regfi.NO_RFS;
   } // end method


   /**
    * Also lazy constructs the submit and navigator UIs.
    *
    * @param showIt true to show; when false the submitter is hidden unless the search tab is selected.
    */
   public void showSearchSubmitter(final boolean showIt)
   {
      final FilesBrowser filesBrowser = getFilesBrowser();

      // Submitter and navigator are always built together, so a null submitter means both are
      // missing.
      if (this.jPanel_SearchSubmit == null)
      {
         this.jPanel_SearchNav = new JPanel_SearchNavigate(filesBrowser);

         // Parent is the center panel. With glue, progress and glue it holds 3 components, so the
         // navigator goes in at index 2, before the trailing glue.
         final Container container = this.jPanel_TaskProgress.getParent();

         container.add
            (this.jPanel_SearchNav,
             (container.getComponentCount()-1) // before last spacer filler
            );

         this.jPanel_SearchSubmit = new JPanel_SearchSubmit2(filesBrowser);

         this.ab_SearchUiTog.getParent().add(this.jPanel_SearchSubmit); // button-first, submitter-next
      }

      // The search tab forces the submitter visible even when showIt is false.
      if (!showIt && filesBrowser.getUi().getSelectedTab() != JTabs_Thumbler.EView.SEARCH_TAB)
      {
         this.ab_SearchUiTog.setSelected(false);
         this.jPanel_SearchSubmit.setVisible(false);
      }
      else
      {
         this.ab_SearchUiTog.setSelected(true);
         this.jPanel_SearchSubmit.setVisible(true);
         this.jPanel_SearchSubmit.requestSearchFieldAsFocus();
      } // end if, not in search tab

      // Re-lays out after a component was added or its visibility changed.
      this.jPanel_SearchSubmit.invalidate();
      this.jPanel_SearchSubmit.validate();
   } // end method


   /**
    * Assumes ivars are set.
    *
    * @param navState the selection count: 0, 1, or more.
    */
   private void setSelectionPopperIcon(final int navState)
   {
      // Any count other than 0 or 1, negatives included, takes the many-selected icons.
      switch (navState)
      {
         case 0:
            this.jPopper_Selection.setDisabledIcon(_DISABLE_ICON_NONE_SELECTED);
            this.jPopper_Selection.setIcon(_ICON_NONE_SELECTED);
            break;

         case 1:
            this.jPopper_Selection.setDisabledIcon(_DISABLE_ICON_ONE_SELECTED);
            this.jPopper_Selection.setIcon(_ICON_ONE_SELECTED);
            break;

         default:
            this.jPopper_Selection.setDisabledIcon(_DISABLE_ICON_MANY_SELECTED);
            this.jPopper_Selection.setIcon(_ICON_MANY_SELECTED);
            break;
      } // end switch
   } // end method


   /**
    * Updates the selection icon and enables the tools when the inventory is not empty.
    */
   @Override
   public void notify(final FilesBrowser alwaysThis, final NotificationHolder.EStateMutation never, final Inventory.EInventoryStatus inv)
   {
      // The second argument is unused; the count is read from the inventory at call time.
      final Inventory inventory = alwaysThis.getInventory();
      final int selState = inventory.getSelectionCount();

      setSelectionPopperIcon(selState);

      // Only EMPTY disables; every other status enables the three tools.
      final boolean isEnabled = inv != Inventory.EInventoryStatus.EMPTY;
      this.jPopper_Selection.setEnabled(isEnabled);
      this.jPopper_Options.setEnabled(isEnabled);
      this.ab_SearchUiTog.setEnabled(isEnabled);
   } // end method


   @Override
   public void actionPerformed(final ActionEvent e)
   {
      // Terms are cleared on every toggle, whether it shows or hides the submitter.
      if (e.getSource() == this.ab_SearchUiTog)
      {
         clearSearchTerms();
         showSearchSubmitter(this.ab_SearchUiTog.isSelected());
      }
   } // end method

} // end class JPanel_ViewTools
