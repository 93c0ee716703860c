/*
 * Walks a container's children in index order and yields only the visible ones. hasNext moves the
 * shared cursor past hidden children, and next returns the child at the cursor, so next relies on
 * a preceding hasNext to skip hidden ones. The object is its own Iterable, so it can be traversed
 * only once.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.JMenu;

/**
 * Iterate through visible children.
 */
public class VisibleChildrenIterator implements Iterable<Component>,Iterator<Component> {

    private final Container fContainer;
    /**
     * The child count is fixed at construction, so children added later are not visited.
     */
    private final int fComponentCount;

    private int mIndex;

    public VisibleChildrenIterator(Container container) {
        this(container, 0);
    }

    /**
     * A package-private start offset lets iteration begin part-way through the children.
     */
    VisibleChildrenIterator(Container cont, int offset) {
        if (cont instanceof JMenu) {
            assert false : "use JMenu#getMenuComponents() instead";
        }

        fContainer = cont;
        fComponentCount = cont.getComponentCount();
        mIndex = offset;
    }

    @Override
    public Iterator<Component> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        while (mIndex < fComponentCount) {
            Component vis = fContainer.getComponent(mIndex);
            if (vis.isVisible()) {
                return true;
            }
            mIndex++;
        }
        return false;
    }

    @Override
    public Component next() {
        try {
            return fContainer.getComponent(mIndex++);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Running past the last child is reported as NoSuchElementException, as the Iterator
            // contract requires.
            throw new NoSuchElementException(e.getMessage());
        }
    }

}// VisibleChildrenIterator
