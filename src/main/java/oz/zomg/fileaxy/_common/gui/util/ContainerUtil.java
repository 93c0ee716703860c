/*
 * Walks AWT and Swing component trees in three ways: streams of direct children, searches up the
 * parent chain for the first component of a type, and a deep collection of all descendants
 * filtered by type. For the deep walk, a static map holds one child extractor per class, and the
 * walk climbs superclasses until it finds an entry, so each container kind decides which children
 * are followed. Tabbed, split and scroll panes and menus expose children through their own
 * accessors, while buttons, labels, scroll bars and box fillers act as leaves.
 */
package oz.zomg.fileaxy._common.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.util.Util;

public class ContainerUtil
	implements Design.Utility
{
	private static final boolean _DEBUG = false;
	private static final Component[] _NO_COMPONENTS = new Component[0];
	/**
	 * Keyed by exact class. _enumerateAllChildren climbs to the nearest registered superclass, so
	 * a JPanel subclass uses the JPanel entry and an unregistered JComponent subclass uses the
	 * JComponent entry.
	 */
	private static final Map<Class<?>, _Childable> _NP_CLASS_TO_CHILDABLE_MAP;

	static
	{
		_NP_CLASS_TO_CHILDABLE_MAP = new HashMap<>();
		_put(JTabbedPane.class, (com) ->
		{
			// Tabs are read through getComponentAt so each tab's content is followed.
			return IntStream.range(0, com.getTabCount())
				.mapToObj(i -> com.getComponentAt(i))
				.toArray(l_ -> new Component[l_]);
		});
		_put(JSplitPane.class, (com) -> new Component[] { com.getLeftComponent(), com.getRightComponent() });
		// The viewport is followed through the JComponent entry to its view, while the scroll bars
		// hit the leaf entry.
		_put(JScrollPane.class, (com) -> new Component[] { com.getViewport(), com.getHorizontalScrollBar(), com.getVerticalScrollBar() });
		_put(JMenu.class, (com) -> com.getMenuComponents());
		_put(JPanel.class, (com) -> com.getComponents());
		_put(Container.class, (com) -> com.getComponents());
		_put(JComponent.class, (com) -> com.getComponentCount() != 0 ? com.getComponents() : _NO_COMPONENTS);
		// Components whose children are not descended into
		_put(AbstractButton.class, (com) -> _NO_COMPONENTS);
		_put(JScrollBar.class, (com) -> _NO_COMPONENTS);
		_put(JLabel.class, (com) -> _NO_COMPONENTS);
		_put(Box.Filler.class, (com) -> _NO_COMPONENTS);
	}


	// member

	private ContainerUtil()
	{
	}


	/**
	 * The generic signature ties each lambda's parameter type to its key, so the lambda can call
	 * that class's own accessors.
	 */
	private static <C extends Container> void _put( Class<C> clazz, _Childable<C> instance )
	{
		_NP_CLASS_TO_CHILDABLE_MAP.put(clazz, instance);
	}


	// Public

	public static Stream<Component> stream( Container pParent )
	{
		// Indices are fixed when the stream is built, but each child is fetched only when
		// consumed, so the container should not change before a terminal operation.
		return IntStream.range(0, pParent.getComponentCount())
			.mapToObj(i -> pParent.getComponent(i));
	}


	public static <T extends Container> T getParentContainer( Class<T> pContainerClass, Component pC )
	{
		// Returns null for a null component or one with no parent. Otherwise the search starts at
		// pC itself, so pC is returned when it already is a T.
		return pC != null
			? pC.getParent() != null ? getImplementorInstance(pContainerClass, pC) : null
			: null;
	}

	public static <T> T getImplementorInstance( Class<T> pClassName, Component pC )
	{
		if (pC == null)
			return null;

		if (pClassName.isInstance(pC))
			return pClassName.cast(pC);

		// Climbs parents to the root and returns the first one of the requested type, or null.
		Container currentP = pC.getParent();
		while (currentP != null)
		{
			if (pClassName.isInstance(currentP))
			{
				return pClassName.cast(currentP);
			}
			currentP = currentP.getParent();
		}

		return null;
	}

	public static AbstractButton[] getAbstractButtons( Container pContainer )
	{
		return getChildren(AbstractButton.class, pContainer);
	}

	public static <T extends Component> T[] getChildren( Class<T> pChildClass, Container pParent )
	{
		// A null parent yields a cached empty array of the requested type.
		if (pParent == null)
			return CachedEmptyArray.get(pChildClass);

		final List<Component> children = new ArrayList<>();
		// The parent is passed as the starting array, so it appears in the result itself when it
		// matches the type.
		_enumerateAllChildren(children, new Component[] { pParent });

		// For Component.class every collected entry qualifies, so the list becomes an array
		// without filtering.
		return Component.class.equals(pChildClass)
			? Util.createArray(pChildClass, (List<T>) (List<?>) children)
			: children.stream().filter((child -> pChildClass.isInstance(child))).map(pChildClass::cast)
				.toArray(size -> Util.createArray(pChildClass, size));
	}

	public static <T extends Component> Stream<T> deepChildStream( Class<T> pChildClass, Container pParent )
	{
		return Stream.of(getChildren(pChildClass, pParent));
	}

	/**
	 * Appends all descendants of each entry before the entries themselves: a panel P holding
	 * button B and label L yields [B, L, P].
	 */
	private static void _enumerateAllChildren( List<Component> pAllComponents, Component[] pChilds )
	{
		for (Component child : pChilds)
		{
			if (child instanceof Container)
			{
				Class<? extends Component> type = child.getClass();
				// Because Container itself is registered, every container finds an entry before
				// the climb reaches Component.
				do
				{
					_Childable childable;
					if ((childable = _NP_CLASS_TO_CHILDABLE_MAP.get(type)) != null)
					{
						Component[] components = childable.getChildComponents((Container) child);
						// An empty child array ends the descent for that branch.
						if (components.length != 0)
						{
							_enumerateAllChildren(pAllComponents, components);
						}
						break;
					}
				}
				while ((type = (Class<? extends Component>)type.getSuperclass()) != Component.class);
			}
		}
		pAllComponents.addAll(Arrays.asList(pChilds));
	}

	/**
	 * Prints the class chain from pC up to its root to standard output. A button in an unparented
	 * panel gives "ContainerUtil >>> JButton ==> JPanel".
	 */
	public static void dumpContainerHierarchy( Component pC )
	{
		final StringBuilder info = new StringBuilder(ContainerUtil.class.getSimpleName());
		if (pC != null)
		{
			info.append(" >>> ").append(pC.getClass().getSimpleName());
			Container p = pC.getParent();
			while (p != null)
			{
				info.append(" ==> ").append(p.getClass().getSimpleName());
				p = p.getParent();
			}
		}
		else
		{
			info.append(" dumped NULL");
		}

		System.out.println(info.toString());
	}




	// Inner

	@FunctionalInterface
	private static interface _Childable< C extends Container >
	{
		/**
		 * Returns the children to follow for a container of type C; an empty array makes that
		 * container a leaf.
		 */
		public Component[] getChildComponents( C pParent );
	}
}
