package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.PotentialSkillData;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

/**
 * Each nested subclass answers modify only for its own mod code and returns false for any other
 * code, so the caller can offer a code to every modifier.
 */
public abstract class StatusModifier implements StageConstants, Externalizable
{
  AbilityData a;  // アビリティデータ
  PlayerModel p;  // プレイヤーモデル

  public static class ChangeTechnic extends StatusModifier
  {
    /**
     * A value of -1 marks an empty slot, and countOrder counts every other value.
     */
    int[] order;

    private void targetRemoveOrder(int arg)
    {
      // An empty array returns here because the last line indexes order[length - 1].
      if (order.length == 0) {
        return;
      }
      // Only the first match is removed, and later entries move one slot forward. Example: {3,5,7}
      // with 5 removed gives {3,7,-1}. When arg is absent the shift loop is skipped, but the last
      // slot is still set to -1.
      int i = 0;
      for (i = 0; i < order.length; i++)
      {
        if (order[i] == arg)
        {
          order[i] = -1;
          break;
        }
      }
      
      // shift the remaining entries forward
      for (; i < order.length - 1; i++) {
        order[i] = order[(i + 1)];
      }
      order[(order.length - 1)] = -1;
    }

    private void resetOrder()
    {
      for (int i = 0; i < order.length; i++)
        order[i] = -1;
    }

    private void resetOrder(int idx)
    {
      if ((idx < 0) || (idx >= order.length)) {
        return;
      }
      order[idx] = -1;
    }

    private int countOrder()
    {
      int cnt = 0;
      for (int i = 0; i < order.length; i++) {
        if (order[i] != -1) {
          cnt++;
        }
      }
      return cnt;
    }

    @SuppressWarnings("unused")
    private void printOrder()
    {
      System.out.println("--------------------printOrder--------------------");
      for (int i = 0; i < order.length; i++){
        System.out.println(new StringBuilder().append("order[").append(i).append("] = ").append(order[i]).toString());
      }
      System.out.println(new StringBuilder().append("length = ").append(order.length).toString());
      System.out.println("--------------------------------------------------");
      System.out.println("");
    }

    @Override
    public boolean resetEnabled()
    {
      return true;
    }

    @Override
    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      // Order is written after the superclass fields, and readExternal must read them in the same
      // order.
      super.writeExternal(out);
      out.writeObject(order);
    }

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      super.readExternal(in);
      order = ((int[])in.readObject());
    }

    @Override
    public void updateVariable(StatusModifier m)
    {
      if (!(m instanceof ChangeTechnic)) {
        return;
      }
      // This copies into the existing array, so order must be at least as long as o.
      int[] o = ((ChangeTechnic)m).order;
      if (o == null) {
        return;
      }
      for (int i = 0; i < o.length; i++)
        order[i] = o[i];
    }
  }
  
  public static class ChangeTechnicRevive extends StatusModifier
  {
    String key;
    String diescp;
    String ringoutscp;
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      reset();
    }
    @Override
    public void reset()
    {
      // The script has the form "key,diescp,ringoutscp", and a script with no comma is taken whole
      // as the key. An empty script leaves the earlier values in place.
      if (RaldelinUtil.isNotEmpty(a.script)) {
        if (a.script.contains(",")) {
          String[] s = a.script.split(",");
          key = s[0];
          if (s.length > 1) diescp = s[1];
          if (s.length > 2) ringoutscp = s[2];
        } else {
          key = a.script;
        }
      }
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 133)
      {
        if (flags != a.flags) {
          return false;
        }
        switch (flags) {
        case 0:
          // A null arg is a query: it answers whether a revive is pending or still available.
          if (arg == null)
          {
            if (p.abrevived) {
              return true;
            }
            if (p.abrevivenum > 0) {
              return true;
            }
            return false;
          }
          return modifyRemain(arg);
        }
      }
      return false;
    }
    private boolean modifyRemain(Object arg)
    {
      if (arg instanceof Object[])
      {
        Object[] o = (Object[])arg;
        if (o.length == 3)
        {
          o[0] = a.maxhealval;
          // A script name becomes null when the player has no such method, so the caller sees only
          // runnable scripts.
          o[1] = p.getKMethod(diescp) != null ? 
            diescp : 
            null;
          o[2] = p.getKMethod(ringoutscp) != null ? 
            ringoutscp : 
            null;
          if (p.getStage().isServer()) {
            Object[] send = new Object[3];
            send[0] = a.type;
            send[1] = key;
            // Only the server decrements the count. The sent value is clamped at 0, but the field
            // itself has no floor. Example: 0 becomes -1 locally and 0 is sent.
            send[2] = Math.max(0, --p.abrevivenum);
            p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, send));
          }
          return true;
        }
      }return false;
    }
    @Override
    public void setArgi(int mod, String k, int arg)
    {
      if (mod == 133) {
        switch (a.flags) {
        case 0:
          setArgiRemain(mod,k,arg);
          break;
        }
      }
    }
    public void setArgiRemain(int mod, String k, int arg)
    {
      // An empty key ignores every update. "allUpdate" matches whatever the key is, and
      // "allUpdate" with 0 also marks the player as revived.
      if (RaldelinUtil.isEmpty(key)) return; 
      if (!key.equals(k) && !"allUpdate".equals(k)) return;
          
      p.abrevivenum = arg;
      if ("allUpdate".equals(k) && 
        arg == 0)
        p.abrevived = true;
    }
    @Override
    public int getArgi(int mod, String k)
    {
      if (mod == 133) {
        switch (a.flags) {
        case 0:
          // Once revived this reports a.val instead of the remaining count. Any other mod or flags
          // gives -1.
          return p.abrevived ? 
            a.val : 
            p.abrevivenum;
        }
      }
      return -1;
    }
  }
  
  public static class AttrAutoCounter extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      // A script runs at most once per interval. An interval of 0 in the data means 1000 ms.
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          // These returns skip the nexttime update, so the check is retried on every call until
          // the script can run. A non-view model only advances the timer.
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(a.script) == null) && (pv.pvkgl.getKMethod(a.script) == null) && (pv.checkScript(a.script) == null))
          {
            return;
          }

          pv.kglScript(a.script);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {    
      if (mod == 80)
      {
        // A value of -1 means every attribute. arg must already be an Object[] here, because this
        // cast comes before the type check.
        if (a.val == -1) {
          ((Object[])arg)[0] = "attr_all";
          return true;
        }if ((a.val & 1 << flags) == 0) {
          return false;
        }if (!((arg instanceof Object[]))) {
          return false;
        }if (!((((Object[])arg)[0] instanceof String))) {
          return false;
        }        
        String attr;
        switch (flags) {
        case 0: 
          attr = "attr_no"; break;
        case 1: 
          attr = "attr_beat"; break;
        case 2: 
          attr = "attr_elec"; break;
        case 3: 
          attr = "attr_ice"; break;
        case 4: 
          attr = "attr_shot"; break;
        case 5: 
          attr = "attr_wind"; break;
        case 6:
          attr = "attr_fire"; break;
        default: 
          attr = "";
        }
        ((Object[])arg)[0] = attr;
        return true;
      }
      return false;
    }
  }
  
  public static class AttrAutoCounter2 extends AttrAutoCounter
  {
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      // This uses the same mapping as AttrAutoCounter, but under mod 155. updateView is inherited.
      if (mod == 155)
      {
        if (a.val == -1) {
          ((Object[])arg)[0] = "attr_all";
          return true;
        }if ((a.val & 1 << flags) == 0) {
          return false;
        }if (!((arg instanceof Object[]))) {
          return false;
        }if (!((((Object[])arg)[0] instanceof String))) {
          return false;
        }        
        String attr;
        switch (flags) {
        case 0: 
          attr = "attr_no"; break;
        case 1: 
          attr = "attr_beat"; break;
        case 2: 
          attr = "attr_elec"; break;
        case 3: 
          attr = "attr_ice"; break;
        case 4: 
          attr = "attr_shot"; break;
        case 5: 
          attr = "attr_wind"; break;
        case 6:
          attr = "attr_fire"; break;
        default: 
          attr = "";
        }
        ((Object[])arg)[0] = attr;
        return true;
      }
      return false;
    }
  }
  
  public static class AttackedLagDamage extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(a.script) == null) && (pv.pvkgl.getKMethod(a.script) == null) && (pv.checkScript(a.script) == null))
          {
            return;
          }

          pv.kglScript(a.script);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }    
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 156)
      {
        if (!((arg instanceof Object[]))) {
          return false;
        }
        Object[] obj = (Object[])arg;
        // Only a.val 0 applies an effect. Any other value still returns true.
        switch (a.val) {
        case 0:
          if (obj.length < 2) 
            return false;
          if (((obj[0] instanceof PlayerModel)) && ((obj[1] instanceof Float))) {
            PlayerModel attacker = (PlayerModel)obj[0];
            float distance = (Float)obj[1];
            // paralyze an attacker that comes closer than the ability range
            if ((int)distance < a.maxhealval)
            {
              // A new AbilityData is built for every hit that qualifies.
              AbilityData data = new AbilityData(126, 1, 1);
              data.iflags = 60;
              data.script = "paralysis_tonfur,paralysis_tonfur,paralysis";
              data.maxhealval = 5;
              data.recoverytime = 6000;
              data.interval = 300;
              attacker.setAbility(data, 0, 4);
            }
          } else {
            return false;
          }
        }
        return true;
      }
      return false;
    }
  }
  
  public static class DamageRemove extends StatusModifier
  {    
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 159) {
        return true;
      }
      return false;
    }
  }
  
  public static class TargetHoming extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(a.script) == null) && (pv.pvkgl.getKMethod(a.script) == null) && (pv.checkScript(a.script) == null))
          {
            return;
          }

          pv.kglScript(a.script);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      AmpedModel[] am = p.getStage().getPlayers();
      if (am == null) {
        return;
      }
      // Removals are made while iterating over a copy of the player array.
      am = (AmpedModel[])am.clone();
      // remove the same homing modifier from the other players
      for (int i=0; i<am.length; i++) {
        if ((am[i] == null) || (!(am[i] instanceof PlayerModel)) || (((PlayerModel)am[i]).getID() == p.getID())) {
          continue;
        }
        StatusModifier[] mods = ((PlayerModel)am[i]).getStatusModifiers(160);
        if (mods == null) {
          continue;
        }
        for (int j=0; j<mods.length; j++) {
          // Another player's modifier is removed only when a.val is the same and neither side has
          // flag bit 0x2. Without that bit, only one player keeps a given homing value.
          if ((mods[j].a.val != a.val) || ((mods[j].a.flags & 0x2) != 0) || ((a.flags & 0x2) != 0))
            continue;
          ((PlayerModel)am[i]).removeStatusModifierType(160, mods[j].a);
        }
      }
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 160) {
        return true;
      }
      return false;
    }
  }

  public static class Suction extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    int accs;
    String startscp;
    String endscp;
    
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      // -1 means no view accessory was added, and finish removes one only when accs is at least 0.
      accs = -1;
      reset();
    }
    @Override
    public void reset()
    {
      if (RaldelinUtil.isNotEmpty(a.script)) {
        // The script has the form "startscp,endscp,accs". On a non-numeric accs, the earlier value
        // is kept, which is -1 right after start.
        String[] s = a.script.split(",");
        startscp = s[0];
        if (s.length > 1) {
          endscp = s[1];
          if (s.length > 2)
          {
            try {
              accs = Integer.parseInt(s[2]);
              p.pvd.addViewAccs(accs);
            } catch (NumberFormatException localNumberFormatException) {
            }
            p.updatePlayerViewData();
          }
        }
      }
    }
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(startscp) == null) && (pv.pvkgl.getKMethod(startscp) == null) && (pv.checkScript(startscp) == null))
          {
            return;
          }

          pv.kglScript(startscp);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public void finish()
    {
      finish(false);
    }
    @Override
    public void finish(boolean interrupt)
    {
      // This cleanup always runs. The end script and recovery are skipped only on an interrupt.
      p.avoidAttack(200);
      if (p.stage.isServer()) p.releaseCarryItem(5.0F, 2, "hit_bc");
      if (accs >= 0) p.pvd.removeViewAccs(accs);
      p.updatePlayerViewData();
      if (interrupt) return;
      boolean b = p.startScript(endscp);
      // If the end script does not start, the player is recovered directly.
      if (!b) {
        p.recoverPlayer();
      }

      p.lockactioninterrupt = true;
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      // arg: [0] position, [1] {state, target id}, [2] box; [3] receives the pull vector
      if (mod == 161)
      {
        // Callers must pass at least four slots, because the result is stored in array[3].
        if ((arg != null) && ((arg instanceof Object[]))) {
          if (((Object[])arg).length < 3) return false;
        }
        else {
          return false;
        }
        Object[] array = (Object[])arg;
        if (!((array[0] instanceof Vector3D))) {
          return false;
        }
        // Position and box are copied so the caller's objects stay unchanged.
        Vector3D pos = new Vector3D().set((Vector3D)array[0]);
        if ((!((array[1] instanceof Integer[]))) || (((Integer[])array[1]).length < 2)) {
          return false;
        }
        int state = ((Integer[])array[1])[0];
        int tid = ((Integer[])array[1])[1];
        if (!((array[2] instanceof Rect3D))) {
          return false;
        }
        Rect3D envbox = new Rect3D().set((Rect3D)array[2]);

        Vector3D effectvector = new Vector3D();
        Rect3D effectrect = new Rect3D();

        // a.val 0 gives the stronger pull, 1.6 inside a 1.5 x 1 x 1.5 box. Every other value gives
        // 0.65 inside a unit box.
        switch (a.val) {
        default:
          effectvector.set(0.0F, 0.0F, 0.65F);
          effectrect.set(p.pos.x, p.pos.y, p.pos.z, 1.0F, 1.0F, 1.0F);
          break;
        case 0: 
          effectvector.set(0.0F, 0.0F, 1.6F);
          effectrect.set(p.pos.x, p.pos.y, p.pos.z, 1.5F, 1.0F, 1.5F);
        }

        if (!effectrect.contains(envbox)) {
          return false;
        }
        int effectstate = a.flags;
        int effecttarget = a.maxhealval;
        int effecttype = a.recoverytime;
        // a.flags is a mask of states, and 0 accepts any state.
        if ((effectstate != 0) && ((effectstate & state) == 0)) {
          return false;
        }
        // For maxhealval, 1 excludes the player itself. 2 also excludes a target in the same
        // non-zero group, because group 0 never counts as shared.
        if (effecttarget == 1) {
          if (tid == p.getID()) {
            return false;
          }
        }
        else if (effecttarget == 2) {
          if (tid == p.getID()) {
            return false;
          }
          PlayerModel pm = p.getStage().getPlayerForModelID(p.getID());
          PlayerModel tm = p.getStage().getPlayerForModelID(tid);
          if ((pm != null) && (tm != null) && 
            (pm.getGroup() != 0) && (tm.getGroup() != 0)) if (pm.getGroup() == tm.getGroup())
            {
              return false;
            }
        }
          
        if (effecttype == 1) {
          Vector3D v = new Vector3D(p.pos.x, 0.0F, p.pos.z)
            .sub(pos.x, 0.0F, pos.z);
          // There is no pull once the two are within their combined radii plus 0.02. This also
          // keeps normalize away from a near-zero vector.
          if (!(v.length() >= 0.02F + (p.colbnd.r + envbox.r))) {
            return false;
          }
          array[3] = v.normalize().scale(effectvector.z);
        }
        else {
          // This rotates the effect vector by p.dir. With x 0 the result is (z·sin dir, y, z·cos
          // dir). Example: dir 0 and z 1.6 give (0, 0, 1.6).
          array[3] = new Vector3D((float)(effectvector.x * Math.cos(p.dir) + effectvector.z * Math.sin(p.dir)), effectvector.y, (float)(effectvector.x * Math.sin(p.dir) + effectvector.z * Math.cos(p.dir)));
        }
        return true;
      }
      return false;
    }
  }
  
  public static class FixedDamagePlus extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    String startscp;
    String endscp;
    
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      reset();
    }
    @Override
    public void reset()
    {
      if (RaldelinUtil.isNotEmpty(a.script)) {
        String[] s = a.script.split(",");
        startscp = s[0];
        if (s.length > 1) endscp = s[1];
      }
    }
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(startscp) == null) && (pv.pvkgl.getKMethod(startscp) == null) && (pv.checkScript(startscp) == null))
          {
            return;
          }

          pv.kglScript(startscp);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public void finish()
    {
      finish(false);
    }
    @Override
    public void finish(boolean interrupt)
    {
      p.avoidAttack(200);
      if (p.stage.isServer()) p.releaseCarryItem(5.0F, 2, "hit_bc");
      p.updatePlayerViewData();
      if (interrupt) return;
      boolean b = p.startScript(endscp);
      if (!b) {
        p.recoverPlayer();
      }

      p.lockactioninterrupt = true;
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 166) {
        if ((!(arg instanceof Integer[])) || (((Integer[])arg).length < 1)) {
          return false;
        }
        Integer[] damage = (Integer[])arg;
        // This adds a.val without a clamp. Example: 100 with a.val 20 gives 120, and a negative
        // a.val lowers the damage.
        damage[0] = damage[0].intValue() + a.val;

        return true;
      }
      return false;
    }
  }
  
  public static class APCounterHPCostRate extends StatusModifier
  {
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 141) {
        if ((!(arg instanceof Integer[])) || (((Integer[])arg).length < 1)) {
          return false;
        }
        Integer[] ability = (Integer[])arg;
        // a.val * skill0_pow / 100 is integer division before the float step. Example: 50*30/100 =
        // 15, which gives a factor of 0.85, so a cost of 200 becomes 170. With a.val 50 and a pow
        // of 3, the result truncates to a factor of 0.99.
        ability[0] = (int)(ability[0].intValue() * (1.0F - a.val * p.psd.skill0_pow / 100 / 100.0F));
        return true;
      }
      return false;
    }
  }
  
  public static class APSpinMPCostRate extends StatusModifier
  {
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 142) {
        if ((!(arg instanceof Integer[])) || (((Integer[])arg).length < 1)) {
          return false;
        }Integer[] ability = (Integer[])arg;
        ability[0] = (int)(ability[0].intValue() * (1.0F - a.val * p.psd.skill0_pow / 100 / 100.0F));
        return true;
      }
      return false;
    }
  }
  
  public static class APWeaponReloadTimeCostRate extends StatusModifier
  {
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 143)
      {
        if ((!(arg instanceof Float[])) || (((Float[])arg).length < 1)) {
          return false;
        }Float[] ability = (Float[])arg;
        ability[0] = ability[0] * (1.0F - a.val * p.psd.skill0_pow / 100 / 100.0F);
        return true;
      }
      return false;
    }
  }
  
  public static class APAttrDamageCostRate extends StatusModifier
  {
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 144) {
        // arg[0] holds the value to scale, and arg[1][0] holds the battle mode.
        if ((!(arg instanceof Object[])) || (((Object[])arg).length < 2)) {
          return false;
        }if (!((((Object[])arg)[0] instanceof Float[]))) {
          return false;
        }if (!((((Object[])arg)[1] instanceof int[]))) {
          return false;
        }
  
        switch (a.flags) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          if (a.flags == flags) {
            Object[] o = (Object[])arg;
            Float[] ability = (Float[])o[0];
            int battlemode = ((int[])o[1])[0];
            float skill_pow_rate = p.psd.skill0_pow;
            PotentialSkillData ratetable = GameSetting.getSetting().getPotentialSkillData(p.psd.skill0);
            // The table row overrides the raw skill power only when the power falls within the
            // row. A one-row table always uses row 0.
            if ((ratetable != null) && (ratetable.getSkillPowTable() != null) && (p.psd.skill0_pow > 0)) {
              if (ratetable.getSkillPowTable().length == 1) battlemode = 0;
              if (ratetable.getSkillPowTable(battlemode).length >= p.psd.skill0_pow) {
                // Table values are stored ×10. Example: 150 gives a rate of 15, and with a.val 40
                // the factor is 1 - 40*15/10000 = 0.94.
                skill_pow_rate = ratetable.getSkillPowTable(battlemode)[(p.psd.skill0_pow - 1)] / 10.0F;
              }
            }
            ability[0] = ability[0] * (1.0F - a.val * skill_pow_rate / 100.0F / 100.0F);
            return true;
          }
          break;
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
          // Flags 29 to 35 map to attributes 0 to 6 with a plain percentage. Example: a.val 25
          // scales by 0.75.
          int flagability = a.flags - 29;
          if (flagability == flags) {
            Object[] o = (Object[])arg;
            Float[] ability = (Float[])o[0];
            ability[0] = ability[0] * (1.0F - a.val / 100.0F);
            return true;
          }
          break;
        }
      }
      return false;
    }
  }
}
