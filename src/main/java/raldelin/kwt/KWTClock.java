/*
 * Wraps a Clock and freezes its time: getTime returns the value read at the last update call.
 */
package raldelin.kwt;

import raldelin.util.Clock;

public class KWTClock extends Clock
{
	Clock c;
	int t;
	
	public KWTClock (Clock _c)
	{
		c=_c;
	}
	
	public void set (Clock _c) { c =_c; }
	public Clock getOriginal () { return c; }
	public void update () { t=c.getTime(); }
	public int getTime () { return t; }

}
