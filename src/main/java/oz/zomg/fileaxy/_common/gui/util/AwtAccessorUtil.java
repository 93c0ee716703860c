/*
 * Opens a fixed set of private fields and methods of Component and Container by reflection once,
 * when the class loads. It publishes them as static fields, with IS_ACCESSIBLE telling whether all
 * of them were opened. The helpers use those handles to swap a container's child list for a shared
 * empty list, or to make a component use itself as its object lock. Each helper returns without
 * effect when its argument or the handle it needs is null, and it prints access errors rather than
 * throwing them.
 */
package oz.zomg.fileaxy._common.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import oz.zomg.fileaxy._common.Design;

public class AwtAccessorUtil
	implements Design.Utility
{
	/**
	 * Collections.emptyList() is immutable, and this one instance is shared by every container
	 * nilled here.
	 */
	private static final List<Component> _EMPTY_COMPONENT_LIST = Collections.emptyList();

	public static Field
		COMPONENT_GRAPHICSCONFIGURATION_FIELD,
		COMPONENT_OBJECTLOCK_FIELD,
		COMPONENT_PARENT_FIELD,
		COMPONENT_PEER_FIELD,
		CONTAINER_COMPONENT_FIELD;

	public static Method
		COMPONENT_COUNTHIERARCHYMEMBERS_METHOD,
		CONTAINER_ADJUSTDESCENDANTS_METHOD;

	/**
	 * True only when every lookup and setAccessible call below succeeded.
	 */
	public static boolean IS_ACCESSIBLE;

	static
	{
		Field
			componentGraphicsConfigurationF = null,
			componentObjectLockF = null,
			componentParentF = null,
			componentPeerF = null,
			containerComponentF = null;

		Method
			componentCountHierarchyMembersM = null,
			containerAdjustDescendantsM = null;

		boolean isAccessible = false;

		try
		{
			// The handles are assigned in order inside the array initializer, so when a lookup
			// fails the ones before it keep their values and the rest stay null.
			AccessibleObject[] accessibles = new AccessibleObject[] {
				componentGraphicsConfigurationF = Component.class.getDeclaredField("graphicsConfig"),
				componentObjectLockF = Component.class.getDeclaredField("objectLock"),
				componentParentF = Component.class.getDeclaredField("parent"),
				componentPeerF = Component.class.getDeclaredField("peer"),
				containerComponentF = Container.class.getDeclaredField("component"),
				componentCountHierarchyMembersM = Component.class.getDeclaredMethod("countHierarchyMembers"),
				containerAdjustDescendantsM = Container.class.getDeclaredMethod("adjustDescendants", int.class) };
			for (AccessibleObject accessible : accessibles)
			{
				accessible.setAccessible(true);
			}

			isAccessible = true;
		}
		catch (NoSuchMethodException | NoSuchFieldException | RuntimeException ex)
		{
			// Because RuntimeException is caught, a refusal from setAccessible, such as
			// InaccessibleObjectException, ends in a printed trace rather than a failed class
			// initialization.
			ex.printStackTrace();
		}
		finally
		{
			// Runs whether or not the lookups succeeded, so every public handle is assigned
			// exactly once either way.
			COMPONENT_GRAPHICSCONFIGURATION_FIELD = componentGraphicsConfigurationF;
			COMPONENT_OBJECTLOCK_FIELD = componentObjectLockF;
			COMPONENT_PARENT_FIELD = componentParentF;
			COMPONENT_PEER_FIELD = componentPeerF;
			CONTAINER_COMPONENT_FIELD = containerComponentF;
			COMPONENT_COUNTHIERARCHYMEMBERS_METHOD = componentCountHierarchyMembersM;
			CONTAINER_ADJUSTDESCENDANTS_METHOD = containerAdjustDescendantsM;

			IS_ACCESSIBLE = isAccessible;
		}
	}

	private AwtAccessorUtil()
	{
	}

	/**
	 * Replaces the container's internal child list with the shared immutable empty list.
	 */
	public static void nilContainer( JComponent stdComponent )
	{
		if (stdComponent == null || CONTAINER_COMPONENT_FIELD == null)
			return;

		try
		{
			CONTAINER_COMPONENT_FIELD.set(stdComponent, _EMPTY_COMPONENT_LIST);
		}
		catch (IllegalAccessException | SecurityException ex)
		{
			ex.printStackTrace();
		}
	}

	public static void nilContainer( Container pContainer )
	{
		if (pContainer == null || CONTAINER_COMPONENT_FIELD == null)
			return;

		try
		{
			CONTAINER_COMPONENT_FIELD.set(pContainer, _EMPTY_COMPONENT_LIST);
		}
		catch (IllegalAccessException | SecurityException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the component's objectLock field to the component itself, so code that synchronizes on
	 * that lock synchronizes on the component.
	 */
	public static void selfLocking( Component pComponent )
	{
		if (pComponent == null || COMPONENT_OBJECTLOCK_FIELD == null)
			return;

		try
		{
			COMPONENT_OBJECTLOCK_FIELD.set(pComponent, pComponent);
		}
		catch (IllegalAccessException | SecurityException ex)
		{
			ex.printStackTrace();
		}
	}
}
