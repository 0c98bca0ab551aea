/*
 * Carries a file name and a format code, which defaults to 2.
 */
package tool.builder;

public class FileInfo {

	public String filename;
	public int format = 2;
	
}
