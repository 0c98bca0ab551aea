package tool.conf;

import raldelin.kwt.Container;

import tool.KWTApp;

/**
 * Editor for the accessory records of the game settings; its window is ToolConfingEditorWindow1.
 */
public class ConfingEditor extends KWTApp
{
	public ConfingEditor()
	{
	}

	public class RootPanel extends Container
	{
		public RootPanel()
		{
		}
	}
}
