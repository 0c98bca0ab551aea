/*
 * Tournament-mode stage panel that builds one of two layouts from a KWT struct. The classic layout
 * has eight player tabs plus two duel tabs; the street-style layout has one large tab for the
 * local player, a small tab per participant and two chat popups. The constructor picks the layout
 * and init() fills it from the stage's player models. processAmpedEvent then routes each event to
 * the matching tabs, the tech-state panel and the camera-number display before handing it to the
 * superclass. Camera cycling and number keys walk the living players in tab order, and only act
 * when the local player is not actively playing or the panel is a playback or viewer.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.data.net.ChatMessage;
import ga2.gfx.Camerawork;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.PlayerTab;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.event.StagePanelEvent;

import java.util.ArrayList;

import raldelin.gfx.KGLModel;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTClock;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.AdjustableClock;

/**
 * トーナメントモード
 */
public class TournamentStagePanel extends StagePanel{
	/**
	 * Classic-layout tabs p0 to p7. In street style only index 0 is filled, as the local player's
	 * tab, and the rest stay null.
	 */
	PlayerTab[] player=new PlayerTab[8];
	/**
	 * Duel tabs pd0 and pd1, looked up only in the classic layout. Either may be null when the
	 * struct lacks it.
	 */
	PlayerTab[] duelplayer=new PlayerTab[2];
	/**
	 * Next free slot for group 0/1 players (idx1) and for group 2 players (idx2). Starting at 0
	 * and 4 puts the two teams in the upper and lower halves of player; init() swaps the halves
	 * when the local player is in group 2.
	 */
	int idx1,idx2=4;
	TechStatePanel techstate;

	/**
	 * Street-style small tabs in join order. A tab removes itself on disappear, so indices into
	 * this list can shift.
	 */
	ArrayList<SmallTab> smalltabs=new ArrayList<SmallTab>();
	Container players;
	ChatPopup chat0,chat1;
	TextFigure teamr,teamb;
	/**
	 * Street-style team counters: max is the number of players who joined and cur is how many are
	 * still standing. Groups 0 and 1 share the r pair.
	 */
	int maxr,maxb;
	int curr,curb;
	KWTStruct srt;
	private boolean showPlayerNumber = false;
	private boolean isPlayback = false;
	boolean duelmode;
	boolean isStreetStyle;
	boolean teamfight=false;
	private boolean isViewer = false;
	/**
	 * Time origin for ChatPopup.showtime, so showtime holds milliseconds since this panel was
	 * created.
	 */
	private final long chatbase=System.currentTimeMillis();

	public TournamentStagePanel(StageConnector c,float cw,float ch){
		super(c);
		setRect(0,0,cw,ch);
		// Stage mode 18 is duel mode.
		duelmode = con.getStage().getStageMode()==18;
		// Street style needs both the game setting and the client display setting, and is never
		// used in duel mode.
		isStreetStyle = !duelmode&&GameSetting.getSetting().streetstyle&&ClientSetting.getSetting().disp.tourstyle;
		if(!isStreetStyle){
			srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_tournament2.kwt");
			setStruct(srt);
			placeStageCanvas(con.getStageCanvas());
			for(int l=0;l<8;l++){
				// Every classic tab is hidden until addPlayer assigns a player to it.
				player[l]=(PlayerTab)findNamedComponent("p"+l,this);
				player[l].setVisible(false);
			}
			duelplayer[0]=(PlayerTab)findNamedComponent("pd0",this);
			if(duelplayer[0]!=null) duelplayer[0].setVisible(false);
			duelplayer[1]=(PlayerTab)findNamedComponent("pd1",this);
			if(duelplayer[1]!=null){
				duelplayer[1].setVisible(false);
				duelplayer[1].combooffset=280;
			}
		}else{
			srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_tournamentstreet.kwt");
			setStruct(srt);
			placeStageCanvas(con.getStageCanvas());
			// The street layout has a single large tab, named "player", which is reserved for the
			// local player.
			player[0]=(PlayerTab)findNamedComponent("player",this);
			player[0].setVisible(false);
			players=(Container)findNamedComponent("players",this);
			teamr=(TextFigure)findNamedFigure("teamr",this);
			teamb=(TextFigure)findNamedFigure("teamb",this);
			chat0=new ChatPopup((Container)findNamedComponent("chat0",this));
			chat1=new ChatPopup((Container)findNamedComponent("chat1",this));
		}
		// Both layouts are expected to contain the "tech" component.
		techstate=(TechStatePanel)findNamedComponent("tech",this);
		stagechat=new StageChatLog(this);
		init();
	}
	/**
	 * フレーム単位の処理を行う。
	 */
	@Override
	public void updateFrame(){
		// Viewers have no own player, so the tech panel is only updated for active participants.
		if(!isViewer&&con.getPlayer()!=null) techstate.update(con.getPlayer());
		super.updateFrame();
	}
	/**
	 * 初期化を行う
	 */
	void init(){
		// Playback and viewer flags must be set before any player is added, because addPlayer uses
		// them to show camera numbers.
		isPlayback = con instanceof StageConnector.Playback;
		isViewer = con instanceof StageConnector.Viewer;
		PlayerViewModel p=con.getPlayer();
		// In duel mode both indices start at 0, so the local player takes duelplayer[0] whatever
		// their group.
		if(duelmode){
			idx1=0;
			idx2=0;
		}
		// A local player in group 2 takes the upper half: group 2 fills from 0 and groups 0/1 fill
		// from 4.
		if(p.getGroup()==2){
			teamfight=true;
			if(isStreetStyle) players.skipFrameTo(1);
			idx2=0;
			idx1=4;
		}
		if(!isStreetStyle) addPlayer(p);
		else addPlayer(p, true);
		initVoiceChatState(p);
		// After the local player is placed, both indices become 1, so the opponent always lands in
		// duelplayer[1].
		if(duelmode){
			idx2=1;
			idx1=1;
		}
		// Adds every other player model, walking from the last model to the first. Example,
		// classic non-duel with a local group-1 player: the local player takes player[0], other
		// group 0/1 players take 1, 2, 3, and group-2 players take 4 to 7.
		for(int l=stage.getModelNum()-1;l>=0;l--){
			AmpedModel m=stage.modelAt(l);
			if(m!=p&&m instanceof PlayerViewModel){
				if(!isStreetStyle) addPlayer((PlayerViewModel)m);
				else addPlayer((PlayerViewModel)m, false);
				initVoiceChatState((PlayerViewModel)m);
			}
		}
		// A negative countdown means none is running, so none is started.
		if(stage.getCountDown()>=0) startCountdown();

		techstate.setVisible(!isViewer);
		if(!isViewer) techstate.init(con.getPlayer());

		// The rest only applies to street style, which owns the counters and popups.
		if(!isStreetStyle) return;
		// In a team fight popup 0 is styled red and popup 1 blue, and the counters only count
		// groups 1 and 2. Example: three group-1 tabs with one dead give teamr "2/3".
		if(teamfight){
			chat0.setTeam(1);
			chat1.setTeam(2);
			maxb=0; curb=0;
			maxr=0; curr=0;
			for(SmallTab t:smalltabs){
				if(t.player.getGroup()==1){
					maxr++;
					if(!t.player.isDead()) curr++;
				}else if(t.player.getGroup()==2){
					maxb++;
					if(!t.player.isDead()) curb++;
				}
			}
			teamr.setText(""+curr+"/"+maxr);
			teamb.setText(""+curb+"/"+maxb);
		}else{
			chat0.setTeam(0);
			chat1.setTeam(0);
			maxr=0; curr=0;
			for(SmallTab t:smalltabs){
				if(t.player.getGroup()==0){
					maxr++;
					if(!t.player.isDead()) curr++;
				}
			}
			teamr.setText(""+curr+"/"+maxr);
		}
	}
	/**
	 * プレイヤを参加させる。
	 */
	void addPlayer(PlayerViewModel m){
		PlayerTab t;
		switch(m.getGroup()){
			case 0:
			case 1:
				if(duelmode){
					if(idx1>=2) return;
					t=duelplayer[idx1++];
				}else{
					if(idx1>=8) return;
					t=player[idx1++];
				}
				t.setTextNo(idx1);
				break;
			// Any group-2 player marks the stage as a team fight.
			case 2:
				teamfight=true;
				if(duelmode){
					if(idx2>=2) return;
					t=duelplayer[idx2++];
				}else{
					if(idx2>=8) return;
					t=player[idx2++];
				}
				t.setTextNo(idx2);
				{
					// The name style is cloned before the blue effect colour is set, so only this
					// tab's name changes.
					TextStyle ts=(TextStyle)t.getNameFigure().getTextStyle().clone();
					ts.efxval=new KWTColor(0x3366FF);
					t.getNameFigure().setTextStyle(ts,KWTManager.getLibrary());
				}
				break;
			// Groups other than 0, 1 and 2 get no classic tab. Group 5 is handed to the street
			// overload, whose guard rejects it as well.
			case 5:
				addPlayer(m,false);
				return;
			default:
				return;
		}
		t.setPlayerViewModel(stage.getStageMode(),m);
		// Playback and viewer panels show camera numbers from the start.
		t.setVisibleNo(isPlayback || isViewer);
		t.setVisible(true);
	}

	/**
	 * Street-style join. Groups 5 and -1, and any join after the game is set, are ignored. Only a
	 * non-viewer's own player fills the large tab, with a blue name. Every accepted player,
	 * including the local one, also gets a small tab.
	 */
	void addPlayer(PlayerViewModel m,boolean self){
		if(m.getGroup()==5||m.getGroup()==-1||gameset) return;
		if(self&&!isViewer){
			PlayerTab t=player[0];
			TextStyle ts=(TextStyle)t.getNameFigure().getTextStyle().clone();
			ts.efxval=new KWTColor(0x3366FF);
			t.getNameFigure().setTextStyle(ts,KWTManager.getLibrary());
			t.setPlayerViewModel(stage.getStageMode(),m);
			t.setVisibleNo(isPlayback);
			t.setVisible(true);
		}
		// A non-NPC group-2 player switches the players container to its team frame.
		if(!m.isGeneratedNPC()&&m.getGroup()==2){
			teamfight=true;
			players.skipFrameTo(1);
		}
		SmallTab t=new SmallTab();
		t.setPlayer(m,true);
		add(t);
		smalltabs.add(t);
	}
	/**
	 * 技状態パネルを取得する。
	 */
	@Override
	public TechStatePanel getTechStatePanel(){
		return techstate;
	}
	@Override
	protected void processAmpedEvent(int pid,AmpedEvent e){
		if(e.srcid>=0){
			PlayerTab t=getPlayerTab(e.srcid);
			if(t!=null){
				if(isStreetStyle){
					// In street style event 90 is skipped for the large tab; the small tab shows
					// it as a chat popup instead.
					if(e.id!=90) t.processAmpedEvent(e);
				}else t.processAmpedEvent(e);
			}
			SmallTab st=getSmallTab(e.srcid);
			if(st!=null){
				st.processAmpedEvent(e);
			}
		}
		if(!isViewer && e.srcid==con.getPlayer().getID()){
			techstate.processAmpedEvent(e);
		}
		// Duel lead markers are refreshed after every event, whatever its id.
		if(duelmode){
			if(duelplayer[0].player!=null) duelplayer[0].showLead(duelplayer[0].player.duellead);
			if(duelplayer[1].player!=null) duelplayer[1].showLead(duelplayer[1].player.duellead);
		}
		switch(e.id){
			case 70:
			{
				AmpedModel m=stage.getModel(e.srcid);
				if(m instanceof PlayerViewModel){
					PlayerViewModel pvm=(PlayerViewModel)m;
					if(!isStreetStyle) addPlayer(pvm);
					else addPlayer(pvm,false);
				}
				break;
			}
		}
		GameSetting set = GameSetting.getSetting();
		// Camera numbers are only used in the classic layout and for the "kr" or "ja" language
		// setting.
		if(!isStreetStyle && set.isLanguage("kr", "ja")){
			showCameraNumber(e);
		}
		super.processAmpedEvent(pid,e);
	}

	@Override
	protected void processStagePanelEvent(StagePanelEvent e){
		super.processStagePanelEvent(e);
		switch(e.subid){
			case 20:
				// Game set blocks any further street-style joins, then the duel game-set overlay
				// runs.
				gameset=true;
				processDuelGameSet((Object[])e.args[0]);
				break;
		}
	}

	/**
	 * Backs up the stage clock, then slows it to 0.3 time scale while a full-panel
	 * DuelGameSetPanel is shown and sound 33 plays. The casts assume the stage clock is a KWTClock
	 * wrapping an AdjustableClock.
	 */
	protected void processDuelGameSet(Object[] arg){
		con.getStage().backupClock();
		KWTClock clock=(KWTClock)con.getStage().getClock();
		((AdjustableClock)clock.getOriginal()).setTimeScale(0.3f);
		DuelGameSetPanel dgsp=new DuelGameSetPanel(con,arg);
		dgsp.setRect(0,0,bnd.w,bnd.h);
		add(dgsp);
		dgsp.show();
		playSound(33);
	}

	/**
	 * Toggles the number badges on tabs from the HP that getHP extracts: 0 hides a badge, -2 shows
	 * it, and -1 changes nothing. Viewers refresh every classic tab from its current HP. Playback
	 * updates only the source's tab. A live player turns badges on for all living players when
	 * their own HP first reaches 0, and turns them all off again on their own -2. Other players'
	 * events only matter while badges are on.
	 */
	private void showCameraNumber(AmpedEvent e) {
		int hp = getHP(e);
		if(isViewer){
			for(int l=0;l<8;l++){
				PlayerTab pt=player[l];
				if(pt.player!=null) pt.setVisibleNo(pt.player.HP!=0);
			}
			return;
		}
		if(isPlayback){
			if(hp == 0){
				PlayerTab pt = this.getPlayerTab(e.srcid);
				if(pt != null) pt.setVisibleNo(false);
			}
			else if(hp == -2){
				PlayerTab pt = this.getPlayerTab(e.srcid);
				if(pt != null) pt.setVisibleNo(true);
			}
			return;
		}
		if(e.srcid == con.getPlayer().getID()){
			if(hp == 0 && !showPlayerNumber){
				showPlayerNumber = true;
				for(int l=0;l<8;l++){
					PlayerTab pt=player[l];
					if(pt.player!=null) pt.setVisibleNo(pt.player.HP!=0);
					if(l<2 && duelmode){
						pt=duelplayer[l];
						if(pt.player!=null) pt.setVisibleNo(pt.player.HP!=0);
					}
				}
				return;
			}else if(hp == -2 && showPlayerNumber){
				showPlayerNumber = false;
				for(int l=0;l<8;l++){
					PlayerTab pt=player[l];
					pt.setVisibleNo(false);
					if(l<2 && duelmode){
						pt=duelplayer[l];
						pt.setVisibleNo(false);
					}
				}
				return;
			}
		}else{
			if(showPlayerNumber){
				if(hp == 0){
					PlayerTab pt = this.getPlayerTab(e.srcid);
					if(pt != null) pt.setVisibleNo(false);
				}
				else if(hp == -2){
					PlayerTab pt = this.getPlayerTab(e.srcid);
					if(pt != null) pt.setVisibleNo(true);
				}
			}
		}
	}

	/**
	 * Maps an event to an HP value: attack events 42 and 166 carry it directly, and event 51 uses
	 * the first int of an int[] argument or argi otherwise. Event 55 yields -2, and event 76 reads
	 * the current HP from the source's tab. Every other id, or a missing tab or player, yields -1.
	 */
	private int getHP(AmpedEvent e) {
		int hp = -1;
		switch(e.id){
			case 42:
			case 166:
				hp = ((PlayerAttackedEvent)e).HP;
				break;
			case 51:
			{
				BasicAmpedEvent bae = (BasicAmpedEvent)e;
				if(bae.args != null && bae.args[0] instanceof int[]){
					int[] i = (int[])bae.args[0];
					hp = i[0];
				}else{
					hp = ((BasicAmpedEvent)e).argi;
				}
				break;
			}
			case 55:
				hp = -2;
				break;
			case 76:
			{
				PlayerTab playertab = getPlayerTab(e.srcid);
				hp = (playertab==null) ? -1 : (playertab.player==null) ? -1 : playertab.player.HP;
				break;
			}
		}
		return hp;
	}
	
	@Override
	public PlayerTab getPlayerTab(int srcid){
		PlayerTab[] tab=(duelmode) ? duelplayer: player;
		int len=isStreetStyle? 1: tab.length;
		for(int l=0;l<len;l++){
			if(tab[l].getID()==srcid) return tab[l];
		}
		return null;
	}

	public PlayerTab getPlayerTabEID(int eid){
		PlayerTab[] tab=(duelmode) ? duelplayer: player;
		int len=isStreetStyle? 1: tab.length;
		for(int l=0;l<len;l++){
			if(tab[l].getEntryID()==eid) return tab[l];
		}
		return null;
	}

	public PlayerTab getMyPlayerTab(){
		PlayerTab[] tab=(duelmode) ? duelplayer: player;
		int len=isStreetStyle? 1: tab.length;
		for(int l=0;l<len;l++){
			if(tab[l].isMyPlayer()) return tab[l];
		}
		return null;
	}

	/**
	 * Linear search by model ID. Returns null when no small tab has that player.
	 */
	SmallTab getSmallTab(int srcid){
		for(SmallTab t:smalltabs){
			if(t.player!=null&&t.player.getID()==srcid) return t;
		}
		return null;
	}

	@Override
	public KGLModel getPlayerFacePreview(int srcid){
		PlayerTab tab=getPlayerTab(srcid);
		if(tab==null&&isStreetStyle){
			SmallTab stab=getSmallTab(srcid);
			return (stab!=null) ? stab.getFacePreview(): null;
		}
		return (tab!=null) ? tab.getFacePreview(): null;
	}

	/**
	 * Position of a player in the order used for camera cycling. Duel mode gives 0 or 1, and
	 * street style gives the small-tab index. The classic layout puts the small tabs first and the
	 * player slots after them: with 3 small tabs, player[2] maps to 5. Returns -1 when the player
	 * is not found.
	 */
	public int tabIndexOf(int srcid){
		if(duelmode){
			for(int l=0;l<2;l++) if(duelplayer[l].getID()==srcid) return l;
			return -1;
		}else if(isStreetStyle){
			for(int l=0;l<smalltabs.size();l++){
				SmallTab t=smalltabs.get(l);
				if(t.player!=null&&t.player.getID()==srcid) return l;
			}
			return -1;
		}else{
			int m;
			for(m=0;m<smalltabs.size();m++){
				SmallTab t=smalltabs.get(m);
				if(t.player!=null&&t.player.getID()==srcid) return m;
			}
			for(int l=0;l<8;l++) if(player[l].getID()==srcid) return m+l;
			return -1;
		}
	}

	void placePlayer(int srcid,int p){
		// do nothing.
	}
	/**
	 * カメラを切り替える。
	 */
	@Override
	protected void switchCamera(){
		PlayerViewModel p=con.getPlayer();
		if(p==null) return;
		Camerawork c=con.getCamerawork();
		if(!(c instanceof Camerawork.Battle)) return;
		if(!p.isDead()&&!isPlayback && !isViewer && !p.isVanished()&&isControllable()&&p.getGroup()!=11) return;
		if(stagechat!=null&&stagechat.isShowing()) return;
		Camerawork.Battle bc=(Camerawork.Battle)c;
		// With no target, -1 makes the search start at index 0. Duel example: target 0 tries 1
		// first, then 0.
		int target=bc.getCameraTarget()!=null ? tabIndexOf(bc.getCameraTarget().getID()): -1;
		if(duelmode){
			for(int l=0;l<2;l++){
				int i=(target+1+l)%2;
				if(duelplayer[i]!=null&&duelplayer[i].player!=null&&!duelplayer[i].player.isDead()){
					bc.switchCamera(duelplayer[i].player);
					return;
				}
			}
		}else if(isStreetStyle){
			// With no small tabs the loop body never runs, so the modulo by zero is never
			// evaluated.
			int size=smalltabs.size();
			for(int l=0;l<size;l++){
				int i=(target+1+l)%size;
				SmallTab t=smalltabs.get(i);
				if(t.player!=null&&!t.player.isDead()){
					bc.switchCamera(t.player);
					return;
				}
			}
		}else{
			// In the classic layout only NPC small tabs are candidates, followed by the eight
			// player slots. Example: with 2 small tabs and target 3 (player[1]), the first index
			// checked is 4, which is player[2].
			int size=smalltabs.size();
			for(int l=0;l<size+8;l++){
				int i=(target+1+l)%(size+8);
				if(i<size){
					SmallTab t=smalltabs.get(i);
					if(t.player!=null&&!t.player.isDead()&&t.player.isGeneratedNPC()){
						bc.switchCamera(t.player);
						return;
					}
				}else{
					int m=i-size;
					if(player[m]!=null&&player[m].player!=null&&!player[m].player.isDead()){
						bc.switchCamera(player[m].player);
						return;
					}
				}
			}
		}
	}

	private boolean isControllable() {
		PlayerViewModel p = con.getPlayer();
		if(p.ctroffcameraenabled && !p.isControllable()) return false;
		return true;
	}
	/**
	 * 指定のカメラに切り替える
	 * @param switchto 0origin
	 */
	protected void switchCamera(int switchto){
		PlayerViewModel p=con.getPlayer();
		Camerawork c=con.getCamerawork();
		if(!(c instanceof Camerawork.Battle)) return;
		if(!p.isDead()&&!isPlayback && !isViewer && !p.isVanished()&&p.getGroup()!=11) return;
		Camerawork.Battle bc=(Camerawork.Battle)c;
		if(duelmode){
			if(switchto>=duelplayer.length) return;
			if(duelplayer[switchto]!=null&&duelplayer[switchto].player!=null&&!duelplayer[switchto].player.isDead())
				bc.switchCamera(duelplayer[switchto].player);
		}else{
			if(player[switchto]!=null&&player[switchto].player!=null&&!player[switchto].player.isDead())
				bc.switchCamera(player[switchto].player);
		}
	}

	/**
	 * 指定IDのプレイヤーにカメラを切り替える
	 * @param targetID 切り替えたいプレイヤーのID
	 */
	public void switchCameraForModelID(int targetID) {
		Camerawork c=con.getCamerawork();
		if(!(c instanceof Camerawork.Battle)) return;
		Camerawork.Battle bc = (Camerawork.Battle)c;
		if(duelmode){
			for(int i=0;i<duelplayer.length;i++){
				if(duelplayer[i] != null && duelplayer[i].player != null && !duelplayer[i].player.isDead() && duelplayer[i].player.getID() == targetID){
					bc.switchCamera(duelplayer[i].player);
				}
			}
		}else if(!isStreetStyle){
			for(int i=0;i<player.length;i++){
				if(player[i] != null && player[i].player != null && !player[i].player.isDead() && player[i].player.getID() == targetID){
					bc.switchCamera(player[i].player);
					break;
				}
			}
		}else{
			for(int i=0;i<smalltabs.size();i++){
				if(smalltabs.get(i) != null && smalltabs.get(i).player!=null && !smalltabs.get(i).player.isDead() && smalltabs.get(i).player.getID() == targetID){
					bc.switchCamera(smalltabs.get(i).player);
					break;
				}
			}
		}
	}

	/**
	 * カメラを自機に切り替えなおす。
	 */
	@Override
	public void resetCamera(){
		PlayerViewModel p=con.getPlayer();
		Camerawork c=con.getCamerawork();
		if(!(c instanceof Camerawork.Battle)) return;
		Camerawork.Battle bc=(Camerawork.Battle)c;
		if(duelmode){
			for(int i=0;i<duelplayer.length;i++)
				if(duelplayer[i]!=null&&duelplayer[i].player!=null
				   &&duelplayer[i].player.getID()==p.getID()
				   &&!duelplayer[i].player.isDead()){
					bc.switchCamera(duelplayer[i].player);
					break;
				}
		}else{
			for(int i=0;i<player.length;i++)
				if(player[i]!=null&&player[i].player!=null
				   &&player[i].player.getID()==p.getID()
				   &&!player[i].player.isDead()){
					bc.switchCamera(player[i].player);
					break;
				}
		}
	}

	/**
	 * Manual zoom is only allowed when the setting is on and the local player is out of play, or
	 * on playback and viewer panels. Event id 401 starts a continuous zoom (0.8 for key 33, 1.8
	 * for key 34), and id 402 with either key stops it.
	 */
	void manualZoom(KeyEvent e){
		GameSetting set = GameSetting.getSetting();
		PlayerViewModel p=con.getPlayer();
		if(p==null) return;
		Camerawork c=con.getCamerawork();
		if(!set.manualzoom) return;
		if(!(c instanceof Camerawork.Battle)) return;
		if(!p.isDead()&&!isPlayback && !isViewer && !p.isVanished()&&p.getGroup()!=11) return;
		Camerawork.Battle bc=(Camerawork.Battle)c;
		int key = e.getKeyCode();
		if(e.getID()==401){
			if(key == 33) bc.manualZoom(0.8f);
			else if(key == 34) bc.manualZoom(1.8f);
		}else if(e.getID()==402){
			if(key == 33 || key == 34) bc.stopManualZoom();
		}
	}

	@Override
	protected boolean processKeyEvent(KeyEvent e){
		if(e.getID()==401){
			switch(e.getKeyCode()){
				// Escape is fully consumed: it returns before the zoom and superclass handling.
				// The exit action is posted only if showForceExit() allows it.
				case 27:
					if(showForceExit()){
						ActionEvent ae=new ActionEvent(33024,-1,"exit");
						ae.setSource(con.getContainer());
						con.getContainer().postEvent(ae);
					}
					return true;
				// Digit keys 1 to 8 map to 0-based camera slots and then continue to zoom and
				// superclass handling.
				case '1': switchCamera(0); break;
				case '2': switchCamera(1); break;
				case '3': switchCamera(2); break;
				case '4': switchCamera(3); break;
				case '5': switchCamera(4); break;
				case '6': switchCamera(5); break;
				case '7': switchCamera(6); break;
				case '8': switchCamera(7); break;
				default: break;
			}
		}
		manualZoom(e);
		return super.processKeyEvent(e);
	}

	/**
	 * In a team fight, popups are chosen by group: group 2 uses chat1 and everyone else chat0.
	 * Otherwise a popup already showing this speaker is reused, then an idle popup. When both are
	 * busy, the one shown earlier is replaced: chat0 at 1000 and chat1 at 1500 means chat0 takes
	 * the new message.
	 */
	public void showChat(PlayerViewModel m,ChatMessage msg){
		if(teamfight){
			if(m.getGroup()==2){
				chat1.show(m,msg.msg);
			}else{
				chat0.show(m,msg.msg);
			}
		}else if(chat0.player==m){
			chat0.show(m,msg.msg);
		}else if(chat1.player==m){
			chat1.show(m, msg.msg);
		}else if(chat0.isMethodRunning()&&chat1.isMethodRunning()){
			if(chat0.showtime<chat1.showtime){
				chat0.show(m,msg.msg);
			}else{
				chat1.show(m,msg.msg);
			}
		}else if(!chat0.isMethodRunning()){
			chat0.show(m,msg.msg);
		}else{
			chat1.show(m,msg.msg);
		}
	}

	@Override
	public void showChatInput(){
		// Playback and viewer panels cannot send chat.
		if(!isPlayback && !isViewer){
			super.showChatInput();
		}
	}

	@Override
	protected void setVoiceChatState(PlayerViewModel pvm,int state){
		super.setVoiceChatState(pvm,state);
		if(pvm!=null){
			// Tabs are matched by entry ID here, not model ID.
			PlayerTab tab=getPlayerTabEID(pvm.getEntryID());
			if(tab!=null) tab.setVoiceChatState(state);
		}
	}

	/**
	 * One street-style speech popup, built from a container holding "chat", "face" and "bg".
	 * Tracks its last speaker and show time so showChat can choose between the two popups.
	 */
	class ChatPopup{
		Container cnt,chat;
		KGLCanvas face;
		public PlayerViewModel player;
		public float showtime;
		ImageFigure bg;
		ChatPopup(Container c){
			cnt=c;
			chat=(Container)TournamentStagePanel.findNamedComponent("chat",c);
			face=(KGLCanvas)TournamentStagePanel.findNamedComponent("face",c);
			bg=(ImageFigure)TournamentStagePanel.findNamedFigure("bg",c);
		}
		/**
		 * Team 0, 1 or 2 selects the message colour and background image. Any other value leaves
		 * both unchanged.
		 */
		public void setTeam(int team){
			Texture bgimg=null;
			switch(team){
				case 0:
					chat.setColor("msg",0xff8800ff);
					bgimg=srt.getLibrary().getImage("e:speak_battle1");
					break;
				case 1:
					chat.setColor("msg",0xff5500ff);
					bgimg=srt.getLibrary().getImage("e:speak_battle2");
					break;
				case 2:
					chat.setColor("msg",0x335599ff);
					bgimg=srt.getLibrary().getImage("e:speak_battle3");
					break;
			}
			if(bgimg!=null) bg.setTexture(bgimg);
		}
		public void show(PlayerViewModel m,String text){
			player=m;
			// Running animations are cancelled first, so a new message restarts the "show"
			// animation instead of queuing behind the old one.
			cnt.cancelMethod();
			chat.cancelMethod();
			FacePreview f=new FacePreview(m);
			face.setKGL(f);
			chat.setText("msg",text);
			cnt.performMethod("show");
			showtime=System.currentTimeMillis()-chatbase;
		}
		/**
		 * A popup counts as busy while either its container or its text animation is still
		 * running.
		 */
		public boolean isMethodRunning(){
			if(cnt.isMethodRunning()||chat.isMethodRunning()) return true;
			return false;
		}
	}
	/**
	 * Street-style small tab that follows a player's HP gauge, turns chat events into popups, and
	 * keeps the team counters up to date.
	 */
	class SmallTab extends PlayerSmallTab{
		private boolean down;
		@Override
		protected StageCanvas getStageCanvas(){
			return con.getStageCanvas();
		}

		@Override
		protected void processAmpedEvent(AmpedEvent e){
			switch(e.id){
				case 166:
				case 42:
					damagedHP(((PlayerAttackedEvent)e).HP);
					break;
				// 体力が引数で渡されるイベントでもゲージを追従させる
				case 34:
				case 51:
				{
					BasicAmpedEvent bae = (BasicAmpedEvent)e;
					if(bae.args != null && bae.args[0] instanceof int[]){
						int[] i = (int[])bae.args[0];
						damagedHP(i[0]);
					}else{
						damagedHP(((BasicAmpedEvent)e).argi);
					}
					break;
				}
				case 76:
					damagedHP(((PlayerRingoutEvent)e).HP);
					break;
				case 90:
				{
					Object[] o=((BasicAmpedEvent)e).args;
					showChat(player,(ChatMessage)o[0]);
					break;
				}
				default:
					super.processAmpedEvent(e);
			}
		}

		/**
		 * Animates the gauge from the current hp to the new value. The down flag makes the counter
		 * drop only once: even if HP later rises, it is never decremented again. NPCs are marked
		 * down but never counted.
		 */
		private void damagedHP(int _hp){
			changeGauge(hp,_hp);
			// The first event with HP at or below 0 for a non-NPC lowers the team counter by one.
			if(_hp<=0&&!down&&!player.isGeneratedNPC()) switch(player.getGroup()){
				case 0:
				case 1:
					curr--;
					teamr.setText(""+curr+"/"+maxr);
					break;
				case 2:
					curb--;
					teamb.setText(""+curb+"/"+maxb);
					break;
			}
			if(_hp<=0) down=true;
		}

		@Override
		public void disappear(){
			// Removed from the list before the superclass runs, so camera cycling and lookups stop
			// seeing this tab.
			smalltabs.remove(this);
			super.disappear();
		}
	}
}
