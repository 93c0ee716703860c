/*
 * A panel that keeps its children sorted by a Comparator. add finds the position through
 * OrderedGuiUtil.searchIndex, and setComparator re-sorts the existing children, re-adding them
 * only when their order actually changes. Adds with constraints or names throw, and every child
 * reports z-order 0. The methods that change or read the order are synchronized on the panel.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JPanel;

import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;

/**
 * A panel whose children are kept sorted by a Comparator.
 */
public class JPanel_Ordered extends JPanel {

  private static final boolean _WHAT_IF_Z_ORDER_DOESNT_MATTER = true;

  private static final boolean _DOES_JAVA7_8_PERFORMANCE_REGRESS = true;
  private static final boolean _IS_OVERWRITE = true;

  /**
   * Never null after construction (asserted). add uses it to place each new child.
   */
  private Comparator<Component> mComparator;

  public JPanel_Ordered( Comparator<Component> pComparator ){
    this( JPanelFactory.HORIZONTAL_CENTER_FLOW_LAYOUT, pComparator );
  }

  public JPanel_Ordered( final LayoutManager pLayoutManager, Comparator<Component> pComparator ){
    super( pLayoutManager );

    AwtAccessorUtil.selfLocking( this );

    assert pComparator != null;
    this.mComparator = pComparator;

    // Enabling mouse events makes the component receive and process mouse events even with no
    // mouse listener registered.
    enableEvents( AWTEvent.MOUSE_EVENT_MASK );
  }

  /**
   * Forces a re-sort with the current comparator, for use after the sort keys of existing children
   * have changed.
   */
  private synchronized void refreshOrder(){
    setComparator( true, mComparator );
  }

  public void setComparator( Comparator<Component> pComparator ){
    setComparator( false, pComparator );
  }

  private synchronized void setComparator( boolean pForceRefresh, Comparator<Component> pComparator ){
    // A new comparator that is equal to the current one by equals causes no work unless the
    // refresh is forced.
    if( pForceRefresh || (!pComparator.equals( mComparator )) ){
      this.mComparator = pComparator;
      // The comparator is stored before this check, so on an empty panel it still takes effect for
      // later adds.
      final int count=this.getComponentCount(); if( count == 0 ) return;
      final Component[] comps=this.getComponents(); Arrays.sort( comps, pComparator );
      boolean isJustReorder = true;
      // Positions are compared by identity; when every slot already holds the same component, the
      // children are left in place.
      for( int itr=0; itr < count; itr++ ){
        if( comps[ itr ] != this.getComponent( itr ) ){
          isJustReorder = false; break;
        }
      }
      // re-add the children only when the sorted order differs from the current one
      if( !isJustReorder ){
        // super.add appends each child directly, skipping the searched insertion in this class's
        // add, so the sorted array order is kept.
        removeAll(); for( final Component comp : comps ){ super.add( comp );}
        invalidate();
      }
    }
  }

  @Override
  public synchronized Component add( final Component pComp ) {
    final int insertPoint = OrderedGuiUtil.searchIndex( this, mComparator, pComp );
    // A negative result encodes the insertion point as -1 - index; for example, -3 inserts at
    // index 2.
    if( insertPoint < 0 ){
      // not found: the insertion index is encoded as -1 - index
      super.add( pComp, -1 - insertPoint );
    } else {
      // an equal child is replaced in place
      super.remove( insertPoint );
      // A child that compares equal to an existing one takes that child's place, so ties never
      // leave two entries.
      super.add( pComp, insertPoint );
    }
    return pComp;
  }

  @Override
  public boolean isLightweight(){
    return true;
  }

  /** Order comes from the Comparator, so every child reports the same z-order. */
  @Override
  public int getComponentZOrder(Component c) {
    // Returns -1 for null and 0 for any other component.
    return c == null ? -1 : 0;
  }

  //------------------------------v Container add(Component) v-----------------------//

  @Override
  @Deprecated
  public void add( Component pComp, Object pContraints ){
    // Throws for any constraint, so the comparator alone decides where a child goes.
    throw new IllegalArgumentException( "Specifying a constraint is not permitted, the panel is ordered by a Comparator." );
  }

  @Override
  @Deprecated
  public Component add( String pName, Component pComp ){
    throw new IllegalArgumentException( "Specifying a constraint is not permitted, the panel is ordered by a Comparator." );
  }

  //------------------------------^ Container add(Component) ^-----------------------//

  @Override
  public boolean isFocusable() {
    return false;
  }
}
