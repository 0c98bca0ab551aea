/*
 * A modal dialog that edits a rectangle as four integer fields. getRect copies the given
 * rectangle, shows its truncated values and runs the dialog. It returns the copy with the parsed
 * values after OK, or null after Cancel. Enter in any field only rewrites all four fields to their
 * parsed values.
 */
package tool.builder.ui;

import raldelin.geom.Rect2D;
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

public class RectInputDialog extends Window implements ActionListener{

	Fill backfill = new Fill(160,160,160,255);
	Stroke dialogframei = new Stroke(2,new KWTColor(150,150,150),2.0f, 1f);
	Stroke dialogframeo = new Stroke(1,new KWTColor(  0,  0,  0),1.0f, 1f);
	TextFigure titleFigure;
	BasicTextField fx, fy, fw, fh;
	FlatButton ok;
	FlatButton cancel;
	Rect2D rec;

	public RectInputDialog(){
		this.setRect(300, 300, 240, 80);

		this.titleFigure = new TextFigure("Enter Bound Rect size -");
		this.titleFigure.setRect(20, 10, 200, 20);
		this.titleFigure.setColor(CosmicStyle.black);
		this.titleFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
		this.addFigure(this.titleFigure);

		// The height is raised to 100 before the controls are placed, so rows built from bnd.h
		// land at y 30 for the fields and y 60 for the buttons.
		this.setRect(300, 300, 240, 100);

		this.fx = new BasicTextField();
		this.fx.setRect(20.0f, this.bnd.h-70f,  40f, 20f);
		this.fy = new BasicTextField();
		this.fy.setRect(70.0f, this.bnd.h-70f,  40f, 20f);
		this.fw = new BasicTextField();
		this.fw.setRect(120.0f, this.bnd.h-70f, 40f, 20f);
		this.fh = new BasicTextField();
		this.fh.setRect(170.0f, this.bnd.h-70f, 40f, 20f);
		this.ok = new FlatButton("OK");
		this.ok.setRect(110.0f, this.bnd.h-40f, 50f, 20f);
		this.cancel = new FlatButton("Cancel");
		this.cancel.setRect(170.0f, this.bnd.h - 40f, 50f, 20f);

		this.add(this.fx);
		this.add(this.fy);
		this.add(this.fw);
		this.add(this.fh);
		this.add(this.ok);
		this.add(this.cancel);

		this.fx.addActionListener(this);
		this.fy.addActionListener(this);
		this.fw.addActionListener(this);
		this.fh.addActionListener(this);
		this.ok.addActionListener(this);
		this.cancel.addActionListener(this);
		this.setModal(true);
	}

	// 先頭の符号と数字だけを読み取り、数字以外が来たらそこで打ち切る
	private int toValue(String s){
		// Trimming first keeps surrounding spaces from stopping the scan, and empty text gives 0.
		// For example, " -12px" reads as -12, "3.5" as 3, and a lone "-" as 0.
		s = s.trim();
		int len = s.length();
		if(len == 0)
			return 0;
		int v = 0;
		int idx = 0;
		int sign = 1;
		if(s.charAt(0) == '-'){
			sign = -1;
			idx ++;
		}
		for(; idx < len; idx ++){
			char c = s.charAt(idx);
			if(c < '0' || c > '9')
				break;
			v = (c - '0') + v * 10;
		}
		v *= sign;
		return v;
	}

	private void updateField(){
		// Writing the parsed values back shows the user what OK will store; for example, "12px"
		// becomes "12".
		this.fx.setText(toValue(this.fx.getText()) + "");
		this.fy.setText(toValue(this.fy.getText()) + "");
		this.fw.setText(toValue(this.fw.getText()) + "");
		this.fh.setText(toValue(this.fh.getText()) + "");
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource() instanceof BasicTextField){
			this.updateField();
		}else if(e.getSource() == this.cancel){ 
			this.rec = null;
			this.end();
		}else if(e.getSource() == this.ok){
			int x = this.toValue(this.fx.getText());
			int y = this.toValue(this.fy.getText());
			int w = this.toValue(this.fw.getText());
			int h = this.toValue(this.fh.getText());
			// rec is the copy made in getRect, so the caller's rectangle object is not modified.
			this.rec.set(x, y, w, h);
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

	public Rect2D getRect(Rect2D _rec){
		this.rec = new Rect2D();
		this.rec.set(_rec);
		// The cast truncates toward zero, so 10.7 shows as "10".
		this.fx.setText(((int)this.rec.x) + "");
		this.fy.setText(((int)this.rec.y) + "");
		this.fw.setText(((int)this.rec.w) + "");
		this.fh.setText(((int)this.rec.h) + "");
		this.fx.requestFocus();
		super.start();
		return this.rec;
	}
}
