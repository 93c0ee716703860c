/*
 * Shows a set of directories in a multi-column Swing list and renders each one as a label whose
 * icon and colour reflect whether it exists, is enabled, is hovered or is a portal. The
 * constructor passes the superclass a consumer that attaches the browser to each file and forwards
 * it to the caller's directory consumer. The constructor also sets the list as its own cell
 * renderer. The enable predicate only affects rendering, through provideIsEnabled. The static
 * helper wraps a new list in a scroll pane pinned to the west of a white panel. Typed characters
 * move the view to a matching directory name.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AJList_MultiColumn;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Directory;

public class JList_MC_Foldery extends AJList_MultiColumn<File> implements Providers.ContextualMouseJMenuProvidable<File>,
                                                                          FilesBrowser.Provider {

   /**
    * Gates the key listener added at the end of the constructor.
    */
   private static final boolean _IS_KEY_NAVIGATE = true;
   private static final boolean _DEBUG = false;
   /**
    * One renderer is shared by every instance. Each call first lets it style the label for
    * selection, then the code below overrides text, icon and colours.
    */
   private static final ListCellRenderer _CELL_RENDER_COMPONENT = new DefaultListCellRenderer();

   private final Icon fIcon,
                      fDisabledIcon;
   private final Predicate<File> fDirectoryEnablePredicate;
   private final BiConsumer<FilesBrowser, File> fDirectoryConsumer;


   //----------------------------------------------------------------------------------CONS

   public JList_MC_Foldery(FilesBrowser browser,
         Icon icon,
         Icon disabledIcon,
         File[] files,
         Predicate<File> directoryEnablePredicate,
         BiConsumer<FilesBrowser, File> directoryConsumer)
   {
      // The lambda captures the browser, so the superclass only ever supplies the File.
      super(null, files, (File file) -> directoryConsumer.accept(browser, file));
      set(browser);

      fIcon = icon;
      fDisabledIcon = disabledIcon;
      fDirectoryEnablePredicate = directoryEnablePredicate;
      fDirectoryConsumer = directoryConsumer;

      setFont(Constants.FONT_SERIF_13);
      setBorder(UiConstants.FIVE_TEN_5_10_BORDER);
      // The list paints its own cells through getListCellRendererComponent below.
      setCellRenderer(this);

      setFocusable(true);
      // Focus is needed so that typed characters reach keyPressed.
      requestFocusInWindow();

      if(_IS_KEY_NAVIGATE) addKeyListener(EventConsumer.keyPressed(this::keyPressed));
   }

   @Override public boolean provideIsEnabled(File file) {return fDirectoryEnablePredicate.test(file);}

   @Override
   public Component getListCellRendererComponent(JList<? extends File> list, File file, int index, boolean isSelected, boolean cellHasFocus) {
      Component comp = _CELL_RENDER_COMPONENT.getListCellRendererComponent(list, file, index, isSelected, cellHasFocus);

      if(file != null) {
         // The tooltip is cleared on every render and set again only by the selected or hovered
         // branch.
         list.setToolTipText("");
         JLabel label = (JLabel) comp;

         label.setText(PathNameUtil.getName(file));
         // This undoes the selection background the shared renderer applied. Only the selected or
         // hovered branch puts selection colours back.
         label.setBackground(list.getBackground());

         // The branches are checked in order and the first match wins. For example, a selected
         // directory that no longer exists gets the non-existent colour and the disabled icon, not
         // selection colours.
         if(!list.isEnabled()) {
            label.setIcon(fDisabledIcon);
            label.setForeground(Color.LIGHT_GRAY);
         }
         else if(!file.exists()) {
            label.setIcon(fDisabledIcon);
            label.setForeground(Constants.COLOR_NON_EXIST);
         }
         else if(!provideIsEnabled(file)) {
            label.setIcon(fDisabledIcon);
            label.setForeground(Color.LIGHT_GRAY);
         }
         else if(isSelected || index == getMouseOverIndex()) {
            label.setIcon(fIcon);
            label.setForeground(list.getSelectionForeground());
            label.setBackground(list.getSelectionBackground());
            list.setToolTipText(UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(file));
         }
         else {
            label.setIcon(fIcon);
            // Portal directories get their own colour only in the plain, unselected state.
            label.setForeground(FolderUtil.isPortal(file) ? Constants.COLOR_PORTAL : list.getForeground());
         }
      }

      return comp;
   }

   @Override
   public JMenu_ provideJMenu(MouseEvent e, File file) {
      // A new menu is built for each request, with the move-or-copy choice taken from the mouse
      // event.
      return new JMenu_Fb_Directory(provideFilesBrowser(), e, file, MiscUtil.getMoveOrCopy(e));
   }

   public static void embedScrollingFoldery(FilesBrowser browser,
         Container parent,
         int reservedRows,
         Icon icon,
         File[] dirs,
         Predicate<File> directoryEnablePredicate,
         BiConsumer<FilesBrowser, File> directoryConsumer)
   {
      // The disabled icon here is always the shared folder icon; only the enabled icon comes from
      // the caller.
      JList_MC_Foldery list = new JList_MC_Foldery(browser, icon, Constants.DISABLE_ICON_FOLDER,
                  dirs, directoryEnablePredicate, directoryConsumer);
      Component scrollPane = createScrollPane(
            browser.getUi().getOwningWindow(), list, 3, reservedRows);

      // The list keeps its preferred width at the left, and the glue takes up the remaining width.
      JPanel northPanel = JPanelFactory.createBorderPanel()
            .add(scrollPane, BorderLayout.WEST)
            .add(Box.createHorizontalGlue(), BorderLayout.CENTER);
      
      northPanel.setBackground(Color.WHITE);

      parent.add(northPanel);
   }

   //--------------------------------------------------------------------------------------
   // scrolls to the first entry starting with the typed key, else to the closest one
   private void keyPressed(KeyEvent evt) {
      final char key = evt.getKeyChar();
      // Keys that produce no character, such as arrows or Shift, are ignored.
      if(key == KeyEvent.CHAR_UNDEFINED) return;
      // A lowercase key lowercases each name, so typing 'b' matches "Bin". An uppercase key
      // compares names as written, so typing 'B' does not match "bin".
      final boolean isUpper = Character.isUpperCase(key);

      int range = Integer.MAX_VALUE;
      int index = 0,
          lastIndex = 0;

      final ListModel model = getModel();
      final int size = model.getSize();

      while(index < size) {
         String name = ((File) model.getElementAt(index)).getName();
         if(!isUpper) name = name.toLowerCase();
         final char First = name.charAt(0);

         if(First == key) {
            ensureIndexIsVisible(index);
            return;
         }

         final int diff = Math.abs(key - First);

         // This keeps the smallest distance between the key and the first letters. A tie is taken
         // only by a letter below the key, and the later such entry wins. Typing 'm' with names
         // starting 'o' and then 'k' (both 2 away) picks the 'k' entry.
         if(diff < range || key > First && diff <= range) {
            lastIndex = index;
            range = diff;
         }
         ++index;
      }

      // This is reached only when no name starts with the key. The view moves to the closest entry
      // found, or to index 0 for an empty list.
      ensureIndexIsVisible(lastIndex);
   }
}
