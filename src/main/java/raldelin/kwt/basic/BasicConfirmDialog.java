/*
 * Modal yes/no dialog that shows its text as a label over a rectangle background, with OK and
 * CANCEL buttons in a strip along the bottom. The dialog registers itself as the action listener
 * of both buttons. The OK button and the Enter key set the state to true and then end the dialog.
 * The CANCEL button and the Escape key end it without setting the state. setRect sizes the label,
 * buttons and background to the given width and height.
 */
package raldelin.kwt.basic;

import raldelin.kwt.ConfirmDialog;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;

public class BasicConfirmDialog extends ConfirmDialog implements ActionListener
{
	Figure backgroundFigure;
	TextFigure label;
	BasicButton ok, cancel;
	
	public BasicConfirmDialog(String text)
	{
		super(text);
		label = new TextFigure(text);
		label.setColor(CosmicStyle.gray2);
		label.setAlignment(4);
		ok = new BasicButton("OK");
		cancel = new BasicButton("CANCEL");
		add(ok);
		add(cancel);
		setModal(true);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		// Both paint and setRect skip a null background figure, so the dialog still works without
		// one.
		backgroundFigure = createBackgroundFigure();
	}
	
	public void paint(KWTGraphics g)
	{
		if(backgroundFigure != null)backgroundFigure.paint(g);
		label.paint(g);
		// super.paint runs last, so whatever the base class draws lands above the background and
		// the label.
		super.paint(g);
	}
	
	public void start()
	{
		// Focus is requested before starting so that key events reach processKeyEvent and
		// keyPressed.
		requestFocus();
		super.start();
	}
	
	public void setRect(float x,float y,float w,float h,float pivx,float pivy)
	{
		super.setRect(x, y, w, h, pivx, pivy);
		// The label takes everything above a 32-pixel bottom strip, and the two buttons split the
		// strip's width with 8-pixel gaps. Example with w=200 and h=100: the label is 200x68, each
		// button is (200-24)*0.5=88 wide at y=76, OK sits at x=8 and CANCEL at x=16+88=104.
		label.setRect(0, 0, w, h-32);
		label.updateLayout();
		ok.setRect(8,h-24,(w-24)*0.5f,16);
		cancel.setRect(16+((w-24)*0.5f),h-24,(w-24)*0.5f,16);
		if(backgroundFigure != null)backgroundFigure.setRect(0,0,w, h);
	}
	
	protected boolean processKeyEvent(KeyEvent e)
	{
		switch(e.getID())
		{
		case 401:keyPressed(e);break; // key pressed
		}
		// Every key event is consumed here, whatever its type, and is then still passed to the
		// base class.
		e.consume();
		return super.processKeyEvent(e);
	}
	
	/**
	 * setState(true) comes before end() so the state is already set when the dialog finishes. Any
	 * other key code is ignored.
	 */
	public void keyPressed(KeyEvent e)
	{
		switch(e.getKeyCode())
		{
			case 10:setState(true);end();break; // enter
			case 27:end();break; // escape
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Sources are compared by identity against the two buttons. Any other source does nothing.
		if(e.getSource() == cancel)end();
		else if(e.getSource() == ok)
		{
			setState(true);
			end();
		}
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
