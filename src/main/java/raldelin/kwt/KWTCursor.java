/*
 * Base for cursors that are configured from a parameter table and paint at a point; repaint sets a
 * flag that needsRepaint reports once and then clears.
 */
package raldelin.kwt;

import java.util.Hashtable;

public abstract class KWTCursor
{
	static KWTCursor DEFAULT_CURSOR;
	
	boolean dorepaint=false;
	
	public abstract void setParam (Hashtable params, Library lib);
	
	public abstract void paint (float x, float y, KWTGraphics g);
	
	public boolean needsRepaint () {
		boolean b = dorepaint;
		dorepaint=false;
		return b;
	}
	
	public void repaint () { dorepaint=true; }
	
}
