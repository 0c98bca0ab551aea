package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.PotentialSkillData;
import ga2.data.StageConstants;
import ga2.data.TechData;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.GameSetting;
import ga2.stage.ai.SeqAttack;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.StagePanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import raldelin.util.RaldelinUtil;

public abstract class StatusModifier implements StageConstants,Externalizable{
	/**
	 * @exclude
	 */
	static public class RingoutRate extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		String routscp,efxscp;
		int nexttime;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] scp = a.script.split(",");
				// The script needs the form "route,effect". With fewer parts, the earlier values
				// stay, which are null at start.
				if(scp.length>=2){
					routscp = scp[0];
					efxscp = scp[1];
				}
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 84:
				// arg[0] gets a.val and arg[1] gets routscp, which may be null.
				if(arg instanceof Object[] && ((Object[])arg).length>=2){
					Object[] ability = (Object[])arg;
					ability[0] = Integer.valueOf(a.val);
					ability[1] = routscp;
					return true;
				}
				break;
			}
			return false;
		}

		@Override public void updateView() {
			if(efxscp==null) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					// If neither script set has the effect, this returns before nexttime moves, so
					// the lookup repeats on every call.
					if(pv.kgl.getKMethod(efxscp)==null && pv.pvkgl.getKMethod(efxscp)==null) return;
					pv.kglScript(efxscp);
				}
				int _interval = DEFAULT_INTERVAL;
				// An interval of 0 means the 1000 default.
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}
	}

	/**
	 * @exclude
	 */
	static public class CountSetAbility extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		short cnt,max;
		int phase;
		String gfxscp,key;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			cnt = 0;
			phase = 0;
			// max is cast to short. Because update treats cnt >= max as done, a max of 0 ends on
			// the first update.
			max = (short)a.maxhealval;
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					String[] parts = a.script.split(",");
					gfxscp = parts[0];
					if(parts.length>=2) key = parts[1];
				}else{
					// Without a comma, key stays null and setArgi ignores every call.
					gfxscp = a.script;
				}
			}
		}

		@Override public boolean update(){
			if(p.isDead()) return false;
			// Once the count is reached this returns false for any a.val. Only a.val 1 first
			// grants a follow-up ability.
			if(cnt >= max){
				switch(a.val){
				case 1:
					AbilityData data = new AbilityData(83, 0xFF050000, 0);
					data.iflags = 60;
					data.script = "drill_lance_after,,drill_lance,hit_drill_lance_h0,hit_drill_lance_h0_4";
					data.interval = 300;
					p.setAbility(data,30,4);
					break;
				}
				return false;
			}
			return super.update();
		}

		@Override public void setArgi(int mod, String k, int arg) {
			switch(mod){
			case 167:
				// Only events whose key matches are counted, and each one also refreshes
				// starttime.
				if(RaldelinUtil.isEmpty(key) || !key.equals(k)) return;
				starttime = p.getTime();
				// cnt stops growing once it reaches max, but a single add can take it past max.
				cnt += (cnt>=max)?0:arg;
				break;
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		@Override public void updateView() {
			if(RaldelinUtil.isEmpty(gfxscp)) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					if(pv.kgl.getKMethod(gfxscp)==null && pv.pvkgl.getKMethod(gfxscp)==null && pv.checkScript(gfxscp)==null) return;
					pv.kglScript(gfxscp);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}
	}

	/**
	 * @exclude
	 */
	static public class CountDamageUp extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int count = 0;

		@Override public void updateView() {
			if(a.script==null) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					if(pv.kgl.getKMethod(a.script)==null && pv.pvkgl.getKMethod(a.script)==null) return;
					pv.kglScript(a.script);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 81:
				if(flags != a.flags) return false;
				if(arg!=null && arg instanceof float[]){
					// Both values come from a.val and share bit 7. a.val 6405 gives val 5 and max
					// 50, so the multiplier goes 1.05, 1.10 and so on, and stays at 1.50 after ten
					// matching calls.
					int val = (a.val&0xFF),max = (a.val>>>7);
					// count rises before the multiplier is computed, so the first matching call
					// already gets one step.
					if(val * count < max) count++;
					((float[])arg)[0] = 1.0f + 0.01f*Math.min(val*count, max);
					return true;
				}
				break;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class DashSpeedUp extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		public static final int SET = 0,UPDATE = 1;
		int nextspduptime,nexttime;
		int interval,efxinterval;
		int count,lastcount;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			// The low 16 bits are the speed-up interval and bits 15 and up are the effect
			// interval. a.interval 32768300 gives interval 300 and efxinterval 1000.
			interval = (int)(a.interval&0xFFFF);
			efxinterval = (int)((a.interval>>>15)&0xFFFF);
		}

		@Override public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			// Only count is saved, and as a single byte, so values outside -128..127 do not
			// survive a round trip.
			out.writeByte(count);
		}
		@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			count = in.readByte();
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 82:
				if(!(arg instanceof int[])) return false;
				switch(flags){
				case SET:
					return processSet((int[])arg);
				case UPDATE:
					return processUpdate((int[])arg);
				}
				break;
			}
			return false;
		}

		boolean processSet(int[] info){
			// SET takes {speed, start time}. It zeroes the speed, and the first step comes
			// interval after info[1].
			if(info.length!=2) return false;
			info[0] = 0;
			nextspduptime = info[1] + interval;
			count = 0;
			lastcount = 0;
			return true;
		}

		boolean processUpdate(int[] info){
			if(info.length!=1) return false;
			if(p.getTime() < nextspduptime) return false;
			// This uses the same packing as CountDamageUp, so 6405 gives inc 5 and max 50. A step
			// that starts below max is added in full, so info[0] can end above max.
			int inc = (a.val&0xFF),max = ((a.val>>>7)&0xFF);
			if(info[0] >= max) return false;
			info[0] += inc;
			nextspduptime = p.getTime() + interval;
			count++;
			return true;
		}

		@Override public void updateView() {
			if(count==0) return;
			// The effect plays only while count > 0, p.state is 8 and no keyframe is running.
			if(p.state != 8) return;
			if(p.getRunningKFrame() != null) return;
			if(a.script==null) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					// The name is a.script plus a zero-based step, so count 3 asks for
					// a.script+"2". If that script is missing, the last step that existed is
					// reused, starting from step 0.
					String name = a.script + (count-1);
					if(pv.checkScript(name) != null) lastcount = count-1;
					else name = a.script + lastcount;
					pv.kglScript(name);
				}
				int _interval = DEFAULT_INTERVAL;
				if(efxinterval!=0) _interval = efxinterval;
				nexttime = p.getTime() + _interval;
			}
		}
	}

	/**
	 * @exclude
	 */
	static public class APScoreBonus extends StatusModifier{

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 145:
				if(arg instanceof Integer[] && ((Integer[])arg).length>=1){
					Integer[] ability = (Integer[])arg;
					// This is integer math, so a.val 30 and skill0_pow 5 give 150/100 = 1.
					ability[0] = Integer.valueOf(a.val*p.psd.skill0_pow/100);
					return true;
				}
				break;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class APMoneyBonus extends StatusModifier{

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 146:
				if(arg instanceof Integer[] && ((Integer[])arg).length>=1){
					Integer[] ability = (Integer[])arg;
					ability[0] = Integer.valueOf(a.val*p.psd.skill0_pow/100);
					return true;
				}
				break;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class APStatusUpRate extends StatusModifier{

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			// v is a percent. a.val 20 with skill0_pow 5 gives 1.
			_set(a.val*p.psd.skill0_pow/100);
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 147:
			case 151:
			case 149:
			case 148:
			case 150:
				_set(a.val*p.psd.skill0_pow/100);
				return true;
			}
			return false;
		}

		void _set(int v){
			// When the setting is on and style is 24 or 25, the percentage also covers the
			// matching stat bonuses of the equipped head, face, body and decoration parts.
			boolean gearparts = GameSetting.getSetting().potentialgearpartsstatus && (p.psd.style==24 || p.psd.style==25);
			if(gearparts){
				switch(a.type){
				case 147:
					p.psd.STR += (p.psd.STR+getPartsAbilityStatus(30)) * (v/100f);
					break;
				case 148:
					p.psd.TEC += (p.psd.TEC+getPartsAbilityStatus(31)) * (v/100f);
					break;
				case 149:
					p.psd.SPD += (p.psd.SPD+getPartsAbilityStatus(32)) * (v/100f);
					break;
				case 150:
					p.psd.JMP += (p.psd.JMP+getPartsAbilityStatus(33)) * (v/100f);
					break;
				case 151:
					p.psd.DEF += (p.psd.DEF+getPartsAbilityStatus(34)) * (v/100f);
					break;
				}
			}else{
				switch(a.type){
				case 147:
					p.psd.STR += p.psd.STR * (v/100f);
					break;
				case 148:
					p.psd.TEC += p.psd.TEC * (v/100f);
					break;
				case 149:
					p.psd.SPD += p.psd.SPD * (v/100f);
					break;
				case 150:
					p.psd.JMP += p.psd.JMP * (v/100f);
					break;
				case 151:
					p.psd.DEF += p.psd.DEF * (v/100f);
					break;
				}
			}
			p.updateStatus();
		}

		@Override public void finish(){
			// An id of -1 skips the undo.
			if(id == -1) return;
			_set(-a.val*p.psd.skill0_pow/100);
		}
		
		private int getPartsAbilityStatus(int type){
			GameSetting gs = GameSetting.getSetting();
			int ret = 0;
			if(gs.getHead(p.psd.shead)!=null){
				ret += gs.getHead(p.psd.shead).sumAbility(p.psd.style, type);
			}
			if(gs.getFace(p.psd.sface)!=null){
				ret += gs.getFace(p.psd.sface).sumAbility(p.psd.style, type);
			}
			if(gs.getBody(p.psd.sbody)!=null){
				ret += gs.getBody(p.psd.sbody).sumAbility(p.psd.style, type);
			}
			if(gs.getDecoration(p.psd.sdeco)!=null){
				ret += gs.getDecoration(p.psd.sdeco).sumAbility(p.psd.style, type);
			}
			return ret;
		}
	}

	/**
	 * @exclude
	 */
	static public class APAttackPowerAttrRate extends StatusModifier{

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 152:
				// arg must be an AttackParam, otherwise the cast throws ClassCastException.
				AttackParam ap = (AttackParam)arg;
				// This applies only when the low five attribute bits match a.flags.
				if((ap.attr&0x1F) != (a.flags&0x1F)) return false;

				float skill_pow_rate = p.psd.skill0_pow;
				PotentialSkillData ratetable = GameSetting.getSetting().getPotentialSkillData(p.psd.skill0);
				if(ratetable != null && ratetable.getSkillPowTable()!=null && p.psd.skill0_pow>0){
					// A table with a single row is always read at row 0, whatever flags asks for.
					if(ratetable.getSkillPowTable().length==1) flags=0;
					if(ratetable.getSkillPowTable(flags).length >= p.psd.skill0_pow)
						skill_pow_rate = ratetable.getSkillPowTable(flags)[p.psd.skill0_pow-1] / 10f;
				}
				// rate is a percent. a.val 50 with a table entry of 200 (20.0) gives 10, so damage
				// is multiplied by 1.10. Without a table, skill0_pow itself is the rate.
				float rate = a.val * skill_pow_rate / 100f;
				ap.damage *= (1f+(rate/100f));
				return true;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class APAutoHealNoAction extends StatusModifier{
		public static final int AUTOHEAL = 0;
		public static final int HEAL_STOP = 1;
		public static final int START_RECOVERY_TIME = 5000;//待機時間

		int healval;
		int healtime;
		int maxHP;
		boolean healdisable = false;

		int recoveredHP = 0;
		int maxhealval;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			healtime = starttime + a.interval;
			// Each tick heals a.val percent of MAXHP, and the total is capped at
			// a.maxhealval*skill0_pow/100 percent. MAXHP 1000, a.val 2, maxhealval 100 and
			// skill0_pow 5 give 20 per tick and 50 in all. maxHP is fixed here.
			healval = Math.round(p.psd.MAXHP * (a.val/100f));
			maxHP = p.psd.MAXHP;
			maxhealval = Math.round(p.psd.MAXHP*(a.maxhealval*p.psd.skill0_pow/100f)/100);
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 153:
				switch(flags){
				case AUTOHEAL:
					if(p.isDead()) return false;
					if(recoveredHP >= maxhealval) return false;
					// any action other than standing still or rolling restarts the wait
					if(healdisable ||
						    ((!(p.action.action instanceof PlayerActionBattle.WalkAction) || p.movestate!=0)
						    && !(p.action.action instanceof PlayerActionAngleSnipe.RollAction)
						    && !(p.action.action instanceof PlayerActionCamera.RollAction)
						    && !(p.action.action instanceof PlayerActionSnipe.RollAction))){
						// A pending HEAL_STOP or resetEnabled is used up here and costs one full
						// wait.
						healdisable = false;
						healtime = p.time + START_RECOVERY_TIME;
					}
					if(p.getTime() < healtime) return false;
					healtime = p.getTime() + a.interval;
					if(p.HP < maxHP){
						int val = healval;
						// Each heal is clipped twice: to the maxHP taken in reset and to what
						// remains of the cap.
						if((p.HP + val) > maxHP) val = (maxHP - p.HP);
						if((recoveredHP + val) > maxhealval) val = (maxhealval - recoveredHP);
						int HP = p.HP + val;
						recoveredHP += val;
						// HP changes only through event 34, which carries the new value.
						// recoveredHP is counted before that event takes effect.
						p.sendEvent(BasicAmpedEvent.create(p.getID(), 34,HP));
						return true;
					}
					break;
				case HEAL_STOP:
					healdisable = true;
					return true;
				}
				break;
			}
			return false;
		}

		@Override public boolean resetEnabled(){
			healdisable = true;
			return true;
		}
	}

	/**
	 * @exclude
	 */
	static public class APParfectGuardTimeExt extends StatusModifier{

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 154:
				if(arg instanceof Integer[] && ((Integer[])(arg)).length>=1){
					Integer[] ability = (Integer[])arg;
					// The integer division happens first. a.val 50 and skill0_pow 3 give 1
					// percent, so 60 becomes 60.6 and is truncated back to 60.
					ability[0] = Integer.valueOf((int)(ability[0]*(1f+(((a.val*p.psd.skill0_pow)/100)/100f))));
					return true;
				}
				break;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class AttackOff extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;

		public static final int FLAGS_ATTACK = 0;
		public static final int FLAGS_COUNTER = 1;
		public static final int FLAGS_ITEM = 2;
		public static final int FLAGS_CHECK_HITSCP = 3;

		int button,cursor=-1,states,requires;
		int nexttime;
		String gfxscp,canvasscp,key;
		String[] hitscp_list;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();

			// reset must run first so that canvasscp is parsed before it is played.
			if(RaldelinUtil.isNotEmpty(canvasscp)) canvasScript(canvasscp,false);
		}

		@Override public void reset(){
			// a.val holds the cursor in bits 24-31 (0xFF means any), the button in bits 16-23 and
			// the states in bits 0-15. A zero button, states or requires matches anything.
			// 0xFF0A0003 gives any cursor, button 10 and states 3.
			button = (a.val>>>16) & 0xFF;
			int cursorVal = (a.val>>>24) & 0xFF;
			cursor = (cursorVal != 0xFF) ? cursorVal : -1;
			states = a.val & 0xFFFF;
			requires = a.flags;

			// The script form is "gfx,canvas,key,hit1,hit2...". Hit scripts start at the fourth
			// part, and "disable_hitscp" there leaves hitscp_list null, so FLAGS_CHECK_HITSCP then
			// always returns false.
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					String[] parts = a.script.split(",");
					gfxscp = parts[0];
					canvasscp = parts[1];
					if(parts.length>=3) key = parts[2];
					
					ArrayList<String> list = new ArrayList<String>();
					if(parts.length >= 4 && !parts[3].equals("disable_hitscp")){
						for(int i=3;i<parts.length;i++){
							if(!RaldelinUtil.isEmpty(parts[i]))
								list.add(parts[i]);
						}
						hitscp_list = list.toArray(new String[list.size()]);
					}
				}else{
					gfxscp = a.script;
				}
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 83:
				switch(flags){
				case FLAGS_ATTACK:
					int btn,cur,sta,req;
					if(arg instanceof TechData){
						TechData td = (TechData)arg;
						btn = td.button;
						cur = td.cursor;
						sta = td.states;
						req = td.requires;
					}else if(arg instanceof SeqAttack){
						SeqAttack sq = (SeqAttack)arg;
						btn = sq.getButton();
						cur = -1;
						sta = sq.getState();
						req = sq.getRequires();
					}else{
						return false;
					}
					if(button!=0 && button!=btn) return false;
					if(cursor!=-1 && cursor!=cur) return false;
					if(states!=0 && states!=sta) return false;
					if(requires!=0 && requires!=req) return false;
					return true;
				case FLAGS_COUNTER:
					return false;
				case FLAGS_ITEM:
					// Item requests match only when the button field is 10, and then go through
					// the same field checks as attacks.
					if(button != 10) return false;
					if(arg instanceof TechData){
						TechData td = (TechData)arg;
						btn = td.button;
						cur = td.cursor;
						sta = td.states;
						req = td.requires;
					}else if(arg instanceof SeqAttack){
						SeqAttack sq = (SeqAttack)arg;
						btn = sq.getButton();
						cur = -1;
						sta = sq.getState();
						req = sq.getRequires();
					}else{
						return false;
					}
					if(button!=0 && button!=btn) return false;
					if(cursor!=-1 && cursor!=cur) return false;
					if(states!=0 && states!=sta) return false;
					if(requires!=0 && requires!=req) return false;
					return true;
				case FLAGS_CHECK_HITSCP:
					if(arg!=null && arg instanceof String){
						if(RaldelinUtil.isEmpty(hitscp_list)) return false;
						String scp = (String)arg;
						for(int i=0;i<hitscp_list.length;i++){
							if(RaldelinUtil.isEmpty(hitscp_list[i])) continue;
							if(hitscp_list[i].equals(scp))
								return true;
						}
					}
					return false;
				}
			}
			return false;
		}

		@Override public void updateView() {
			if(RaldelinUtil.isEmpty(gfxscp)) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					if(pv.kgl.getKMethod(gfxscp)==null && pv.pvkgl.getKMethod(gfxscp)==null && pv.checkScript(gfxscp)==null) return;
					pv.kglScript(gfxscp);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}

		/**
		 * @exclude
		 */
		@Override public void finish() {
			if(RaldelinUtil.isNotEmpty(canvasscp)) canvasScript(canvasscp+"_end",false);
		}

		/**
		 * @exclude
		 */
		@Override public void resetPlayer() {
			// This plays the literal "start" script, not a name built from canvasscp.
			if(RaldelinUtil.isNotEmpty(canvasscp)) canvasScript("start",false);
		}
		
		void canvasScript(String script,boolean flag){
			if(p.getStageConnector()!=null){
				// Nothing happens unless the stage panel is a StagePanel that has a tech state
				// panel.
				if(p.getStageConnector().getStagePanel() instanceof StagePanel){
					if(((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel()!=null){
						TechStatePanel panel = ((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel();
						panel.canvasScript(script,flag);
					}
				}
			}
		}
	}

	/** ステータス効果のID */
	int id;
	AbilityData a;
	int starttime;
	PlayerModel p;
}
