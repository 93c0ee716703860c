package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Component;

import oz.zomg.fileaxy._common.Design;

public class ComponentStubFactory
        implements Design.Factory
{
    private ComponentStubFactory() { /* NOP */ }

    /**
     * <pre>
     * WARNING: Bare Component Stub
     * </pre>
     *
     * @return {@link Component}
     */
    public static Component create() {
        // Component is abstract, so an empty anonymous subclass is the only way to get a bare
        // instance; each call returns a new one.
        return new Component() {
            static final long serialVersionUID = -1;
        };
    }
}
