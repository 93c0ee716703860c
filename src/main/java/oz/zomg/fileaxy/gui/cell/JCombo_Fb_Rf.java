/*
 * Combo box that lists files and scrolls the files browser view to whichever file is chosen. It
 * starts with the Regfi.NO_RFS items and registers itself both as renderer and as action listener,
 * so a selection reaches actionPerformed, which scrolls the scrollery to the selected Regfi before
 * the normal combo handling runs.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;

/**
 * A combo box to go to a file shown in the files browser view.
 *
 */
public class JCombo_Fb_Rf extends JComboBox<Regfi> implements ListCellRenderer<Regfi>, FilesBrowser.Provider {

    /**
     * One DefaultListCellRenderer is shared by all instances and is reconfigured on every call, so
     * its returned component must not be held between calls.
     */
    private static final ListCellRenderer _CELL_RENDER_COMPONENT =new DefaultListCellRenderer();

    public JCombo_Fb_Rf(FilesBrowser fbContext) {
        super(Regfi.NO_RFS);
        set(fbContext);
        setToolTipText("Go to file in this view");
        setMaximumRowCount(25);
        setEditable(false);
        setMaximumSize(new Dimension(280, 28));
        setFont(Constants.FONT_SERIF_12);
        setRenderer(this);
        addActionListener(this);
    }


     @Override
     public Dimension getPreferredSize() {
         Dimension d = super.getPreferredSize();
         Dimension d2 = super.getMaximumSize();
         // When the natural width reaches the 280 cap, the whole maximum size is returned, height
         // included; for example, 350x24 becomes 280x28.
         return d.width < d2.width ? d : d2;
     }


     @Override
     public void actionPerformed(ActionEvent e) {
        Regfi rf = (Regfi) getSelectedItem();
        if (rf != null) {
            // move to Regfi
            provideFilesBrowser().getScrollery().scrollTo(rf);
        }
     	super.actionPerformed(e);
     }


    // javax.swing.ListCellRenderer
    @Override
    public Component getListCellRendererComponent(
        JList<? extends Regfi> list, Regfi value, int index, boolean isSelected, boolean cellHasFocus
    ) {
         // A null value keeps the default look; otherwise the label gets the small host OS icon
         // and the file name, and a selected item's name also becomes the list tooltip.
         Component r=_CELL_RENDER_COMPONENT.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if(value!=null){
             JLabel l=(JLabel)r;
             Regfi rf=value;
             l.setIcon(rf.getSmallHostOsIcon());
             l.setText(rf.getFileName());
             if (isSelected) list.setToolTipText(rf.getFileName());
         }
         return r;
    }


}
