/*
 * Shows a registration progress message that other code updates through setText and finishes
 * through completed or close. The volatile done flag ensures that whichever finish comes first
 * ends the parent Window, which must be a Window. Later calls to close do nothing.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

public class RegistProgressDialog extends Container {
	volatile boolean done;
	TextFigure text;
	Container cancel;
	public volatile boolean canceled;

	public RegistProgressDialog(){
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/regist.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		text = (TextFigure)findNamedFigure("text", this);
		(cancel = (Container)findNamedComponent("cancel",this)).addActionListener(this);
		// The cancel button starts hidden and disabled, so actionPerformed can react to it only
		// after something enables it.
		cancel.setVisible(false);
		cancel.setEnabled(false);
	}
	public void setText(String s){ text.setText(s); }
	public void completed(String s){
		done=true;
		text.setText(s);
		playSound(1004);
		// Waits for the layout's "done" method to run before the window is ended.
		performMethodAndWait("done");
		((Window)getParent()).end();
	}
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==cancel&&!done){
			playSound(1005);
			close();
			// canceled is set after close, so code that sees canceled as true also finds done
			// already true.
			canceled=true;
		}
	}
	public void close(){
		if(done){ return; }
		done=true;
		((Window)getParent()).end();
	}
}
