/*
 * Modal confirmation window with a caption and three FlatButtons, labelled yes, no and cancel by
 * default. Each button reports to actionPerformed, which stores the matching option constant and
 * calls end. getOption calls start and then returns whatever option holds at that point.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

public 
class OptionDialog extends Window implements ActionListener{

	public static final int YES_OPTION = 1, NO_OPTION = 2, CANCEL_OPTION = 3; 

	private Fill backfill = new Fill(80, 80, 80, 255);

	private FlatButton yes, no, cancel;
	private Stroke dialogframei = new Stroke(2, new KWTColor(150, 150, 150), 2f, 1f);
	private Stroke dialogframeo = new Stroke(1, new KWTColor(0, 0, 0), 1f, 1f);
	
	/**
	 * Stays 0 until a button fires, because the constants start at 1.
	 */
	private int option;
	
	public OptionDialog(String message){
		this(message, "yes", "no", "cancel");
	}

	public OptionDialog(String message, String yesMsg, String noMsg, String cancelMsg){
		// Fixed 240x100 window; the buttons are 50 wide with 10-unit gaps, at x 50, 110 and 170 on
		// row y 60.
		setRect(300f, 300f, 240f, 100f);

		TextFigure captionFigure = new TextFigure(message);
		TextStyle textStyle = new TextStyle("gothic");
		captionFigure.setTextStyle(textStyle, KWTManager.getLibrary());
		captionFigure.setRect(10f, 6f, 200f, 20f);
		addFigure(captionFigure);
		
		yes = new FlatButton(yesMsg);
		yes.setRect(50f, 60f, 50f, 20f);
		no = new FlatButton(noMsg);
		no.setRect(110f, 60f, 50f, 20f);
		cancel = new FlatButton(cancelMsg);
		cancel.setRect(170f, 60f, 50f, 20f);

		add(yes);
		add(no);
		add(cancel);
		

		yes.addActionListener(this);
		no.addActionListener(this);
		cancel.addActionListener(this);


		setModal(true);
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource() == yes){
			option = YES_OPTION;
			this.end();
		}
		else if(e.getSource() == no){
			option = NO_OPTION;
			end();
		}
		else if(e.getSource() == cancel){
			option = CANCEL_OPTION;
			end();
		}
	}


	
	@Override
	public void paint(KWTGraphics g){
		// Background and frame are drawn before super.paint so the caption and buttons appear on
		// top.
		g.setFill(backfill);
		g.fillRect(0f, 0f, bnd.w,bnd.h, 0f);

		g.setStroke(dialogframei, dialogframeo);
		g.drawRect(0f, 0f, bnd.w,bnd.h, 4f);

		super.paint(g);
	}
	
	public int getOption(){
		super.start();
		return option;
	}

}
