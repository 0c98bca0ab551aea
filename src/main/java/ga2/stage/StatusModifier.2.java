package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.DungeonData;
import ga2.data.ItemAdditionalData;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.BasicAttack;
import ga2.stage.atk.GuardParam;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Externalizable;
import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

public abstract class StatusModifier implements StageConstants, Externalizable {
	AbilityData a;
	int starttime;
	int sec;
	PlayerModel p;

	public static class AttackPowerExp extends StatusModifier{
		public int lv = 1;
		public int exp;
		public int attackPower;
		DungeonData dd;

		AttackPowerExp() {
		}

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
		}

		@Override
		public void reset() {
			// Only the low 30 bits of currentepisode select the dungeon data. The top two bits are
			// masked off first.
			dd= GameSetting.getSetting().getGuardian().getDungeonData(p.getStage().currentepisode&0x3FFFFFFF);
			exp = a.val;
			lv = a.flags;
			attackPower = 0;
			if(dd != null && dd.attackPowerLvInfo != null) {
				// Level 1 adds nothing. Bonuses are summed for levels 2..lv, so lv 3 gives
				// getIncrease(2)+getIncrease(3).
				for (int i = 2; i <= lv; i++) {
					attackPower += dd.attackPowerLvInfo.getIncrease(i);
				}
			}
			calc();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 71){
				if(arg instanceof AttackParam) {
					AttackParam ap = (AttackParam)arg;
					// Scales damage by a percentage. attackPower 15 multiplies damage by 1.15.
					ap.damage *= (100+attackPower)*.01f;
					return true;
				} else if(arg instanceof Integer) {
					// An Integer argument replaces exp. calc() only ever raises the level, so a
					// lower exp never takes back level or attackPower.
					exp = (Integer) arg;
					calc();
					return true;
				}
			}
			return false;
		}

		void calc(){
			if(dd != null&&dd.attackPowerLvInfo!=null) {
				int newlv = dd.attackPowerLvInfo.getLevel(exp);
				// Only the new levels add their increase. Going from lv 2 to 4 adds
				// getIncrease(3)+getIncrease(4) to the running total.
				if (newlv > lv) {
					for (int i = lv+1; i <= newlv; i++) {
						attackPower += dd.attackPowerLvInfo.getIncrease(i);
					}
					lv = newlv;
				}else{
					return;
				}
			} else {
				return;
			}
		}

		@Override
		public AbilityData getAbilityData(){
			// Returns a new AbilityData with the current lv in flags and exp in val, so reset() on
			// it rebuilds the same level and bonus.
			AbilityData ad = new AbilityData();
			ad.type = a.type;
			ad.flags = lv;
			ad.val = exp;
			return ad;
		}
	}

	//攻撃力アップ
	public static class AttackPower extends StatusModifier{

		public static final int DEFAULT_INTERVAL = 1000;

		int nexttime;
		String scp;
		boolean once;
		boolean execute;

		boolean colorenable;
		int basecolor, color;
		boolean c_execute;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
		}

		@Override
		public void reset() {
			// 8388608 is the 0x800000 pinch bit on its own. In that case only the first comma
			// field of the script is used.
			if(a.flags == 8388608){
				String[] s = a.script.split(",");
				scp = s[0];
			}else{
				scp = a.script;
			}
			// A leading "_" makes the script run once per pinch entry. The marker is stripped
			// before lookup.
			if(scp != null && scp.startsWith("_")){
				scp = scp.substring(1);
				once = true;
			}
			basecolor = p.psd.defcolor;
			colorenable = a.maxhealval != 0;
			// The colour is maxhealval shifted up one byte with 0xFF in the low byte. maxhealval
			// 0xFF0000 gives 0xFF0000FF.
			color = a.maxhealval<<8|0xFF;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 4 ){
				if(a.recoverytime != 0){
					if(!update())return false;
				}
				if(a.flags != 0){
					// Every bit set in a.flags must also be set in the incoming flags.
					if((flags&a.flags) != a.flags)return false;
				}
				if((a.flags&0x800000) != 0){
					if(!a.isPinchHP(p.HP))return false;
				}
				AttackParam ap = (AttackParam)arg;
				// a.val is a percentage. 20 multiplies damage by 1.2.
				ap.damage *= (100+a.val)*.01f;
				return true;
			} else {
				return false;
			}
		}

		public void updateView(){
			if((a.flags&0x8000) != 0|| (a.flags&0x800000) != 0){
				viewPinch();
			}
		}

		private void viewPinch(){
			// Leaving the pinch condition restores the base colour and re-arms the once-only
			// script.
			if((a.flags&0x8000) != 0 && p.HP > 250
					|| (a.flags&0x800000) != 0 && !a.isPinchHP(p.HP)){
				resetPlayer();
				return;
			}

			gfxEffect();
			kglColor();
		}

		private void gfxEffect(){
			if(once){
				if(execute)return;
				execute = true;
			}
			if(scp == null)return;

			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					// The script has to exist in kgl or pvkgl. Otherwise nothing plays and
					// nexttime is not advanced.
					if(pv.changeScript(pv.kgl, scp) == null){
						if(pv.changeScript(pv.pvkgl, scp) == null){
							return;
						}
					}
					pv.kglScript(scp);
				}
				int interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					interval = a.interval;
				}
				nexttime = p.getTime()+interval;
			}
		}

		private void kglColor(){
			// The colour is applied once per pinch entry. resetPlayer clears c_execute and
			// restores basecolor captured in reset().
			if(c_execute)return;
			c_execute = true;

			if(!colorenable)return;
			if(p instanceof PlayerViewModel){
				p.psd.defcolor = color;
				((PlayerViewModel)p).kgl.setColor(color);
			}
		}

		@Override
		public void resetPlayer() {
			if(c_execute){
				p.psd.defcolor = basecolor;
				((PlayerViewModel)p).kgl.setColor(basecolor);
				c_execute = false;
			}
			if(execute){
				execute = false;
			}
		}
	}

	public static class ChangeSpecial extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		String endscp = "endsp";
		int nexttime;
		String scp;
		String startsp;
		int accumdamage = 0;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			if(p.pvd != null)p.pvd.clearViewAccs();
			_p.processChangeSpecial(a.val, RaldelinUtil.isNotEmpty(startsp)?startsp:"startsp");
		}

		@Override
		public void reset() {
			// Script format is "loop,start". When no start script is given, start() falls back to
			// "startsp".
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				if(s.length > 0){
					scp = s[0];
				}
				if(s.length > 1){
					startsp = s[1];
				}
			}
		}

		@Override
		public boolean update() {
			// recoverytime is a threshold whose meaning depends on flags. For 0 it ends when MP
			// falls below it, for 1 when HP falls below it, and for 2 when accumulated damage
			// reaches it.
			if(a.flags == 0 && a.recoverytime > 0 && p.MP < a.recoverytime){
				return false;
			}
			if(a.flags == 1 && a.recoverytime > 0 && p.HP < a.recoverytime){
				return false;
			}
			if(a.flags == 2 && a.recoverytime > 0 && accumdamage >= a.recoverytime){
				return false;
			}
			return super.update();
		}

		public void updateView(){
			if(scp == null)return;

			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					if(pv.kgl.getKMethod(scp) == null){
						if(pv.pvkgl.getKMethod(scp) == null){
							return;
						}
					}
					pv.kglScript(scp);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = 	a.interval;
				}
				nexttime = p.getTime()+_interval;
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 9 ){
				if(arg instanceof String){
					// A String argument replaces the script finish() passes to
					// processChangeSpecial.
					endscp = (String)arg;
					return true;
				}else if(arg instanceof Integer){
					int dmg = (Integer)arg;
					// With flags 1, a hit that would reach the threshold from below is held at
					// threshold-1. With threshold 100, accumdamage 90 and a hit of 30, the result
					// is 99.
					if(flags == 1 && a.recoverytime > 0){
						if(accumdamage >= a.recoverytime){
							accumdamage += dmg;
						}else{
							if(accumdamage+dmg >= a.recoverytime){
								accumdamage = a.recoverytime - 1;
							}else{
								accumdamage += dmg;
							}
						}
					}else{
						accumdamage += dmg;
					}
					return true;
				} else return false;
			} else {
				return false;
			}
		}

		@Override
		public boolean lockOnFinish(){
			return true;
		}

		@Override
		public void finish() {
			p.processChangeSpecial(0, endscp);
		}

		@Override
		public void resetPlayer() {
			finish();
		}
	}

	public static class DamageCut extends StatusModifier {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 5 ){
				if(a.recoverytime != 0){
					if(!update())return false;
				}
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}

				if(arg instanceof Object[] && ((Object[])arg).length == 2){
					GuardParam gp = (GuardParam)((Object[])arg)[0];
					// Lowers dmgrate by a.val percentage points, never below 0. dmgrate 1.0 with
					// a.val 30 gives 0.7.
					gp.dmgrate = Math.max(0, gp.dmgrate - a.val*.01f);
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
	}

	public static class AutoGuard extends StatusModifier {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 5 ){
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}

				boolean vehicle_guard = p.vehicle == null || GameSetting.getSetting().getVehicle(p.vehicle.vehicleid).guard;
				if(!vehicle_guard)
					return false;

				if(arg instanceof Object[] && ((Object[])arg).length == 2){
					GuardParam gp = (GuardParam)((Object[])arg)[0];
					AttackParam ap = (AttackParam)((Object[])arg)[1];
					// (int)(Math.random()*100) is 0..99, so a.val 100 always guards and 0 never
					// does. A successful guard sets stat 5 and clears the guard button.
					if(gp.stat == 0
							&& (gp.bk<4 || ap.checkdirdisable)
							&& (int)(Math.random()*100) < a.val
							&& (flags&0x80) == 0
							&& (p.state&7) != 0
							&& !gp.ap.downattack){
						gp.stat = 5;
						if(gp.player != null)gp.player.guardbutton = 0;
						return true;
					}
				} else return false;
			} else {
				return false;
			}
			return false;
		}
	}

	public static class BeginnerAutoGuard extends StatusModifier {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 5 ){
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}

				boolean vehicle_guard = p.vehicle == null || GameSetting.getSetting().getVehicle(p.vehicle.vehicleid).guard;
				if(!vehicle_guard)
					return false;

				if(arg instanceof Object[] && ((Object[])arg).length == 2){
					GuardParam gp = (GuardParam)((Object[])arg)[0];
					AttackParam ap = (AttackParam)((Object[])arg)[1];

					// Chance by rank: below 3 is 25%, 3-11 is 20%, 12-23 is 10%, 24-35 is 5%, and
					// 36 or more never guards.
					int val = 25;
					if(gp.player.rank >= 36) { //36以上
						return false;
					} else if(gp.player.rank >= 24){ //24以上～35以下
						val = 5;
					} else if(gp.player.rank >= 12){ //12以上～23以下
						val = 10;
					} else if(gp.player.rank >= 3){ //3以上～11以下
						val = 20;
					}

					if(gp.stat == 0
							&& (gp.bk<4 || ap.checkdirdisable)
							&& (int)(Math.random()*100) < val
							&& (flags&0x80) == 0
							&& (gp.player.state&7) != 0
							&& !gp.ap.downattack){
						gp.stat = 5;
						if(gp.player != null)gp.player.guardbutton = 0;
						return true;
					}
				} else return false;
			} else {
				return false;
			}
			return false;
		}
	}

	public static class IncreaseMP extends StatusModifier {
		int nexttime,interval,times;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			times = 1;
		}

		@Override
		public void reset() {
			interval = a.interval > 0 ? a.interval : 1000;
			nexttime = interval;
		}

		@Override
		public boolean update() {
			if(!checkState()){
				// While the state check fails, nexttime follows elapsed time. Once the state
				// matches again, the first update heals at once.
				nexttime = p.getTime()-starttime;
				return super.update();
			}

			int time = p.getTime()-starttime;
			if(time >= nexttime){
				int mp = KMath.clamp(p.MP+a.val*times, 0,p.psd.MAXMP);
				// When MP is already at the clamp bound, nexttime is not advanced, so every update
				// checks again.
				if(mp != p.MP){
					// While a kframe runs without a tech, healing is deferred and times grows.
					// With a.val 5 and two deferred ticks, the next event adds 15.
					if(p.kframe!= null && p.currenttech == null){
						times++;
					} else {
						if(a.script != null){
							// The array pairs the new MP with 42, the same code modify() answers
							// by running a.script.
							p. sendEvent(BasicAmpedEvent.create(p.getID(),35, new int[]{mp, 42}));
						} else {
							p. sendEvent(BasicAmpedEvent.create(p.getID(),35, mp));
						}
						times = 1;
					}
					nexttime += interval;
				}
			}
			return super.update();
		}

		boolean checkState(){
			// a.flags 0 matches any state. Otherwise any shared bit with p.state is enough.
			if(a.flags == 0 || (a.flags&p.state) != 0){
				return true;
			}
			return false;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 42 ){
				if(a.script == null)return false;
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return false;
					if(pv.kgl.getKMethod(a.script) == null){
						if(pv.pvkgl.getKMethod(a.script) == null){
							return false;
						}
					}
					pv.kglScript(a.script);
					return true;
				}
			}
			return false;
		}
	}

	public static class AttrDamagehitMPHeal extends StatusModifier {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 170 ){
				if(a.flags != flags)return false;
				int mp = KMath.clamp(p.MP+a.val, 0,p.psd.MAXMP);
				p.sendEvent(BasicAmpedEvent.create(p.getID(),35, mp));
			} else {
				return false;
			}
			return true;
		}
	}

	public static class IncreaseMP2 extends StatusModifier {
		// MP回復
		int nexttime,interval,times,accs,atktime,atknum;
		String startscp,endscp;
		boolean update,endupdate;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			accs = -1;
			times = 1;
			atktime = p.attacktime;
			atknum = 0;
			reset();
			p.updatePlayerViewData();
			p.startScript(startscp);
		}

		@Override
		public void reset() {
			interval = a.interval > 0 ? a.interval : 1000;
			nexttime = interval;
			// Script format is "start,end,accs". A non-numeric accs is ignored and accs stays -1,
			// so finish skips removeViewAccs.
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				startscp = s[0];
				if(s.length > 1){
					endscp = s[1];
					if(s.length > 2){
						try {
							accs = Integer.parseInt(s[2]);
							p.pvd.addViewAccs(accs);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}

		@Override
		public boolean update() {
			if(endupdate){
				return false;
			}
			// Each change of p.attacktime counts as one attack. On the server the modifier ends
			// once a.flags attacks are counted, or after the first one when a.flags is 0.
			if((a.flags != 0 || a.val != 0) && a.flags >= 0){
				if(atktime != p.attacktime){
					atktime = p.attacktime;
					atknum++;
					if(p.stage.isServer() && atknum >= a.flags){
						endupdate = true;
					}
				}
			}
			int time = p.getTime()-starttime;
			if(time >= nexttime){
				int mp = KMath.clamp(p.MP+a.val*times, 0,p.psd.MAXMP);
				if(mp != p.MP){
					if(p.kframe!= null && p.currenttech == null){
						times++;
					} else {
						p. sendEvent(BasicAmpedEvent.create(p.getID(),35, mp));
						times = 1;
					}
					nexttime += interval;
				}
			}
			return super.update();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		@Override
		public void updateView(){
			if(p.getRunningKFrame() != null)return;

			if(!update){
				p.updatePlayerViewData();
				update = true;
			}
		}

		@Override
		public void finish() {
			finish(false);
		}

		@Override
		public void finish(boolean interrupt) {
			p.avoidAttack(200);

			if(p.stage.isServer()) {
				p.releaseCarryItem(5, 2, "hit_bc");
			}
			if(accs >= 0){
				p.pvd.removeViewAccs(accs);
			}
			p.updatePlayerViewData();
			// An interrupt still removes the view accessory and releases the carried item. It
			// skips only the end script and the action lock.
			if(interrupt)return;
			boolean b = p.startScript(endscp);
			// When the end script does not start, the player is recovered directly.
			if(!b){
				p.recoverPlayer();
			}
			p.lockactioninterrupt = true;
		}
	}

	public static class Poisoned extends StatusModifier{
		int nextpoisonsec;
		int poisontime;
		String hitscp;
		float damage;
		boolean blocked;
		int blockEffectTime;
		int nextviewsec;
		int damagenum;

		AmpedModel attacker;
		Poisoned(){
		}

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			damagenum = 0;

			// Without an attackedModel, poison damage is credited to the player itself.
			if(p.attackedModel != null){
				attacker = p.attackedModel;
			}else{
				attacker = p;
			}
		}

		@Override
		public void reset() {
			init();

			ItemAdditionalData data = getDungoenPlayerData();
			if(data != null){
				ItemAdditionalData.Info skillInfo = data.getSkillInfo_Ability(p.getUserInfo().accs, 27);
				// A charge blocks the poison when the ability level is at least dmgLv. A charge is
				// spent only outside the 1500 ms cooldown.
				if(skillInfo != null && (skillInfo.getValue() > 0 || p.getTime() < skillInfo.getTime()) ){
					AbilityData ability = skillInfo.getAbility(27);
					if(ability != null && ability.val >= a.dmgLv){
						blocked = true;
						blockEffectTime = p.getTime()+200;
						if(p.getTime() >= skillInfo.getTime()){
							skillInfo.addValue(-1);
							skillInfo.setTime(p.getTime() + 1500);
						}

					}
				}
			}
		}

		void init(){
			nextpoisonsec = 2000;
			nextviewsec = p.getTime() + 2000;
			if(a != null){
				// Gap between hits in ms. sec 10 with a.val 5 gives 2000.
				poisontime = (sec*1000) / a.val;
			}else{
				poisontime = 3000;
			}
			hitscp = "hit_nop";
			// dmgLv below 1 counts as 1, and dmgLv 3 gives 0.9.
			damage = 0.3f * Math.max(1, a.dmgLv);
		}

		@Override
		public boolean update() {
			if(blocked){
				// A blocked modifier lives until 500 ms after the block effect, which is 700 ms
				// after reset.
				if(p.getTime() <= blockEffectTime + 500){
					return true;
				}
				return false;
			}

			int dt = p.getTime() - starttime;
			if(dt >= nextpoisonsec){
				if(p.isDead())return false;

				if(p.kframe != null && p.currenttech==null){
					// The hit is postponed 1 s and sec is extended by one, so the pause does not
					// shorten the poison.
					nextpoisonsec += 1000;
					sec++;
					return true;
				} else {
					Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
					BasicAttack ap = new BasicAttack(0.3f, 100, 0.01f);
					ap.damage = damage;
					ap.groggydamage = 0;
					ap.ignoredefence = true;
					ap.ignoreguard = true;
					ap.teamattack = true;
					ap.selfhit = true;
					ap.hitscp = hitscp;
					ap.hitefx = -1;
					ap.attr = 9;
					// A landed hit waits poisontime before the next one, and a missed one retries
					// in 1 s. The last argument alternates with each landed hit.
					if(p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos), w, attacker, true, damagenum%2==1)){
						nextpoisonsec += poisontime;
						damagenum++;
					}else{
						nextpoisonsec += 1000;
					}
				}
			}
			// sec 0 never expires by time.
			if(sec == 0 || sec > (p.getTime() - starttime)/1000){
				return true;
			}
			return false;
		}

		@Override
		public void updateView(){
			blockEffect();
			poisonEffect();
		}

		protected void blockEffect(){
			if(blocked){
				if(blockEffectTime > 0 && p.getTime() >= blockEffectTime){
					((PlayerViewModel)p).kglScript("skill_onset");
					blockEffectTime = 0;
				}
			}
		}

		protected void poisonEffect(){
			if(blocked)return;
			if(!p.isDead()){
				if(p.getTime() >= nextviewsec){
					if(p.kframe!= null && p.currenttech ==null){
						nextviewsec = p.getTime() + 1000;
					} else {
						((PlayerViewModel)p).kglScript("poison");
						// While held or avoiding attacks, the poison effect replays after 1 s
						// instead of poisontime.
						if(p.holder == null&&p.getTime() >= p.avoidattacktime){
							nextviewsec = p.getTime() + poisontime;
						}else{
							nextviewsec = p.getTime() + 1000;
						}
					}
				}
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}
	}

	public static class Poisoned2 extends Poisoned{
		Poisoned2(){
		}

		@Override
		void init(){
			nextpoisonsec = 2000;
			nextviewsec = p.getTime() + 2000;
			if(a != null){
				poisontime = (sec*1000) / a.val;
			}else{
				poisontime = 3000;
			}
			hitscp = "hit_nop";
			// Same as Poisoned but with a factor of 0.4 per damage level.
			damage = 0.4f * Math.max(1, a.dmgLv);
		}

		@Override
		protected void poisonEffect(){
			if(blocked)return;
			if(!p.isDead()){
				if(p.getTime() >= nextviewsec){
					if(p.kframe!= null && p.currenttech ==null){
						nextviewsec = p.getTime() + 1000;
					} else {
						((PlayerViewModel)p).kglScript("poison2_2");
						if(p.holder == null&&p.getTime() >= p.avoidattacktime){
							nextviewsec = p.getTime() + poisontime;
						}else{
							nextviewsec = p.getTime() + 1000;
						}
					}
				}
			}
		}
	}
}
