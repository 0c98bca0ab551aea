/*
 * Dialog content that lays an inline web view for the given URL over its "web" figure. updateFrame
 * opens the view once, after the window is attached to a manager, no method animation is running,
 * and more than three such frames have passed. Opening and hiding are both queued through
 * GLRegistry as GLRunnables, which also switch the cursor mode. end hides the view, then ends the
 * parent AmpedDialog.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedDialog;

import raldelin.app.Console;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;

public class SDOARealNameCheckWindow extends Container{
	KWTStruct srt;
	Figure web;
	Container close;
	String url;
	boolean webopened;
	int __cnt;
	public SDOARealNameCheckWindow(String _url){
		srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sdoarealnamecheck.kwt");
		setStruct(srt); bnd.set(srt.bnd);
		
		web=findNamedFigure("web",this);
		(close=(Container)findNamedComponent("close",this)).addActionListener(this);
		url=_url;
	}
	@Override public void updateFrame(){
		super.updateFrame();
		// open the inline web view a few frames after the window has settled
		if(url!=null&&!url.equals("")&&getKWTManager()!=null&&!webopened&&!isMethodRunning()){
			if(++__cnt>3){
				webopened=true;
				showWeb();	
			}
			
		}
	}
	protected boolean checkEnd(Event e){
		switch(e.getID()){
		// Only event id 16385 ends this content.
		case 16385:
			return true;
		default:
			return false;
		}
	}
	void showWeb(){
		GLRegistry.registerProc(new GLRunnable(){
			public void run(GLGraphics g){
				// Transforms the figure's rect by the global matrix to get the on-screen area
				// passed to showInlineWeb.
				Rect2D r=web.getRect(new Rect2D());
				Matrix m=getGlobalMatrix(new KWTMatrix()).setInto(new Matrix());
				r.transform(m);
				
        		Console con=Console.getConsole();
        	    con.setInlineWebURL(url);
        	    con.showInlineWeb((int)r.x,(int)r.y,(int)r.w,(int)r.h);
        	    // The cursor mode is set to 1 while the view is shown; closeWeb restores 0.
        	    getKWTManager().setCursorMode(1);
			}
		});
	}
	void closeWeb(){
		GLRegistry.registerProc(new GLRunnable(){
			public void run(GLGraphics g){
				Console con=Console.getConsole();
	    	    con.hideInlineWeb();
	    	    getKWTManager().setCursorMode(0);
			}
		});
	}
	
	/**
	 * The parent must be an AmpedDialog, or the cast fails.
	 */
	void close(){
		((AmpedDialog)getParent()).end();
	}
	public void end(){
		// The web view is hidden before the dialog ends.
		closeWeb();
		close();
	}
	@Override
	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		if(src==close){
			playSound(1008);
			close.performMethodAndWait("blink");
			end();
		}
	}
}
