/*
 * Ellipse inside the w by h bounds, drawn as four quarter arcs from the shared rotx/roty tables.
 * Each arc has vertical radius h/2 and horizontal radius h/2 times w/h, which equals w/2, so the
 * straight edges between arcs have zero length. set and readExternal recompute the segment count
 * and aspect that fill and draw depend on. Only the four bounds are serialized; the derived fields
 * are transient and are rebuilt when read.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect2D;

public class Circle extends DrawingObject 
implements Externalizable 
{
	public static final int serialVersionUID=1;

	public float x,y,w,h;
	
	transient int div;
	transient float aspect;
	
	public void set(float _x,float _y,float _w,float _h)
	{
		x=_x;
		y=_y;
		w=_w;
		h=_h;

		updateFunc();
	}

	public void updateFunc()
	{
		float max=Math.max(w,h);
		aspect=w/h;

		// number of segments per corner, growing with size
		if(max<4f) div=1;
		else
		if(max<12f)
		{
			// For sizes from 4 up to 12, max*0.075 stays below 0.9, so this always gives 1
			// segment.
			div=Math.min(4,(int)(max*0.075f*1.0f)+1);
		}
		else
		{
			// Worked: max 100 gives (int)4.5+1=5, which is raised to 6; max 400 gives 19; anything
			// larger is held at 19.
			div=Math.max(6,(int)(max*0.075f*0.6f)+1);
			if(div>=20) div=19;
		}
	
	}
	
	/**
	 * Hit test uses the bounding box, so points in the corners outside the curve still count as
	 * inside.
	 */
	public boolean contains(float _x,float _y)
	{
		if(	_x>=x && _x<= (x+w) &&
			_y>=y && _y<= (y+h))
			return true;
		else return false;
	}

	public void translate(float _x,float _y)
	{
		x+=_x;
		y+=_y;
	}


	public void setRect(float x,float y,float width,float height)
	{
		set(x,y,width,height);
	}
	public Rect2D getRect(Rect2D r)
	{
		return r.set(x,y,w,h);
	}


	public DrawingPath toPath(DrawingPath buf)
	{
		// Returns the buffer unchanged; no segments are added for this shape.
		return buf;
	}

	public void fill(KWTGraphics g)
	{
		float r=h*0.5f;

		float[] rx=DrawingObject.rotx[div];
		float[] ry=DrawingObject.roty[div];

		g.beginFill();
		// The first fill point is the centre, then the outline follows clockwise from (x, y+r) and
		// returns to that same point.
		g.processFill(x+w*0.5f,y+h*0.5f);
		
		g.processFill(x,y+r);		
		
		int l;
		for(l=0;l<div;l++)
			g.processFill(x+r*rx[l]*aspect,y+r*ry[l]);

		g.processFill(x+r*aspect,y);
		g.processFill(x+w-r*aspect,y);

		for(l=0;l<div;l++)
			g.processFill(x+w-r*ry[l]*aspect,y+r*rx[l]);

		g.processFill(x+w,y+r);
		g.processFill(x+w,y+h-r);

		for(l=0;l<div;l++)
			g.processFill(x+w-r*rx[l]*aspect,y+h-r*ry[l]);

		g.processFill(x+w-r*aspect,y+h);
		g.processFill(x+r*aspect,y+h);

		for(l=0;l<div;l++)
			g.processFill(x+r*ry[l]*aspect,y+h-r*rx[l]);

		g.processFill(x,y+h-r);


		g.processFill(x,y+r);	


		g.endFill();
	
	}
	public void draw(KWTGraphics g)
	{
		float r=h*0.5f;

		float[] rx=DrawingObject.rotx[div];
		float[] ry=DrawingObject.roty[div];

		g.beginStroke();

		g.processStroke(x,y+r);
		
		int l;
		for(l=0;l<div;l++)
			g.processStroke(x+r*rx[l]*aspect,(float)(y+r*ry[l]));

		g.processStroke(x+r*aspect,y);
		g.processStroke(x+w-r*aspect,y);

		for(l=0;l<div;l++)
			g.processStroke(x+w-r*ry[l]*aspect,y+r*rx[l]);

		g.processStroke(x+w,y+r);
		g.processStroke(x+w,y+h-r);

		for(l=0;l<div;l++)
			g.processStroke(x+w-r*rx[l]*aspect,y+h-r*ry[l]);

		g.processStroke(x+w-r*aspect,y+h);
		g.processStroke(x+r*aspect,y+h);

		for(l=0;l<div;l++)
			g.processStroke(x+r*ry[l]*aspect,y+h-r*rx[l]);

		g.processStroke(x,y+h-r);


		g.processStroke(x,(float)(y+r));	


		g.endStroke(true);
	
	}

	public void writeExternal(ObjectOutput out)throws IOException
	{
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(w);
		out.writeFloat(h);
	}

	public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException
	{	
		x=in.readFloat();
		y=in.readFloat();
		w=in.readFloat();
		h=in.readFloat();
		
		updateFunc();
	}
	

}
