package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.AccessoryData;
import ga2.data.NPCInfo;
import ga2.data.StageConstants;
import ga2.data.UserInfo;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import raldelin.util.RaldelinUtil;

public abstract class StatusModifier implements StageConstants, Externalizable {

	AbilityData a;
	PlayerModel p;

//////////////////////////////////

	// AvoidEachOther(アイテムの処理を補正) 各々の攻撃を避ける
	public static class AvoidEachOther extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int target = -1;

		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		public void reset(){
			target = a.val;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 120)return false;
			if(target == -1)return false;
			if(!(arg instanceof AmpedModel))return false;
			AmpedModel am = (AmpedModel)arg;
			if(am instanceof PlayerModel){
				// flags 0 matches only the target (a player ID, or an item's parentid); flags 1
				// matches everyone but the target.
				if(a.flags == 0 && ((PlayerModel)am).getID() == target)return true;
				if(a.flags == 1 && ((PlayerModel)am).getID() != target)return true;
			}else if(am instanceof ItemModel){
				if(a.flags == 0 && ((ItemModel)am).parentid == target)return true;
				if(a.flags == 1 && ((ItemModel)am).parentid != target)return true;
			}

			return false;
		}

		@Override
		public void updateView(){
			if(target == -1)return;
			if(RaldelinUtil.isEmpty(a.script))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					// The script runs only if one of the script tables knows it.
					if( pv.kgl.getKMethod(a.script) == null &&
						pv.pvkgl.getKMethod(a.script) == null &&
						pv.checkScript(a.script) == null ){
						return;
					}
					pv.kglScript(a.script);
				}

				// An interval of 0 falls back to 1000; models that are not view models still move
				// nexttime on.
				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}


	}//AvoidEachOther

	
	// DamageCutToRival(アイテムの処理を補正) 対象のプレイヤが与えてくるダメージを軽減させる
	public static class DamageCutToRival extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int target = -1;

		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		public void reset(){
			// The target comes from a.flags here, while AvoidEachOther takes it from a.val.
			target = a.flags;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 134)return false;
			if(target == -1)return false;
			if(arg == null || !(arg instanceof Object[]))return false;
			Object[] data = (Object[])arg;
			if(data.length < 2 || !(data[0] instanceof PlayerModel) || !(data[1] instanceof float[]))return false;
			PlayerModel pm = (PlayerModel)data[0];
			float[] rate = (float[])data[1];
			// With flags 1 the cut applies to every player of another group except the target;
			// otherwise only to the target.
			if(flags == 1){
				if(pm.getGroup() == p.getGroup() || pm.getID() == target)return false;
				// Overwrites the rate: a.val 30 gives 0.7.
				rate[0] = 1.0f - 0.01f*a.val;
				return true;
			}else{
				if(pm.getID() == target){
					rate[0] = 1.0f - 0.01f*a.val;
					return true;
				}
			}
			return false;
		}

		@Override
		public void updateView(){
			if(target == -1)return;
			if(RaldelinUtil.isEmpty(a.script))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					if( pv.kgl.getKMethod(a.script) == null &&
						pv.pvkgl.getKMethod(a.script) == null ){
						return;
					}
					pv.kglScript(a.script);
				}

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}


	}//DamageCutToRival

	// DamageCutTeamMember(アイテムの処理を補正) 同チームにいるプレイヤから受けるダメージ量の軽減
	public static class DamageCutTeamMember extends StatusModifier {
		public boolean modify(int mod, int flags, Object arg){
			if(mod != 172)return false;
			if(p.stage == null)return false;
			if(!p.stage.isTeamBattle())return false;
			if(arg == null || !(arg instanceof Object[]))return false;
			Object[] data = (Object[])arg;
			if(data.length < 2 || !(data[0] instanceof PlayerModel) || (!(data[1] instanceof float[])))return false;
			PlayerModel pm = (PlayerModel)data[0];
			float[] rate = (float[])data[1];
			// Only damage from another member of the same group counts, never from oneself.
			if(pm.getGroup() != p.getGroup() || pm.getID() == p.getID())return false;
			// Multiplies the rate, so it stacks with other cuts: a.val 50 turns 1.0 into 0.5.
			rate[0] *= (1.0f - 0.01f*a.val);
			return true;
		}
	}
	// AvoidAttack(アイテム以外の処理に依存) 攻撃を指定の回数そらす
	public static class AvoidAttack extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int avoidnum;
		String key,efxscp,avoidscp,brokenscp,abilitykey;

		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		public void reset(){
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				key   = s[0];
				if(s.length>=2)efxscp   = s[1];
				if(s.length>=3)avoidscp = s[2];
				if(s.length>=4)brokenscp= s[3];
				if(s.length>=5)abilitykey = s[4];
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			// avoidnum goes over the wire as one byte, so counts above 127 wrap; -1 survives the
			// round trip and still means spent.
			out.writeByte(avoidnum);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			super.readExternal(in);
			avoidnum = in.readByte();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 121){
				if(avoidnum == -1)return false;
				if(RaldelinUtil.isEmpty(key))return false;
				// Only the server decides an avoid; clients learn of it through the 115 event.
				if(!(p.getStage().isServer())){
					return false;
				}
				// 引数の先頭がtrueなら攻撃をそらさず、0を付けて通知のみ行う
				if(arg != null && (arg instanceof Object[])){
					Object[] obj = (Object[])arg;
					if(obj.length > 0 && obj[0] != null && obj[0] instanceof Boolean && (Boolean)obj[0]){
						Object[] o = new Object[3];
						o[0] = mod;
						o[1] = key;
						o[2] = 0;
						p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
						return true;
					}
				}
				p.avoidAttack(100);
				Object[] o = new Object[2];
				o[0] = mod;
				o[1] = key;
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
				return true;
			}
			return false;
		}

		@Override
		public void resetArgi(int mod, String k) {
			if(mod == 121){
				if(RaldelinUtil.isEmpty(key))return;
				if(key.equals(k)){
					// Counts each confirmed avoid; with a.val 3 the first two run avoidscp and the
					// third runs brokenscp and ends the shield.
					boolean last = ++avoidnum >= a.val;
					avoidView(last ? brokenscp : avoidscp);
					if(last){
						if(p.getStage().isServer()){
							// finish() must run before avoidnum becomes -1, because finish()
							// returns early once avoidnum is -1 and the ability event would never
							// be sent.
							finish();
						}
						avoidnum = -1;
					}
				}
			}
		}

		@Override
		public void setArgi(int mod, String k, int argi) {
			if(mod == 121){
				if(RaldelinUtil.isEmpty(key) || !key.equals(k))return;
				avoidView(brokenscp);
				if(p.getStage().isServer()){
					// Same order as in resetArgi: finish() on the server first, then mark the
					// shield spent with -1.
					finish();
				}
				avoidnum = -1;
			}
		}

		@Override
		public void updateView(){
			if(avoidnum == -1)return;
			if(RaldelinUtil.isEmpty(efxscp))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					if( pv.kgl.getKMethod(efxscp) == null &&
						pv.pvkgl.getKMethod(efxscp) == null ){
						return;
					}
					pv.kglScript(efxscp);
				}

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}

		public void avoidView(String scp){
			if(RaldelinUtil.isEmpty(scp))return;
			if(p instanceof PlayerViewModel){
				PlayerViewModel pv = (PlayerViewModel)p;
				if(pv.kgl == null)return;
				if(pv.pvkgl == null)return;

				if( pv.kgl.getKMethod(scp) == null &&
					pv.pvkgl.getKMethod(scp) == null ){
					return;
				}
				pv.kglScript(scp);

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}

		@Override
		public void finish() {
			if(avoidnum == -1 || RaldelinUtil.isEmpty(abilitykey))return;
			Object[] o = new Object[3];
			o[0] = a.maxhealval;
			o[1] = abilitykey;
			o[2] = a.recoverytime;
			p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
		}

	}//AvoidAttack

	/**
	 * StatusModifier 、 キルで能力アップ
	 * flags 対象の能力
	 * 0x1:力アップ
	 * 0x2:技アップ
	 * 0x4:速さアップ
	 * 0x8:ジャンプアップ
	 * 0x10:防御アップ
	 * interval 視覚エフェクトの実行間隔
	 * maxhealval 最大累積数(0で制限なし)
	 * recoverytime 能力アップの有効時間(経過後に自動リセット)
	 * script キー,視覚エフェクト用script(累積数毎)
	 */
	public static class KillStatusUp extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		String key;
		String[] scp;
		ArrayList<int[]> status;// 0:value 1:limit time
		
		public KillStatusUp(){
			status = new ArrayList<int[]>(); 
		}
		
		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		/**
		 * Adds every stored stack onto psd again, so psd must be back at its base values before
		 * this runs or the stacks count twice.
		 */
		public void reset(){
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				key   = s[0];
				if(s.length > 1){
					scp = new String[s.length-1];
					for(int i=0;i<scp.length;i++){
						scp[i] = s[i+1];
					}
				}
			}
			boolean update = false;
			for(int i=0;i<status.size();i++){
				int[] s = status.get(i);
				if(s == null)continue;
				// フラグ付けされたら加算
				if((a.flags & 0x1) != 0){
					p.psd.STR += s[0];
					update = true;
				}
				if((a.flags & 0x2) != 0){
					p.psd.TEC += s[0];
					update = true;
				}
				if((a.flags & 0x4) != 0){
					p.psd.SPD += s[0];
					update = true;
				}
				if((a.flags & 0x8) != 0){
					p.psd.JMP += s[0];
					update = true;
				}
				if((a.flags & 0x10) != 0){
					p.psd.DEF += s[0];
					update = true;
				}
			}
			if(update)p.updateStatus();
		}
		@Override
		public void updateVariable(StatusModifier m){
			if(!(m instanceof KillStatusUp))return;
			// The list is copied, but the int[] entries are shared with the other modifier.
			status = new ArrayList<int[]>(((KillStatusUp)m).status);
			reset();
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			out.writeObject(status);
		}

		@SuppressWarnings("unchecked")
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			super.readExternal(in);
			status = (ArrayList<int[]>)in.readObject();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 122){
				if(RaldelinUtil.isEmpty(key))return false;
				Object[] o = new Object[3];
				o[0]=mod;
				o[1]=key;
				// Full power for a human player, half for an NPC, none for anything else; with
				// a.val 4 a player kill gives 4 and an NPC kill gives 2.
				int power = arg instanceof PlayerModel ? (!((PlayerModel)arg).isNPC() ? 100 : 50) : 0;// CPUを倒す場合低めに設定
				int value = Math.round(0.01f * power * a.val);
				if(value <= 0)return false;
				o[2] = value;
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
			}
			// Always returns false, even after sending the event; the boost itself is applied by
			// setArgi with mod 122 and the same key.
			return false;
		}

		@Override
		public void setArgi(int mod, String k, int argi) {
			if(mod == 122){
				if(RaldelinUtil.isEmpty(key) || !key.equals(k))return;
				
				boolean update = false;
				// フラグ付けされたら加算
				if((a.flags & 0x1) != 0){
					p.psd.STR += argi;
					update = true;
				}
				if((a.flags & 0x2) != 0){
					p.psd.TEC += argi;
					update = true;
				}
				if((a.flags & 0x4) != 0){
					p.psd.SPD += argi;
					update = true;
				}
				if((a.flags & 0x8) != 0){
					p.psd.JMP += argi;
					update = true;
				}
				if((a.flags & 0x10) != 0){
					p.psd.DEF += argi;
					update = true;
				}
				if(update){
					// Each stack keeps its value and expiry time, so it can be subtracted again on
					// expiry or overflow.
					status.add(new int[]{argi, p.getTime() + a.recoverytime});
					// When maxhealval is set, the stack limit is kept by dropping the oldest
					// stack: with maxhealval 3 a fourth kill removes the first one.
					if(isOverSize()){
						// Passes false so updateStatus runs only once, just below.
						resetStatus(0, false);
					}
					p.updateStatus();
				}
			}
		}
		
		
		
		@Override
		public void updateView(){
			// On a host that is both server and client, update() already expires stacks, so only
			// other hosts expire them here.
			if(!isLocalServer()){
				resetStatus();
			}
			int count = status.size();
			if(scp == null || scp.length == 0 || count == 0)return;
			// The effect follows the stack count: with three scripts, one stack uses scp[0] and
			// five stacks use scp[2].
			String gfx = scp[count >= scp.length ? scp.length-1 : count-1];
			if(RaldelinUtil.isEmpty(gfx))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					if( pv.kgl.getKMethod(gfx) == null &&
						pv.pvkgl.getKMethod(gfx) == null ){
						return;
					}
					pv.kglScript(gfx);
				}

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}
		
		@Override
		public boolean update(){
			resetStatus();
			return super.update();
		}
		
		private boolean isOverSize(){
			// 制限をかけない場合0
			if(a.maxhealval == 0)return false;
			if(status.size() <= a.maxhealval)return false;
			return true;
		}
		
		private void resetStatus(int idx, boolean upd){
			boolean update = false;
			int[] s = status.get(idx);
			if(s == null)return;
			// Stacks with a limit time of 0 are never removed.
			if(s[1] == 0)return;
			// フラグ付けされたもののみ解除
			if((a.flags & 0x1) != 0){
				p.psd.STR -= s[0];
				update = true;
			}
			if((a.flags & 0x2) != 0){
				p.psd.TEC -= s[0];
				update = true;
			}
			if((a.flags & 0x4) != 0){
				p.psd.SPD -= s[0];
				update = true;
			}
			if((a.flags & 0x8) != 0){
				p.psd.JMP -= s[0];
				update = true;
			}
			if((a.flags & 0x10) != 0){
				p.psd.DEF -= s[0];
				update = true;
			}
			status.remove(idx);
			if(update && upd)p.updateStatus();
		}

		private void resetStatus(){// int[0]:value,int[1]:limit time
			boolean update = false;
			for(int i=0;i<status.size();i++){
				int[] s = status.get(i);
				if(s == null)continue;
				// Skips stacks with no limit time; only stacks whose time has passed lose their
				// value.
				if(s[1] == 0)continue;
				// フラグ付けされたものが、時間経過解除
				if(p.getTime() >= s[1]){
					if((a.flags & 0x1) != 0){
						p.psd.STR -= s[0];
						update = true;
					}
					if((a.flags & 0x2) != 0){
						p.psd.TEC -= s[0];
						update = true;
					}
					if((a.flags & 0x4) != 0){
						p.psd.SPD -= s[0];
						update = true;
					}
					if((a.flags & 0x8) != 0){
						p.psd.JMP -= s[0];
						update = true;
					}
					if((a.flags & 0x10) != 0){
						p.psd.DEF -= s[0];
						update = true;
					}
					status.remove(i);
				}
			}
			if(update)p.updateStatus();
		}
		
		private boolean isLocalServer(){
			if(p.getStage().isServer()){
				if(p.getStage().isClient()){
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean resetEnabled() {
			return true;
		}
	}
	
	
	// RestrictAction(プレイヤの機動を制限) 自分の動作を制限させる
	public static class RestrictAction extends StatusModifier {
		String startscp, endscp;
		boolean update;
		int effecttype;
		int starttime;
		int nexttime;
		int scptime;
		int scptime_f;
		boolean firstexec;
		
		public void start(PlayerModel _p){
			super.start(_p);
			reset();
			if(effecttype == 0){
				p.updatePlayerViewData();
				p.startScript(startscp);
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 123){// アビリティパラメータのフラグで制限する動作を指定
				// Restricted when any requested action bit is also set in a.flags.
				if((flags & a.flags) != 0)return true;
				return false;
			}
			return false;
		}

		@Override
		public void updateView(){
			if(effecttype == 0){
				// Waits until no KFrame is running, then refreshes the view data once.
				if(p.getRunningKFrame() != null)return;
				if(!update){
					p.updatePlayerViewData();
					update = true;
				}
			}else if(effecttype == 1){
				// endscp, if set, runs once on the first view tick; startscp runs on later ticks.
				if(!firstexec && RaldelinUtil.isNotEmpty(endscp)){
					updateViewExec(endscp);
					firstexec = true;
				}else if(scptime_f == 0 || (p.getTime() - starttime > scptime_f)){
					updateViewExec(startscp);
				}
			}
		}
		
		public void updateViewExec(String s){
			if(RaldelinUtil.isEmpty(s))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					pv.kglScript(s);
				}

				int interval = 1000;
				if(scptime != 0){
					interval = scptime;
				}
				nexttime = p.getTime() + interval;
			}
		}


		@Override
		public void reset() {
			// maxhealval picks the effect type here: 0 shows accessory a.val, which finish() takes
			// away again; 1 runs scripts on a timer.
			effecttype = a.maxhealval;
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				startscp = s[0];
				if(s.length > 1)endscp = s[1];
			}
			if(effecttype == 0){
				p.pvd.addViewAccs(a.val);
			}else if(effecttype == 1){
				// Packed value: an interval of 0x0BB801F4 gives scptime 500 and scptime_f 3000, so
				// the start script runs every 500 ms once more than 3000 ms have passed.
				scptime = a.interval & 0xFFFF;		// 下位16bitは実行間隔
				scptime_f= (a.interval >>> 16) & 0xFFFF;	// 上位16bitは経過時間
			}
		}

		@Override
		public void finish() {
			finish(false);
		}
		
		@Override
		public void finish(boolean interrupt){
			// Type 1 changed nothing on the model, so there is nothing to restore.
			if(effecttype == 1)return;
			p.avoidAttack(200);
			if(p.stage.isServer()){
				p.releaseCarryItem(5.0f,2,"hit_bc");
			}
			p.pvd.removeViewAccs(a.val);
			p.updatePlayerViewData();
			// An interrupted finish skips the end script and leaves lockactioninterrupt unchanged.
			if(interrupt)return;
			boolean b = p.startScript(endscp);
			// If the end script cannot start, the player is recovered straight away.
			if(!b){
				p.recoverPlayer();
			}
			p.lockactioninterrupt = true;
		}

	}//RestrictAction


	// EquipCopy 一時的に装備をコピーするアビリティ
	public static class EquipCopy extends StatusModifier {
		String endscp;
		int head = -1, face = -1, body = -1, deco = -1, accs = -1, skin = -1;
		boolean avatarchanged;
		
		public void start(PlayerModel _p){
			super.start(_p);
			if(changeAvatarCheck())return;
			reset();
		}

		public void reset(){
			// The style needs at least six entries; -1 keeps the current part.
			if( a.style != null && a.style.length >= 6 ){
				head = a.style[0];
				face = a.style[1];
				body = a.style[2];
				deco = a.style[3];
				accs = a.style[4];
				skin = a.style[5];
				if(head != -1){
					p.pvd.head = (short)head;
				}
				if(face != -1){
					p.pvd.face = (short)face;
				}
				if(body != -1){
					p.pvd.body = (short)body;
				}
				if(deco != -1){
					p.pvd.deco = (short)deco;
				}
				if(accs != -1){
					AccessoryData ad = GameSetting.getSetting().getAccs(accs);// アクセサリから取得
					if(isChangeAvatarAccs(ad)){
						// The accessory is added to the view only when it differs from the
						// equipped one; if it has no avatar parts, the c_ parts are cleared.
						if(p.psd.accs != accs){
							p.pvd.addViewAccs((short)accs);
						}
						p.pvd.c_head  = ad.c_head;
						p.pvd.c_face  = ad.c_face;
						p.pvd.c_body  = ad.c_body;
						p.pvd.c_deco  = ad.c_deco;
					}else{
						p.pvd.c_head  = -1;
						p.pvd.c_face  = -1;
						p.pvd.c_body  = -1;
						p.pvd.c_deco  = -1;
					}
				}
				if(skin != -1){
					p.pvd.skin = skin;
				}
				
				p.updatePlayerViewData();
				p.updateMatrix();
				p.updateBounds();
			}
			
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				endscp = s[0];
			}
		}

		@Override
		public boolean update(){
			changeAvatarCheck();
			return super.update();
		}
		@Override
		public void updateView(){
			changeAvatarCheck();
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		@Override
		public void finish() {
			finish(false);
		}
		
		@Override
		public void finish(boolean interrupt){
			if(avatarchanged)return;
			p.avoidAttack(200);
			if(p.stage.isServer()){
				p.releaseCarryItem(5.0f,2,"hit_bc");
			}
			UserInfo ui = p.getUserInfo();
			// Without a UserInfo the copied look stays on.
			if(ui==null)return;
			p.pvd.set(ui.head,ui.face,ui.body,ui.deco, (short)p.psd.accs, ui.skin);
			p.pvd.removeViewAccs((short)accs);
			p.updatePlayerViewData();
			p.updateMatrix();
			p.updateBounds();
			if(interrupt)return;
			boolean b = p.startScript(endscp);
			if(!b){
				p.recoverPlayer();
			}
			p.lockactioninterrupt = true;
		}

		/**
		 * Once set, avatarchanged is never cleared; start skips the copy and finish does nothing,
		 * so the special avatar is left in place.
		 */
		private boolean changeAvatarCheck(){
			NPCInfo n = GameSetting.getSetting().getNPCInfo(p.psd.special);
			if((p.psd.special != 0 && n.changeavatar)
					|| (p.psd.specialview != null)){
				avatarchanged = true;
				return true;
			}
			return false;
		}

		private boolean isChangeAvatarAccs(AccessoryData ad){
			if(ad == null)return false;
			if(ad.c_head == -1 && ad.c_face == -1 && ad.c_body == -1 && ad.c_deco == -1)return false;
			return true;
		}
		
	}//EquipCopy

}
