/*
 * Modal progress box for login that shows status text and, once the cancel button is made visible
 * elsewhere, lets the user cancel. The done flag makes sure completion and cancellation end the
 * window only once between them, and canceled tells the login code that the user gave up.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

/**
 * ログイン進行状態を表示するダイアログ
 */
public class LoginProgressDialog extends Container {
	
    /**
     * Volatile because completion and cancellation can happen on different threads.
     */
    volatile boolean done;
	TextFigure text;
	
	Container cancel;
	public volatile boolean canceled;
	
	public LoginProgressDialog() {
		//インスタンス
		KWTStruct srt = (KWTStruct)LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/login2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		text = (TextFigure)findNamedFigure("text", this);

		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);
		cancel.setVisible(false);
		cancel.setEnabled(false);
	}
	
	public void setText(String s) { text.setText(s); }
	
	public void completed(String s) {
	    // Setting done first makes later cancel presses and close calls do nothing.
	    done = true;
		text.setText(s);
		playSound(1004);
		performMethodAndWait("done");
		((Window)getParent()).end();
	}
	
    public void actionPerformed(ActionEvent e) {
    	Object src = e.getSource();
    	if (src == cancel && !done) {
    		playSound(1005);
    		close();
    		// Set after close, so whoever polls it sees the window already ending.
    		canceled = true;
    	}
    }
    
    public void close() {
        if (done) return;
        done = true;
		((Window)getParent()).end();
    }
}
