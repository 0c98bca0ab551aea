/*
 * Integer codes for the two edit types: Java and application.
 */
package tool.scm;

public interface ScriptModelEditorConstants{
			
	public static final int EDITTYPE_JAVA=0;
	public static final int EDITTYPE_APPLICATION=1;
}
