/*
 * A modal dialog that asks for one line of text and returns it from getText(). Enter in the field
 * and OK both store the field's text and end the dialog, while Cancel stores null. The window is
 * 80 high without a title and 100 high with one. Controls are placed from the bottom edge so that
 * they sit below any title.
 */
package tool.builder.ui;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

public class TextInputDialog extends Window implements ActionListener{

	Fill backfill = new Fill(160,160,160,255);
	Stroke dialogframei = new Stroke(2,new KWTColor(150,150,150),2.0f, 1f);
	Stroke dialogframeo = new Stroke(1,new KWTColor(  0,  0,  0),1.0f, 1f);
	TextFigure titleFigure;
	BasicTextField textField;
	FlatButton ok;
	FlatButton cancel;
	String text;

	public TextInputDialog(String titleMessage){
		// The short constructors use OK and Cancel labels and an empty field, and this one also
		// places the dialog at 300, 300.
		this(300, 300, titleMessage, "OK", "Cancel",null);
	}
	public TextInputDialog(float x, float y, String titleMessage){
		this(x, y, titleMessage, "OK", "Cancel",null);
	}
	public TextInputDialog(float x, float y, String titleMessage, String okMsg, String cancelMsg, String initialText){
		this.setRect(x, y, 240, 80);

		if(titleMessage != null && titleMessage.length() > 0){
			this.titleFigure = new TextFigure(titleMessage);
			this.titleFigure.setRect(20, 10, 200, 20);
			this.titleFigure.setColor(CosmicStyle.black);
			this.titleFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
			this.addFigure(this.titleFigure);
			this.setRect(x, y, 240, 100);
		}

		this.textField = new BasicTextField();
		// Rows depend on bnd.h: a height of 100 puts the field at y 30 and the buttons at y 60,
		// and a height of 80 puts them at 10 and 40.
		this.textField.setRect(10.0f, this.bnd.h-70f, 210f, 20f);
		if(initialText != null){
			this.textField.setText(initialText);
			// Selecting the initial text lets typing replace it.
			this.textField.selectAll();
		}
		this.ok = new FlatButton(okMsg);
		this.ok.setRect(110.0f, this.bnd.h-40f, 50f, 20f);
		this.cancel = new FlatButton(cancelMsg);
		this.cancel.setRect(170.0f, this.bnd.h - 40f, 50f, 20f);

		this.add(this.textField);
		this.add(this.ok);
		this.add(this.cancel);

		this.textField.addActionListener(this);
		this.ok.addActionListener(this);
		this.cancel.addActionListener(this);
		this.setModal(true);
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource() == this.textField){
			this.text = this.textField.getText();
			this.end();
		}else if(e.getSource() == this.cancel){ 
			this.text = null;
			this.end();
		}else if(e.getSource() == this.ok){
			this.text = this.textField.getText();
			this.end();
		}
	}

	public void paint(KWTGraphics g){
		g.setFill(this.backfill);
		g.fillRect(0f, 0f, this.bnd.w, this.bnd.h, 4f);

		g.setStroke(this.dialogframei, this.dialogframeo);
		g.drawRect(0f, 0f, this.bnd.w, this.bnd.h, 4f);
		super.paint(g);
	}

	public String getText(){
		// Focus is requested before start() so that keys go straight to the field.
		this.textField.requestFocus();
		super.start();
		return this.text;
	}
}
