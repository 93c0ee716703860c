package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;

public class JScrollPaneFactory_ implements Design.Factory {
    private JScrollPaneFactory_() { }

    private static final int
        _V_NONE = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        _V_AS_NEEDED = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        _V_ALWAYS = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        _H_NONE = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
        _H_AS_NEEDED = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED,
        _H_ALWAYS = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;

    /**
     * When each scroll bar shows. VERT_NONE__HORIZ_NONE also tells DeferredComponentFactory to add
     * its view with no scroll pane at all.
     */
    public enum EScrollPolicy {
        VERT_NONE__HORIZ_NONE(_V_NONE, _H_NONE),
        VERT_NONE__HORIZ_AS_NEEDED(_V_NONE, _H_AS_NEEDED),
        VERT_NONE__HORIZ_ALWAYS(_V_NONE, _H_ALWAYS),
        VERT_AS_NEEDED__HORIZ_NONE(_V_AS_NEEDED, _H_NONE),
        VERT_AS_NEEDED__HORIZ_AS_NEEDED(_V_AS_NEEDED, _H_AS_NEEDED),
        VERT_ALWAYS__HORIZ_NONE(_V_ALWAYS, _H_NONE),
        VERT_ALWAYS__HORIZ_AS_NEEDED(_V_ALWAYS, _H_AS_NEEDED),
        VERT_ALWAYS__HORIZ_ALWAYS(_V_ALWAYS, _H_ALWAYS);

        private final int fVerticalPolicy, fHorizontalPolicy;

        private EScrollPolicy(final int verticalPolicy, final int horizontalPolicy) {
            fVerticalPolicy = verticalPolicy;
            fHorizontalPolicy = horizontalPolicy;
        }
    }

    /**
     * NONE removes the look and feel's border around the viewport; DEFAULT keeps it.
     */
    public enum EUsingInternalBorder {
        NONE,
        DEFAULT,
    }

    /**
     * VERTICAL gives the vertical scroll bar the focus once pending events have run, so the
     * scroll keys work at once.
     */
    public enum ERequestFocusLater {
        NONE,
        VERTICAL,
    }

    /**
     * Keeps the default border and scroll step.
     */
    public static JScrollPane create(final Component view, final EScrollPolicy scrollPolicy) {
        return create(view, scrollPolicy, EUsingInternalBorder.DEFAULT);
    }

    public static JScrollPane create(final Component view, final EScrollPolicy scrollPolicy,
                                     final EUsingInternalBorder usingInternalBorder) {
        final JScrollPane result = new JScrollPane(view, scrollPolicy.fVerticalPolicy, scrollPolicy.fHorizontalPolicy);
        if (usingInternalBorder == EUsingInternalBorder.NONE) {
            result.setBorder(null);
        }
        return result;
    }

    /**
     * @param unitIncrement pixels one arrow step scrolls, on both scroll bars
     */
    public static JScrollPane create(final Component view, final EScrollPolicy scrollPolicy,
                                     final EUsingInternalBorder usingInternalBorder,
                                     final ERequestFocusLater requestFocusLater,
                                     final int unitIncrement) {
        final JScrollPane result = create(view, scrollPolicy, usingInternalBorder);
        result.getVerticalScrollBar().setUnitIncrement(unitIncrement);
        result.getHorizontalScrollBar().setUnitIncrement(unitIncrement);
        if (requestFocusLater == ERequestFocusLater.VERTICAL) {
            GuiUtil.requestFocusInWindowLater(result.getVerticalScrollBar());
        }
        return result;
    }
}
