package ga2.stage;
import ga2.data.StageConstants;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.atk.AttackParam;
import java.util.Hashtable;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

public class PlayerModel extends AmpedModel implements StageConstants {

  int time;

  StagePlayerData psd;

  public int[] wpstock = new int[10];

  public int state;
  public final Vector3D v = new Vector3D();

  String hitscp_ok;
  String hitscp_guarded;

  String hitscp_air;
  String hitscp_emptyMP;

  int hitlv;
  int hitstop;

  public int HP = 1000;
  public int MP = 100;

  public float pow = 1, tpow = 1, spow = 1;

  boolean battleoff;

  StagePlayerData.Tech currenttech;
  int turntime;
  boolean finishhit;

  int lastattackflags;

  int keyedtime;
  int jumptoptime;
  int dashontime;
  int landtime;
  int voltagelv;

  public int comboidx = 0;

  final Quaternion q_1 = new Quaternion();

  // cooldown end times and usage counts, keyed by techset + first script name
  Hashtable<String, Long> skilltimelimits;
  Hashtable<String, Byte> skillusablenum;

  public boolean teckcheck(int button, int cdir, TechData td, String key) {
    boolean usekey = key != null;

    if(usekey){
      if(!key.equals(td.key)) return false;
      if(button != td.button && td.button != 0) return false;
    }else if(button != td.button && td.button != 0 || (state & td.states) == 0)
      return false;

    if(td.cursor >= 0 && td.cursor != cdir)
      return false;

    if((td.hp != 0) && (this.HP <= 10)) return false;

      if(this.MP < td.mp) return false;

      // charge techs are only reachable through a key
      if(!usekey && (td.requires & 0x800) != 0) return false;
      if((td.requires & 0x2) != 0)
          if(time > turntime) return false;
      if((td.requires & 0x20) != 0)
          if(time > jumptoptime) return false;

      if((td.requires & 0x4) != 0)
          if(time > dashontime) return false;
      if((td.requires & 0x200) != 0)
          if(time > landtime) return false;

      // The else binds to the inner if, so with 0x40 set the tech needs at least 700 time units
      // since keyedtime and, after that, state exactly 1. With keyedtime 1000 it passes from time
      // 1700 on.
      if((td.requires & 0x40) != 0)
          if(time < keyedtime+700) return false;
          else if(state != 1) return false;
      // Passes only once 1400 time units have gone since dashontime. With dashontime 500 that is
      // time 1900 or later.
      if((td.requires & 0x80) != 0)
        if(time < dashontime+1400) return false;

      // Compares squared horizontal speed, so any x/z speed above 0.01 fails and y is ignored.
      if((td.requires & 0x10) != 0)
          if(v.x*v.x+v.z*v.z > 0.0001f)return false;

      if((td.requires & 0x400) != 0)
          if(!finishhit) return false;

      // These three flags always reject here, so such techs never pass this check.
      if((td.requires & 0x1000) != 0)
          return false;
      if((td.requires & 0x20000) != 0)
        return false;

      if((td.requires & 0x10000) != 0)
          return false;

      // combo follow-up: only after the last step of a combo tech
      if((td.requires & 0x8) != 0){
        if(currenttech == null) return false;
        if(!currenttech.data.combotech) return false;
        // comboidx must have reached the last script index. With three scripts that is comboidx 2.
        if(comboidx < currenttech.data.scp.length-1) return false;
      }

    // Each flag needs its own minimum voltage level: 0x8000 needs 3, 0x4000 needs 2, 0x2000 needs
    // 1.
    if((td.requires & 0x8000) != 0)
      if(voltagelv < 3) return false;
    if((td.requires & 0x4000) != 0)
      if(voltagelv < 2) return false;
    if((td.requires & 0x2000) != 0)
      if(voltagelv < 1) return false;

    // A combo tech cannot start while a non-combo tech is current. It can start when no tech is
    // current.
    if(td.combotech && (currenttech != null && !currenttech.data.combotech))
        return false;

      // status ability checks; 255 means no check
      if((td.checkability) && (td.checktype != 0xff))
          if(!applyStatusModifier(49,td.checktype,null)) return false;
      if((td.checkability) && (td.checktype_rev != 0xff))
        if(!applyStatusModifier(133,td.checktype_rev,null)) return false;

      // cooldown check
      if (td.timelimit != 0 && skilltimelimits != null) {
          // The key is the string join of techset and the first script name, so techs sharing both
          // share one cooldown. The instanceof check also rejects a missing entry, which is null.
          Object o = skilltimelimits.get(td.techset + td.scp[0]);
          if (o instanceof Long && stage.getTime() < (Long)o) return false;
      }

      // usage count check
      if (td.usablenum != 0 && skillusablenum != null) {
          Object o = skillusablenum.get(td.techset + td.scp[0]);
          // The limit is taken by magnitude, so usablenum -3 and 3 both block once the count
          // reaches 3.
          if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o ) return false;
      }

    return true;
  }

  public int getItemTech(int button) {
    if (wpstock[0] == 0) return -1;
    WeaponData _wp = GameSetting.getSetting().getWeapon(wpstock[0]);
    // The first matching tech wins, in array order.
    for (int num = _wp.tec.length, l = 0; l < num; l++)
      if (teckcheck(button, -1, _wp.tec[l])) return l;
    return -1;
  }

  public int getTech(int button, int req) {
    return getTech(button, req, null);
  }

  public int getTech(int button, int req, String attr) {
    // Scans from the last tech down, so later entries win over earlier ones. Unlike teckcheck, the
    // cursor, timing and voltage flags are not checked here.
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;
            // button -1 skips both the button and the state test.
            if((button == -1) || ((button == td.button || td.button == 0) && ((state & td.states) != 0)))
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)){
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  // A tech on cooldown or out of uses is skipped and the scan goes
                                  // on. It does not end the search.
                                  continue;
                                }
                              }
                              // usage count
                              if (td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              // A null or empty attr matches any first script name.
                              if(((td.requires & req) != 0) && (!RaldelinUtil.isNotEmpty(attr) || attr.equals(td.scp[0]))) return l;
                            }

    }
    return -1;
  }

  public int getDeadAttack() {
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;

      // Only HP, MP and flag 0x40000 are checked, with no ability, cooldown or usage tests.
      if((td.hp == 0) || (HP > 10))
        if(MP >= td.mp)
          if(((td.requires & 0x40000) != 0)) return l;
    }

    return -1;
  }

  public int getAimMoveAttack() {
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;

      // Only MP is checked here, not HP.
      if(MP >= td.mp)
        if(((td.requires & 0x80000) != 0)) return l;
    }

    return -1;
  }

  public int getChargeAttack(int button) {
      if (stage.isTeamStreetfightMode() && battleoff)
    return -1;
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;
            // The button must match exactly, so a tech with button 0 does not act as a wildcard
            // here. No state test is made.
            if((button == td.button)) {
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)) {
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  continue;
                                }
                              }
                              // usage count
                              if(td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              if((td.requires & 0x800) != 0) return l;
                            }
            }
        }

    return -1;
  }
  
  public int getChargeAttack(int button, int state) {
      if (stage.isTeamStreetfightMode() && battleoff)
          return -1;
    for(int l = psd.tecnum-1; l >= 0; l--) {
        StagePlayerData.Tech t = psd.tec[l];
        TechData td = t.data;
            // The state parameter hides the state field.
            if(button == td.button && ((state & td.states) != 0)) {
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)) {
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  continue;
                                }
                              }
                              // usage count
                              if(td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              if((td.requires & 0x800) != 0) return l;
                            }
            }
        }

    return -1;
  }
  
  public int getMovableChargeAttack(int button, int state) {
      if (stage.isTeamStreetfightMode() && battleoff)
          return -1;
    for(int l = psd.tecnum-1; l >= 0; l--) {
        StagePlayerData.Tech t = psd.tec[l];
        TechData td = t.data;
            if(button == td.button && ((state & td.states) != 0)) {
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)) {
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  continue;
                                }
                              }
                              // usage count
                              if(td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              // Same as the charge search above, but only for techs marked
                              // movablecharge.
                              if((td.requires & 0x800) != 0
                                  && td.movablecharge) return l;
                            }
            }
        }

    return -1;
  }
  
  public Quaternion getAttackDDir() {
    // Returns the shared q_1, overwritten on every call. A caller that keeps it across calls sees
    // it change.
    return q_1.set(1,0,0,0);
  }

  @Override
  public Attack attack(Vector3D lpos, AttackParam ap, AttackParam expap) {
    return attack(lpos, ap, expap, 0);
  }
  @Override
  public Attack attack(Vector3D lpos, AttackParam ap, AttackParam expap, int flags) {
    // Callers get null while battle is off.
    if(battleoff)
        return null;
    StagePlayerData.Tech t = (ap.tech == null) ? currenttech: ap.tech;
    if(t != null && t.data != null){
      TechData td = t.data;

              // Works on a copy so the caller's AttackParam is left as it was.
              ap = (AttackParam)ap.clone();
              // blend each stat multiplier by the tech's rate for it
              float _p = pow*td.strrate+1*(1-td.strrate);
              _p *= tpow*td.tecrate+1*(1-td.tecrate);
              _p *= spow*td.spdrate+1*(1-td.spdrate);
              ap.damage *= (td.damage*_p);
              // Adds lvAttackPower as a percent. With 20, damage is multiplied by 1.2.
              ap.damage *= (100+psd.lvAttackPower)*0.01f;
              // td.groggydamage is used when positive. Otherwise td.damage is used.
              ap.groggydamage *= (td.groggydamage>0)?td.groggydamage:td.damage;
              // A savehitlv of -1 means the model's own hitlv is used.
              ap.hitlv = (ap.savehitlv != -1)?ap.savehitlv:hitlv;
              ap.hitstop = hitstop;
              ap.hitscp_ok = hitscp_ok;
              ap.hitscp_guarded = hitscp_guarded;
              ap.hitscp_air = hitscp_air;
              ap.hitscp_emptyMP = hitscp_emptyMP;
              ap.button = td.button;

              int ab_attr = 0;
              // The ability attribute only applies to techs whose source is a StyleData.
              if (t.src instanceof StyleData)
                  ab_attr = psd.abilityVal(87);

              // attribute: param, then tech, then ability, then base
              ap.attr = (ap.attr != 0)? ap.attr
                                    : (td.attr != 0)? td.attr
                                                    : (ab_attr != 0)? ab_attr
                                                                    : psd.baseattr;

              // This OR can only turn ignoreguard on, never off.
              ap.ignoreguard |= (td.ignoreguard);
              ap.tech = t;

              // Runs after all fields are set, so the status modifiers see the final damage and
              // attribute.
              applyStatusModifier(4,lastattackflags,ap);
        applyStatusModifier(71,lastattackflags,ap);
    }else{
        // Without a tech there is no damage scaling and no hitstop copy. savehitlv is still
        // honoured.
        ap = (AttackParam)ap.clone();
        ap.hitlv = (ap.savehitlv != -1)?ap.savehitlv:hitlv;
        ap.hitscp_ok = hitscp_ok;
        ap.hitscp_guarded = hitscp_guarded;
        ap.hitscp_air = hitscp_air;
        ap.hitscp_emptyMP = hitscp_emptyMP;    
    }

    return super.attack(lpos, ap, expap, flags);
  }

  public Attack attackWithoutTech(Vector3D lpos, AttackParam ap, AttackParam expap) {
    if(battleoff)
      return null;
    ap = (AttackParam)ap.clone();
    // savehitlv is ignored here. The model's hitlv always applies.
    ap.hitlv = hitlv;
    ap.hitstop = hitstop;
    ap.hitscp_ok = hitscp_ok;
    ap.hitscp_guarded = hitscp_guarded;
    ap.hitscp_air = hitscp_air;
    ap.hitscp_emptyMP = hitscp_emptyMP;
    return super.attack(lpos, ap, expap, 0);
  }

  public Attack attackWithoutTechAdjustDamage(Vector3D lpos, AttackParam ap, AttackParam expap) {
    if(battleoff)
      return null;
    ap = (AttackParam)ap.clone();
    // Only pow scales damage here. tpow and spow are not applied.
    ap.damage *= pow;
    ap.damage *= (100+psd.lvAttackPower)*0.01f; 
    ap.hitlv = hitlv;
    ap.hitstop = hitstop;
    ap.hitscp_ok = hitscp_ok;
    ap.hitscp_guarded = hitscp_guarded;
    ap.hitscp_air = hitscp_air;
    ap.hitscp_emptyMP = hitscp_emptyMP;
    applyStatusModifier(4,lastattackflags,ap);
    applyStatusModifier(71,lastattackflags,ap);
    return super.attack(lpos, ap, expap, 0);
  }

  @Override
  public boolean giveDamage(AttackParam ap, Vector3D q, Vector3D w, AmpedModel attacker) {
    // Avoidance checking is on by default.
    return giveDamage(ap, q, w, attacker, true);
  }

  public boolean giveDamage(AttackParam ap, Vector3D q, Vector3D w, AmpedModel attacker, boolean avoidcheck) {
      // The extra argument is always false from this overload.
      return giveDamage(ap, q, w, attacker, avoidcheck, false);
  }
}
