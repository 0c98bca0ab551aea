/*
 * Modal window that shows its text as a label over a rectangle background filling its whole area.
 * A mouse press, release or click ends it. The background is built with the same values as
 * BasicConfirmDialog's, but there is no button strip, so the label and the background both take
 * the full size given to setRect.
 */
package raldelin.kwt.basic;

import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.MessageWindow;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseEvent;

public class BasicMessageWindow extends MessageWindow
{
	Figure backgroundFigure;
	TextFigure label;
	
	public BasicMessageWindow(String text)
	{
		super(text);
		label = new TextFigure(text);
		label.setColor(CosmicStyle.gray2);
		label.setAlignment(4);
		setModal(true);
		backgroundFigure = createBackgroundFigure();
	}
	
	public void setRect(float x,float y,float w,float h,float pivx,float pivy)
	{
		super.setRect(x, y, w, h, pivx, pivy);
		// The label gets the full height because there are no buttons to leave room for.
		label.setRect(0, 0, w, h);
		label.updateLayout();
		if(backgroundFigure != null)backgroundFigure.setRect(0,0,w, h);
	}
	
	public void paint(KWTGraphics g)
	{
		if(backgroundFigure != null)backgroundFigure.paint(g);
		label.paint(g);
		super.paint(g);
	}
	
	protected boolean processMouseEvent(MouseEvent e)
	{
		// any button press, release or click closes the window
		switch(e.getID())
		{
		case 500:
		case 501:
		case 502:
		case 16384:
		case 16385:
		// The event is consumed after end() and is still passed on to the base class. Other mouse
		// events go straight to super.
		case 16386:end();e.consume();break;
		}
		return super.processMouseEvent(e);
	}
	
	private Figure createBackgroundFigure()
	{
		DrawingFigure df;
		(df = new DrawingFigure()).setDrawingObject(new Rectangle(0,0,0,0,2));
		df.setFill(new Fill(147,141,124,255));
		df.setInnerStroke(new Stroke(2,new KWTColor(147,141,124,102),1,0.785f));
		df.setOuterStroke(new Stroke(1,new KWTColor(0,0,0,255),1,(float)(Math.PI*0.0d)));
		return df;
	}
	
	
}
