package oz.zomg.fileaxy.browser.associator;

import java.awt.Component;
import java.awt.Container;
import java.util.Comparator;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JLabel_Help;
import oz.zomg.fileaxy._common.gui.impl.JPanel_NeverEmpty;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.component.JScrollPane_Unfocused;
import oz.zomg.fileaxy.gui.panel.JPanel_OFD_Scrollable;

/**
 * Builds the standard UI of a view tab: an ordered file-drop panel for the series, shown in a
 * scroll pane, with a help box in its place while it is empty.
 */
final class ViewTabUiFactory implements Design.Factory {

    private ViewTabUiFactory() {}

    /**
     * Adds the scroll pane to the sleep/wake container and returns the panel that takes the
     * series.
     */
    static Container addStandardUi(Associatable associatable, Comparator<Component> compComparator, String helpText,
            Container sleepWakeContainer) {
        FilesBrowser fb = associatable.getFilesBrowser();
        Container orderedFileDrop = new JPanel_OFD_Scrollable(fb, associatable, compComparator);
        Component help = createHelpComponent(associatable.getPurpose(), helpText);
        sleepWakeContainer.add(new JScrollPane_Unfocused(fb, new JPanel_NeverEmpty(orderedFileDrop, help, true)));
        return orderedFileDrop;
    }

    /**
     * The help text may hold <BR> line breaks; it is shown as HTML beside the purpose's icon.
     */
    static Component createHelpComponent(EAssociation purpose, String htmlHelp) {
        return JPanelFactory.createCenterFlowJPanel()
                .add(new JLabel_Help(purpose.getIcon(), "<HTML>" + htmlHelp, Constants.FONT_SANS_13));
    }
}
