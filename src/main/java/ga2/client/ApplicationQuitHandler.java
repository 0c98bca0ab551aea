/*
 * Reacts to application event 2101 either by ending the program or, when the connection state is
 * 2, by showing a dialog. quitCheck picks the path: a notice dialog for certain user conditions
 * and stages, otherwise a logout popup whose buttons return to the title scene or call quit().
 * quit() logs out, releases SDOA and voice chat through GL procs, and then exits the JVM.
 */
package ga2.client;

import ga2.client.ui.TitleScene;
import ga2.client.ui.WorldMapScene;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.StagePanel;

import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.kwt.event.Event;

public class ApplicationQuitHandler implements ApplicationListener{
	/**
	 * Set to true while the notice or logout popup is being shown. While it is true and the
	 * connection state is 2, a further quit request returns without opening another dialog.
	 */
	boolean menushowing;
	
	@Override
	public void performApplicationEvent(final ApplicationEvent e) {
		// Only event ID 2101 is handled; every other ID returns before the event is consumed,
		// leaving it unconsumed.
		switch(e.getID()){
		case 2101:break;
		default:return;
		}
		
		e.consume();
		
		final int id=e.getID();
		switch(id){
		case 2101:
			e.consume();
			quitCheck();
			break;
		}
	}

	
	/**
	 * Connection state 2 leads to a dialog instead of quitting. The notice dialog is shown when
	 * the user condition is 2 or 4, the stage panel is a tutorial, or the stage mode is 9 or 10;
	 * the logout popup is shown otherwise. Any other connection state quits at once.
	 */
	void quitCheck(){
		GetAmped2 ga2=GetAmped2.getAmped2();
		
		if(ga2.getConnectionState()==2){
			if(menushowing)return;
	
			int cond=ga2.getUserCondition();
			if(cond==2 || cond==4){
				notable();
				return;
			}
			
			StageConnector con=ga2.getStageConnector();
			if(con!=null){
				if(con.getStagePanel() instanceof StagePanel && ((StagePanel)con.getStagePanel()).isTutorial()){	//チュートリアル
					notable();
					return;
				} else if(con.getStage()!=null){
					switch(con.getStage().getStageMode()){
					case 9:
					case 10:
						notable();
						return;
					}
				}
			}
			
			showLogoutMenu();
		} else
			quit();
	}
	
	/**
	 * Builds a modal window from the logout_notable2 layout and positions it at half of the
	 * look-and-feel size dimension, e.g. (400,300) for 800x600.
	 */
	void notable(){
		menushowing=true;
		final Window w=new Window();
		w.setModal(true);
		final KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/logout_notable2.kwt");
		w.setStruct(srt);
		w.bnd.set(srt.bnd);
		Vector2D v=new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
		w.p.setPosition(v.x,v.y);
		w.startmethod="show";
		w.opensid=1008;
		w.show(GetAmped2.getAmped2().kwt);
		
		menushowing=false;
	}
	
	void showLogoutMenu(){
		menushowing=true;
		LogoutMenu m=new LogoutMenu();
		Vector2D v=new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
		m.setMotion(v,v);
		m.show(GetAmped2.getAmped2().kwt);
		
		menushowing=false;
	}
	
	/**
	 * A failed logout is only logged, so shutdown carries on. When SDOA is on, or voice chat is
	 * enabled and initialized, their close or release calls are queued as GL procs and waitForProc
	 * is called before continuing. Then closeGameGuard and gotoFinishURL run, and System.exit(0)
	 * ends the JVM.
	 */
	void quit(){
		GetAmped2 ga2=GetAmped2.getAmped2();
		try{ga2.logout();}catch(Exception ex){ex.printStackTrace();}

		GameSetting set=GameSetting.getSetting();
		if(set.sdoa || (set.voicechatenabled && VoiceChatManager.isInitialized())){
			if(set.sdoa) GLRegistry.registerProc(new GLRunnable(){
				public void run(GLGraphics g){ SDOAClient.close(); }
			});
			if(set.voicechatenabled) GLRegistry.registerProc(new GLRunnable(){
				public void run(GLGraphics g){ VoiceChatManager.release(); }
			});
			GLRegistry.waitForProc();
		}

		ga2.closeGameGuard();
		ga2.gotoFinishURL();
		System.exit(0);
	}
	
	
	
	/**
	 * Popup with two named buttons, gotitle and quitgame, using a different layout file when the
	 * language setting is tw.
	 */
	class LogoutMenu extends AmpedPopupWindow{
		Container gotitle,quitgame;
		
		LogoutMenu(){
			super(LookAndFeel.getLAF().getKWTStruct(GameSetting.getSetting().isLanguage("tw")?"kwtdocs/dlg/logoutpopup3.kwt":"kwtdocs/dlg/logoutpopup2.kwt"));
			opensid=1005;
			
            gotitle=(Container)Container.findNamedComponent("gotitle",this);
            gotitle.addActionListener(this);
            quitgame=(Container)Container.findNamedComponent("quitgame",this);
            quitgame.addActionListener(this);
		}
		
		/**
		 * Returns true only for event ID 16385.
		 */
		protected boolean checkEnd(final Event e){
            switch(e.getID()){
            case 16385: return true;
			}
            return false;
		}
		
		public void actionPerformed(final ActionEvent e){
            final Object src=e.getSource();
            e.consume();
            // Both buttons play sound 1004 and wait for their blink before acting. Going to the
            // title runs WorldMapScene.exitrunnable when one is set, and logout() otherwise;
            // quitting goes through the outer handler's quit().
            if(src==gotitle){
                playSound(1004);
                gotitle.performMethodAndWait("blink");
				if(WorldMapScene.exitrunnable!=null) WorldMapScene.exitrunnable.run();
                else logout();
            } else if(src==quitgame){
                playSound(1004);
                quitgame.performMethodAndWait("blink");
				ApplicationQuitHandler.this.quit();
            }
        }
		
		/**
		 * Leaves the room, logs out and opens the shutter. On any failure errorLogout receives the
		 * exception and no title scene is started. On success the root panel is reset and a
		 * TitleScene is started while holding KWTManager.PAINT_LOCK, the same lock this code takes
		 * around other UI tree changes.
		 */
		void logout(){
			GetAmped2 ga2=GetAmped2.getAmped2();
			try{
				ga2.exitGameRoom();
				ga2.logout();
				ShutterManager.getManager().open();
			}catch(final Exception ex){
				ex.printStackTrace();
				ga2.errorLogout(ex);
				return;
			}
			
			synchronized(KWTManager.PAINT_LOCK){
				ga2.root.initPanel();
				final TitleScene ts=new TitleScene(true,false);
				ts.start(ga2,false);
			}
		}
	}
}
