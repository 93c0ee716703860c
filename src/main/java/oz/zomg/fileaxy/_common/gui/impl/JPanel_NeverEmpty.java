/*
 * A card layout with two cards: the watched container under the empty name and a helper component
 * under "EMPTY". Additions and removals in the container switch between the cards through the
 * ContainerListener callbacks. When the flag is set, children tagged CanBePresentIfInvisible count
 * only while visible. Their shown and hidden events update mCanBePresentVisibleCount, and the
 * helper appears when that count reaches zero.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JPanel;

import oz.zomg.fileaxy._common.Design;

/** Shows a helper component in place of the watched container while that container has nothing to show. */
public class JPanel_NeverEmpty extends JPanel implements ContainerListener, ComponentListener {

  /**
   * Marks children that may stay in the container while hidden, so their visibility decides
   * whether the container counts as empty.
   */
  public interface CanBePresentIfInvisible extends Design.Tag {
  }

  private static final String _SHOWN_WHEN_EMPTY = "EMPTY";

  private final CardLayout fCardLayout = new CardLayout();

  private final Container fContainerThatChangesCount;
  private final boolean fIsExpectingPresentButInvisibleComponents;

  /**
   * The total and the visible count of tagged children. Both change only when the flag is set,
   * because isAlwaysPresent is false otherwise.
   */
  private int mCanBePresentTotal = 0, mCanBePresentVisibleCount = 0;

  public JPanel_NeverEmpty( final Container pContainerThatChangesCount, final Component pHelperUiComp, //
      final boolean pIsExpectingPresentButInvisibleComponents ){
    super( null );

    this.setLayout( fCardLayout );

    this.fContainerThatChangesCount = pContainerThatChangesCount;

    this.fIsExpectingPresentButInvisibleComponents = pIsExpectingPresentButInvisibleComponents;

    // CardLayout shows the first card added, so the container shows unless the check below finds
    // it empty.
    this.add( pContainerThatChangesCount, "" );

    this.add( pHelperUiComp, _SHOWN_WHEN_EMPTY );

    // Only the child count is checked here. Tagged children already present get no listener and
    // are not counted.
    if( pContainerThatChangesCount.getComponentCount() == 0 ){
      fCardLayout.show( this, _SHOWN_WHEN_EMPTY );
    }

    pContainerThatChangesCount.addContainerListener( this );
  }

  private void showNormal(){
    fCardLayout.show( this, "" );
  }

  private void showEmptyHelperUi(){
    fCardLayout.show( this, _SHOWN_WHEN_EMPTY );
  }

  private boolean isAlwaysPresent( final Component pComp ){
    return (fIsExpectingPresentButInvisibleComponents && (pComp instanceof CanBePresentIfInvisible));
  }

  /**
   * An untagged child always brings the container back. A tagged child does so only when visible,
   * and it gets this panel as a ComponentListener so later show and hide events are tracked.
   */
  public void componentAdded( final ContainerEvent e ){
    final Component addedChild = e.getChild();
    if( !isAlwaysPresent( addedChild ) ){
      showNormal();
    } else {
      if( addedChild.isVisible() ){
        mCanBePresentVisibleCount++;
        showNormal();
      }
      mCanBePresentTotal++;
      addedChild.addComponentListener( this );
    }
  }

  /**
   * Removing the last visible tagged child shows the helper and returns early. Otherwise the
   * helper appears only when no children remain at all, so hidden tagged children left behind keep
   * the container card shown.
   */
  public void componentRemoved( final ContainerEvent e ){
    final Component removedChild = e.getChild();
    if( isAlwaysPresent( removedChild ) ){
      removedChild.removeComponentListener( this );
      mCanBePresentTotal--;
      if( removedChild.isVisible() ){
        mCanBePresentVisibleCount--;
        if( mCanBePresentVisibleCount == 0 ){
          showEmptyHelperUi(); return;
        }
      }
    }
    if( fContainerThatChangesCount.getComponentCount() == 0 ){
      showEmptyHelperUi();
    }
  }

  @Override public void componentResized( final ComponentEvent e ){}

  @Override public void componentMoved( final ComponentEvent e ){}

  /**
   * Any tagged child becoming visible increments the count and restores the container card.
   */
  @Override public void componentShown( final ComponentEvent e ){
    if( isAlwaysPresent( e.getComponent() ) ){
      mCanBePresentVisibleCount++; showNormal();
    }
  }

  /**
   * The helper is shown when the count reaches zero, even if untagged children remain in the
   * container.
   */
  @Override public void componentHidden( final ComponentEvent e ){
    if( isAlwaysPresent( e.getComponent() ) ){
      mCanBePresentVisibleCount--;
      if( mCanBePresentVisibleCount == 0 ){
        showEmptyHelperUi();
      }
    }
  }
}
