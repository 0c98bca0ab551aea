/*
 * Key-value pair for a script model parameter; two items are equal when their keys are equal.
 */
package tool.scm;

public class ScriptModelParamItem{
	String key;
	Object val;
	ScriptModelParamItem(String k,Object o){
		key=k; val=o;
	}
	@Override
	public boolean equals(Object o){
		if(o instanceof ScriptModelParamItem){
			return key.equals( ((ScriptModelParamItem)o).key);
		}
		return false;
	}
}
