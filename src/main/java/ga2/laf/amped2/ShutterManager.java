/*
 * A single shared instance keeps at most one shutter container. prepare builds it from a wipe
 * document and centres it on screen. close or closeAndWait add it to the root container and run
 * its show method, and open or hideshutter run its hide method on a worker thread and release it.
 * The closed flag and autoopentime are shared across these calls. When the setting gives an
 * auto-open time, each updateShutter call after the deadline either hides the shutter or sends an
 * automatch room back to the lounge. setKWTManager must be called before close, closeAndWait or
 * open, which all use the root container.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.AcceptMenuPanel;
import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;
import ga2.stage.TournamentReward;
import ga2.stage.ui.EventBattleStagePanel;
import ga2.stage.ui.EventStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;

/**
 * シャッター制御
 */
public class ShutterManager {
	
	private static final ShutterManager manager = new ShutterManager();
	
	public static ShutterManager getManager() {
		return manager;
	}
	
	KWTManager kwt;
	private ShutterManager(){}
	
	public void setKWTManager(KWTManager m) {
		kwt = m;
	}
	
	Container shutter;
	boolean closed;
	/**
	 * Last non-negative type passed to prepare, reused by prepare(); it starts at 0.
	 */
	int lasttype;
	
	public Container prepare() {
		return prepare(lasttype);
	}
	
	public synchronized Container prepare(int type) {
		// An existing shutter is returned as is, even when a different type is asked for.
		if(shutter != null) return shutter;
		LookAndFeel laf = LookAndFeel.getLAF();
		// Negative types are mapped by getShutterType, so -2 loads wipe5.kwt and -1 loads
		// wipe.kwt. A document that is not found falls back to wipe0.kwt.
		KWTStruct kwt = laf.getKWTStruct("kwtdocs/wipe/wipe" + getShutterType(type) + ".kwt");
		if(kwt == null) {
			// 見つからなければデフォルト
			kwt = laf.getKWTStruct("kwtdocs/wipe/wipe0.kwt");
		}
		Container c = (Container)kwt.createContainer(kwt.getLibrary());
		
		Vector2D p = laf.getSizeDimension();
		// Placed at half the screen size in each direction, so a 1280x720 screen puts it at (640,
		// 360).
		c.p.setPosition(p.x * 0.5f, p.y * 0.5f);
		c.updateMatrix();
		
		shutter = c;
		closed = false;
		autoopentime = -1;
		
		// A negative type applies to this shutter only and does not replace lasttype.
		if(type >= 0) {
			lasttype = type;
		}
		
		return c;
	}
	
	/**
	 * Wall-clock deadline in milliseconds for opening the shutter automatically; -1 means there is
	 * none.
	 */
	long autoopentime = -1;
	
	public void close() {
		// Does nothing before prepare or when the shutter is already closed.
		if(shutter == null || closed) return;
		
		// shutterを閉じるタイミングで、inline webを閉じる
		GLRegistry.registerProc(new CloseInlineWeb());
			
		kwt.getRootContainer().add(shutter);
		// performMethod starts the show method without waiting for it, unlike closeAndWait.
		shutter.performMethod("show");
		
		closed = true;
		GameSetting set = GameSetting.getSetting();
		if(set.autoopenshuttertime != 0) {
			// The setting is in seconds, so 30 gives a deadline 30000 ms from now; a setting of 0
			// sets no deadline.
			autoopentime = System.currentTimeMillis() + (set.autoopenshuttertime * 1000);
		}
	}
	

	int ci = 0;
	public void closeAndWait() {
		if(shutter == null || closed) return;
		
		// shutterを閉じるタイミングで、inline webを閉じる
		GLRegistry.registerProc(new CloseInlineWeb());
			
		kwt.getRootContainer().add(shutter);
		// Blocks until show finishes. Then it hides the cursor over the shutter and calls
		// openMem(false) on the running client, if there is one.
		shutter.performMethodAndWait("show");

		shutter.setCursor(KWTManager.getLibrary().getCursor("none"));

		if(GetAmped2.getAmped2() != null) {
			GetAmped2.getAmped2().openMem(false);
		}
	 
		closed = true;
		GameSetting set = GameSetting.getSetting();
		if(set.autoopenshuttertime != 0) {
			autoopentime = System.currentTimeMillis() + (set.autoopenshuttertime * 1000);
		}
	}
	
	/**
	 * Procedure queued through GLRegistry that hides the console's inline web view.
	 */
	static class CloseInlineWeb implements GLRunnable{

		@Override
		public void run(GLGraphics g) {
			Console.getConsole().hideInlineWeb();
		}
		
	}
	
	public void open() {
		if(shutter == null) return;

		// Leaves the shutter shown when isOpenShutter decides it must stay closed.
		if(!isOpenShutter()) {
			return;
		}
		
		synchronized (KWTManager.PAINT_LOCK) {
		Container root = kwt.getRootContainer();

		// Walks the root's children from last to first, so the remaining indices stay valid if a
		// child is removed. Windows are made to disappear and accept-menu panels have their menus
		// cleared.
		for(int l = root.getComponentCount() - 1; l >= 0; l--) {
			// Each child is handled in its own try, so a failure on one does not stop the rest.
			try {
			Component c = root.componentAt(l);
			
			if(c instanceof Window) {
				c.disappear();
			} else if(c instanceof AcceptMenuPanel){
				((AcceptMenuPanel)c).clearMenus();
			}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		} 
		hideshutter();
	}
	
	public void hideshutter(){
		
		// The current shutter is captured so the worker thread acts on this one, even if prepare
		// builds a new one in the meantime.
		final Container s = shutter;
		new Thread() {
			public void run() {
				// When performMethod("hide") returns false, the shutter is made to disappear
				// directly.
				if(s != null && !s.performMethod("hide")) {
					s.disappear();
				}
				// State is reset only if no other shutter has replaced s, under the same monitor
				// that prepare holds.
				synchronized (ShutterManager.this) {
					if(shutter == s) {
						shutter = null;
						closed = false;
						autoopentime = -1;
					}
				}
			}
		}.start();
		
	}
	 
	
	/**
	 * Returns true with no client or no current room, and true when a tournament reward is in
	 * automatch. Otherwise an automatch room on a matching-room stage keeps the shutter closed
	 * unless the player is a viewer.
	 */
	boolean isOpenShutter(){
		
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped==null){
			return true;	
		}
		if(amped.getCurrentRoomInfo()!=null){
			if((amped.getCurrentRoomInfo() instanceof GameRoomInfo) && ((GameRoomInfo)amped.getCurrentRoomInfo()).isAutoMatchRoom()){
				if(amped.gamereward!=null && amped.gamereward instanceof TournamentReward && ((TournamentReward)amped.gamereward).automatch){
					//自動マッチ時はオープンする
					return true;
				}
			}
			
			//トーナメントの自動マッチが優先される
			if((amped.getCurrentRoomInfo() instanceof GameRoomInfo) && 
				amped.getStageConnector()!=null && amped.getStageConnector().getStagePanel()!=null &&
				((GameRoomInfo)amped.getCurrentRoomInfo()).isAutoMatchRoom() && amped.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel){
				
				if (((MatchingRoomStagePanel) amped.getStageConnector().getStagePanel()).isViewer()) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		return true;
	}

	public boolean isClosing() {
		// The shutter counts as closing while it exists and one of its methods is still running.
		if(shutter != null && shutter.isMethodRunning()) {
			return true;
		}
		return false;
	}
	
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Maps negative codes to file suffixes: -1 gives none, -2 gives 5, -3 gives 2 and -4 gives 3.
	 * Other negatives are used as written, so -7 gives "-7".
	 */
	private String getShutterType(int type) {
		if (type >= 0) return type + "";
		if (type == -1) return "";
		if (type == -2) return "5";
		if (type == -3) return "2";
		if (type == -4) return "3";
		return type + "";
	}

	public void updateShutter() {
		if(autoopentime == -1) return;
		
		GetAmped2 amped = GetAmped2.getAmped2();
		// While an event stage or event battle stage is active, the deadline is kept rather than
		// cleared, so it can fire on a later call.
		if(amped != null 
			&& amped.getStageConnector() != null && amped.getStageConnector().getStagePanel() != null 	
			&& 
				(   amped.getStageConnector().getStagePanel() instanceof EventBattleStagePanel
					|| (amped.getStageConnector().getStagePanel() instanceof EventStagePanel)
				)
		) {
			return;
		}
		
		if(autoopentime != -1 && System.currentTimeMillis() >= autoopentime) {
			// Cleared first so that the action runs only once per deadline.
			autoopentime = -1;
			
			boolean automatch = false;
			if(amped != null && amped.getCurrentRoomInfo() != null && amped.getCurrentRoomInfo() instanceof GameRoomInfo) {
				automatch = ((GameRoomInfo)amped.getCurrentRoomInfo()).isAutoMatchRoom();
			}
			// In an automatch room the client sets isAutomatchMovelobby and leaves to the lounge
			// instead of opening the shutter.
			if(automatch) {
				amped.isAutomatchMovelobby = true;
				amped.errorExitStageToLounge(null, false);
			} else {
				System.out.println("ShutterManager.updateShutter():open_shutter!!!");
				hideshutter();
			}
		}
	}

}
