/*
 * Static helper that copies an Inttable through RaldelinUtil.byteClone and passes any failure to
 * the caller.
 */
package tool.builder;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class BuilderUtil {

	private BuilderUtil(){}

	/**  クローンを作成します。
 	*/
	public static Inttable copyInttable(Inttable src)
		throws Exception{
		return (Inttable)RaldelinUtil.byteClone(src);
	}
}
