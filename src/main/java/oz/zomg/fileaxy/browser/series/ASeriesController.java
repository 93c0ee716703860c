/*
 * Keeps the files of one series in a map from each Regfi to its FileControllable, along with a
 * running count of how many of those controllers are selected. Every mutating method keeps that
 * count in step with the map. Files enter through associate and leave through disassoc_AnyRemain
 * or reset, which also detach their components from the container that subclasses supply through
 * getContainer. Whole-series selection is not applied here directly: selectSeries works out which
 * files must change and passes them to the browser's Commander. The select method flips individual
 * controllers, adjusts the count and refreshes the header text.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.gui.layout.VerticalFlowLayout;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.util.IteratorUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.FileControllable;

/**
 * Base class for controllable series of Fileaxy names.
 *
 * Provides the FileControllerable display and persistent collection mechanism.  Developers otherwise implement the UI aspects.
 */
public abstract class ASeriesController implements SeriesControllable {

  /** When true, highlight series controller headers. */
  private static final boolean _IS_HILITE_SC_HEADER = true;

  /** Tail debugging.  When true, spy on and prevent FC JPanel's from lingering. */
  private static final boolean _IS_FC_LINGER_BUG = !!true;

  /**
   * Package-visible styling constants shared by the series classes of this package.
   */
  static final Color SC_HEADER_COLOR = new Color(231, 231, 231);

  static final Dimension BUTTON_DIM = new Dimension(92, 22);

  static final Font SMALL_FONT = Constants.FONT_SANS_12;

  static final Font MEDIUM_FONT = Constants.FONT_SERIF_13;

  static final LayoutManager NON_HORIZ_EXPANDING_VERTICAL_FLOW_LAYOUT = new VerticalFlowLayout(1, 3, 3, false, false);

  /**
   * The outer matte border draws a 2-pixel gray bar on the right edge; the inner empty border adds
   * 5 pixels of padding on the right and 1 at the bottom.
   */
  static final Border BARRED_RIGHT_BORDER = BorderFactory.createCompoundBorder(
     BorderFactory.createMatteBorder(0, 0, 0, 2, Color.GRAY), BorderFactory.createEmptyBorder(0, 0, 1, 5));


  private final FilesBrowser fFilesBrowser;

  /**
   * Files of this series mapped to their display controllers; its size is the series count, and
   * its keys are what stream and copyRfs hand out.
   */
  private final Map<Regfi, FileControllable> fRf_to_FileControlMap;

  /**
   * Number of controllers in the map whose isSelected is true; select, associate,
   * disassoc_AnyRemain and reset keep it in step, and selectSeries reads it to decide what to do.
   */
  private int mSelectedCount = 0;

  /** Package-private construction. */
  ASeriesController (FilesBrowser paramFilesBrowser) {
    super();

    assert paramFilesBrowser != null;

    fRf_to_FileControlMap = new TandemHashMap<Regfi, FileControllable>(Regfi.class, FileControllable.class);

    this.fFilesBrowser = paramFilesBrowser;
  }

  /** Exposes browser but does ask or expose the view.  Use for Commander actions. */
  @Override
  public FilesBrowser getFilesBrowser () {
    return this.fFilesBrowser;
  }

  @Override
  public int getSelectionCount () {
    return this.mSelectedCount;
  }


  @Override
  public void selectSeries (boolean paramIsSelected) {
    // Acts only when something would change: selecting while fewer than all are selected, or
    // deselecting while at least one is; with 5 files all selected, selectSeries(true) does
    // nothing.
    if ((paramIsSelected && this.mSelectedCount < this.getCount()) || (!paramIsSelected && this.mSelectedCount != 0)) {
      final Regfi[] rfArray;
      // When selecting with none selected, or deselecting with all selected, every file changes
      // state, so all keys are copied without checking each controller.
      if ((paramIsSelected && this.mSelectedCount == 0) || (!paramIsSelected && this.mSelectedCount == this.getCount())) {
        rfArray = this.copyRfs();

      } else {
        // Otherwise only files whose selected flag differs from the request are gathered, so the
        // Commander receives just the files that change.
        Stream.Builder<Regfi> builder = Stream.builder();
        for (Iterator<Map.Entry<Regfi, FileControllable>> iterator = this.iterate_Rf_Fc_Entries().iterator(); iterator.hasNext();) {
          Map.Entry<Regfi, FileControllable> entry = iterator.next();
          boolean isSelected = entry.getValue().isSelected();
          if (isSelected != paramIsSelected) {
            builder.accept(entry.getKey());
          }
        }
        rfArray = builder.build().toArray(Regfi.ARRAY_FACTORY);
      }

      // This method changes no count or flag itself; the selection is handed to the browser's
      // Commander.
      this.getFilesBrowser().getCommander().select(paramIsSelected, rfArray);

      if (paramIsSelected) {
        // Selecting the series also expands it; deselecting leaves its minimized state alone.
        this.minimizeSeries(false);
      }
    }
  }

  @Override
  public final void select (boolean paramIsSelected, Regfi[] paramArrayOf_Rf) {
    // Set only when a controller actually flips, so the header text is refreshed once and only
    // when needed.
    boolean mChanged = false;

    for (Regfi rf : paramArrayOf_Rf) {
      int selectDelta = paramIsSelected ? 1 : -1;
      FileControllable fileControll = this.fRf_to_FileControlMap.get(rf);

      // Files not in this series, and files already in the requested state, are skipped; a file
      // listed twice is counted once because its second entry finds it already flipped, so
      // selecting [a, a] with a unselected raises the count by 1.
      if (fileControll != null && fileControll.isSelected() != paramIsSelected) {
        mChanged = true;
        this.mSelectedCount += selectDelta;
        fileControll.setSelected(paramIsSelected);
        if (paramIsSelected) {
          // Selecting a file un-minimizes its controller; deselecting does not minimize it.
          fileControll.setMinimized(false);
        }
      }
    }

    if (mChanged) {
      this.refreshDescriptiveText();
    }
  }

  /** Remove any files from collection and display. */
  @Override
  public void reset () {
    // Count and map are cleared before the component is hidden, so the series reads as empty from
    // here on.
    this.mSelectedCount = 0;

    this.fRf_to_FileControlMap.clear();
    this.getComponent().setVisible(false);

    Container container = this.getContainer();
    if (container != null) {
      // Walks the children backwards so that removing index i does not shift the ones still to
      // visit; any FileControllable child still attached is removed and reported on standard
      // error.
      for (int i = container.getComponentCount() - 1; i >= 0; --i) {
        Component component = container.getComponent(i);
        if (component instanceof FileControllable) {
          if (_IS_FC_LINGER_BUG) {
            container.remove(i);
            System.err.println(ASeriesController.class + "  lingered=" + component);
          }
        }
      }
    }
  }


  @Override
  public final int getCount () {
    return this.fRf_to_FileControlMap.size();
  }

  /** Stream. */
  @Override
  public final Stream<Regfi> stream () {
    return this.fRf_to_FileControlMap.keySet().stream();
  }

  /** Iterable view. */
  @Override
  public final Iterable<Map.Entry<Regfi, FileControllable>> iterate_Rf_Fc_Entries () {
    // An empty map yields the shared empty iterable; otherwise a read-only view of the map's
    // entries, which reflects later changes to the map.
    Iterable<Map.Entry<Regfi, FileControllable>> iterable = this.fRf_to_FileControlMap.isEmpty() ? IteratorUtil.getEmptyIterable()
       : Collections.unmodifiableCollection(this.fRf_to_FileControlMap.entrySet());
    return iterable;
  }

  /** Iterable view. */
  @Override
  public final Iterable<FileControllable> iterateFileControllers () {
    Iterable<FileControllable> iterable = this.fRf_to_FileControlMap.isEmpty() ? IteratorUtil.getEmptyIterable()
       : Collections.unmodifiableCollection(this.fRf_to_FileControlMap.values());
    return iterable;
  }


  @Override
  public final Regfi[] copyRfs () {
    final Regfi[] rfArray;
    if (this.fRf_to_FileControlMap.isEmpty()) {
      // An empty series returns the shared NO_RFS array rather than building one.
      rfArray = Regfi.NO_RFS;
    } else {
      rfArray = RfUtil.createArray(this.fRf_to_FileControlMap.keySet());
    }

    return rfArray;
  }

  /** Retrieve assoc. */
  @Override
  public FileControllable getAssociation (Regfi paramRegfi) {
    // Null for a file not associated with this series.
    return this.fRf_to_FileControlMap.isEmpty() ? null : this.fRf_to_FileControlMap.get(paramRegfi);
  }


  @Override
  public boolean disassoc_AnyRemain (Regfi[] paramArrayOf_Rf) {
    // The public form always allows the whole-series shortcut below.
    return this.disassoc_AnyRemain(true, paramArrayOf_Rf);
  }

  private boolean disassoc_AnyRemain (boolean paramEntire, Regfi[] paramArrayOf_Rf) {
    // An empty array removes nothing; the result only reports whether the series still holds
    // files.
    if (paramArrayOf_Rf.length == 0) {
      return !this.fRf_to_FileControlMap.isEmpty();
    }

    // Only the length is compared with the map size, so an array with as many files as the series
    // holds takes the shortcut; a series without a container never does.
    final boolean mEntire = paramEntire && (paramArrayOf_Rf.length == this.fRf_to_FileControlMap.size() && this.getContainer() != null);


    /* Do we have an escape shortcut? */
    if (mEntire) {
      // reset clears the map, the count and the components at once, after which the series holds
      // nothing.
      this.reset();
      return false;
    }

    /* Remove some or all our FCs. */
    for (Regfi rf : paramArrayOf_Rf) {
      // remove returns null for files not in this series, and those are skipped.
      FileControllable fileControll = this.fRf_to_FileControlMap.remove(rf);

      if (fileControll != null) {
        if (fileControll.isSelected()) {
          // Keeps the selected count in step with the removed controller.
          this.mSelectedCount--;
        }

        Component fcComponent = fileControll.getComponent();
        Container oldContainer = fcComponent.getParent();

        // A controller component with no parent is searched for in the series container instead,
        // matched by identity or by a child that provides an equal Regfi; only the first match is
        // removed.
        if (oldContainer == null) {
          System.err.println(ASeriesController.class + " fcComponent.getParent()=null " + rf);
          Container container = this.getContainer();

          /* Probe the container for a match. */
          int count = container.getComponentCount();
          for (int i = 0; i < count; ++i) {
            Component component = container.getComponent(i);
            if (component == fcComponent || (component instanceof Regfi.Providable && rf.equals(((Regfi.Providable) component).provideRf()))) {
              System.out.println(ASeriesController.class + " fcComponent probe succeeded " + rf);
              container.remove(i);
              container.invalidate();
              break;
            }
          }

          // An unchanged child count means the probe removed nothing.
          if (count == container.getComponentCount()) {
            System.err.println(ASeriesController.class + " fcComponent probe failed " + rf);
          }
        } else {
          /* Repaint when removing the last component. */
          if (fcComponent == oldContainer.getComponent(oldContainer.getComponentCount() - 1)) {
            fcComponent.repaint();
          }

          oldContainer.remove(fcComponent);
          oldContainer.invalidate();
        }
      }
    }

    // Refreshed once after all removals rather than once per file.
    this.refreshDescriptiveText();


    /* If any are left, the series remains. */
    if (!this.fRf_to_FileControlMap.isEmpty()) {
      return true;
    }

    /* None left, so reset. */
    this.reset();

    // With no files left, reset has cleared the display and hidden the series.
    return false;
  }


  /** Called when a file is associated with this series. */
  @Override
  public void associate (Regfi paramRegfi, FileControllable paramFileControllable) {
    // put replaces any earlier controller for the same file.
    this.fRf_to_FileControlMap.put(paramRegfi, paramFileControllable);

    // The count follows the controller's selected flag at the moment of association, and the
    // series is made visible because it now holds a file.
    if (paramFileControllable.isSelected()) {
      this.mSelectedCount++;
    }
    this.getComponent().setVisible(true);
  }

}
