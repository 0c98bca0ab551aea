/*
 * Shows a short talk in a panel: setTalk creates a script object from a class and hands it this
 * panel, and start runs the chosen method on a background thread, stepping KFrames every 20 ms.
 * speaker, message, illust and voice update the panel's name, text, picture and sound. Callers
 * chain setNPC, setTalk and setMethod before start, where setNPC supplies the speaker name and
 * voice set. stopTalk ends the frames and interrupts the thread, and the finish handler runs when
 * the thread leaves. Figure and sound changes are made under KWTManager.PAINT_LOCK.
 */
package ga2.client.ui;

import ga2.data.NPCInfo;
import ga2.data.VoiceSet;
import ga2.setting.GameSetting;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.data.ScriptModelData;
import raldelin.geom.Rect2D;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.util.RaldelinUtil;

public class MiniTalkPanel
{
	Container cnt;
	TextFigure name;
	Container nameplate;
	RichTextFigure message;
	ImageFigure illust;
	Container illustc;

	int npcid;
	NPCInfo ni;
	KClass scpklass;
	MiniTalkScript scp;
	String method;
	Runnable finishhandler;

	/**
	 * False until the first message plays the show animation; speaker animates the nameplate only
	 * after that.
	 */
	boolean shown;

	public MiniTalkPanel(Container c)
	{
		cnt = c;
		name = (TextFigure)Container.findNamedFigure("name",c);
		nameplate = (Container)Container.findNamedComponent("nameplate",c);
		message = (RichTextFigure)Container.findNamedFigure("message",c);
		message.setText("");
		illust = (ImageFigure)Container.findNamedFigure("illust",c);
		illust.setTexture(null);
		illustc = (Container)Container.findNamedComponent("illustc",c);
	}

	public MiniTalkPanel setNPC(int npcid) { this.npcid = npcid; ni = GameSetting.getSetting().getNPCInfo(npcid); return this; }
	public MiniTalkPanel setTalk(KClass kc) { scpklass = kc; scp = (MiniTalkScript)kc.newInstance(); scp.setPanel(this); return this; }
	public MiniTalkPanel setMethod(String method) { this.method = method; return this; }
	public MiniTalkPanel setFinishHandler(Runnable finishhandler) { this.finishhandler = finishhandler; return this; }
	/**
	 * Fields are cleared before stopping, so start can launch a new thread at once and the old
	 * thread's finally block leaves the new state alone.
	 */
	public void stopTalk()
	{
		if(talkkframe != null)
		{
			KFrame f = talkkframe;
			talkkframe = null;
			f.stopAll();
		}
		if(talkthread != null && !talkthread.isInterrupted())
		{
			Thread t = talkthread;
			talkthread = null;
			t.interrupt();
		}
	}
	public void start()
	{
		// Does nothing until script, class and method are set, or while a talk thread is already
		// running.
		if(scpklass == null || scp == null || method == null) return;
		if(talkthread != null) return;
		talkthread = new TalkThread();
		talkthread.start();
	}
	private Thread talkthread;
	private KFrame talkkframe;
	private class TalkThread extends Thread
	{
		@Override public void run()
		{
			scpklass.cheatcheck();
			// With no NPC info the name is cleared and the nameplate stays hidden.
			speaker((ni != null) ? ni.name : "");
			try{
				KFrame f = KFrame.start(scp,method);
				talkkframe = f;
				do{
					f = KFrame.exec(f);
					talkkframe = f;
					Thread.sleep(20);
				}while(f != null && f != KFrame.STOPPED);
			}catch(InterruptedException e){
			}catch(Exception ex){ ex.printStackTrace();
			}finally{
				// Only the current thread clears the shared fields; a thread already detached by
				// stopTalk skips this.
				if(talkthread == this)
				{
					talkthread = null;
					talkkframe = null;
				}
				// The handler also runs after stopTalk or an error.
				if(finishhandler != null) finishhandler.run();
			}
		}
	}

	void speaker(String s)
	{
		// Records whether a name was shown before, so the nameplate animates only on a change
		// between empty and set.
		boolean empty = RaldelinUtil.isEmpty(name.getText());
		if(RaldelinUtil.isNotEmpty(s))
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				name.setText(s);
				name.reduceStrWidth();
			}
			if(shown && empty)
			{
				nameplate.setVisible(true);
				nameplate.performMethod("show");
			}
		}else{
			if(shown && !empty)
			{
				nameplate.performMethod("hide");
			}
			synchronized(KWTManager.PAINT_LOCK)
			{
				name.setText("");
				name.reduceStrWidth();
			}
		}
	}
	void message(String text)
	{
		if(!shown)
		{
			// The nameplate is shown with the panel only if a speaker name is already set.
			nameplate.setVisible(name.getText().length() != 0);
			nameplate.performMethodAndWait("show");
			shown = true;
		}
		synchronized(KWTManager.PAINT_LOCK)
		{
			message.setText(text);
			message.setDrawLength(0);
		}
		int len = text.length();
		// Typewriter reveal, one character per 30 ms: a 10-character line takes about 300 ms.
		for(int l = 1; l <= len; l++)
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				message.setDrawLength(l);
			}
			try
			{
				synchronized(this){wait(30);}
			}catch(InterruptedException ex)
			{
				// Restores the interrupt flag so the talk thread's next sleep or wait sees it, and
				// leaves the text partly drawn.
				Thread.currentThread().interrupt();
				return;
			}
		}
		synchronized(KWTManager.PAINT_LOCK)
		{
			message.setDrawLength(len);
		}
	}
	private String illustname = "";
	public void illust(String name,int x,int y)
	{
		// Repeating the current name does nothing; null clears the picture.
		if(illustname.equals(name)) return;
		if(name == null)
		{
			illustname = "";
			synchronized(KWTManager.PAINT_LOCK)
			{
				illust.setTexture(null);
			}
		}else
		{
			illustname = name;
			synchronized(KWTManager.PAINT_LOCK)
			{
				if(ScriptModelData.changemodel)
				{
					// Tries the localized picture first and falls back to the resource path when
					// it gives no texture.
					illust.setImageName("$illust/"+name+"_kr.agi");
					if(!illust.hasTexture())illust.setImageName("res:/illust/"+name+".agi");
				}else illust.setImageName("res:/illust/"+name+".agi");
			}
			// Shifts the picture's own rect by x and y.
			Rect2D r = illust.getRect(new Rect2D());
			r.x += x;
			r.y += y;
			illust.setSubBounds(r);
		}
	}

	public String getIllustName() { return illustname; }

	public void voice(int vid)
	{
		// Silently does nothing when no NPC was set.
		if(ni != null) voice(ni.getVoiceSet(),vid);
	}
	public void voice(int idx,int vid)
	{
		voice(GameSetting.getSetting().getVoiceSet(idx),vid);
	}
	private void voice(VoiceSet voiceset,int vid)
	{
		if(!GameSetting.getSetting().voiceenabled) return;
		if(voiceset != null)
		{
			SoundSource ss = voiceset.getVoiceSound(vid);
			if(ss != null)
			{
				Sound s = ss.createSound();
				synchronized(KWTManager.PAINT_LOCK)
				{
					// The sound is kept so stopVoice can stop it later.
					voicesnd = s;
					s.play(false);
				}
			}
		}
	}
	private Sound voicesnd;

	public void stopVoice()
	{
		synchronized(KWTManager.PAINT_LOCK)
		{
			if(voicesnd != null)
			{
				voicesnd.stop();
				voicesnd = null;
			}
		}
	}
}
