package tool.conf;

import raldelin.kwt.Container;

import tool.KWTApp;

/**
 * Editor for the accessory records of the game settings; its window is ToolConfingEditorWindow1.
 */
public class ConfingEditor extends KWTApp
{
	RootPanel root;

	public ConfingEditor()
	{
	}

	protected String getTitle()
	{
		return "ConfingEditor";
	}

	// The save button of the window ends at y 800.
	protected int getWidth()
	{
		return 1024;
	}

	protected int getHeight()
	{
		return 800;
	}

	protected Container createRoot()
	{
		root = new RootPanel();
		return root;
	}

	public class RootPanel extends Container
	{
		ToolConfingEditorWindow1 window;

		public RootPanel()
		{
			window = new ToolConfingEditorWindow1(this);
			add(window);
		}

		public void updateLayout()
		{
			window.setRect(0, 0, bnd.w, bnd.h);
		}
	}
}
