/*
 * Shared tool properties, which save writes out.
 */
package tool;

import raldelin.util.PropertyManager;

public class ToolProperty
{
	public static PropertyManager commonproperty = PropertyManager.create("motioneditor");

	public static void save()
	{
		commonproperty.save();
	}
}
