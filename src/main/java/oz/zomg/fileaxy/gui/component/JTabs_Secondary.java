/*
 * A hidden left-placed tab pane built from ESecondaryTab: a blank filler, then Help, Importer and
 * Options. Each tab's component comes from a supplier that applies the enum's factory to the
 * browser, wrapped by DeferredComponentFactory. The pane listens weakly to the browser's memorial
 * publisher and then writes the selected tab's title into the given properties. setSelectedTab
 * selects by ordinal, so enum order must match tab order.
 */
package oz.zomg.fileaxy.gui.component;

import java.awt.Component;
import java.util.Properties;
import java.util.function.Function;

import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.event.Memorium;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.factory.DeferredComponentFactory;
import oz.zomg.fileaxy._common.gui.impl.JTabs_MouseMoveSelect;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.panel.about.JPanel_Help;
import oz.zomg.fileaxy.gui.panel.about.JPanel_Import;
import oz.zomg.fileaxy.gui.panel.about.JPanel_Options;

/*
=========================================
*		Secondary Tabs
*=========================================
*/
public class JTabs_Secondary extends JTabs_MouseMoveSelect
	implements Memorium.Listenable {
	public enum ESecondaryTab {
		/**
		 * The filler's title is empty. The other constants use their enum names as titles, which
		 * are the titles notify saves.
		 */
		FILLER(v-> ComponentStubFactory.create()) { @Override public String toString() { return ""; } },
		Help		(JPanel_Help::new),	
		Importer	(JPanel_Import::new),		
		Options		(JPanel_Options::createScrollPane),
		;
		private final Function<FilesBrowser,Component> fFactoryFn;
		private ESecondaryTab(final Function<FilesBrowser,Component> factoryFn) {
			fFactoryFn = factoryFn;
			}
		}
	/*
	=========================================
	*		Constructor
	*=========================================
	*/ 
	public JTabs_Secondary(FilesBrowser browser) {
		super(SwingConstants.LEFT);
		// Starts hidden. JTabs_Thumbler makes it visible when its About tab is selected.
		setVisible(false);
		setFocusable(false);
		setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
		for (final ESecondaryTab e : ESecondaryTab.values()) {
			final Component cComp = DeferredComponentFactory.create(() -> e.fFactoryFn.apply(browser));
			add(e.toString(), cComp);
			}
		browser.getNotifications().getPublisher_Memorial().addListenerWeakly(this);
		}
	/*
	=========================================
	*		Setters
	*=========================================
	*/ 
	public void setSelectedTab(final ESecondaryTab enou) {
		// The assert only runs with assertions enabled. Without it, a null argument fails at
		// ordinal() instead.
		assert (enou != null);
		setSelectedIndex(enou.ordinal());
		}
	/*
	=========================================
	*		Remember Impl
	*=========================================
	*/
	@Override
	public void notify(Properties samplerProperties) {
		final String jTabText = getTitleAt(getSelectedIndex());
		// An empty title means the filler is selected. Skipping it keeps whatever window.tab2.name
		// value the properties already hold.
		if (!jTabText.isEmpty()) {
			samplerProperties.setProperty("window.tab2." + "name", jTabText);
			}
		}
	}
