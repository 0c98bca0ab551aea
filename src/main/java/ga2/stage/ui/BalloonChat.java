/*
 * Shows a chat speech balloon with a speaker name and message. Its layout comes from a per-id file
 * picked by how many lines the message wraps to, and it is tinted by a type code. Its pointer
 * piece bends or hides depending on how far the balloon moves. updateFrame hides it once a
 * deadline passes, and that deadline grows with message length. finishContainerData binds the
 * named figures that the other methods use.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;

import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

public class BalloonChat extends Container {
	String id;
	TextFigure speaker;
	TextFigure msg;
	DrawingFigure line;
	
	Container balloon;
	Container allow;
	
	/**
	 * Reused by setColor. Type codes without a case, such as 3 or 5, keep the previous color.
	 */
	KWTColor col = new KWTColor(204, 0, 0);
	

	int time;
	
	
	public BalloonChat(String s){
		id = s;
	}

	protected void finishContainerData(){
		speaker = (TextFigure) findNamedFigure("name", this);
		msg = (TextFigure) findNamedFigure("msg", this);
		line = (DrawingFigure) findNamedFigure("line", this);
		balloon = (Container) findNamedComponent("balloon", this);
		allow = (Container) findNamedComponent("allow", this);
		
		setEnabled(false);
		speaker.enableTranslate(false);
		msg.enableTranslate(false);
		
	}
	
	public void setSpeaker(String s){
	
	}
	
	public void setMessage(String n, String s, int type){
		// The single-step layout is applied first so that the message's wrapped line count can be
		// measured.
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/chat/" + id + "_1" + ".kwt");
		setStruct(srt);
		speaker.setText(n);
		msg.setText(s);
		
		// switch to a taller layout for longer messages
		if(msg.getLines() > 2){
			// 3 to 6 or more lines map to layouts _2 to _5; for example, 4 lines loads _3.
			int line = msg.getLines();
			if(line > 6) line = 6;
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/chat/" + id + "_" + (line-1) + ".kwt");
			clear();
			setStruct(srt);
			speaker.setText(n);
			msg.setText(s);
		}
		
		bnd.set(srt.bnd);
		updateMatrix();
		// Hide deadline is 1000 plus 200 per character, e.g. 10 characters gives now + 3000.
		time = Clock.time() + (1000 + 200 * s.length());
		allow.skipFrameTo(1f);
		
		setColor(type);
	}

	public void setScale(float s){
		Place p = this.p;
		this.p.sy = s;
		p.sx = s;
		updateMatrix();
	}
	
	public void setColor(int type){
		
		switch(type){
		case 0:
			col.set(204,0,0, 255);
			break;
		case 1:
			col.set(210,181,0, 255);
			break;
		case 2:
			col.set(0,165,210, 255);
			break;
		case 4:
			col.set(210,109,0, 255);
			break;
		case 6:
			col.set(134,56,255, 255);
			break;
		case 7:
			col.set(255,161,170, 255);
			break;
		case 8:
			col.set(204,0,0, 255);
			break;
		}
		// The name uses alpha 255. The line fill, the pointer's "a" color and the balloon's "b2"
		// color are set after alpha becomes 127.
		col.a = (byte)255;
		speaker.setColor(col);
		col.a = 127;
		line.getFill().setType(1);
		line.getFill().setColor(col);
		allow.setColor("a", col.getInt());
		balloon.setColor("b2", col.getInt());
		
	}
	
	public void adjustPosition(float x, float y){
		float dx = x - p.x;
		float dy = y - p.y;
		
		// Hides the pointer for a horizontal jump of 160 or more or a rise in y above 20. Between
		// 6 and 160 it picks frame 1 - dx * 0.01, e.g. dx = 50 gives 0.5 and dx = -50 gives 1.5.
		if(Math.abs(dx) >= 160f || dy > 20f){
			allow.setVisible(false);
		}
		else if(Math.abs(dx) >= 6f){
			allow.setVisible(true);
			allow.skipFrameTo(1f-dx*0.01f);
		}
		else{
			allow.setVisible(true);
			allow.skipFrameTo(1f);
		}
		
		p.setPosition(x, y);
		updateMatrix();
	}
	
	public void updateFrame(){
		super.updateFrame();
		// time of 0 means no hide is pending, so "hide" runs once per message.
		if(time > 0 && time < Clock.time()){
			performMethod("hide");
			time = 0;
		}
	}

}
