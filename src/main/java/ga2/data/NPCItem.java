/*
 * Describes an NPC item for display, taking its id from its position in the settings' npcitem
 * collection and its name from the matching NPCInfo. Only desc, npcid and efxicon are serialized,
 * so privately is not part of the stream.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class NPCItem implements Externalizable,Cloneable,AmpedItem {

  public int     npcid;
  public String  desc = "";
  public boolean privately;
  public int   efxicon; // アイコン・エフェクト

  public int getID()
  { return StyleData._getID(this,GameSetting.getSetting().npcitem); }

  public String getName()
  {
    GameSetting gs = GameSetting.getSetting();
    NPCInfo info = gs.getNPCInfo(npcid);
    // Returns an empty string when the settings have no NPCInfo for npcid.
    return info==null ? "" : info.name;
  }
  public String getDesc()
  {
    return desc;
  }

  public boolean isPrivately()
  {
    return privately;
  }

  public int getIconEffect()
  {
    return efxicon;
  }

  public String getIcon()
  { StringBuilder sb = new StringBuilder("icon/npc/");
    sb.append(getID());
    sb.append(".agi");
    return sb.toString();
  }

  public Object clone()
  {
    try{
      // Every field is a primitive or a String, so the shallow copy shares no mutable state.
      NPCItem i = (NPCItem)super.clone();
      return i;
    } catch(Exception e) { return null; }
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeUTF(desc);
    out.writeInt(npcid);
    out.writeByte(efxicon);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    desc = in.readUTF();
    npcid = in.readInt();
    // Read as an unsigned byte, so efxicon round-trips only in 0..255; 300 comes back as 44.
    efxicon = in.readByte()&0xFF;
  }

}
