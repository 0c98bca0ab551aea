package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.AmpedStageData;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StatusModifierEvent;

import java.util.ArrayList;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class PlayerModel extends AmpedModel implements StageConstants {
  private static final int[][] weaponmap = {
    {0,0,0,0,0,0,0,0,0,0,0},
    {0,0,0,0,1,1,1,2,2,3,3},
    {0,0,0,1,2,2,3,3,4,4,5},
    {0,0,1,2,2,3,3,4,4,5,5},
    {0,1,2,2,3,4,5,6,6,7,7},
    {0,1,2,3,4,5,6,7,8,8,8},
    {0,2,3,4,5,6,7,8,8,8,8},
  };

  private static final float[] wpreloadmap = {
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
    1, 1, 1, 1, 1, 1,
  };

  private static final float[] contdefmap = {
    1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
    1.0f, 1.0f,
    0.98f, 0.95f, 0.92f, 0.90f, 0.86f, 0.84f, 0.82f,
    0.80f, 0.76f, 0.72f, 0.68f, 0.64f, 0.60f, 0.56f, 0.50f,
  };

  public static boolean autoguard = false;
  int time;
  StagePlayerData psd;

  public final Vector3D v = new Vector3D();
  public int colmask = -1;
  public boolean layercol = true;
  public float coly, colr;
  public final Rect3D colbnd = new Rect3D();
  public float movedvec;
  public boolean contactBody;
  final Vector3D colvec = new Vector3D();
  final Vector3D prsvec = new Vector3D();

  ArrayList seqs = new ArrayList();
  public int HP = 1000;
  public int level;
  boolean vanish, controllable, battleoff;
  public int pinchHP = 0, pinchHPtime = 0;
  StagePlayerData.Tech currenttech;
  public AmpedModel recentAttacker;
  int accumdamage;
  PlayerModel holder;

  StageConnector con;
  StageServerPlayerEntry entry;
  final Rect3D r_1 = new Rect3D();

  int modnum;
  StatusModifier[] mods = new StatusModifier[20];

  int getStatusModifierFlags(int place) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      if (lmods[i].a.type == place)
        return lmods[i].a.flags;
    }

    return -1;
  }

  public void setArgiStatusModifier(int place, String key, int arg) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      lmods[i].setArgi(place, key, arg);
    }
  }

  public void resetArgiStatusModifier(int place, String key) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      lmods[i].resetArgi(place, key);
    }
  }

  public int getArgiStatusModifier(int place, String key) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      int argi = lmods[i].getArgi(place, key);
      if (argi != -1) return argi;
    }

    return -1;
  }

  public void playerDeadStatusModifier() {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      lmods[i].dead();
    }
  }

  void updateStatusModifier() {
    if (!stage.isServer()) return;
    if (isDead()) return;
    
	// While getRunningKFrame() returns a value, three modifier states are forced. Modifier expiry,
	// pinch regeneration and accumulated damage are all skipped for that call.
	if (getRunningKFrame()!=null) {
		applyStatusModifier(153, 1, null);
		applyStatusModifier(137, 0, null);
		applyStatusModifier(174, 0, null);
		return;
	}

    StatusModifier[] lmods = getMods();
    // At most one finished modifier is removed per call; any others that have finished wait for
    // later updates. The index advances only past modifiers whose update() still returns true.
    for(int i=0; i<lmods.length;) {
      // remove the first modifier that has finished
      if (lmods[i].update()) { i++; continue; }

      if (lmods[i].lockOnFinish()) sendLock();
      sendEvent(BasicAmpedEvent.create(getID(), 115, lmods[i].id));
      break;
    }

    // pinch HP regeneration, otherwise apply accumulated damage
    if ((HP < 250) && (pinchHP > 0)) {
      // Regeneration starts 5000 after HP is first seen below 250 with pinchHP left. After that it
      // adds 30 every 3000 and takes 30 from pinchHP. Example: HP 200 goes to 230, then to 260.
      // The second step sees 230 + 30 >= 250 and clears the timer.
      if (pinchHPtime == 0) {
        pinchHPtime = time + 5000;
      } else if (pinchHPtime <= time) {
        pinchHPtime = time + 3000;
        if (HP + 30 >= 250) pinchHPtime = 0;
        sendEvent(BasicAmpedEvent.create(getID(), 34, HP + 30));
        pinchHP -= 30;
      }
    } else if ((accumdamage != 0) && (HP > 10)) {
      // Accumulated damage never takes HP below 10: with HP 100 and 120 pending, 10 is sent. While
      // HP is 10 or less, the pending damage is kept and not applied.
      sendEvent(BasicAmpedEvent.create(getID(), 34,
        Math.max(10, HP - accumdamage)));
      accumdamage = 0;
    }

    if (seqs.isEmpty()) {
      applyStatusModifier(38, 0, null);
      applyStatusModifier(153, 0, null);
    }
  }

  void removeStatusModifierType(int actiontype) {
    removeStatusModifierType(actiontype, null, -1);
  }

  void removeStatusModifierType(int actiontype, AbilityData a) {
    removeStatusModifierType(actiontype, a, -1);
  }

  void removeStatusModifierType(int actiontype, AbilityData a, int f) {
    int[] t = null;
    int c = 0;
    boolean lock = false, interrupt = true;

    StatusModifier[] lmods = getMods();
    for(int i=lmods.length-1; i>=0; i--) {
      if ((a != null) && (!a.compare(lmods[i].a))) continue;
      // When a is given, only a.compare decides and actiontype is ignored. Without a, the type
      // must match, and the flags must match too unless f is -1.
      if ((a == null) && (f == -1)) {
        if (lmods[i].a.type != actiontype) continue;
      } else if (a == null) {
        if (lmods[i].a.type != actiontype) continue;
        if (lmods[i].a.flags != f) continue;
      }
      // The scan runs backwards, so the first match at index i leaves at most i+1 matches and t
      // cannot overflow.
      if (t == null) t = new int[i+1];
      t[c++] = lmods[i].id;
      if (!lock) lock = lmods[i].lockOnFinish();
    }

    if (c > 0) {
      int flags = interrupt?1:0;
      if (lock) sendLock();

      if (c == 1)
        sendEvent(BasicAmpedEvent.create(getID(), 115,
          new Object[]{new int[]{t[0]}, flags}));
      else {
        int[] rm = t;
        if (c < t.length) {
          rm = new int[c];
          System.arraycopy(t, 0, rm, 0, c);
        }
        sendEvent(BasicAmpedEvent.create(getID(), 115,
          new Object[]{rm, flags}));
      }
    }
  }

  synchronized void resetStatusModifiers() {
    StatusModifier[] lmods = getMods();
    modnum = 0;
    for(int i=0; i<lmods.length; i++) {
      if (lmods[i] != null) lmods[i].finish();
    }

    resetStatusModifiers(0);
  }

  synchronized void resetPlayerStatusModifiers() {
    StatusModifier[] lmods = getMods();
    modnum = 0;
    for(int i=0; i<lmods.length; i++)
      lmods[i].resetPlayer();

    resetStatusModifiers(0);
  }

  private void resetStatusModifiers(int ofs) { resetStatusModifiers(ofs, false); }

  private synchronized void resetStatusModifiers(int ofs, boolean addcheck) {
    int num = ofs;
    for(int l=0; l<psd.abilitynum; l++) {
      StatusModifier m = StatusModifier.create(psd.ability[l]);
      // With addcheck set, reset-enabled abilities are skipped because resetStaticStatusModifiers
      // has already kept them in place. When the array is full it grows by 10 slots.
      if ((m != null) && ((!addcheck) || (!m.resetEnabled()))) {
        m.id = -1; m.sec = 0;
        m.start(this);

        if (num >= mods.length)
          mods = (StatusModifier[])RaldelinUtil.addArrayOrderNum(mods, m, 10);
        else
          mods[num] = m;

        num++;
      }
    }

    for(int l=num; l<mods.length; l++)
      mods[l] = null;

    modnum = num;
  }

  synchronized void resetStaticStatusModifiers() {
    int oldnum = modnum;
    modnum = 0;

    int num = 0;
    for(int i=0; i<oldnum; i++) {
      // Modifiers with an assigned id, or that are reset-enabled, are compacted to the front. All
      // others are finished and then rebuilt from psd.ability.
      if ((mods[i].id != -1) || (mods[i].resetEnabled())) {
        mods[i].reset();
        mods[num++] = mods[i];
      } else {
        mods[i].finish();
      }
    }

    resetStatusModifiers(num, true);

    for(int i=0; i<modnum; i++)
      mods[i].resetAfterProcess();
  }

  synchronized int modifierIndexOf(int mid) {
    for(int l=0; l<modnum; l++)
      if (mods[l].id == mid) return l;
    return -1;
  }

  public StatusModifier[] getStatusModifiers(int actiontype) {
    ArrayList a = new ArrayList();
    synchronized(this) {
      for(int l=0; l<modnum; l++)
        if (mods[l].a.type == actiontype)
          a.add(mods[l]);
    }
    // Returns null, not an empty array, when nothing matches.
    return (a.size() > 0)
      ? (StatusModifier[])a.toArray(new StatusModifier[a.size()])
      : null;
  }

  public StatusModifier[] getStatusModifiers() {
    ArrayList a = new ArrayList();
    synchronized(this) {
      for(int l=0; l<modnum; l++)
        a.add(mods[l]);
    }
    return (a.size() > 0)
      ? (StatusModifier[])a.toArray(new StatusModifier[a.size()])
      : null;
  }

  public int nextModifierID() {
    int i;
    // Returns the smallest positive id not in use. Ability modifiers carry id -1 and never block
    // an id.
    for(i=1; modifierIndexOf(i)>=0; i++);
    return i;
  }

  public void ringoutTargetStatusModifier() {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++)
      lmods[i].ringoutTarget();
  }

  public void setAbility(AbilityData a, int sec, int flags) {
    if (!getStage().isServer()) return;

    // Flag bits: 1 applies even if the type is already present, 2 first removes modifiers equal to
    // a, 4 allows an equal modifier to exist already, and 8 first removes every modifier of a's
    // type. Bit 2 wins over bit 8.
    boolean overset      = ((flags & 1) != 0);
    boolean replace      = ((flags & 2) != 0);
    boolean duplicate    = ((flags & 4) != 0);
    boolean replacetype  = ((flags & 8) != 0);

    if ((!overset) && (hasModifier(a.type))) return;
    if ((!duplicate) && (compareModifier(a))) return;

    sendLock();

    if (recentAttacker instanceof PlayerModel) {
      PlayerModel attacker = (PlayerModel)recentAttacker;
      a.dmgLv = attacker.psd.level;
    }

    if (replace)
      removeStatusModifierType(a.type, a);
    else if (replacetype)
      removeStatusModifierType(a.type);

    sendEvent(StatusModifierEvent.create(this, nextModifierID(), a, sec));
  }

  synchronized boolean hasModifier(int actiontype) {
    for(int l=0; l<modnum; l++) {
      if (mods[l].a.type == actiontype) return true;
    }

    return false;
  }

  synchronized boolean compareModifier(AbilityData a) {
    if (a == null) return false;
    for(int l=0; l<modnum; l++) {
      if (a.compare(mods[l].a)) return true;
    }

    return false;
  }

  private int pacount = 0;

  public boolean sendEvent(AmpedEvent e) {
    if (e instanceof PlayerActionEvent) {
      PlayerActionEvent pae = (PlayerActionEvent)e;
      if (((pae.id == 11) || (pae.id == 12)) && (pae.option2 == 0)) {
        pacount++;
        // Only every 12th action event with id 11 or 12 and option2 0 is stamped with the server
        // time reduced modulo 1296000000. The counter counts only those events.
        if (pacount % 12 == 0) {
          pae.option2 = (int)(ServerTime.getTimeSince2000() % 1296000000L);
        }
      }
    }

    stage.sendEvent(e);

    if (con instanceof StageConnector.Remote)
      con.sendToServer(e);
    return false;
  }

  public void sendLock() {
    if (entry != null) entry.sendLock();
  }

  public void sendVanish(boolean b) {
    // A call that leaves the value unchanged sends no event.
    if (this.vanish == b) return;
    this.vanish = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendBattleOff(boolean b) {
    if (this.battleoff == b) return;
    this.battleoff = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendControllable(boolean b) {
    if (this.controllable == b) return;
    this.controllable = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendVisible(boolean b) {
    if (this.visible == b) return;
    this.visible = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendLayerCol(boolean b) {
    if (this.layercol == b) return;
    this.layercol = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendFlags(boolean ctr, boolean vns, boolean bto, boolean vis, boolean lcol) {
    // Example: controllable and visible give 1 | 8 = 9.
    int i = (ctr ? 1 : 0)|(vns ? 2 : 0)|(bto ? 4 : 0)|(vis ? 8 : 0)|(lcol ? 0x10 : 0);
    sendEvent(BasicAmpedEvent.create(getID(), 49, i));
  }

  public boolean sendScript(String name, int argi, Object argv) {
    int id = getKMethodID(name);
    if (id >= 0) {
      sendEvent(PlayerScriptEvent.create(this, id, argi, argv));
      return true;
    }

    return false;
  }

  public void collisionMask(int mask) { this.colmask = mask; }

  Rect3D lyrbnd = null;

  public float preMove(Vector3D _v, float fdt, Polygon[] p) {
    v.set(_v).scale(fdt);
    float lensq = v.lengthSq();
    if (lensq <= 0.000001f) return 1;

    Vector3D ret = _move(pos.x, pos.y + coly, pos.z, colr, true, v, p, false, false);
    if ((ret.equals(0,0,0))) return 1;
    float lensq2 = ret.lengthSq();
    // The ratio uses squared lengths, so if ret has half the length of the move, the result is 1 -
    // 0.25 = 0.75. Moves of length 0.001 or less return 1.
    return 1.0f - (lensq2 / lensq);
  }

  public Vector3D move(Vector3D _v, float fdt, Polygon[] p) {
    return move(_v, fdt, p, false);
  }

  public Vector3D move(Vector3D _v, float fdt, Polygon[] p, boolean
    abscorrect)
  {
    // colvec is the push left by another body on the previous move. It is dropped when keeppos is
    // set.
    if (!psd.keeppos)
      v.set(_v).scale(fdt).add(colvec);
    else
      v.set(_v).scale(fdt);

    if (!prsvec.equals(0,0,0)) {
      // The pending push is applied at no more than length fdt per call, and the rest is kept.
      // Example: length 3 with fdt 0.5 adds 0.5 and leaves 2.5.
      float len = prsvec.length(), pv = 1.0f * fdt;
      if (len < pv) {
        v.add(prsvec);
        prsvec.set(0,0,0);
      } else {
        v.add(prsvec.x*pv/len, prsvec.y*pv/len, prsvec.z*pv/len);
        prsvec.scale((len-pv)/len);
      }
    }

    movedvec = 1;

    // update the collision box
    updateBounds();

    if ((!stage.isLoungeMode()) && ((colmask&1) != 0) && (!isDead()) &&
        (!vanish) && (!psd.keeppos)) {
      AmpedModel[] am = stage.getModels(colbnd, v);
      contactBody = false;
      GameSetting set = GameSetting.getSetting();
      // The model list ends at the first null entry.
      for(int l=0; (l<am.length) && (am[l] != null); l++) {
        if (am[l] == this) continue;
        if (!(am[l] instanceof PlayerModel) && !(am[l] instanceof ItemModel)) continue;

        Rect3D colrect = null;

        if (am[l] instanceof PlayerModel) {
          PlayerModel pm = (PlayerModel)am[l];
          if (pm.isDead() || pm.vanish) continue;
          if ((pm.colmask&1) == 0) continue;
          if (pm.holder != null) continue;

          // skip members of the same group if either NPC avoids its group
          boolean avoidgroup = (set.getNPCInfo(getNPCID()) != null) &&
                set.getNPCInfo(getNPCID()).avoidgroup;
          if ((!avoidgroup) && (set.getNPCInfo(pm.getNPCID()) != null) &&
              set.getNPCInfo(pm.getNPCID()).avoidgroup)
            avoidgroup = true;
          if (avoidgroup && (pm.getGroup() == this.getGroup())) continue;
          colrect = pm.colbnd;
        } else if (am[l] instanceof ItemModel) {
          ItemModel im = (ItemModel)am[l];
          if ((im.stage.isLoungeMode()) || im.isDead() || (!im.movecollisionenable)) continue;
          colrect = im.envbox;
        }

        if (colrect != null) {
          // With a -0.04 margin the bodies already overlap, so they are pushed apart rather than
          // swept. Example: fdt 0.016 gives spd 0.8. A depth of 0.5 gives s = 0.5 * 0.8 = 0.4 and
          // a push of length 0.2.
          float t = colrect.checkXZ(colbnd, -0.04f, v3_2);

          if (t >= 0) {
            t = colrect.checkXZ(colbnd, 0, v3_2);
            float len = v3_2.length();
            float spd = Math.min(0.1f, fdt) * 50f;
            float s = (1 - (len > 0.9f ? 0.9f : len)) * spd;
            s = Math.min(s, 1);
            v3_2.normalize().scale(len * s);
          } else
            t = colrect.checkXZ(colbnd, v, v3_2);

          if (t != -1) {
            // During a tech the move is only shortened along x and z. Otherwise this body takes
            // most of the separation, and the other body gets 15% in the opposite direction
            // through its colvec on its own next move.
            if (currenttech != null)
              v.mult(t, 1, t);
            else {
              v.add(v3_2.x * 0.8f, 0, v3_2.z * 0.85f);
              if (am[l] instanceof ItemModel)
                ((ItemModel)am[l]).colvec.set(-v3_2.x * 0.15f, 0,
                  -v3_2.z * 0.15f);
              else if (am[l] instanceof PlayerModel)
                ((PlayerModel)am[l]).colvec.set(-v3_2.x * 0.15f, 0,
                  -v3_2.z * 0.15f);
            }
            contactBody = true;
          }
        }
      }
    }

    float lensq = v.lengthSq();
    if (lensq <= 0.000001f) return v3_3.set(0, 0, 0);

    // The requested move is saved here because v is reset to _v below, and movedvec needs it.
    float vx = v.x, vy = v.y, vz = v.z;
    Vector3D ret = _move(pos.x, pos.y + coly, pos.z, colr, true, v, p, true, abscorrect);
    v.set(_v);
    // colvec is cleared so that a push is applied only once.
    colvec.set(0, 0, 0);

    if(!layercol)
      pos.add(-ret.x,0,-ret.z);

    // keep the collision box inside the current layer bounds
    if (layercol) {
      Rect3D r = r_1;

      String layerswitch = stage.getStageData().getParam("layerswitch");
      if ((layerswitch != null) && (layerswitch.equals("room") ||
          layerswitch.equals("shrine"))) {

        // Room and shrine stages clamp to the bound found by inBound. Other stages fall back to
        // the nearest layer bound, and skip clamping when there is none.
        if (!inBound(r)) r = null;
      } else {

        AmpedStageData.Layer lyr = (AmpedStageData.Layer)stage.data.layers.get(stage.getLayerIndexAt());
        if (!inBound(r, lyr.bounds)) {
          int n = lyr.nearest(1, pos.x, pos.y, pos.z);
          if (n < 0) r = null;
          else r = (Rect3D)lyr.bounds.get(n);
        }
      }

      if (r != null) {
        Rect3D cb = colbnd;
        // Each correction moves pos and the box together, and is added to ret. x and z are clamped
        // on both sides, y only at the top.
        if (cb.x - cb.r < r.x - r.r) {
          float dx = (r.x - r.r) - (cb.x - cb.r);
          pos.x += dx; cb.x += dx;
          ret.x += dx;
        }
        if (cb.x + cb.r > r.x + r.r) {
          float dx = (r.x + r.r) - (cb.x + cb.r);
          pos.x += dx; cb.x += dx;
          ret.x += dx;
        }
        if (cb.y + cb.s > r.y + r.s) {
          float dy = (r.y + r.s) - (cb.y + cb.s);
          pos.y += dy; cb.y += dy;
          ret.y += dy;
        }
        if (cb.z - cb.t < r.z - r.t) {
          float dz = (r.z - r.t) - (cb.z - cb.t);
          pos.z += dz; cb.z += dz;
          ret.z += dz;
        }
        if (cb.z + cb.t > r.z + r.t) {
          float dz = (r.z + r.t) - (cb.z + cb.t);
          pos.z += dz; cb.z += dz;
          ret.z += dz;
        }
      }
    }

    if (!ret.equals(0,0,0)) {
      float rx = vx, ry = vy, rz = vz;
      float len2 = (float)Math.sqrt(rx*rx + ry*ry + rz*rz);
      // movedvec is 1 minus the share of the requested move reported in ret. Example: a request of
      // length 2 with ret of length 0.5 gives 0.75.
      if ((len2 < 0.0001f) && (len2 > -0.0001f)) {
        movedvec = 1;
      } else {
        float len1 = (float)Math.sqrt(ret.x*ret.x + ret.y*ret.y + ret.z*ret.z);
        movedvec = 1 - len1 / len2;
      }
    }

    return ret;
  }

}
