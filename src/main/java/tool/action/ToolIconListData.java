/*
 * Holds one icon list entry: an id and a name, trimmed on construction and empty when null is
 * passed.
 */
package tool.action;

import raldelin.gfx.img.GCTexture;

public class ToolIconListData
{
	private GCTexture tex_icon = null;
	private int id;
	private String name;

	ToolIconListData(int _sid, String _name )
	{
		id = _sid;
		name = new String("");
		if( _name != null )
			name = _name.trim();
	}
	public String getIconName(){ return name; }
	public int getID(){	return id; }
	public GCTexture getIconTexture(){ return tex_icon; }
}
