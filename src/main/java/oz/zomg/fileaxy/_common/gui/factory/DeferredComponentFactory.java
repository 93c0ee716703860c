/*
 * Hands out placeholder containers whose real content is built lazily by a Creatable the first
 * time the container is made visible. A null result is replaced by a bare Component stub. Unless
 * the scroll policy is VERT_NONE__HORIZ_NONE, the content is wrapped in a JScrollPaneFactory_
 * scroll pane.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import oz.zomg.fileaxy._common.Design;

public class DeferredComponentFactory
        implements Design.Factory
{
    /**
     * One GridLayout is shared by every placeholder; its single-row default lets a lone child fill
     * the whole container.
     */
    private static final LayoutManager _MAXIMIZED_GRID_LAYOUT = new GridLayout();

    private DeferredComponentFactory() { /* NOP */ }

    @FunctionalInterface
    public interface Creatable {
        Component create();
    }

    /**
     * @param creatable {@link Creatable}
     */
    public static Component create(Creatable creatable) {
        return create(JScrollPaneFactory_.EScrollPolicy.VERT_NONE__HORIZ_NONE, creatable);
    }

    /**
     * @param creatable {@link Creatable}
     */
    public static Component create(
            JScrollPaneFactory_.EScrollPolicy scrollPolicy,
            Creatable creatable) {
        return new AContainer_EmbeddedCreator(scrollPolicy) {
            @Override public Component create() {
                final Component value = creatable.create();

                return value != null ? value : ComponentStubFactory.create();
            }
        };
    }

    //<editor-fold defaultstate="collapsed" desc="Types">
    private static abstract class AContainer_EmbeddedCreator
            extends Container
            implements Creatable
    {
        private final JScrollPaneFactory_.EScrollPolicy fScrollPolicy;

        /**
         * Set by cancel; once true, showing the container no longer builds content.
         */
        private boolean mIsCanceled = false;

        AContainer_EmbeddedCreator() {
            this(JScrollPaneFactory_.EScrollPolicy.VERT_NONE__HORIZ_NONE);
        }

        AContainer_EmbeddedCreator(JScrollPaneFactory_.EScrollPolicy scrollPolicy) {
            fScrollPolicy = scrollPolicy;

            // Expand component when added to containers
            setLayout(_MAXIMIZED_GRID_LAYOUT);
        }

        public void cancel() {
            mIsCanceled = true;
        }

        public boolean isDone() {
            // Content counts as built once any child exists, so later setVisible(true) calls do
            // not build it again.
            return mIsCanceled || getComponentCount() > 0;
        }

        /**
         * Creates the content the first time this container is shown.
         */
        @Override public void setVisible(boolean flag) {
            // Hiding, repeated showing and a cancelled placeholder all skip creation but still
            // reach super.setVisible.
            if (flag && (! isDone())) {
                final Component viewport = create();

                if (fScrollPolicy == JScrollPaneFactory_.EScrollPolicy.VERT_NONE__HORIZ_NONE) {
                    add(viewport);
                } else {
                    add(JScrollPaneFactory_.create(viewport, fScrollPolicy));
                }
            }

            super.setVisible(flag);
        }
    }

    //</editor-fold>
}
