/*
 * Wraps a content container in a modal window with an 8-pixel border, an animated opening, and
 * optional auto-close and hot keys. setContainer sizes the window around the content and must run
 * before key events arrive, since processKeyEvent forwards to cnt without a check. The static
 * helpers build a dialog, center it on the look-and-feel size dimension and show it. The hot-key
 * variants return keypressed. showErrorDialog and showInfoDialog instead load a window layout and
 * wire up its named buttons.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;

import java.util.Hashtable;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;

public class AmpedDialog extends Window
{
    Container cnt;

    Texture back;
	int closetime;
	Texture c16;
	/**
	 * Stays -1 unless a hot key ended the dialog; -2 marks the configured key or code 27, and any
	 * other hot key stores its own key code.
	 */
	int keypressed = -1;
	/**
	 * -1 turns off all hot-key handling in processKeyEvent.
	 */
	int escapekey = -1;
	public AmpedDialog()
	{
		Hashtable t = new Hashtable();
		t.put("show",new KWTMethod().play(0,9,50,1,true));
        t.put("hide",new KWTMethod().play(9,0,50,1,true).disappear(true));
		setMethods(t);
		
	    back = (Texture) KWTManager.getLibrary().getImage("panel_3");
		c16 = (Texture) KWTManager.getLibrary().getImage("c16");
		opensid = -1;
		closesid = 1023;
		setModal(true);
	}
	public void setContainer(Container c)
	{
		cnt = c;
		float cw = c.bnd.w;
		float ch = c.bnd.h;
		// The window is centered on its origin and is 16 larger than the content: a 200 by 100
		// content gives bnd (-100,-50,216,116), with the content placed at (8,8).
		bnd.set(-(int) (cw*.5f),-(int) (ch*.5f),cw+16,ch+16);
		cnt.setRect(8,8,cw,ch);
		add(cnt);
		cnt.getEntry().setName("dialog");
		updateMatrix();
	}
	public void autoClose(int time)
	{
		// closetime holds an absolute clock time; 0 means no auto close, because updateFrame only
		// checks it when it is positive.
		closetime = getClock().getTime()+time;
	}
    public void updateFrame()
	{
		if(closetime>0)
		if(getClock().getTime()>closetime)
			end();
		super.updateFrame();
	}
	protected boolean processKeyEvent(KeyEvent e) 
	{
		// The content sees every key first. Hot keys are then checked only when no modifier is
		// held, the language is kr, the event ID is 401 and no method animation is running.
		cnt.keyEvent(e);

		if(escapekey!=-1)
		{
			// hot keys are ignored while a modifier key is held
			if((getKWTManager().getModifires()&0xc0)==0)
			{
				GameSetting set = GameSetting.getSetting();
				if(set.isLanguage("kr"))
				{
					if(e.getID()==401)
						if(!isMethodRunning())
						{
							if(e.getKeyCode()==escapekey)
							{
								keypressed=-2;
								end();
							}else
							{
								// Code 27 behaves like the configured key, and codes 112 to 119
								// store their own code as the result; each match ends the dialog.
								switch(e.getKeyCode())
								{
									case 27:
										keypressed=-2;
										end();
										break;
									case 112:
									case 113:
									case 114:
									case 115:
									case 116:
									case 117:
									case 118:
									case 119:
										keypressed=e.getKeyCode();
										end();
									break;
								}
							}
						}
				}
			}
		}
		return super.processKeyEvent(e);
	}
	public void setEscapeKey(int esc)
	{
		escapekey=esc;
	}
   public void start()
    {
        // Order: focus, run show on the window and then on the content, make the window visible,
        // and only then hand over to super.start.
        requestFocus();
        performMethod("show");
        if(cnt!=null)cnt.performMethod("show");
        setVisible(true);
        super.start();
    }
    public void end()
    {
        // super.end is called directly only when performMethod reports false for hide.
        if(!performMethod("hide"))super.end();
    }
    public void paint(KWTGraphics g)
    {
		boolean drawcnt = true;
    	float f = getFrame();
		float w,h;
		g.kglColor1ui(0xFFFFFFFF);
		g.kglSetEnable(3042,true);
	g.kglSetBlend(4);
		// Below frame 7 only a growing glow is drawn and the content is hidden. The size scales as
		// (min(f,5)/5)^2, so at f=2 the box is 0.16 of full size. After frame 3 a white box grows
		// the same way from (f-3)/5, reaching 0.36 at f=6.
		if(f<7)
		{
			drawcnt=false;
			float cx = bnd.w*.5f;
		float cy = bnd.h*.5f;
			float t = Math.min(f,5)/5;
			t=t*t;
			w= cx*t;
			h= cy*t;
			g.kglColor1ui(0xAADDFF60);
			c16.draw(cx-w,cy-h,w*2,h*2,g);
			if(f>3)
			{
				t=(f-3)/5;
				t=t*t;
				w= cx*t;
				h= cy*t;
				
				g.kglColor1ui(0xFFFFFFFF);
				c16.draw(cx-w,cy-h,w*2,h*2,g);
			}
		}else
		{
			// From frame 7 the content is shown, and until frame 9 a full-size overlay fades with
			// alpha (9-f)*0.5: 1 at f=7 and 0.5 at f=8.
			if(f<9)
			{
				g.kglColor4f(1,1,1,(9-f)*.5f);
				c16.draw(0,0,bnd.w,bnd.h,g);
			}
			
			g.kglSetBlend(1);
			// The panel is drawn 5 pixels larger than the bounds on both axes.
			back.draw(0,0,bnd.w+5,bnd.h+5,g);
		}
		g.kglSetEnable(3042,false);
		if(drawcnt)
		super.paint(g);
    }
	public static void showAmpedDialog(Container cnt,KWTManager m)
	{
		showAmpedDialog(cnt,m,0);
	}
	public static void showAmpedDialog(Container cnt,KWTManager m,int closetime)
	{
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		AmpedDialog d = new AmpedDialog();
		d.setContainer(cnt);
		d.setPosition(v.x*.5f,v.y*.5f,v);
		d.updateMatrix();
		if(closetime>0)
			d.autoClose(closetime);

		d.show(m);
	}
	public static void showAmpedDialog(Container cnt,KWTManager m,int closetime,Container rc,Container.Entry fr)
	{
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		AmpedDialog d = new AmpedDialog();
		d.setContainer(cnt);
		d.setPosition(v.x*.5f,v.y*.5f,v);
		d.updateMatrix();
		if(closetime>0)
			d.autoClose(closetime);

		d.show(rc,fr);
	}
	public static int showAmpedDialogHotKeyEnabled(Container cnt,KWTManager m,int escapeKey)
	{
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		AmpedDialog d = new AmpedDialog();
		d.setContainer(cnt);
		d.setPosition(v.x*.5f,v.y*.5f,v);
		d.updateMatrix();
		d.setEscapeKey(escapeKey);
		d.show(m);
		// keypressed is read as it stands when show returns.
		return d.keypressed;
	}
public static int showAmpedDialogHotKeyEnabled(Container cnt,float dx,float dy,KWTManager m,int escapeKey)
	{
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		AmpedDialog d = new AmpedDialog();
		d.setContainer(cnt);
		// dx and dy shift the dialog away from the screen center.
		d.setPosition(dx+v.x*.5f,dy+v.y*.5f,v);
		d.updateMatrix();
		d.setEscapeKey(escapeKey);
		d.show(m);
		return d.keypressed;
	}
	public static void showAmpedDialog(Container cnt,float dx,float dy,KWTManager m)
	{
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		AmpedDialog d = new AmpedDialog();
		d.setModal(true);
		d.setContainer(cnt);
		d.setPosition(dx+v.x*.5f,dy+v.y*.5f,v);
		d.updateMatrix();
		d.show(m);
	}

	public static AmpedDialog showNonModalAmpedDialog(Container cnt,float dx,float dy,KWTManager m)
	{
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		AmpedDialog d = new AmpedDialog();
		d.setModal(false);
		d.setContainer(cnt);
		d.setPosition(dx+v.x*.5f,dy+v.y*.5f,v);
		d.updateMatrix();
		d.show(m);
		// The dialog is returned so the caller can keep hold of the non-modal window.
		return d;
	}
	public static void showErrorDialog(String msg,Object errobj,KWTManager m)
	{
        KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/errordialog2.kwt");

			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        final Window w = new Window();

        w.setModal(true);
        w.startmethod="show";
        w.endmethod="hide";

        w.setStruct(srt);
        w.bnd.set(srt.bnd);
			w.setPosition(new Vector2D(v.x*.5f,v.y*.5f),v);
			w.updateMatrix();

        int err;
        // Only an AmpedException carries an ID; any other object gets -1 and an empty code line.
        if(errobj instanceof AmpedException)
        {
            err = ((AmpedException) errobj).getErrorID();
            w.setText("code",String.format(GameSetting.getSetting().getLocalText("$errdialog.code"),err));
        }else
        {
            err = -1;
            w.setText("code","");
        }
        if(msg==null)
        msg = GameSetting.getSetting().getLocalText("$error.amped."+Integer.toHexString(err&0xFF));
        // msg goes through getLocalText here as well, so text already looked up on the line above
        // passes through it a second time.
        w.setText("message",GameSetting.getSetting().getLocalText(msg));
		
		findNamedComponent("ok",w).addActionListener(new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                        w.playSound(1004);
                        ((Container) e.getSource()).performMethod("blink");
                        try
                        {
                            // The end of the window is delayed by 200 ms after the blink starts;
                            // any exception from the sleep is swallowed.
                            Thread.sleep(200);

                        }catch(Exception e1)
				{

                }
                        w.end();
                    }
                });
        // Any Exception gets its stack trace printed, whatever its type.
        if(errobj instanceof Exception)
        {
		    System.out.println("ERROR DIALOG EXCEPTION : ");
            ((Exception) errobj).printStackTrace();
        }
        w.show(m);
	}
	public static void showInfoDialog(String msg,KWTManager m)
	{
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/infopopup3.kwt");

			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        final Window w = new Window();

        w.setModal(true);
        w.startmethod="show";
        w.endmethod="hide";

        w.setStruct(srt);
        w.bnd.set(srt.bnd);
			w.setPosition(v.x*.5f,v.y*.5f,v);
			w.updateMatrix();
		if(msg!=null)
        w.setText("message",GameSetting.getSetting().getLocalText(msg));
		
		findNamedComponent("ok",w).addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    w.playSound(1004);
                     ((Container) e.getSource()).performMethod("blink");
                     try
                     {
                         Thread.sleep(200);

                     }catch(Exception e1){}
                        w.end();
                    }
                });

		GetAmped2 ga2 = GetAmped2.getAmped2();
		// Without a website the web button is hidden and disabled; its listener is still attached,
		// but it checks the URL again when clicked.
		if(ga2.entrance.website==null)
		{
			findNamedComponent("web",w).setVisible(false);
			findNamedComponent("web",w).setEnabled(false);
		}

		findNamedComponent("web",w).addActionListener(new ActionListener()
		{
                public void actionPerformed(ActionEvent e)
                {
                    w.playSound(1004);
                     ((Container) e.getSource()).performMethod("blink");

						GetAmped2 ga2 = GetAmped2.getAmped2();
						if(ga2!=null)
						{
							String url = ga2.entrance.website;
							if(url!=null)
							{
								ga2.gotoWeb(url);
							}
						}
                }
            });

		w.show(m);
	}
	public static void showCautionDialog(String msg,Object errobj,KWTManager m)
	{
		// errobj is not forwarded; null is passed instead, so the code line stays empty, and with
		// msg null the text comes from $error.amped.ff.
		showErrorDialog(msg,null,m);
    
	}
}
