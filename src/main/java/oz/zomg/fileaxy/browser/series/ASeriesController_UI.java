package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.Container;
import java.util.Comparator;

import javax.swing.JPanel;

import oz.zomg.fileaxy.browser.FilesBrowser;

/**
 * Hammered out display functionality for base developer.
 */
abstract class ASeriesController_UI extends ASeriesController {


  /* --// Members //-- */

  private final String fSeriesName;

  /** Series header. */
  private final JPanel_SeriesController_Head jPanel_head;

  /** Container of the header and the file content controllers. */
  private final JPanel jPanel_tail;


  /* --// Construction //-- */

  /**
   * Construct series with UI.
   *
   * @see ASeriesController#ASeriesController(FilesBrowser)
   * @see JPanel_SeriesController_Tail
   *
   * @param paramSeriesName for display
   * @param paramTailLayout see JPanel_SeriesController_Tail
   */
  ASeriesController_UI (FilesBrowser paramFilesBrowser, String paramSeriesName, Comparator<Component> paramTailLayout) {
    super(paramFilesBrowser);

    // Interned; toString() returns this name.
    this.fSeriesName = paramSeriesName.intern();

    /* Container. */
    this.jPanel_tail = new JPanel_SeriesController_Tail(this, paramTailLayout);

    /* Heading. */
    this.jPanel_head = new JPanel_SeriesController_Head(this);
    // The header is assembled before it becomes the first child of the tail, which is both this
    // series' component and its container.
    this.jPanel_head.assemble();
    this.jPanel_tail.add(this.jPanel_head);
  }
  


  /* --// Pods //-- */

  /** For mods and layout. */
  JPanel_SeriesController_Head getControllerHeadPanel () {
    return this.jPanel_head;
  }


  /* --// SeriesControllable methods //-- */

  /** Clear the container down to the header. */
  @Override
  public void reset () {
    // Children are cleared and the header is re-added before the base reset. That way the base's
    // sweep for lingering FileControllables sees only what was re-added, and the header stays in
    // place.
    this.jPanel_head.reset();
    this.getContainer().removeAll();
    this.getContainer().add(this.jPanel_head);

    /* Go up. */
    super.reset();
  }

  /** Update series header labels. */
  @Override
  public void refreshDescriptiveText () {
    this.jPanel_head.refreshDescriptiveText();
  }

  /** Minimize the series display.  Does not change selection. */
  @Override
  public void minimizeSeries (boolean paramIsMinimize) {
    // The header is updated before the base class acts.
    this.jPanel_head.setMinimizeSeries(paramIsMinimize);
    super.minimizeSeries(paramIsMinimize);
  }

  /** Defer to header. */
  @Override
  public void selectSeries (boolean paramIsSelected) {
    // The header's selection state is set before the base routes the selection through the
    // commander.
    this.jPanel_head.setSelectSeries(paramIsSelected);
    super.selectSeries(paramIsSelected);
  }


  /** UI display. */
  @Override
  public Component getComponent () {
    return this.jPanel_tail;
  }

  @Override
  public Container getContainer () {
    return this.jPanel_tail;
  }


  /* --// Object methods //-- */

  @Override
  public String toString () {
    return this.fSeriesName;
  }

}
