package oz.zomg.fileaxy.browser;

/**
 * The most basic of helper classes embedded into the browser.
 */
abstract class AFBer {

  private final FilesBrowser fFilesBrowser;

  /**
   * The parent must be non-null, but the assert checks this only when assertions are enabled.
   */
  AFBer(final FilesBrowser parent) {
    fFilesBrowser = parent;
    assert fFilesBrowser != null;
  }

  public FilesBrowser getFilesBrowser() {
    return fFilesBrowser;
  }
}
