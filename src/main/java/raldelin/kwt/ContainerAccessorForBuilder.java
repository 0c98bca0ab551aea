/*
 * Static helpers that read and replace a Container's methods table, entry array and manager
 * fields, plus a single process-wide builder-mode flag.
 */
package raldelin.kwt;

import java.util.Hashtable;

public class ContainerAccessorForBuilder
{
	public static boolean isBuilderMode()
	{
		return builderMode;
	}

	public static void setBuilderMode(boolean builderMode)
	{
		ContainerAccessorForBuilder.builderMode = builderMode;
	}

	public static Hashtable getMethods(Container c)
	{
		return c.methods;
	}

	public static void setMethods(Container c, Hashtable methods)
	{
		c.methods = methods;
	}

	public static Container.Entry getEntry(Container c ,int index)
	{
		// No bounds check is made; the index must lie within the entries array.
		return c.entries[index];
	}

	public static KWTManager getKWTManager(Container c)
	{
		return c.manager;
	}

	public static void setKWTManager(Container c,KWTManager manager)
	{
		c.manager = manager;
	}

	private static boolean builderMode=false;

}
