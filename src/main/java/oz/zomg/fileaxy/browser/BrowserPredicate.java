/*
 * Holds Predicate implementations that test FilesBrowser instances. IconStorePredicator matches
 * browsers whose persisted icon size and quality equal those of a named icon store.
 */
package oz.zomg.fileaxy.browser;

import java.util.function.Predicate;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy.gui.icon.IconStoresService;

/**
 * {@link Predicate}s over {@link FilesBrowser}s.
 */
public class BrowserPredicate implements Design.NameSpace {

  public static class IconStorePredicator implements Predicate<FilesBrowser> {

    private final int fPixelHxW;
    private final boolean fIsHighQuality;

    /**
     * Constructor.
     * @param serviceName The current icon store name as found by {@link IconStoresService}.
     */
    public IconStorePredicator(final String serviceName) {

      // The sign of the composite carries the quality and its magnitude the size. For example, -64
      // gives 64 pixels and not high quality, while 0 gives 0 and false.
      final int composite = IconStoresService.getCompositePixelHxW(serviceName);
      fPixelHxW = composite > 0 ? composite : -composite;
      fIsHighQuality = composite > 0;
    }

    @Override public boolean test(final FilesBrowser browser) {

      final Persister persister = browser.getPersister();
      // A browser matches only when both its persisted icon size and its quality flag equal this
      // store's.
      return persister.getIconHxW() == fPixelHxW && persister.isIconHighQuality() == fIsHighQuality;
    }
  }
}
