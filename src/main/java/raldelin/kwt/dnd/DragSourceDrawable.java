/*
 * Lets a drag source report the bounds of its drag image for a given position and paint that
 * image.
 */
package raldelin.kwt.dnd;

import raldelin.geom.Rect2D;
import raldelin.kwt.KWTGraphics;

public interface DragSourceDrawable{
	public Rect2D getDragSourceBounds(float x,float y,Rect2D r);
	public void paintDragSource(KWTGraphics g);
}
