/*
 * Runs a timed dungeon stage in which every group 0 or group 4 player draws on one pooled HP
 * value. setup() must run first, since it builds playersData and the senddata slots that later
 * calls read. Damage and level events reach processRuleEvent, which updates the pool and then
 * passes the event to GuardianRule. Experience from hits raises the pool's HP level and each
 * player's attack power level. Kills and broken objects send reward events, drops are rolled from
 * DungeonData rates, and picked keys extend the clock through addtime.
 */
package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.ItemAdditionalData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.UserItems;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.event.StatusModifierEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.io.StreamTool;
import raldelin.util.Clock;
import raldelin.util.Inttable;

public class DungeonTimeAttackRule extends GuardianRule {
	ItemInfo[] dropitem;
	/**
	 * Extra time in milliseconds granted by picked keys, sent to clients with event 144.
	 */
	int addtime;

	/**
	 * Record used when the server relays a broken object's information between clients.
	 * writeExternal and readExternal must keep the same field order and the same signed or
	 * unsigned packing.
	 */
	public static class BusteredSendData implements Externalizable{
		public int uid;
		public int mp;
		public int busterid; // 破壊されたもの
		public int buster;
		public int fid;
		public int power;
		
		public BusteredSendData clone(){
			BusteredSendData c=new BusteredSendData();
			c.uid=uid;
			c.mp=mp;
			c.busterid=busterid;
			c.buster=buster;
			c.fid=fid;
			c.power=power;
			return c;
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			StreamTool.writeSignedPackedInt(uid, out);
			StreamTool.writePackedInt(mp, out);
			StreamTool.writeSignedPackedInt(busterid, out);
			StreamTool.writePackedInt(buster, out);
			StreamTool.writePackedInt(fid, out);
			StreamTool.writePackedInt(power, out);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			uid=(int)StreamTool.readSignedPackedInt(in);
			mp=(int)StreamTool.readPackedInt(in);
			busterid=(int)StreamTool.readSignedPackedInt(in);
			buster=(int)StreamTool.readPackedInt(in);
			fid=(int)StreamTool.readPackedInt(in);
			power=(int)StreamTool.readPackedInt(in);
		}
	}
	/**
	 * setup() sizes this array to the player entry count, so pickedKey also uses its length as the
	 * number of entries.
	 */
	BusteredSendData[] senddata; // 破壊情報を送るためにクライアントをサーバーが仲介する時に使う
	DungeonData dd;
	PlayersData playersData = new PlayersData();
	
	public DungeonTimeAttackRule(int epid, GuardianData.Episode episode) {
		super(epid, episode);
		maxenemygauge=1000;
		// bustered and busteruid are filled in parallel by bustered(), so they can hold at most
		// 50000 records.
		bustered=new int[50000];
		busteruid=new int[50000];
		dd=GameSetting.getSetting().getGuardian().getDungeonData(epid);
	}
	
	public int getAddTime(){
		return addtime;
	}
	
	@Override
	public void setup() {
		AmpedModel[] m=server.getStage().getPlayers();
		// Only players up to the first null in the array are considered, here and in the loop
		// below.
		playersData.setup(m);
		// One slot per player entry; a uid of 0 marks a free slot.
		senddata=new BusteredSendData[server.getPlayerEntryNum()];
		for(int i=0;i<senddata.length;i++){
			senddata[i]=new BusteredSendData();
		}

		for(int i=0;i<m.length&&m[i]!=null;i++){
			PlayerModel pm=(PlayerModel)m[i];
			if(pm.getGroup()==0||pm.getGroup()==4){
				// Only groups 0 and 4 share HP; the same test decides who joins playersData and
				// whose damage drains the pool.
				pm.HPshare=true;
				resetAttackPowerModifier(pm);
			}
		}
	}
	
	@Override
	public int getSharedHP() {
		return playersData.sharedHP;
	}

	@Override
	public int getMaxSharedHP() {
		return playersData.maxSharedHP;
	}

	@Override
	public void sendSharedHP(boolean sendExpAccumuPlayerList) {
		sendSharedHP(sendExpAccumuPlayerList,null);
	}
	
	public static class AdditionalSendData implements Externalizable{
		public int damage; // 死んだ人
		public int useskill; // スキルを使った人
		public byte changefloor; // 階を変更する場合設定 (そのままの値が送られる)
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			StreamTool.writePackedInt(damage, out);
			StreamTool.writePackedInt(useskill, out);
			out.writeByte(changefloor);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			damage=StreamTool.readPackedInt(in);
			useskill=StreamTool.readPackedInt(in);
			changefloor=in.readByte();
		}
	}
	
	public void sendSharedHP(boolean sendExpAccumuPlayerList,AdditionalSendData additional) {
		// Panel event 24 carries, in order, the HP level, the total experience, the current and
		// maximum pooled HP and a constant 1. A sixth argument is added only when there is an
		// experience-accumulation list or extra data, and the list takes priority if both are
		// given.
		StagePanelEvent event=StagePanelEvent.create_3(-1, 24);
		if(sendExpAccumuPlayerList){
			event.args=new Object[]{
					playersData.sharedHPLv,
					playersData.getTotalExp(),
					playersData.sharedHP,
					playersData.maxSharedHP,
					1,
					playersData.getExpAccumuPlayers()};
		}else if(additional!=null){
			event.args=new Object[]{
					playersData.sharedHPLv,
					playersData.getTotalExp(),
					playersData.sharedHP,
					playersData.maxSharedHP,
					1,
					additional};
		}else{
			event.args=new Object[]{
					playersData.sharedHPLv,
					playersData.getTotalExp(),
					playersData.sharedHP,
					playersData.maxSharedHP,
					1};
		}
		stage.sendEvent(event);
	}

	public void resetAttackPowerModifier(PlayerModel pm){
		int eid=pm.getEntryID();
		pm.removeStatusModifierType(71);
		// The modifier is rebuilt from the player's current experience and attack power level,
		// with the old type 71 modifier removed first so the two do not stack.
		pm.sendEvent(StatusModifierEvent.create(pm,pm.nextModifierID(),new AbilityData(71,playersData.getExp(eid),playersData.getAttackPowerLv(eid)),0));
	}

	public void resetAttackPowerModifier(){
		for(int i=0;i<playersData.players.size();i++){
			PlayersData.PlayerData pdata=(PlayersData.PlayerData)playersData.players.get(i);
			PlayerModel pm=stage.getPlayerForEntryID(pdata.eid);
			resetAttackPowerModifier(pm);
		}
	}
	
	@Override
	protected boolean isAllPlayerDead() {
		if(playersData.sharedHP>0){
			return false;
		}
		return true;
	}

	public boolean isTimeLimit(){
		// ep.timelimit is scaled by 1000 before being compared with the time elapsed since
		// starttime on Clock.time().
		if(Clock.time()-starttime>=ep.timelimit*1000){
			return true;
		}
		return false;
	}
	
	@Override
	protected void continuePlayer(PlayerModel pm) {
		super.continuePlayer(pm);

		resetAttackPowerModifier(pm);
	}

	@Override
	public void addAttackedExp(PlayerModel src, PlayerModel dst, int dmg){
		if(src.getGroup()==0||src.getGroup()==4){
			int eid=src.getEntryID();
			// Experience is credited only to group 0 or 4 attackers. It can also raise the shared
			// HP level inside PlayersData.addExp.
			playersData.addExp(eid,NPCInfo.getDungeonExp(dst, dmg));
			src.setAttackPowerExp(playersData.getExp(eid));
		}
	}
	
	@Override
	public void busterdObj(Object src,ItemModel dst,int pid){
		// Only player-controlled sources count; an NPC id of -1 marks a real player.
		if(src instanceof PlayerModel&&((PlayerModel)src).getNPCID()==-1){
			ItemInfo[] itemInfo=(ItemInfo[])null;
			// The option holds either an ItemInfo array or an Object array holding one. Only the
			// first ItemInfo array found is used, and only its first entry is announced.
			if(dst.option instanceof ItemInfo[]){
				itemInfo=(ItemInfo[])dst.option;
			}else if(dst.option instanceof Object[]){
				Object[] o=(Object[])dst.option;
				for(int i=0;i<o.length;i++){
					if(o[i] instanceof ItemInfo[]){
						itemInfo=(ItemInfo[])o[i];
						break;
					}
				}
			}
			if(itemInfo!=null&&itemInfo.length>=1&&itemInfo[0]!=null){
				sendBusterdEvent(66,0,dst.getID(),itemInfo[0]);
			}
		}
	}

	private void sendBusterdEvent(int eventid,int bonus,int busterdid,ItemInfo ii){
		ServerSetting ss=ServerSetting.getSetting();
		if(ss==null){
			return;
		}
		boolean[] medal=(boolean[])null;
		int mpid[]=(int[])null;
		GameSetting set=GameSetting.getSetting();
		// Medals are rolled only when the item asks for a check and the settings allow new medals.
		// Each entry rolls against checkmedalinterval plus a random 0 to 99.
		if(ii!=null&&ii.newmedalcheck&&set.new_medal&&!set.disablegetnewmedal){
			for(int l=0,pnum=server.getPlayerEntryNum();l<pnum;l++){
				StageServerPlayerEntry e=server.playerEntryAt(l);
				if(mpid==null){
					mpid=new int[pnum];
				}
				mpid[l]=e.pid;
				if(e.useritems.newMedalCheck(set.checkmedalinterval+(int)(Math.random()*100))){
					if(medal==null){
						medal=new boolean[pnum];
					}
					medal[l]=true;
				}
			}
		}
		// If any entry won a medal, one event is sent per entry, with the bonus only on the first,
		// that entry's pid, and the medal item for winners or the original item for the rest.
		// Otherwise one event is sent with pid -1.
		if(medal!=null){
			ItemInfo mi=new ItemInfo(15,42,0.0f);
			for(int l=0;l<medal.length;l++){
				BasicAmpedEvent event=BasicAmpedEvent.create(-1,eventid);
				// checknum is appended as a fifth argument only when it is not -1.
				if(ss.checknum!=-1){
					event.args=new Object[]{l==0?bonus:0,mpid[l],busterdid,medal[l]?mi:ii,ss.checknum};
				}else{
					event.args=new Object[]{l==0?bonus:0,mpid[l],busterdid,medal[l]?mi:ii};
				}
				getStage().sendEvent(event);
			}
		}else{
			BasicAmpedEvent event=BasicAmpedEvent.create(-1,eventid);
			if(ss.checknum!=-1){
				event.args=new Object[]{bonus,-1,busterdid,ii,ss.checknum};
			}else{
				event.args=new Object[]{bonus,-1,busterdid,ii};
			}
			getStage().sendEvent(event);
		}
	}
	
	@Override
	public void addPlayerGetItem(int eid,ArrayList item) {
		PlayersData.PlayerData data=playersData.getData(eid);
		if(data!=null){
			data.addItems(item);
		}
	}

	@Override
	public UserItems.Item[] getPlayerGetItem(int eid) {
		PlayersData.PlayerData data=playersData.getData(eid);
		return data!=null?data.getItems():null;
	}

	@Override
	public ItemAdditionalData getItemAdditionalData(int eid,boolean search) {
		PlayersData.PlayerData data=playersData.getData(eid);
		return data!=null?data.dpData:null;
	}

	@Override
	public int getUsedStartLvTix(int eid) {
		PlayersData.PlayerData data=playersData.getData(eid);
		return data!=null?data.startLvTix:0;
	}
	
	@Override
	public DungeonItemManager getItemManager(int eid) {
		PlayersData.PlayerData data=playersData.getData(eid);
		return data!=null?data.dim:null;
	}

	@Override
	public void decWeapon(int eid,int wpid,int num) {
		DungeonItemManager dim=getItemManager(eid);
		if(dim!=null){
			dim.useWeapon(wpid,num);
		}
	}
	
	@Override
	public boolean hasGutsSkill() {
		for(int i=0;i<playersData.players.size();i++){
			// True as soon as any tracked player still has a guts charge left.
			if(((PlayersData.PlayerData)playersData.players.get(i)).getGuts()>0){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void bustered(Object src,PlayerModel dst,int uid, int npcid){
		NPCInfo ni;
		ni=GameSetting.getSetting().getNPCInfo(npcid);
		// busterednum indexes both record arrays and is bumped once per call.
		busteruid[busterednum]=uid;
		bustered[busterednum++]=npcid;
		score+=ni.bonus;
		if(src instanceof PlayerModel&&((PlayerModel)src).getNPCID()==-1){
			// Kills by real players go through the medal-aware path with the victim's drop item.
			// Other kills only announce the bonus.
			sendBusterdEvent(95,ni.bonus,dst.getID(),dst.dropItemInfo);
		}else{
			getStage().sendEvent(BasicAmpedEvent.create(-1,95,ni.bonus));
		}
	}

	@Override
	public void processRuleEvent(int id, Object src, Object dst) {
		// Once gameset is true, every rule event is ignored, including GuardianRule's handling.
		if(gameset){
			return;
		}
		
		switch(id){
		case 2:
			if(dst instanceof Object[]){
				Object[] obj=(Object[])dst;
				// Event 2 expects dst to be a two-element array holding the damaged player and the
				// damage amount.
				if(obj.length==2&&obj[0] instanceof PlayerModel&&obj[1] instanceof Integer){
					PlayerModel pm=(PlayerModel)obj[0];
					int damage=(Integer)obj[1];
					if(pm.getGroup()!=0&&pm.getGroup()!=4){
						break;
					}
					int prevHP=playersData.sharedHP;
					// The pool is clamped to the range 0 to maxSharedHP, so negative damage heals
					// but never past the maximum. For example, with 80 of 100 HP and damage -50,
					// the pool becomes 100.
					playersData.sharedHP=Math.min(playersData.maxSharedHP,Math.max(playersData.sharedHP-damage,0));
					if(playersData.sharedHP==0&&hasGutsSkill()){
						int useplayer=0;
						int eid=pm.getEntryID();
						// The damaged player's own guts charge is tried first. getDataNo gives -1
						// for an unknown entry, and decGutsSkill then returns -1.
						int addHP=playersData.decGutsSkill(playersData.getDataNo(eid));
						if(addHP<=0){
							// 死んだプレイヤーが防具スキルを使わない場合は、ランダムで回避
							int i;
							int size=playersData.players.size();
							// The fallback tries players in the order returned by
							// DungeonRule.rndIntArray. useplayer stays 0 when the damaged player's
							// own charge was used.
							int[] rnd=DungeonRule.rndIntArray(size);
							for(i=0;i<size;i++){
								eid=rnd[i];
								addHP=playersData.decGutsSkill(rnd[i]);
								if(addHP>0){
									useplayer=playersData.getPlayerDataEntryID(rnd[i]);
									break;
								}
							}
						}
						// The pool is set to the HP restored by the skill, not increased by it.
						playersData.sharedHP=addHP;
						AdditionalSendData add=new AdditionalSendData();
						add.damage=pm.getEntryID();
						add.useskill=useplayer;
						sendSharedHP(false, add);
						
					}else{
						// The damage panel event is sent only if the clamp actually changed the
						// pool.
						if(prevHP!=playersData.sharedHP){
							stage.sendEvent(StagePanelEvent.create_4(-1, 25, new int[]{playersData.sharedHP,damage}));
						}
					}
				}
			}
			break;
		case 3:
			if(src instanceof PlayerModel){
				PlayerModel pm=(PlayerModel)src;
				resetAttackPowerModifier(pm);
				// Event 3 follows an equipment or level change: the player's modifier and the
				// pool's maximum and level are rebuilt, then the accumulation list is sent.
				playersData.setupMaxHPandLevel();
				sendSharedHP(true);
			}
			break;
		case 4:
			int[] buf=(int[])src;
			// Event 4 gives a uid and an fid. A matching fid in the uid's slot is cleared. Every
			// return below skips GuardianRule's processRuleEvent.
			int i=indexSearch(buf[0]);
			if(i==-1){
				return;
			}
			if(buf.length>=2){
				if(senddata[i].fid==buf[1]){
					senddata[i].fid=0;
				}else{
					return;
				}
			}else{
				return;
			}
			break;
		case 16:
			// The pool is refilled only while mode is 2, which checkGameover sets while it waits
			// for a continue.
			if(mode==2){
				playersData.sharedHP=playersData.maxSharedHP;
				sendSharedHP(false);
			}
			break;
		}
		super.processRuleEvent(id,src,dst);
	}
	
	private int indexSearch(int uid){
		// A uid of 0 marks a free slot, so it can never be looked up.
		if(uid==0){
			return -1;
		}
		int i;
		int next=-1;
		for(i=0;i<senddata.length;i++){
			if(senddata[i].uid==uid){
				return i;
			}else if(senddata[i].uid==0&&next==-1){
				next=i;
			}
		}
		
		// An unknown uid claims the first free slot. The method returns -1 when no slot is free.
		if(next!=-1){
			senddata[next].uid=uid;
			return next;
		}
		return -1;
	}

	@Override
	public ItemInfo getDropItemInfo(int npcid) {
		ItemInfo[] itemInfo=dd.getDropItemInfo(npcid);
		if(itemInfo==null){
			return null;
		}else{
			int playerCount=0;
			int sumrate=0;
			int nodrop=0;
			GameSetting set=GameSetting.getSetting();
			for(int i=0;i<itemInfo.length;i++){
				if(set.new_medal&&itemInfo[i].isMedal()){
					continue;
				}
				// Entries with a negative subid are no-drop weights, and they are scaled by
				// ep.maxEntry because playerCount stays 0. Items hidden by isPrivately are left
				// out of sumrate only when version is 0 or above.
				if(itemInfo[i].subid>=0){
					if(set.version<0||!set.isPrivately(itemInfo[i].typeid,itemInfo[i].subid)){
						sumrate+=itemInfo[i].rare;
					}
				}else{
					nodrop+=itemInfo[i].rare*(ep.maxEntry-playerCount);
				}
			}
			if(sumrate==0){
				return null;
			}
			
			// rate works out to sumrate/(1-baserate*skillrate), so the chance of a drop is
			// 1-baserate*skillrate. With items of rare 30 and 70, a no-drop weight of 100 and
			// maxEntry 4: nodrop=400, baserate=0.8, and rate=500, so the drop chance is 20%. A
			// drop-up total of 50 gives skillrate 0.5 and a chance of 60%.
			float baserate=(nodrop*1.0f)/(sumrate+nodrop);
			float skillrate=(100-Math.min(playersData.getDropUpValue(),100))*0.01f;
			float rate=sumrate+baserate*skillrate*sumrate/(1.0f-baserate*skillrate);
			
			int c=(int)(KMath.rndf()*rate);
			for(int i=0;i<itemInfo.length;i++){
				if(set.new_medal&&itemInfo[i].isMedal()){
					continue;
				}
				if(set.version>=0&&itemInfo[i].subid>=0&&set.isPrivately(itemInfo[i].typeid,itemInfo[i].subid)){
					continue;
				}
				// The roll is spent in array order over the same entries as in the first loop. A
				// roll that lands on a no-drop entry, or past all entries, returns null.
				if((c-=itemInfo[i].rare)<0){
					return itemInfo[i].subid>=0?itemInfo[i]:null;
				}
			}
			return null;
		}
	}
	
	@Override
	public void pickedKey(int count) {
		switch(senddata.length){
		case 1:
			// The compound assignment truncates to int: with one entry, 3 keys become 4 (4.2).
			// With two entries, 3 keys stay 3 (3.6).
			count*=1.4f;
			break;
		case 2:
			count*=1.2f;
			break;
		}
		super.pickedKey(count);
		if(stage.getCountDown(addtime)>0){
			addtime+=count*1000;
			// If the added time pushes the countdown past the stage time limit, the difference is
			// added back to cut addtime to fit.
			if(stage.getCountDown(addtime)>stage.getTimeLimit()){
				addtime+=stage.getTimeLimit()-stage.getCountDown(addtime);
			}
			server.stage.sendEvent(BasicAmpedEvent.create(-1,144,addtime));
		}
	}
	
	@Override
	protected void checkGameover() {
		// Mode 2 waits for a continue and modes 3 and 10 or higher are left alone; only modes 0
		// and 1 are checked for a wipe here.
		if(mode==2||mode==3){
			return ;
		}else if(mode>=10){
			//何もなにぃ
		}else if(!isAllPlayerDead()){
			//生きてる
		}else{
			// 全プレイヤー死亡
			AmpedModel[] models=server.getStage().getMFPlayers();
			for(int i=0;i<models.length&&models[i]!=null;i++){
				PlayerModel pm=(PlayerModel)models[i];
				pm.kill(false);
			}
			if(mode==1&&continueTicket>0){
				mode=2;
				// The continue offer gives 15000 time units after the current time, and only the
				// master gets the panel.
				continueInputWaitTime=time+15000;
				server.stage.sendEvent(StagePanelEvent.create_2(masterid,6,continueTicket));
			}else{
				mode=10;
			}
		}
	}

	@Override
	public int getFloor() {
		return 1;
	}
	
	@Override
	public void sendSharedHP() {
		AdditionalSendData add=new AdditionalSendData();
		// changefloor is sent as a raw byte, and this rule always reports floor 1.
		add.changefloor=1;
		sendSharedHP(false, add);
	}
	
	@Override
	public int getAddHP(int t, int g) {
		return g;
	}
	
	@Override
	public int getVictoryHealingHP(int hp) {
		// Integer division rounds down: 1000 HP heals 50, and 30 HP heals 1.
		return hp*5/100;
	}
	
	/**
	 * Holds the pooled HP and its level together with per-player experience, items and skill
	 * charges, keyed by entry id.
	 */
	private class PlayersData{
		ArrayList players=new ArrayList();
		int sharedHPLvBase;
		int sharedHPLv;
		int maxSharedHP;
		int sharedHP;

		void setup(AmpedModel[] models){
			sharedHP=0;
			players.clear();
			for(int i=0;i<models.length&&models[i]!=null;i++){
				PlayerModel pm=(PlayerModel)models[i];
				// Entry id 0 is never tracked.
				if((pm.getGroup()==0||pm.getGroup()==4)&&pm.getEntryID()!=0){
					PlayerData pdata=new PlayerData(pm);
					players.add(pdata);
				}
			}
			setupMaxHPandLevel();
			// The pool starts full, after the maximum is computed from every tracked player.
			sharedHP=maxSharedHP;
		}
		
		int[] getEntryIDList(){
			int l,c;
			// The master's id always comes first. The array has four slots and is trimmed to the
			// number actually filled.
			int[] eid=new int[4];
			eid[0]=masterid;
			c=1;
			for(l=0;l<players.size();l++){
				PlayerData data=(PlayerData)players.get(l);
				if(data.eid!=masterid){
					eid[c++]=data.eid;
				}
			}
			if(c<eid.length){
				int[] t=eid;
				eid=new int[c];
				System.arraycopy(t,0,eid,0,c);
			}
			return eid;
		}

		private StageServerPlayerEntry getPlayerEntry(int eid){
			for(int l=players.size()-1;l>=0;l--){
				PlayerData data=(PlayersData.PlayerData)players.get(l);
				if(data.eid==eid){
					return data.entry;
				}
			}
			return null;
		}
		
		// 必要な表示の更新もここでなされる
		boolean equipChanged(PlayerModel pm,int usedWeapon,int usedWeaponNum){
			PlayerData pd=getData(pm.getEntryID());
			if(pd==null){
				return false;
			}
			// A weapon is used up only when one was used and it differs from the player's current
			// weapon.
			if(usedWeapon>0&&pm.userinfo.weapon!=usedWeapon&&usedWeaponNum>0){
				pd.dim.useWeapon(usedWeapon,usedWeaponNum);
				pm.sendEvent(BasicAmpedEvent.create(pm.getID(),117,1));
			}
			int prevExp=pd.getExp();
			int prevMaxHP=maxSharedHP;
			int prevHPLv=sharedHPLv;
			pd.updateSkill(pm);
			pd.maxHP=pm.HP;
			setupMaxHPandLevel();
			// Returns true only when experience, maximum HP or HP level changed, so callers can
			// skip sending updates.
			if(prevExp==pd.getExp()&&prevMaxHP==maxSharedHP&&prevHPLv==sharedHPLv){
				return false;
			}else{
				return true;
			}
		}
		
		void setupMaxHPandLevel(){
			setupMaxHPandLevel(false);
		}
		
		void setupMaxHPandLevel(boolean pandItem){
			maxSharedHP=0;
			sharedHPLvBase=0;
			for(int i=0;i<players.size();i++){
				PlayerData data=(PlayerData)players.get(i);
				maxSharedHP+=data.maxHP;
				// Every player's baseLv is set to 1 by the PlayerData constructor, so the loop
				// leaves the base level at 1.
				sharedHPLvBase=data.baseLv; // ほんとはレベルは初期レベルに合わせて
			}
			if(dd.HPLvInfo!=null){
				sharedHPLv=Math.max(dd.HPLvInfo.getLevel(getTotalExp()),sharedHPLvBase);
				for(int i=2;i<=sharedHPLv;i++){
					// Each level from 2 up adds its increase scaled by players/4, truncated per
					// level. With 2 players and an increase of 100, each level adds 50.
					maxSharedHP+=dd.HPLvInfo.getIncrease(i)*(players.size()/4.0f);
				}
			}
			// Lowering the maximum also lowers the current pool. pandItem refills it completely.
			if(sharedHP>maxSharedHP){
				sharedHP=maxSharedHP;
			}
			if(pandItem){
				sharedHP=maxSharedHP;
			}
		}
		
		void addExp(int eid,int addexp){
			PlayerData pd=getData(eid);
			if(pd!=null){
				pd.addExp(addexp);
				if(dd.HPLvInfo!=null){
					int newHPLv=dd.HPLvInfo.getLevel(getTotalExp());
					if(newHPLv>sharedHPLv){
						int addHP=0;
						int cure=0;
						// Only the levels newly reached are added. Both the maximum and the
						// current pool grow by the same amount, still capped at the maximum.
						for(int i=sharedHPLv+1;i<=newHPLv;i++){
							addHP+=dd.HPLvInfo.getIncrease(i)*(players.size()/4.0f);
						}
						maxSharedHP+=addHP;
						sharedHP=Math.min(sharedHP+addHP+cure,maxSharedHP);
						sharedHPLv=newHPLv;
					}
				}
			}
		}
		
		int getExp(int eid){
			PlayerData pd=getData(eid);
			if(pd!=null){
				return pd.getExp();
			}
			return 0;
		}
		
		int getTotalExp(){
			int total=0;
			for(int i=0;i<players.size();i++){
				total+=((PlayerData)players.get(i)).getExp();
			}
			return total;
		}
		
		int getAttackPowerLv(int eid){
			PlayerData pd=getData(eid);
			if(pd!=null){
				return pd.getAttackPowerLv();
			}
			return 0;
		}
		
		PlayerData getData(int eid){
			for(int i=0;i<players.size();i++){
				PlayerData pd=(PlayerData)players.get(i);
				if(pd.eid==eid){
					return pd;
				}
			}
			return null;
		}

		int getDataNo(int eid){
			for(int i=0;i<players.size();i++){
				PlayerData pd=(PlayerData)players.get(i);
				if(pd.eid==eid){
					return i;
				}
			}
			return -1;
		}

		boolean isExpAccumu(int eid){
			PlayerData pd=getData(eid);
			if(pd!=null){
				if(pd.accumuExpInfo!=null){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}

		Inttable getExpAccumuPlayers(){
			Inttable list=new Inttable();
			for(int i=0;i<players.size();i++){
				PlayerData pd=(PlayerData)players.get(i);
				if(pd.accumuExpInfo!=null){
					list.put(pd.eid,pd.accumuExpInfo.getValueMax());
				}
			}
			return list;
		}
		boolean buyItem(int eid,UserItems.Item i){
			PlayerData pd=getData(eid);
			return pd!=null?pd.buyItem(i):false;
		}
		
		void applyChangedItems(int eid,PlayerModel pm,UserItems items){
			PlayerData pd=getData(eid);
			if(pd!=null){
				pd.dim.applyChangedItems(items);
				if(pm!=null&&pm.wpid>0&&pm.getUserInfo().weapon>0){
					items.removeItem(7,pm.wpid,pm.rec.wpused);
				}
			}
		}
		
		private int getDropUpValue(){
			int val=0;
			for(int i=0;i<players.size();i++){
				val+=((PlayerData)players.get(i)).dropupval;
			}
			return val;
		}
		
		private int decGutsSkill(int no){
			if(no<0){
				return -1;
			}
			PlayerData pd=(PlayerData)players.get(no);
			if(pd!=null&&pd.dungeonGutsInfo!=null&&pd.dungeonGutsInfo.getValue()>0){
				pd.dungeonGutsInfo.addValue(-1);
				// One guts charge is spent, and the HP to restore is the player's summed ability
				// 39.
				return pd.player.psd.sumAbility(39);
			}
			return -1;
		}
		
		int getPlayerDataEntryID(int no){
			if(no<0){
				return 0;
			}
			PlayerData pd=(PlayerData)players.get(no);
			return pd.eid;
		}
		
		class PlayerData{
			int eid;
			int maxHP;
			int exp;
			int baseLv;
			int startLvTix;
			int dropupval;
			PlayerModel player;

			ItemAdditionalData.Info accumuExpInfo;
			ItemAdditionalData.Info dungeonGutsInfo;
			
			ItemAdditionalData dpData;
			Inttable getitems;
			DungeonItemManager dim;
			StageServerPlayerEntry entry;
			UserItems items;

			PlayerData(PlayerModel pm){
				dim=new DungeonItemManager();
				player=pm;
				eid=pm.getEntryID();
				entry=pm.entry;
				items=entry!=null?entry.useritems:null;
				maxHP=pm.HP;
				// dpData comes from the entry's UserItems, so players without an entry have no
				// skill infos and no drop-up from dpData.
				dpData=getDungeonPlayerData();
				if(GameSetting.getSetting().version<0){
					// When version is below 0, each player starts with ep.debugexp experience.
					addExp(ep.debugexp);
				}
				updateSkill(pm);
				baseLv=1;
			}
			
			void updateSkill(PlayerModel pm){
				if(dpData!=null&&pm.psd.hasAbility(70)){
					// Ability 70 enables experience accumulation and ability 39 the guts charges;
					// ability 40's sum is the drop-up value used by getDropItemInfo.
					accumuExpInfo=dpData.getSkillInfo_Ability(pm.psd.accs,70);
				}else{
					accumuExpInfo=null;
				}
				if(dpData!=null&&pm.psd.hasAbility(39)){
					dungeonGutsInfo=dpData.getSkillInfo_Ability(pm.psd.accs,39);
				}else{
					dungeonGutsInfo=null;
				}
				if(pm.psd.hasAbility(40)){
					dropupval=pm.psd.sumAbility(40);
				}else{
					dropupval=0;
				}
			}

			void addExp(int addexp){
				// Experience is kept both locally and in the accumulation info. getExp prefers the
				// info, whose value is divided by 10: a value of 1234 reads as 123.
				exp+=addexp;
				if(accumuExpInfo!=null){
					accumuExpInfo.addValue(addexp);
				}
			}
			
			int getExp(){
				if(accumuExpInfo!=null){
					return accumuExpInfo.getValue()/10;
				}
				return exp;
			}
			
			int getAttackPowerLv(){
				int lv=0;
				if(dd.attackPowerLvInfo!=null){
					lv=dd.attackPowerLvInfo.getLevel(getExp());
				}
				// Never below baseLv, even when DungeonData has no attack power level table.
				return Math.max(baseLv,lv);
			}
			
			private ItemAdditionalData getDungeonPlayerData(){
				return items!=null?items.getItemAdditionalData():null;
			}
			
			void addItems(ArrayList item){
				UserItems.Item i;
				int l;
				if(getitems==null){
					getitems=new Inttable();
				}
				for(l=0;l<item.size();l++){
					UserItems.Item add=(UserItems.Item)item.get(l);
					// お金系は種類ごとに1件にまとめて額を加算する
					boolean money=add.kind==22||add.kind==23;
					// The key puts the kind in the top 8 bits and the id in the low 24 bits. Money
					// kinds 22 and 23 use the kind only and add amounts through id: 500 and then
					// 300 give one entry with id 800.
					i=(UserItems.Item)getitems.get(((add.kind&0xff)<<24)|(money?0:(add.id&0xffffff)));
					if(i==null){
						// The first Item of a key is stored itself and changed in place by later
						// additions.
						getitems.put(((add.kind&0xff)<<24)|(money?0:(add.id&0xffffff)),add);
					}else{
						if(money){
							i.id+=add.id;
						}else{
							i.num+=add.num;
						}
					}
				}
			}
			
			UserItems.Item[] getItems(){
				if(getitems==null){
					return null;
				}
				UserItems.Item[] i;
				// The values are copied into a new array sized to the current count.
				getitems.values(i=new UserItems.Item[getitems.size()]);
				return i;
			}
			
			boolean buyItem(UserItems.Item i){
				if(dim.isBuyable(i,items,entry.getPlayerModel())){
					dim.buyItem(i);
					return true;
				}else{
					return false;
				}
			}
			
			int getGuts(){
				if(dungeonGutsInfo!=null){
					return dungeonGutsInfo.getValue();
				}else{
					return 0;
				}
			}
		}
	}
}
