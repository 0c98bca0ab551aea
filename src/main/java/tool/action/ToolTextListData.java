package tool.action;

public class ToolTextListData
{
	private int id;
	private String name;

	ToolTextListData(int _sid, String _name )
	{
		id = _sid;
		name = "";
		if( _name != null )
			name = _name.trim();
	}
	public String getName(){ return name; }
	public int getID(){	return id; }
}
