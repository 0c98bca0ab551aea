/*
 * Shows the radio player's state as a clickable panel and opens a popup for choosing volume and
 * channel. updateFrame polls the player's sequence number. When that number changes, it runs
 * checkRadio on the thread pool under the paint lock. checkRadio caches the channel list and the
 * current channel, swaps the banner figure, sets the on/off switch, and shows or hides the panel.
 * A mouse event with ID 501 opens a Controll popup that holds a Volume slider and one Channel slot
 * per listed channel, and both write their changes straight to the player.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.RadioPlayer;
import ga2.client.ui.WorldMapScene;
import ga2.data.net.RadioInfo;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Clock;

public class RadioPanel extends Container{
	GetAmped2 amped;
	RadioPlayer player;
	/**
	 * Last player sequence number acted on; it starts at 0, so a player reporting 0 triggers no
	 * check.
	 */
	int seq;
	int nextcheck;
	Container bannercnt;
	Container sw;
	
	Figure banner;
	
	RadioInfo[] list;
	int ch;

	@Override
	public void finishContainerData(){
		super.finishContainerData();
		setEnabled(false);
		bannercnt = (Container)findNamedComponent("bannercnt", this);
		sw = (Container)findNamedComponent("switch", this);
		
		setCursor(KWTManager.getLibrary().getCursor("finger"));
		amped = GetAmped2.getAmped2();
		player = amped == null ? null : amped.getRadioPlayer();
		// The first poll waits 1000 clock units; until checkRadio finds a live list, the panel
		// stays disabled.
		nextcheck = Clock.time() + 1000;
	}
	
	/**
	 * Matches on the channel number, not the array index; returns null when there is no list or no
	 * match, which makes setRadioInfo drop the banner.
	 */
	private RadioInfo getRadioInfo(int ch){
		if(list == null){
			return null;
		}
		for(int l = 0; l < list.length; l++){
			if(list[l].ch == ch){
				return list[l];
			}
		}
		return null;
	}
	
	void checkRadio(){
		RadioInfo[] ri;
		// ri is assigned only after the player exists and is not paused, so a paused player hides
		// the panel even if it still has a list.
		if(player == null || player.isPaused() || (ri = player.getList()) == null){
			setEnabled(false);
			performMethod("hide");
		}else{
			list = ri;
			ch = player.getChannel();
			setRadioInfo(getRadioInfo(ch));
			setOn(player.isPlaying());
			setEnabled(true);
			performMethod("show");
		}
	}

	void setRadioInfo(RadioInfo ri){
		if(ri == null){
			if(banner != null){
				bannercnt.removeFigure(banner);
			}
			banner = null;
		}else{
			WorldMapScene.EventBanner b = new WorldMapScene.EventBanner();
			b.setEventInfo(new WorldMapScene.EventInfo(ri.name, null), 140, 32);
			Figure f = b.getFigure();
			if(f != null){
				f.setRect(0, 0, bannercnt.bnd.w, bannercnt.bnd.h);
				bannercnt.addFigure(f);
			}
			// The new figure is added before the old one is removed; if getFigure returned null,
			// the old banner is still removed and banner becomes null.
			if(banner != null){
				bannercnt.removeFigure(banner);
			}
			banner = f;
		}
	}

	@Override
	public void updateFrame(){
		if(player != null && Clock.time() > nextcheck){
			int s = player.getSeq();
			if(seq != s){
				seq = s;
				amped.getThreadPool().start(new Runnable() {
					@Override
					public void run() {
						synchronized(KWTManager.PAINT_LOCK){
							checkRadio();
						}
					}
				});
			}
			// Advances from the previous target rather than from now, so after a long stall
			// several consecutive frames pass the check until nextcheck catches up.
			nextcheck += 2000;
		}
		super.updateFrame();
	}

	@Override
	public boolean processMouseEvent(MouseEvent e) {
		switch(e.getID()){
			case 501:
				Controll ctrl = new Controll();
				// The popup is placed 46 units below the panel's position.
				ctrl.p.setPosition(p.x, p.y + 46);
				ctrl.show(getKWTManager());
				break;
			default:
				break;
		}
		return super.processMouseEvent(e);
	}


	void setOn(boolean b){
		sw.skipFrameTo(b ? 1 : 0);
	}

	/**
	 * Popup holding the volume slider and one slot per channel. chidx starts at the panel's current
	 * channel and changes only when a channel is pressed.
	 */
	class Controll extends PopupWindow{
		Volume vol;

		int chidx;
		Channel[] ch;

		Controll(){
			KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/radioctrl2.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			// Snapshot of the panel's channel; presses inside the popup change only this copy and
			// the player.
			chidx = RadioPanel.this.ch;
			Container volCnt = (Container)findNamedComponent("vol", this);
			vol = new Volume();
			vol.setContainer(volCnt);
			if(player != null){
				vol.setVolume(player.getVolume());
			}
			if(list == null){
				ch = new Channel[0];
			}else{
				ArrayList<Channel> chans = new ArrayList<Channel>();
				for(int l = 0; l < list.length; l++){
					volCnt = (Container)findNamedComponent("ch" + l, this);
					if(volCnt == null){
						// Stops at the first missing "ch<n>" container, so ch can hold fewer slots
						// than list has entries.
						break;
					}
					Channel ch = new Channel();
					ch.setContainer(this, volCnt, list[l]);
					chans.add(ch);
				}
				ch = chans.toArray(new Channel[chans.size()]);
			}
		}

		@Override
		protected boolean checkEnd(Event e) {
			switch(e.getID()){
				case 16385:
					return true;
			}
			return false;
		}
	}
	/**
	 * Slot frames: 0 is idle, 1 is hovered, 2 is selected; hover and exit never touch the selected
	 * slot.
	 */
	class Channel extends MouseAdaptor{
		Controll ctrl;
		Container cnt;
		RadioInfo ri;

		void setContainer(Controll ctl, Container c, RadioInfo info){
			ctrl = ctl;
			cnt = c;
			ri = info;
			
			if(ri != null){
				WorldMapScene.EventBanner b = new WorldMapScene.EventBanner();
				b.setEventInfo(new WorldMapScene.EventInfo(ri.name, null), 140, 32);
				Figure f = b.getFigure();
				if(f != null){
					f.setRect(0, 0, cnt.bnd.w, cnt.bnd.h);
					cnt.insertFigure(f, 0);
				}

				c.addMouseListener(this);
				c.setCursor(KWTManager.getLibrary().getCursor("finger"));
				if(ctl.chidx == ri.ch){
					cnt.skipFrameTo(2f);
				}
			}
		}
		
		@Override
		public void mousePressed(MouseEvent e){
			// Pressing the selected slot does nothing; otherwise the old selected slot goes back
			// to frame 0 before this one becomes frame 2 and the player is switched.
			if(ri != null && ctrl.chidx != ri.ch){
				if(ctrl.ch != null){
					for(Channel c : ctrl.ch){
						if(c.ri != null && c.ri.ch == ctrl.chidx){
							c.cnt.skipFrameTo(0f);
						}
					}
				}
				cnt.skipFrameTo(2f);
				ctrl.chidx = ri.ch;
				if(player != null){
					player.setChannel(ri.ch);
				}
			}
		}
		@Override
		public void mouseEntered(MouseEvent e){
			if(ri != null && ctrl.chidx != ri.ch){
				cnt.skipFrameTo(1f);
			}
		}
		@Override
		public void mouseExited(MouseEvent e){
			if(ri != null && ctrl.chidx != ri.ch){
				cnt.skipFrameTo(0f);
			}
		}
	}
	/**
	 * vol holds the slider frame (0 is muted, 1..11 is on), not the player's volume; the player's
	 * volume is about nine times the frame.
	 */
	class Volume extends MouseAdaptor{
		Container cnt;
		float vol;

		void setContainer(Container c){
			cnt = c;
			c.addMouseListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		void setVolume(int vol){
			if(vol == 0){
				this.vol = 0;
				cnt.skipFrameTo(0f);
			}else{
				// frames 1..11 cover the non-muted volume range
				float f = KMath.clamp((vol) / 9f, 1, 11);
				// For example, volume 45 gives frame 5, volume 3 is raised to frame 1, and 200 is
				// capped at frame 11.
				this.vol = f;
				cnt.skipFrameTo(f);
			}
		}

		@Override
		public void mousePressed(MouseEvent e){
			move(e);
		}
		@Override
		public void mouseDragged(MouseEvent e){
			move(e);
		}
		
		void move(MouseEvent e){
			synchronized(KWTManager.PAINT_LOCK){
				float v = vol;
				vol = getFrame(e.getY());
				cnt.skipFrameTo(vol);
				if(vol != v){
					if(player != null){
						// For example, frame 5.5 sends (int)49.5 = 49.
						player.setVolume(vol == 0 ? 0 : (int)(vol * 9));
					}
					// The sound and the switch change only when the slider crosses between muted
					// and not muted.
					if((vol == 0) != (v == 0)){
						playSound(211);
						setOn(vol != 0);
					}
				}
			}
		}
		/**
		 * Hysteresis: from muted, y must reach 26 to unmute; once unmuted, y must drop to 8 or
		 * less to mute. For example, y = 30 gives 12 / 5.9 ≈ 2.03, and y = 20 is raised to frame
		 * 1.
		 */
		float getFrame(int y){
			if(vol == 0){
				if(y < 26){
					return 0;
				}
				return KMath.clamp((y - 18) / 5.9f, 1, 11);
			}
			if(y > 8){
				return KMath.clamp((y - 18) / 5.9f, 1, 11);
			}
			return 0;
		}
	}
}
