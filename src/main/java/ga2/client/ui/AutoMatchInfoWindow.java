/*
 * Shows a pop-up with the auto-match's mode name, stage name, a preview of the players and, when
 * the stage has preview data, a rendered stage scene. The static show builds the window on a
 * worker thread and passes it the room info. setGameRoomInfo then starts two more threads:
 * loadPlayer fills the preview panel and loadStage builds the stage canvas. These two threads
 * share isshowstage under the window's lock, so that "showinfo" runs only if "showstage" has not
 * already run. updateFrame turns the preview over time when turnspeed is set.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.TournamentData;
import ga2.data.UserInfo;
import ga2.data.net.GameRoomInfo;
import ga2.gfx.Camerawork;
import ga2.laf.amped2.PlayersPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.StageCanvas;
import ga2.stage.ui.StagePanel;

import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.scp.KFrame;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class AutoMatchInfoWindow extends Window {
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/automatchinfo.kwt");
	Container c_matchinfo;
	StageCanvas canvas;
	TextFigure modename;
	TextFigure stagename;
	PlayersPreviewPanel preview;
	GameRoomInfo roominfo;
	Container previewCnt;
	
	/**
	 * Earliest ServerTime at which the next preview turn may be applied.
	 */
	long updatetime;
	/**
	 * Turn amount passed to the preview; 2 for individual matches and 0 for team matches, where 0
	 * stops all turning.
	 */
	int turnspeed;
	
	/**
	 * Set under the window's lock once the stage scene is shown.
	 */
	boolean isshowstage;
	
	public AutoMatchInfoWindow() {
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
		
		c_matchinfo = (Container)findNamedComponent("c_matchinfo", this);
		modename = (TextFigure)findNamedFigure("modename", c_matchinfo);
		stagename = (TextFigure)findNamedFigure("stagename", c_matchinfo);
		
		startmethod = "show";
		opensid = 1031;
	}
	
	public static void show(final Object arg, final TopPanel tp) {
		Thread t = new Thread() {
			public void run() {
				GetAmped2 amped = GetAmped2.getAmped2();
				// Any open entry-info window on the lounge is hidden before this one appears.
				if (amped.getStageConnector().getStagePanel() instanceof LoungeStagePanel) {
					AutoMatchEntryInfoWindow ameiw = ((LoungeStagePanel)amped.getStageConnector().getStagePanel()).ameiw;
					if (ameiw != null) {
						ameiw.performMethod("hide");
					}
				}
				AutoMatchInfoWindow amiw = new AutoMatchInfoWindow();
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				// Places the window's position at half the look-and-feel width.
				amiw.p.setPosition(v.x * 0.5f, 0f);
				amiw.updateMatrix();
				
				amiw.setGameRoomInfo((GameRoomInfo)RaldelinUtil.argv(arg, 0));
				
				amiw.show(tp, tp.fever.getEntry(), false);
			}
		};
		t.start();
	}
	
	public void setGameRoomInfo(GameRoomInfo info) {
		roominfo = info;
		// Mode comes from the room's gameid and stage from its subid; neither lookup result is
		// null-checked here.
		TournamentData data = GameSetting.getSetting().getTournament(roominfo.gameid);
		
		modename.setText(data.name);
		
		TournamentData.Stage stage = data.getStage(roominfo.subid);
		stagename.setText(stage.name);
		stagename.reduceStrWidth();
		
		preview = new PlayersPreviewPanel();
		if (info.teaminfo != null) {
			preview.setTeamInfo(info.teaminfo, info.members);
		}
		previewCnt = (Container)findNamedComponent("preview", c_matchinfo);
		previewCnt.add(preview);
		// The preview panel fills its named container, whose bounds loadStage also copies for the
		// stage canvas.
		preview.setRect(0f, 0f, previewCnt.bnd.w, previewCnt.bnd.h);
		loadPlayer(data);
		if (stage.sd2 != null) {
			loadStage(stage);
		}
	}
	
	/**
	 * Spreads n positions evenly on a circle of radius 1.8 in the x-z plane, each facing per
	 * KMath.getDir; for n=4 the step is a quarter turn, giving (1.8,0,0), (0,0,1.8), (-1.8,0,0),
	 * (0,0,-1.8).
	 */
	private Position[] getPos(int n) {
		Position[] p = new Position[n];
		float r = 1.8f;
		float radian = 6.2831855f / n;
		for (int i = 0; i < n; i++) {
			p[i] = new Position((float)Math.cos(radian * i) * r, 0f, (float)Math.sin(radian * i) * r);
			p[i].dir = KMath.getDir(p[i]);
		}
		return p;
	}
	
	public void close() {
		remove(canvas);
		end();
	}
	
	public void updateFrame() {
		super.updateFrame();
		if (turnspeed > 0 && preview != null) {
			long time = ServerTime.getTime();
			// Limits setTurn to at most once per 30 units of ServerTime.
			if (time > updatetime) {
				updatetime = time + 30;
				preview.setTurn(turnspeed);
			}
		}
	}
	
	void loadPlayer(final TournamentData data) {
		Thread t = new Thread() {
			public void run() {
				preview.noturnchara = true;
				preview.visibleplayer = false;
				if (!data.teambattle) {
					preview.userinfovisibleheight = 250f;
				}
				int num = roominfo.members.length;
				// The member count is only logged when over 20 (gameid 5) or 8 (others); it is not
				// reduced here.
				if (roominfo.gameid == 5) {
					if (num > 20) {
						GameSetting.getSetting().println((data.teambattle ? "Team-" : "Individual-") + "GuildBattle OverNum:members.length=" + num + ",maxnum=" + roominfo.maxnum);
					}
				}
				else if (num > 8) {
					GameSetting.getSetting().println((data.teambattle ? "Team-" : "Individual-") + "AutoMatch OverNum:members.length=" + num + ",maxnum=" + roominfo.maxnum);
				}
				float eye[] = {0f, 2.5f, 8.5f};
				float to[] = {0f, 0.70000005f, 0f};
				if (data.teambattle) {
					// Only team matches clamp the member count to maxnum.
					if (num > roominfo.maxnum) {
						num = roominfo.maxnum;
					}
					turnspeed = 0;
					// Moves the camera to the other side and raises it: eye goes from (0,2.5,8.5)
					// to (0,5.2,-14) and the target rises from 0.7 to 1.5.
					eye[2] *= -1f;
					eye[1] += 2.7f;
					eye[2] -= 5.5f;
					to[1] += 0.8f;
					Position[] p = new Position[num];
					float x = 0.75f;
					float y = 0f;
					float z = 0f;
					// Places mirrored pairs: slot i at (x,y,z) and slot i+num/2 at (-x,y,z) facing
					// the opposite way, e.g. (0.75,0,0)/(-0.75,0,0), then
					// (1.45,0,-0.3)/(-1.45,0,-0.3); from pair index 5 a second, raised row starts
					// at x=1.25, y=1.5, z=2.
					for (int i = 0; i < num/2; i++) {
						if (i == 5) {
							x = 1.25f;
							y = 1.5f;
							z = 2f;
						}
						float d = KMath.getDir(-x, -2f);
						p[i] = new Position(x, y, z, d);
						p[i + num/2] = new Position(-x, y, z, -d);
						x += 0.7f;
						z -= 0.3f;
					}
					preview.setPos(p);
				}
				else {
					turnspeed = 2;
					Position[] pos = getPos(num);
					preview.setPos(pos);
				}
				preview.setPosition(eye, to);
				preview.initData(num);
				
				if (roominfo.teaminfo != null) {
					// Slots are filled with every team-1 member first, then team 2, so each team
					// lands on its own half of the mirrored positions.
					int n = 0;
					int[] group = {1,2};
					for (int l = 0; l < group.length; l++) {
						for (int i = 0; i < num; i++) {
							if (((Integer)roominfo.teaminfo.get(roominfo.members[i])).intValue() == group[l]) {
								preview.setUserInfo(n, getUserInfo(roominfo.members[i]));
								n++;
							}
						}
					}
				}
				else {
					for (int i = 0; i < num; i++) {
						preview.setUserInfo(i, getUserInfo(roominfo.members[i]));
					}
				}
				preview.setNeedsupdate(true);
				preview.updateFrame();
				for (int i = 0; i < num; i++) {
					preview.performEmotion(i, -725);
				}
				// Shares the lock with loadStage, so the info view is skipped when the stage view
				// was shown first.
				synchronized (AutoMatchInfoWindow.this) {
					if (!isshowstage) {
						performMethod("showinfo");
					}
				}
			}
		};
		t.start();
	}

	public UserInfo getUserInfo(int eid) {
		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null) return null;
		if (amped.getStageConnector().getStagePanel() instanceof StagePanel) {
			StagePanel sp = (StagePanel)amped.getStageConnector().getStagePanel();
			return sp.getUserInfo(eid);
		}
		return null;
	}

	public void loadStage(final TournamentData.Stage stage) {
		Thread t = new Thread() {
			public void run() {
				StageConnector.EventScene scene = new StageConnector.EventScene();
				scene.setPreviewStage(stage.sd2[0]);
				canvas = new StageCanvas(scene);
				canvas.p.setPosition(38f, 104f);
				canvas.bnd.set(previewCnt.bnd.x, previewCnt.bnd.y, previewCnt.bnd.w, previewCnt.bnd.h);
				if (stage.talk == null) {
					scene.getCamera().set(new Vector3D(0f, 7f, -30f), new Vector3D(0f, 5f, -10f));
				}
				else {
					// With a talk script, the script's "main" frame drives the scene instead of
					// the fixed camera set above.
					TalkScript scp = (TalkScript)stage.talk.newInstance();
					TalkPanel panel = new TalkPanel(scene);
					scp.setTalkPanel(panel);
					KFrame kf = KFrame.start(scp, "main");
					KFrame.exec(kf);
				}
				scene.setCamerawork(new Camerawork.Event());
				// The canvas is inserted into c_matchinfo at the stage name's entry.
				c_matchinfo.insert(canvas, stagename.getEntry());
				synchronized (AutoMatchInfoWindow.this) {
					performMethod("showstage");
					isshowstage = true;
				}
			}
		};
		t.start();
	}
}
