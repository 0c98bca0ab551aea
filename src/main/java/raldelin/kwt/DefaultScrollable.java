/*
 * Computes scroll positions and step sizes for a Scrollbar, kept separately for the vertical and
 * horizontal orientations, and snaps the results to multiples of a fix size. The step methods
 * return a signed change to add to the bar's value, not a new position, and stop exactly at the
 * range ends when a full step would pass them.
 */
package raldelin.kwt;

public class DefaultScrollable implements Scrollable
{
	/**
	 * Defaults: 16-unit line steps, a block step of 0 meaning one visible page, and a fix size of
	 * 1, which leaves values unsnapped.
	 */
	int vunitinc = 16, hunitinc = 16;
	int vblockinc = 0, hblockinc = 0;
	int vfixsize = 1, hfixsize = 1;

	// orient 0 is vertical, anything else horizontal
	public void setUnitInc(int orient, int unit)
	{
		if(orient == 0) vunitinc = unit;
		else hunitinc = unit;
	}
	public void setBlockInc(int orient, int block)
	{
		if(orient == 0) vblockinc = block;
		else hblockinc = block;
	}
	public int getUnitInc(int orient)
	{
		if(orient == 0) return vunitinc;
		return hunitinc;
	}
	public int getBlockInc(int orient)
	{
		if(orient == 0) return vblockinc;
		return hblockinc;
	}
	public void setFixSize(int orient, int f)
	{
		// Clamped to at least 1 so the modulo in the scroll methods never divides by zero.
		if(orient == 0) vfixsize = Math.max(1, f);
		else hfixsize = Math.max(1, f);
	}
	public int getFixSize(int orient)
	{
		if(orient == 0) return vfixsize;
		return hfixsize;
	}
	public int getScrollTrack(Scrollbar bar, int pos)
	{
		int fixsize = getFixSize(bar.getOrientation());
		// Adding half the fix size rounds to the nearest multiple: with fix size 10, 17 becomes 20
		// and 14 becomes 10; the result is then clamped to minimum..maximum-visibleAmount.
		pos += fixsize / 2;
		int v = pos - pos%fixsize;
		return Math.max(bar.getMinimum(), Math.min(bar.getMaximum()-bar.getVisibleAmount(), v));
	}
	public int getScrollUnitInc(Scrollbar bar, int dir)
	{
		int min = bar.getMinimum();
		int max = bar.getMaximum();
		int visibleamount = bar.getVisibleAmount();
		int value = bar.getValue();
		int fixsize = getFixSize(bar.getOrientation());
		int unitinc = getUnitInc(bar.getOrientation());
		if(dir > 0)
		{
			if(value+unitinc < max-visibleamount)
			{
				// Snaps the landing value down to a multiple of the fix size: value 5, step 16,
				// fix size 10 gives 21%10=1, so 15 is returned and the value becomes 20.
				return unitinc - (value+unitinc)%fixsize;
			}
			else
			{
				return max-visibleamount-value;
			}
		}
		else
		{
			// A dir of zero is treated as scrolling back.
			if(value-unitinc > min)
			{
				return -unitinc - (value-unitinc)%fixsize;
			}
			else
			{
				return min-value;
			}
		}
	}
	public int getScrollBlockInc(Scrollbar bar, int dir)
	{
		int min = bar.getMinimum();
		int max = bar.getMaximum();
		int visibleamount = bar.getVisibleAmount();
		int value = bar.getValue();
		int fixsize = getFixSize(bar.getOrientation());
		int blockinc = getBlockInc(bar.getOrientation());
		int bi = (blockinc > 0 ? blockinc : visibleamount);
		if(dir > 0)
		{
			if(value+bi < max-visibleamount)
			{
				return bi-(value+bi)%fixsize;
			}
			else
			{
				return max-visibleamount-value;
			}
		}
		else
		{
			if(value-bi > min)
			{
				return -bi-(value-bi)%fixsize;
			}
			else
			{
				return min-value;
			}
		}
	}
}
