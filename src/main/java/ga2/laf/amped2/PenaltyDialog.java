/*
 * Shows a modal error dialog built from a KWT layout, centred on the screen, with a localized
 * message and error code. show sets an automatic close deadline and wires the "ok" component.
 * updateFrame then checks that deadline on each frame and, once it passes, posts an action event
 * whose source is "ok".
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

public class PenaltyDialog extends Window
{
	/**
	 * Absolute clock time for the automatic close; updateFrame resets it to 0 after firing so the
	 * event is posted only once.
	 */
	int closetime;
	
	public void show(String msg, int code, int closeTime, KWTManager manager, ActionListener listener)
	throws Exception
	{

		closetime = getClock().getTime() + closeTime;
		
		KWTStruct struct = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/errordialog2.kwt"); //$NON-NLS-1$
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		{
			setModal(true);
			startmethod = "show"; //$NON-NLS-1$
			endmethod = "hide"; //$NON-NLS-1$
			setStruct(struct);
			bnd.set(struct.bnd);
			setPosition(new Vector2D(v.x*0.5f, v.y*0.5f), v);
			updateMatrix();
			
			setText("message", GameSetting.getSetting().getLocalText(msg)); //$NON-NLS-1$
			// A code of -1 is shown as 80 instead.
			setText("code", GameSetting.getSetting().getLocalText("$errdialog.code", code!=-1?code:80)); //$NON-NLS-1$ //$NON-NLS-2$
			
			findNamedComponent("ok", this) //$NON-NLS-1$
				.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						PenaltyDialog.this.end();
					}
				});
			// The caller's listener is added after the one that ends the dialog.
			findNamedComponent("ok", this).addActionListener(listener);
		}

		show(manager);
		
	}
	public void updateFrame()
	{
		if (closetime > 0 && getClock().getTime() > closetime)
		{
			ActionEvent ae = new ActionEvent(33024, 0);
			ae.setSource(findNamedComponent("ok", this));
			KWTManager.getEventQueue().postEvent(ae);
			closetime = 0;
		}
		super.updateFrame();
	}
	
}
