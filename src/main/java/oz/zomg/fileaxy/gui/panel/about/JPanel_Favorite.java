/*
 * Shows the favorite folders in a table, with buttons to import files from them, add more, and
 * drop selected ones. The constructor takes the favorites list and its table model from the
 * browser. It wires table selection changes to button enabling, the Enter key to a simulated
 * Import click, and the buttons found in the north strip to actionPerformed. actionPerformed reads
 * the current table selection and sends it to doImport, doAdd or removal. Importing one folder
 * goes through a chooser, while several folders are imported recursively.
 */
package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.gui.cell.TableModel_Favorite;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

class JPanel_Favorite extends AJPanel_Fb implements ActionListener, ListSelectionListener {

    private static final String _IMPORT_FAV_TIP = "<HTML>Examine files from selected Favorite folders<BR>and their sub-folders with this window";

    private final AbstractButton ab_Import = new ButtonUtil.JButton_("Import...", _IMPORT_FAV_TIP, Constants.ICON_IMPORT, Constants.DISABLE_ICON_IMPORT);
    private final AbstractButton ab_Remove = new ButtonUtil.JButton_("Drop", "Clear selected Favorite folders from list", Constants.ICON_CLOSE, Constants.DISABLE_ICON_CLOSE);
    private final AbstractButton ab_Add = new ButtonUtil.JButton_("Add Favorites...", "Choose a folder to add to this list of Favorites", Constants.ICON_FOLDER_FAVORITE);

    private final PathsFavorited fPathsFavorited;
    private final TableModel_Favorite fTableModel_Favorite;

    JPanel_Favorite(final FilesBrowser browser) {

        super(browser, new BorderLayout());

        this.fPathsFavorited = browser.getPathsFavorited();

        // Nothing is selected yet, so both start disabled until valueChanged sees a selection.
        this.ab_Import.setEnabled(false);
        this.ab_Remove.setEnabled(false);

        this.ab_Import.setPreferredSize(new Dimension(100, 28));
        // Drop copies Import's preferred size so the two buttons match in width and height.
        this.ab_Remove.setPreferredSize(ab_Import.getPreferredSize());

        final TableModel_Favorite tableModel_Favorite = fPathsFavorited.getTableModel();
        this.fTableModel_Favorite = tableModel_Favorite;
        final JButton_DismissableHelp helpBox
                = new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.SOUTH, "<HTML>These folder locations appear in menus<BR>"
                + "to ease moving or importing files",
                browser.getPersister().recallIsHelpBoxVisible());

        final JPanel_ north = JPanelFactory.create()
                .add(ab_Import)
                .addSlop()
                .add(ab_Add)
                .addSlop()
                .add(ab_Remove)
                .add(helpBox);

        final JScrollPane jScrollPane = tableModel_Favorite.getJScrollPane();

        this.add(north, BorderLayout.NORTH).add(jScrollPane, BorderLayout.CENTER);

        // Every button inside the north strip, possibly including the help box, gets these
        // settings and the action listener; actionPerformed ignores any source other than the
        // three fields.
        final AbstractButton[] abstractButtons = ContainerUtil.getAbstractButtons(north);
        for (final AbstractButton button : abstractButtons) {
            button.setFocusable(false);
            button.setMargin(UiConstants.ZERO_INSET);
        }

        tableModel_Favorite.getJTable().getSelectionModel().addListSelectionListener(this);
        // Enter in the table presses Import for CLICK_DURATION_MILLISEC and fires actionPerformed,
        // so a disabled Import makes Enter do nothing.
        tableModel_Favorite.getJTable().addKeyListener( // pretend they clicked Import
                EventConsumer.keyPressed(keyEvent -> {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.VK_ENTER:
                            ab_Import.doClick(UiConstants.CLICK_DURATION_MILLISEC);
                            break;
                    }
                }));
        ButtonUtil.addActionListener(this, abstractButtons);

    }

    private void doImport(final PathsFavorited.FavoriteDir[] favoriteDirs) {

        final FilesBrowser browser = getFilesBrowser();

        // An empty selection does nothing, one folder opens a chooser, and two or more skip the
        // chooser.
        switch (favoriteDirs.length) {

            case 0:
                return;

            case 1:
                final PathsFavorited.FavoriteDir favoriteDir = favoriteDirs[0];
                // The chooser opens at the favorite's path, and only a true result snaps the tab
                // back and clears the selection, so a cancelled import keeps the row selected.
                if (browser.getCommander().chooserUi_Imports(false, favoriteDir.getPathName())) {

                    browser.getUi().snapBackTab();
                    fTableModel_Favorite.clearSelection();
                }
                return;

            default: // import multiple folders recursively
                // With several folders there is no chooser to cancel, so the tab snap and
                // selection clear always follow.
                browser.getCommander().recursiveImport(favoriteDirs);
                browser.getUi().snapBackTab();
                fTableModel_Favorite.clearSelection();
                return;
        }
    }

    private void doAdd(final PathsFavorited.FavoriteDir[] favoriteDirs) {

        final String pathName;
        // With no row selected, the add chooser starts at the remembered import path instead.
        if (favoriteDirs.length == 0) {
            pathName = TheApplication.INSTANCE.getGlobalPersister().recallImportPathName();
        } else { // use the first selected folder as base path for add chooser
            pathName = favoriteDirs[0].getPathName();
        }

        fPathsFavorited.chooserUi_AddFavoritePath(this, pathName, false);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        final Object s = e.getSource();
        final PathsFavorited.FavoriteDir[] selection = fTableModel_Favorite.getSelection();

        if (s == ab_Import) {
            doImport(selection);
        } else if (s == ab_Remove) {
            // The selection was read into a local before clearing, so removeFavorites still
            // receives the rows the user chose.
            fTableModel_Favorite.clearSelection();
            fPathsFavorited.removeFavorites(selection);
        } else if (s == ab_Add) {
            doAdd(selection);
        }

    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        // Intermediate events during a drag selection are skipped, and buttons update once the
        // selection settles.
        if (!e.getValueIsAdjusting()) {
            final boolean isSelectionEmpty = fTableModel_Favorite.getJTable().getSelectionModel().isSelectionEmpty();
            // The empty check runs first and short-circuits, so getSingleSelection is consulted
            // only when some row is selected, and Import is enabled only if that entry is a
            // directory.
            ab_Import.setEnabled(!isSelectionEmpty && fTableModel_Favorite.getSingleSelection().isDirectory());
            ab_Remove.setEnabled(!isSelectionEmpty);
            final int selectionLen = fTableModel_Favorite.getSelection().length;
            // The ellipsis marks that a chooser follows: with 1 row selected the text is
            // "Import...", and with 3 rows it is "Import" because doImport then runs
            // recursiveImport directly.
            ab_Import.setText(selectionLen == 1 ? "Import..." : "Import");
        }
    }

}
