/*
 * Holds a clipped object with its Motion and optional name; an empty name counts as absent.
 */
package tool.builder;

import raldelin.kwt.Motion;

public class ClipObject {
	public Object obj;
	public Motion motion;
	public String name;

	public ClipObject(){
	}


	public boolean hasName(){
		if(name == null || name.length() <= 0)
			return false;
		return true;
	}

}
