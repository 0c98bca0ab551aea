/*
 * Base for shapes that can be hit-tested, moved, resized, turned into a path, filled and outlined,
 * with quarter-circle tables shared by all subclasses.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;

public abstract class DrawingObject implements Cloneable
{
	protected static float rotx[][] = new float[20][];
	protected static float roty[][] = new float[20][];

	public static final int divsize = 20;

	static
	{
		// Row n holds n points strictly inside a quarter turn, at angles (j+1)/(n+1)·π/2, stored
		// as 1−cos and 1−sin; for n=1 that is one point at 45°, about 0.293 for both.
		for(int n = 0; n < divsize; n++)
		{
			rotx[n] = new float[n];
			roty[n] = new float[n];
			for(int j = 0; j < n; j++)
			{
				double th = ((double)(j+1)/(n+1)) * 0.5 * Math.PI;
				rotx[n][j] = (float)(1d - Math.cos(th));
				roty[n][j] = (float)(1d - Math.sin(th));
			}
		}
	}

	public Object clone()
	{
		Object o = null;
		try
		{
			o = super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// This cannot happen here, because the class implements Cloneable; Object.clone gives
			// a shallow copy.
			throw new InternalError(e.getMessage());
		}
		return o;
	}

	public abstract boolean contains(float x, float y);
	public abstract void translate(float x, float y);
	public abstract void setRect(float x, float y, float width, float height);
	public abstract Rect2D getRect(Rect2D r);
	public abstract DrawingPath toPath(DrawingPath path);
	public abstract void fill(KWTGraphics g);
	public abstract void draw(KWTGraphics g);
}
